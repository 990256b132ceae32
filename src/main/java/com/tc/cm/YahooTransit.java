/*
 * Finds rail routes on the Yahoo transit site by filling a query URL from two stations and a
 * Calendar, fetching the HTML on the shared executor and scraping it with Jsoup. The parse always
 * yields exactly three routes or fails. A null result is reported to the listener as failure on
 * the main thread. Each route's detail elements are walked in document order by a small state
 * machine (pending station, line, walk and section fare) that builds its walk and line legs.
 */
package com.tc.cm;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.tc.TCApplication;
import com.tc.TCStatusListener;
import com.tc.net.TCNetUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class YahooTransit {
	public static final TimeZone JAPAN_TIME_ZONE = TimeZone.getTimeZone("GMT+09:00");
	/**
	 * Positional arguments: from, to, year, two-digit month, day and hour, minute tens digit,
	 * minute units digit, ticket type, search type.
	 */
	private static final String SEARCH_URL = "http://transit.yahoo.co.jp/search/result?from=%1$s&to=%2$s&y=%3$d&m=%4$s&d=%5$s&hh=%6$s&m1=%7$d&m2=%8$d&ticket=%9$s&s=%10$d";
	/**
	 * Values for the "s" parameter; searchTransit always uses SEARCH_TYPE_TIME with
	 * TICKET_TYPE_NORMAL.
	 */
	public static final int SEARCH_TYPE_TIME=0;
	public static final int SEARCH_TYPE_FARE=1;
	public static final int SEARCH_TYPE_TRANSIT=2;
	public static final String TICKET_TYPE_IC="ic";
	public static final String TICKET_TYPE_NORMAL="normal";
	public static void searchTransit(String from,String to,Calendar calendar,TCStatusListener listener){
		new AsyncTask<Object, Void, SearchResult>() {
			private TCStatusListener mStatusListener;
			@Override
			protected SearchResult doInBackground(Object... params) {
				mStatusListener=(TCStatusListener) params[3];
				// A failed fetch gives a null stream, leaving result null.
				InputStream in=TCNetUtil.httpGet2InputStream(getSearchUrl((String) params[0], (String) params[1], (Calendar) params[2], TICKET_TYPE_NORMAL, SEARCH_TYPE_TIME), null, false);
				SearchResult result = null;
				if(in!=null){
					try {
						result=new SearchResult(in);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return result;
			}
			
			@Override
			protected void onPostExecute(SearchResult result) {
				if(mStatusListener!=null){
					// The success flag is simply whether a result was parsed.
					mStatusListener.onTCStatus(result!=null, result);
				}
			}
		}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR,from,to,calendar,listener);
	}
	private static String getSearchUrl(String from,String to,Calendar calendar,String ticketType,int searchType){
		// Calendar.MONTH is zero-based, hence the +1.
		int month = calendar.get(Calendar.MONTH)+1;
		String monthS = month<10 ? "0"+month : String.valueOf(month);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		String dayS = day < 10 ? "0"+day : String.valueOf(day);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		String hourS = hour < 10 ? "0"+hour : String.valueOf(hour);
		int minute = calendar.get(Calendar.MINUTE);
		// The minute is sent as two digits: 47 gives minute1 = 4 and minute0 = 7, so "m1=4&m2=7".
		int minute0 = minute%10;
		int minute1 = (minute-minute0)/10;
		return String.format(SEARCH_URL, from,to,calendar.get(Calendar.YEAR),monthS,dayS,hourS,minute1,minute0,ticketType,searchType);
	}
	public static class SearchResult{
		public SearchResultRoute[] routes;
		public SearchResult(InputStream in)throws Exception{
			try{
			Document document = Jsoup.parse(in, "UTF-8", "");
			// The attribute selector matches class exactly, so a div holding "mainWrp" among other
			// classes is not found.
			Elements mainWrpList = document.select("div[class=\"mainWrp\"]");
			if(mainWrpList.isEmpty()){
				throw new Exception("No mainWrp");
			}
			Elements mdSearchResultList = mainWrpList.get(0).select("div[class=\"mdSearchResult\"]");
			if(mdSearchResultList.isEmpty()){
				throw new Exception("No mdSearchResult");
			}
			Element elmRouteDetail = mdSearchResultList.get(0).select("div[class=\"elmRouteDetail\"]").get(0);
			// Routes route01 to route03 are all required; a missing one throws from get(0).
			this.routes=new SearchResultRoute[3];
			this.routes[0]=new SearchResultRoute(elmRouteDetail.select("div[id=\"route01\"]").get(0));
			this.routes[1]=new SearchResultRoute(elmRouteDetail.select("div[id=\"route02\"]").get(0));
			this.routes[2]=new SearchResultRoute(elmRouteDetail.select("div[id=\"route03\"]").get(0));
			}finally{
				// The stream is closed whether parsing succeeds or throws.
				in.close();
			}
		}
		
		public class SearchResultRoute{
			public String[] times;
			public String duration;
			public String transferCount;
			public String fare;
			public String distance;
			/**
			 * Walks and lines in travel order; each is added only when the station that ends it is
			 * seen, so a leg with no closing station is never added.
			 */
			public ArrayList<Object> routeElements;
			private SearchResultStation toUseStation;
			private SearchResultLine toUseLine;
			private SearchResultWalk toUseWalk;
			private String sectionFare;
			public SearchResultRoute(Element root) {
				Elements elmRouteSummarys=root.select("dl[class=\"routeSummary\"]>dd>ul").get(0).children();
				for(Element elm:elmRouteSummarys){
					if(elm.hasClass("time")){
						// The span text is split on a separator into two parts, each cut to its
						// first five characters.
						this.times=elm.getElementsByTag("span").get(0).text().split("\u2192");
						this.times[0]=this.times[0].substring(0, 5);
						this.times[1]=this.times[1].substring(0, 5);
						this.duration=elm.ownText();
						this.duration=this.duration.split("\uff08")[0];
						this.duration=this.duration.replace("\u6642\u9593", "\u5c0f\u65f6").replace("\u5206", "\u5206\u949f");
					}else if(elm.hasClass("transfer")){
						// Keeps the text after the separator, drops its last character and appends
						// a suffix character.
						this.transferCount=elm.text().split("\uff1a")[1];
						this.transferCount=this.transferCount.substring(0, this.transferCount.length()-1)+"\u6b21";
					}else if(elm.hasClass("fare")){
						// ownText skips child elements; when empty, the fare comes from the first
						// span of class "mark".
						this.fare=elm.ownText();
						if(TextUtils.isEmpty(this.fare)){
							Elements mark=elm.select("span[class=\"mark\"]");
							this.fare=mark.get(0).text();
						}
					}else if(elm.hasClass("distance")){
						this.distance=elm.text();
					}
				}
				// State is reset per route so no pending leg carries over from a previous route.
				Element routeDetail=root.select("div[class=\"routeDetail\"]").get(0);
				this.toUseStation=null;
				this.toUseLine=null;
				this.toUseWalk=null;
				this.routeElements=new ArrayList<Object>();
				this.sectionFare=null;
				// Order matters: each element consumes the state left by the ones before it.
				for(Element e:routeDetail.children()){
					handleDetailElement(e);
				}
			}
			
			/**
			 * A station closes the pending walk or line, takes the pending section fare, and
			 * becomes the pending station that the next access element starts from.
			 */
			private void handleDetailElement(Element e){
				if(e.hasClass("station")){
					//对toUseStation赋值
					this.toUseStation=new SearchResultStation();
					this.toUseStation.stationName=e.select("dl>dt>a").get(0).text();
					ArrayList<String> times=new ArrayList<String>();
					for(Element t:e.select("ul[class=\"time\"]").get(0).children()){
						times.add(t.text());
					}
					// Two times are taken as arrival then departure. A single time is the
					// departure before any leg has begun, and the arrival after that.
					if(times.size()==2){
						this.toUseStation.arrivalTime=times.get(0).substring(0, 5);
						this.toUseStation.departureTime=times.get(1).substring(0,5);
					}else {
						//取其中一个时间
						if(this.routeElements.isEmpty()&&this.toUseLine==null&&this.toUseWalk==null){
							this.toUseStation.departureTime=times.get(0);
						}else {
							this.toUseStation.arrivalTime=times.get(0);
						}
					}
					// The finished station ends the pending walk, or becomes the pending line's
					// last stop.
					if(this.toUseWalk!=null){
						//如果toUseWalk不为空，则记录走路的终点
						this.toUseWalk.station1=this.toUseStation;
						this.routeElements.add(this.toUseWalk);
						this.toUseWalk=null;
					}else if(this.toUseLine!=null){
						this.toUseLine.stations.add(this.toUseStation);
						this.routeElements.add(this.toUseLine);
						this.toUseLine=null;
					}
					// The fare seen since the last station is attached here, then cleared.
					this.toUseStation.sectionFare=this.sectionFare;
					this.sectionFare=null;
				}else if(e.hasClass("fareSection")){
					// Children of a fare section are handled like top-level elements and share the
					// same state.
					for(Element t : e.children()){
						handleDetailElement(t);
					}
				}else if(e.hasClass("access") && e.hasClass("walk")){
					//这里对toUseWalk赋值
					this.toUseWalk=new SearchResultWalk();
					// The walk starts at the pending station, which is null if none was seen;
					// clearing it keeps the next leg from reusing it.
					this.toUseWalk.station0=this.toUseStation;
					this.toUseWalk.info=e.select("ul>li>div").get(0).ownText();
					this.toUseStation = null;
				}else if(e.hasClass("access") && !e.hasClass("walk")){
					//对toUseLine赋值
					this.toUseLine=new SearchResultLine();
					// The line's first stop is the pending station; stops below are added next,
					// and the closing station is added when it is seen.
					this.toUseLine.stations.add(this.toUseStation);
					this.toUseStation=null;
					this.toUseLine.lineName=e.select("ul>li[class=\"transport\"]>div").get(0).ownText();
					// The first part is the line name; with exactly two parts, the second minus
					// its last character is the direction.
					String[] tmp = this.toUseLine.lineName.split("\u30fb");
					this.toUseLine.lineName=tmp[0];
					if(tmp.length==2){
						this.toUseLine.lineDirect=tmp[1].substring(0, tmp[1].length()-1);
					}
					try{
						this.toUseLine.platform=e.select("ul>li[class=\"platform\"]").get(0).text();
					}catch(Exception e1){
						this.toUseLine.platform=null;
					}
					Elements stopList=e.select("ul>li[class=\"stop\"]>ul");
					if(!stopList.isEmpty()){
						for(Element t : stopList.get(0).children()){
							SearchResultStation station=new SearchResultStation();
							station.stationName=t.select("dl>dd").get(0).ownText();
							// Intermediate stops get only a name and an arrival time.
							station.arrivalTime=t.select("dl>dt").get(0).text();
							this.toUseLine.stations.add(station);
						}
					}
				}else if(e.hasClass("fare")){
					this.sectionFare=e.select("span").get(0).text();
				}
			}
			
			public class SearchResultWalk{
				public SearchResultStation station0;
				public SearchResultStation station1;
				public String info;
				public SearchResultWalk() {
				}
			}
			
			public class SearchResultLine{
				public String lineName;
				public String lineDirect;
				public String platform;
				public ArrayList<SearchResultStation> stations;
				public SearchResultLine() {
					this.stations=new ArrayList<SearchResultStation>();
				}
			}
			
			public class SearchResultStation{
				public String stationName;
				public String sectionFare;
				public String departureTime;
				public String arrivalTime;
				public SearchResultStation() {

				}
			}
		}
	}
}
