/*
 * Wraps the open.t.qq.com OAuth2 and REST endpoints. It gets an access token either by exchanging
 * a code or directly from a redirect fragment, then keeps the token, refresh token, lifetime,
 * openid and authorization time in a private SharedPreferences file. It uses them to post
 * messages, page through friend lists, check relations and follow accounts. The constructor loads
 * the saved values, the authorization path overwrites the public fields and writes them back, and
 * each API task reads those fields when it runs. Network work runs in AsyncTasks on
 * TCApplication's shared executor, and results reach a TCStatusListener as a success flag plus an
 * optional payload. The caller must fetch one of the two authorization URLs before passing the
 * redirect to setAuthorizeCode, because that call sets the parsing mode.
 */
package com.tc.sns;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.tc.TCApplication;
import com.tc.TCStatusListener;
import com.tc.net.TCNetUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TCTencentWeibo {
	
	/**
	 * Redirects are recognised by prefix against this value, and it also serves as the base URI
	 * when string2NameValuePair parses a bare query string.
	 */
	private final static String REDIRECT_URI = "http://www.redirect.example";//授权回调地址
	
	//普通方式获取的URL
	private final static String AUTHORIZE_URL = "https://open.t.qq.com/cgi-bin/oauth2/authorize" +
			"?client_id=%1$s&response_type=code&redirect_uri=%2$s";
	/**
	 * Target of the form POST that trades a code for a token; the %1$s and %2$s in both authorize
	 * templates are filled with the consumer key and REDIRECT_URI.
	 */
	private final static String ACCESS_TOKEN_URL = "https://open.t.qq.com/cgi-bin/oauth2/access_token";
	//快速方式获取的URL
	private final static String QUICK_ACCESS_TOKEN_URL = "https://open.t.qq.com/cgi-bin/oauth2/authorize" +
			"?client_id=%1$s&response_type=token&redirect_uri=%2$s";
	
	/**
	 * The first endpoint takes a plain form POST; add_pic is used instead whenever sendWeibo gets
	 * a non-empty picture path and needs a multipart body.
	 */
	private final static String SEND_WEIBO_URL = "https://open.t.qq.com/api/t/add";
	private final static String SEND_WEIBO_WITH_PIC_URL = "https://open.t.qq.com/api/t/add_pic";
	private final static String GET_FRIENDS_URL = "https://open.t.qq.com/api/friends/idollist";
	private final static String CHECK_RELATION_URL = "https://open.t.qq.com/api/friends/check";
	private final static String FOLLOW_URL = "https://open.t.qq.com/api/friends/add";
	
	/**
	 * Name of the SharedPreferences file; the five keys below are read in the constructor and
	 * written together by writeBackInfo.
	 */
	private final static String WEIBO_INFO = "TENCENT_WEIBO_INFO";
	private final static String ACCESS_TOKEN = "ACCESS_TOKEN";
	private final static String REFRESH_TOKEN = "REFRESH_TOKEN";
	private final static String EXPIRES_IN = "EXPIRES_IN";
	private final static String OPEN_ID = "OPEN_ID";
	private final static String AUTHORIZE_TIME = "AUTHORIZE_TIME";
	private String CONSUMER_KEY = null;
	private String CONSUMER_SECRET = null;

	/**
	 * These public fields are filled from preferences, replaced by setAuthorizeCode (from a worker
	 * thread in code mode), and read by every API task, so API calls rely on authorization having
	 * happened first.
	 */
	public String access_token;
	public String refresh_token;
	public String expires_in;
	public String openid;
	/**
	 * Seconds since the epoch when the last token arrived, kept as int; isAuthorised adds
	 * expires_in to it.
	 */
	private int authorize_time;
	/**
	 * Set by getAuthorizeUrl or getQuickAccessTokenUrl and read by setAuthorizeCode; it is not
	 * persisted, so a new instance starts in code mode.
	 */
	private boolean isQuickMode;
	
	/**
	 * consumer_key和consumer_secret由腾讯微博开放平台分配。
	 * access_token、refresh_token、expires_in和openid保存在SharedPreferences中，
	 * 所以需要传入context参数用于读取和写入。
	 * @param context 
	 */
	public TCTencentWeibo(Context context, String consumer_key, String consumer_secret){
		CONSUMER_KEY = consumer_key;
		CONSUMER_SECRET = consumer_secret;
		//TODO 需要自行处理如果传入的context同时是多个对象时，多个对象可能会同时读写WEIBO_INFO
		SharedPreferences pref = context.getSharedPreferences(WEIBO_INFO, Context.MODE_PRIVATE);
		// Missing keys give null tokens and a zero time, so isAuthorised returns false until a
		// token has been saved.
		access_token = pref.getString(ACCESS_TOKEN, null);
		refresh_token = pref.getString(REFRESH_TOKEN, null);
		expires_in = pref.getString(EXPIRES_IN, null);
		openid = pref.getString(OPEN_ID, null);
		authorize_time = pref.getInt(AUTHORIZE_TIME, 0);
	}
	
	/*
	 * 判断是否已经获得access_token、expires_in和openid，已获得就比较授权时间与有效期
	 */
	public boolean isAuthorised(){
		// The outer check only keeps Long.parseLong from seeing null; a non-numeric expires_in
		// still throws NumberFormatException to the caller.
		if(access_token != null 
				&& expires_in != null){
			// The sum is promoted to long before the multiply, so seconds become milliseconds
			// without int overflow; e.g. authorize_time 1000000 and expires_in "3600" give
			// 1003600000 ms, valid until the clock passes that.
			return (access_token != null 
					&& expires_in != null 
					&& openid != null 
					&& (authorize_time + Long.parseLong(expires_in)) * 1000 > System.currentTimeMillis()) 
					? true : false;
		} else {
			return false;
		}
	}
	
	/**
	 * 注销
	 */
	public void logOut(Context context){
		// authorize_time is kept, but with expires_in null isAuthorised reports false anyway.
		access_token = null;
		refresh_token = null;
		expires_in = null;
		openid = null;
		writeBackInfo(context);
	}
	
	//把授权信息写入SharedPreferences
	private void writeBackInfo(Context context){
		// All five values go through one editor and are committed synchronously, so a later
		// instance reads the same state.
		SharedPreferences.Editor editor = context.getSharedPreferences(WEIBO_INFO, Context.MODE_PRIVATE).edit();
		editor.putString(ACCESS_TOKEN, access_token);
		editor.putString(REFRESH_TOKEN, refresh_token);
		editor.putString(EXPIRES_IN, expires_in);
		editor.putString(OPEN_ID, openid);
		editor.putInt(AUTHORIZE_TIME, authorize_time);
		editor.commit();
	}
	
	private List<NameValuePair> string2NameValuePair(String params){
		List<NameValuePair> param_list = null;
		try {
			if(params.startsWith("http://")){
				param_list = URLEncodedUtils.parse(new URI(params), "UTF-8");
			} else {
				param_list = URLEncodedUtils.parse(new URI(REDIRECT_URI+"/p?" + params), "UTF-8");
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return param_list;
	}

	/*
	 * 根据腾讯微博官方的文档：
	{"data":{},"ret":0,"errcode":0,"msg":"ok","seqid":1299303022407554}
	所有请求返回的错误码：
	"ret":非0，表示错误，例如：数据不存在，请求参数不正确等等。
	"errcode":非0，表示错误，例如：发微薄时内容包含有非法字符等等。
	"ret":0,"errcode":0,"msg":"ok"表示成功。
	 */
	protected boolean isSucceed(String result){
		// Plain substring tests, each needing the trailing comma: field order does not matter, but
		// a field that ends the object or has spaces around the colon is not matched. The sample
		// above passes all three.
		return result.contains("\"errcode\":0,")
				&& result.contains("\"ret\":0,")
				&& result.contains("\"msg\":\"ok\",");
	}
	
	public String getAuthorizeUrl() {
		// Clears quick mode so setAuthorizeCode looks for a code and exchanges it.
		isQuickMode = false;
		return String.format(AUTHORIZE_URL, CONSUMER_KEY, REDIRECT_URI);
	}
	
	public String getQuickAccessTokenUrl() {
		// response_type=token puts the token in the redirect itself, so setAuthorizeCode can read
		// it without a network call.
		isQuickMode = true;
		return String.format(QUICK_ACCESS_TOKEN_URL, CONSUMER_KEY, REDIRECT_URI);
	}
	
	/**
	 * Prefix match only, so any path, query or fragment after REDIRECT_URI still counts.
	 */
	public boolean isRedirectUrl(String url) {
		return url.startsWith(REDIRECT_URI);
	}
	
	/**
	 * The listener gets true only if an access_token was found, always with a null payload.
	 */
	public void setAuthorizeCode(final Context context, final String url, final TCStatusListener tcStatusListener) {
		if(isQuickMode) {
			boolean isSucceed = false;
			// The token follows '#', which URI treats as a fragment; swapping it for '?' lets
			// URLEncodedUtils read it as a query. E.g.
			// REDIRECT_URI#access_token=a&expires_in=3600&openid=o yields three pairs.
			List<NameValuePair> param_list = string2NameValuePair(url.replace('#', '?'));
			if(param_list != null){
				for(NameValuePair param : param_list) {
					if("access_token".equals(param.getName())){
						access_token = param.getValue();
						isSucceed = true;
						// The time is taken when the token is seen, so the lifetime counts from
						// this device's clock.
						authorize_time = (int) (System.currentTimeMillis() / 1000);
					} else if("openid".equals(param.getName())){
						openid = param.getValue();
					} else if("expires_in".equals(param.getName())){
						expires_in = param.getValue();
					} else if("refresh_token".equals(param.getName())){
						refresh_token = param.getValue();
					}
				}
				// Runs whenever parsing worked, even without a token, so any fields found are
				// saved.
				writeBackInfo(context);
			}
			// In quick mode the listener is called synchronously on the caller's thread, unlike
			// the code path, which reports from onPostExecute.
			if(tcStatusListener != null) {
				tcStatusListener.onTCStatus(isSucceed, null);
			}
		} else {
			new AsyncTask<Void, Void, Void>(){
				boolean isAuthorized = false;
				@Override
				protected Void doInBackground(Void... params) {
					// openid comes from the redirect here because the token response below is not
					// searched for it.
					List<NameValuePair> param_list = string2NameValuePair(url);
					if(param_list != null){
						// A redirect without a code still sends the exchange, with an empty code.
						String code = "";
						for(NameValuePair param : param_list){
							if("code".equals(param.getName())){
								code = param.getValue();
							} else if("openid".equals(param.getName())){
								openid = param.getValue();
							}
						}
						//用code换取access_token
						HttpPost httppost = new HttpPost(ACCESS_TOKEN_URL);
						List<NameValuePair> arg_pairs = new ArrayList<NameValuePair>();
						arg_pairs.add(new BasicNameValuePair("client_id", CONSUMER_KEY));
						arg_pairs.add(new BasicNameValuePair("client_secret", CONSUMER_SECRET));
						arg_pairs.add(new BasicNameValuePair("grant_type", "authorization_code"));
						arg_pairs.add(new BasicNameValuePair("redirect_uri", REDIRECT_URI));
						arg_pairs.add(new BasicNameValuePair("code", code));
						//异步访问
						HttpClient httpclient;
						try {
							httppost.setEntity(new UrlEncodedFormEntity(arg_pairs, "UTF-8"));
							httpclient = TCNetUtil.getHttpClient(true);
							HttpResponse httpResponse = httpclient.execute(httppost);
							int statusCode = httpResponse.getStatusLine().getStatusCode();
							if(statusCode == 200){
								// The body is read as a form-encoded string, not JSON, e.g.
								// "access_token=t&expires_in=604800&refresh_token=r", through the
								// bare-query branch of string2NameValuePair.
								String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
								List<NameValuePair> auth_string_list = string2NameValuePair(result);
								if(auth_string_list != null){
									for(NameValuePair auth_str : auth_string_list){
										if("access_token".equals(auth_str.getName())){
											access_token = auth_str.getValue();
											authorize_time = (int) (System.currentTimeMillis() / 1000);
											// Success depends only on an access_token being
											// present; a non-200 status or any caught exception
											// leaves isAuthorized false.
											isAuthorized = true;
										} else if("expires_in".equals(auth_str.getName())){
											expires_in = auth_str.getValue();
										} else if("refresh_token".equals(auth_str.getName())){
											refresh_token = auth_str.getValue();
										}
									}
									// Saved on the worker thread before onPostExecute, so the
									// listener sees stored values.
									writeBackInfo(context);
								}
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						} catch (ClientProtocolException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					return null;
				}
				
				// Runs on the main thread after doInBackground and reads the flag set there.
				protected void onPostExecute(Void v) {
					if(tcStatusListener != null) {
						tcStatusListener.onTCStatus(isAuthorized, null);
					}
				}
			}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
		}
	}
	
	/**
	 * Coordinates are sent only when isLocationed is true. The listener gets true only for HTTP
	 * 200 with a body that passes isSucceed.
	 */
	public void sendWeibo(final String msg, final boolean isLocationed, final double latitude, final double longitude, final String picPath, final TCStatusListener tcStatusListener) {
		new AsyncTask<Void, Void, Void>(){
			boolean isSucceed = false;
			@Override
			protected Void doInBackground(Void... params) {
				HttpPost httppost;
				List<NameValuePair> arg_pairs;
				HttpClient httpclient;
				// TextUtils.isEmpty treats null and "" alike, so both send text only.
				if(TextUtils.isEmpty(picPath)){
					httppost = new HttpPost(SEND_WEIBO_URL);
					arg_pairs = new ArrayList<NameValuePair>();
					arg_pairs.add(new BasicNameValuePair("oauth_consumer_key", CONSUMER_KEY));
					arg_pairs.add(new BasicNameValuePair("access_token", access_token));
					arg_pairs.add(new BasicNameValuePair("openid", openid));
					// oauth_version, scope and format are fixed values that every call in this
					// class sends alongside the key, token and openid.
					arg_pairs.add(new BasicNameValuePair("oauth_version", "2.a"));
					arg_pairs.add(new BasicNameValuePair("scope", "all"));
					arg_pairs.add(new BasicNameValuePair("format", "json"));
					arg_pairs.add(new BasicNameValuePair("content", msg));
					if(isLocationed  == true){
						// Doubles become text by string concatenation, e.g. 39.9 becomes "39.9".
						arg_pairs.add(new BasicNameValuePair("latitude", latitude + ""));
						arg_pairs.add(new BasicNameValuePair("longitude", longitude + ""));
					}
					try {
						httppost.setEntity(new UrlEncodedFormEntity(arg_pairs, "UTF-8"));
						httpclient = TCNetUtil.getHttpClient(true);
						HttpResponse httpResponse = httpclient.execute(httppost);
						int statusCode = httpResponse.getStatusLine().getStatusCode();
						if(statusCode == 200){
							String result = EntityUtils.toString(httpResponse.getEntity());
							if(isSucceed(result)) {
								isSucceed = true;
							}
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					httppost = new HttpPost(SEND_WEIBO_WITH_PIC_URL);
					// Only content gets an explicit UTF-8 charset; the other parts use
					// StringBody's default.
					MultipartEntity mpEntity = new MultipartEntity();
					try{
						mpEntity.addPart("oauth_consumer_key", new StringBody(CONSUMER_KEY));
						mpEntity.addPart("access_token", new StringBody(access_token));
						mpEntity.addPart("openid", new StringBody(openid));
						mpEntity.addPart("oauth_version", new StringBody("2.a"));
						mpEntity.addPart("scope", new StringBody("all"));
						mpEntity.addPart("format", new StringBody("json"));
						mpEntity.addPart("content", new StringBody(msg, Charset.forName("UTF-8")));
						if(isLocationed  == true){
							mpEntity.addPart("latitude", new StringBody(latitude + ""));
							mpEntity.addPart("longitude", new StringBody(longitude + ""));
						}
						// The file is opened only when the request is written, so a missing path
						// surfaces as an IOException caught below and reported as false.
						mpEntity.addPart("pic", new FileBody(new File(picPath)));
						httppost.setEntity(mpEntity);
						httpclient = TCNetUtil.getHttpClient(true);
						HttpResponse httpResponse = httpclient.execute(httppost);
						int statusCode = httpResponse.getStatusLine().getStatusCode();
						if(statusCode == 200){
							String result = EntityUtils.toString(httpResponse.getEntity());
							if(isSucceed(result)) {
								isSucceed = true;
							}
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return null;
			}
			
			protected void onPostExecute(Void v) {
				if(tcStatusListener != null) {
					tcStatusListener.onTCStatus(isSucceed, null);
				}
			}
		}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Fetches one page: reqnum is the page size and nextstartpos the start index. The listener
	 * gets a TCWeiboFriends on success, or false with null on any failure.
	 */
	public void getFriends(final int reqnum, final int nextstartpos, final TCStatusListener tcStatusListener) {
		new AsyncTask<Void, Void, Void>(){
			TCWeiboFriends friends = null;
			@Override
			protected Void doInBackground(Void... params) {
				List<NameValuePair> arg_pairs = new ArrayList<NameValuePair>();
				arg_pairs.add(new BasicNameValuePair("oauth_consumer_key", CONSUMER_KEY));
				arg_pairs.add(new BasicNameValuePair("access_token", access_token));
				arg_pairs.add(new BasicNameValuePair("openid", openid));
				arg_pairs.add(new BasicNameValuePair("oauth_version", "2.a"));
				arg_pairs.add(new BasicNameValuePair("scope", "all"));
				arg_pairs.add(new BasicNameValuePair("format", "json"));
				arg_pairs.add(new BasicNameValuePair("reqnum", reqnum + ""));
				arg_pairs.add(new BasicNameValuePair("startindex", nextstartpos + ""));
				// Parameters, including the token, are URL-encoded into the query string of the
				// GET.
				HttpGet httpget = new HttpGet(GET_FRIENDS_URL + "?" + URLEncodedUtils.format(arg_pairs, "UTF-8"));
				HttpClient httpclient = TCNetUtil.getHttpClient(true);
				try {
					HttpResponse httpResponse = httpclient.execute(httpget);
					int statusCode = httpResponse.getStatusLine().getStatusCode();
					if(statusCode == 200){
						String result = EntityUtils.toString(httpResponse.getEntity());
						if(isSucceed(result)) {
							ArrayList<TCWeiboUser> userInfo = new ArrayList<TCWeiboUser>();
							JSONObject dataObj = new JSONObject(result).getJSONObject("data");
							JSONArray infoObjArray = dataObj.getJSONArray("info");
							for(int i = 0; i < infoObjArray.length(); i++) {
								JSONObject infoObj = infoObjArray.getJSONObject(i);
								// Each entry maps openid, nick, sex, name and head, with "/100"
								// appended to head; any missing key throws JSONException, which
								// discards the whole page.
								TCWeiboUser user = new TCWeiboUser("TENCENT", infoObj.getString("openid"), infoObj.getString("nick"), infoObj.getString("sex"), infoObj.getString("name"), null, infoObj.getString("head") + "/100", null, null, 0, 0, 0);
								userInfo.add(user);
							}
							// The hasnext and nextstartpos values from data are handed to
							// TCWeiboFriends for paging.
							friends = new TCWeiboFriends(dataObj.getInt("hasnext"), dataObj.getInt("nextstartpos"), userInfo);
						}
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return null;
			}
			
			protected void onPostExecute(Void v) {
				if(tcStatusListener != null) {
					tcStatusListener.onTCStatus(friends != null, friends);
				}
			}
		}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Collects every page, 200 at a time, into one list; tcStatusListener must be non-null because
	 * it is called without a check.
	 */
	public void getAllFriends(final TCStatusListener tcStatusListener){
		final ArrayList<TCWeiboUser> users = new ArrayList<TCWeiboUser>();
		getFriends(200, 0, new TCStatusListener() {
			@Override
			public void onTCStatus(boolean isSucceed, Object object) {
				TCWeiboFriends friends = (TCWeiboFriends) object;
				if(friends == null){
					// A failed page ends the chain and passes false with the users gathered so
					// far.
					tcStatusListener.onTCStatus(false, users);
				} else {
					users.addAll(friends.users);
					if(friends.arg0 == 0){
						// Passing this same listener chains the next request from onPostExecute,
						// so pages load one after another from arg1; any arg0 other than 0
						// delivers the accumulated list instead.
						getFriends(200, friends.arg1, this);
					} else {
						tcStatusListener.onTCStatus(true, users);
					}
				}
			}
		});
	}

	/**
	 * Looks up isidol and isfans for each openid; the payload is a String[] in argument order of
	 * values such as "true_false", or null with false on failure.
	 */
	public void checkRelation(final TCStatusListener tcStatusListener, final String...fopenid){
		new AsyncTask<Void, Void, Void>(){
			String[] relations = null;
			@Override
			protected Void doInBackground(Void... params) {
				List<NameValuePair> arg_pairs = new ArrayList<NameValuePair>();
				arg_pairs.add(new BasicNameValuePair("oauth_consumer_key", CONSUMER_KEY));
				arg_pairs.add(new BasicNameValuePair("access_token", access_token));
				arg_pairs.add(new BasicNameValuePair("openid", openid));
				arg_pairs.add(new BasicNameValuePair("oauth_version", "2.a"));
				arg_pairs.add(new BasicNameValuePair("scope", "all"));
				arg_pairs.add(new BasicNameValuePair("format", "json"));
				arg_pairs.add(new BasicNameValuePair("flag", "2"));
				// Ids are joined with '_': ("a", "b") gives "a_b_", then the trailing '_' is cut
				// to "a_b". With no ids nothing is sent and the listener gets false.
				String fopenids = "";
				for(String id : fopenid){
					fopenids += id + "_";
				}
				if(fopenids.length() > 0){
					fopenids = fopenids.substring(0, fopenids.length() - 1);
					arg_pairs.add(new BasicNameValuePair("fopenids", fopenids));
					HttpGet httpget = new HttpGet(CHECK_RELATION_URL + "?" + URLEncodedUtils.format(arg_pairs, "UTF-8"));
					HttpClient httpclient = TCNetUtil.getHttpClient(true);
					try {
						HttpResponse httpResponse = httpclient.execute(httpget);
						int statusCode = httpResponse.getStatusLine().getStatusCode();
						if(statusCode == 200){
							String result = EntityUtils.toString(httpResponse.getEntity());
							if(isSucceed(result)) {
								JSONObject dataObj = new JSONObject(result).getJSONObject("data");
								relations = new String[fopenid.length];
								for(int i = 0; i < fopenid.length; i++){
									// Each id must be a key under data, or the JSONException drops
									// the whole result.
									JSONObject infoObjArray = dataObj.getJSONObject(fopenid[i]);
									relations[i] = infoObjArray.getString("isidol") + "_" + infoObjArray.getString("isfans");
								}
							}
						}
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return null;
			}
			
			protected void onPostExecute(Void v) {
				if(tcStatusListener != null) {
					tcStatusListener.onTCStatus(relations != null, relations);
				}
			}
		}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Posts the given openids to FOLLOW_URL, joined as in checkRelation; no ids means no request
	 * and false.
	 */
	public void follow(final TCStatusListener tcStatusListener, final String... fopenid){
		new AsyncTask<Void, Void, Void>(){
			boolean isSucceed = false;
			@Override
			protected Void doInBackground(Void... params) {
				HttpPost httppost = new HttpPost(FOLLOW_URL);
				List<NameValuePair> arg_pairs = new ArrayList<NameValuePair>();
				arg_pairs.add(new BasicNameValuePair("oauth_consumer_key", CONSUMER_KEY));
				arg_pairs.add(new BasicNameValuePair("access_token", access_token));
				arg_pairs.add(new BasicNameValuePair("openid", openid));
				arg_pairs.add(new BasicNameValuePair("oauth_version", "2.a"));
				arg_pairs.add(new BasicNameValuePair("scope", "all"));
				arg_pairs.add(new BasicNameValuePair("format", "json"));
				String fopenids = "";
				for(String id : fopenid){
					fopenids += id + "_";
				}
				if(fopenids.length() > 0){
					fopenids = fopenids.substring(0, fopenids.length() - 1);
					arg_pairs.add(new BasicNameValuePair("fopenids", fopenids));

					try {
						httppost.setEntity(new UrlEncodedFormEntity(arg_pairs, "UTF-8"));
						HttpClient httpclient = TCNetUtil.getHttpClient(true);
						HttpResponse httpResponse = httpclient.execute(httppost);
						int statusCode = httpResponse.getStatusLine().getStatusCode();
						if(statusCode == 200){
							String result = EntityUtils.toString(httpResponse.getEntity());
							if(isSucceed(result)) {
								isSucceed = true;
							}
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return null;
			}
			protected void onPostExecute(Void v) {
				if(tcStatusListener != null) {
					tcStatusListener.onTCStatus(isSucceed, null);
				}
			}
		}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
	}
		
	/**
	 * Fixed openid passed by hasFollowTC and followTC.
	 */
	private static final String TC_OPENID = "E26AB0F1AF2D8C5E79A78A0F6B0D9DC4";
	
	/**
	 * Gives listener the request's success flag and a Boolean payload that is true only when the
	 * isidol part of the single relation is "true"; on failure the payload is false.
	 */
	public void hasFollowTC(final TCStatusListener listener) {
		checkRelation(new TCStatusListener() {
			@Override
			public void onTCStatus(boolean isSucceed, Object object) {
				boolean result = false;
				if(isSucceed) {
					String[] r = (String[]) object;
					// Only one id was sent, so r has one entry, and its first '_' part is isidol.
					String[] rr = r[0].split("_");
					result = "true".equals(rr[0]);
				}
				if(listener != null) {
					listener.onTCStatus(isSucceed, result);
				}
			}
		}, TC_OPENID);
	}
	
	/**
	 * The caller's listener receives follow's result directly.
	 */
	public void followTC(final TCStatusListener listener) {
		follow(listener, TC_OPENID);
	}
}
