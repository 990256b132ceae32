package com.tc.cm.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.alipay.sdk.app.PayTask;
import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.TCWebViewFragment;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.CMUserInfo;
import com.tc.cm.R;
import com.tc.cm.activity.CMLoginActivity;
import com.tc.cm.activity.CMWebViewActivity;
import com.tc.cm.bj.wxapi.WXPayEntryActivity;
import com.tc.pay.TCAlipayResult;
import com.tc.pay.TCPayStatus;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CMWebviewFragment extends TCWebViewFragment
{
	private static final String PRODUCT_URL = "http://partner.example/duoqu/v2/product?id=%1$s&&tourType=pengyou";
	/**
	 * Read and reset to null by the login-success broadcast (key 27); while null, that broadcast
	 * sends the user id to the page instead of loading a URL.
	 */
	private String urlAfterLogin;
	/**
	 * Set by the page's setOrderNo action: true when its data is non-empty. Read by
	 * isOrderCheckPage().
	 */
	private boolean isOrderCheckPage;
	/**
	 * Set by the page's needCheckIsEmpty action: true only for data "YES". Read by
	 * isNeedcheckEmpty().
	 */
	private boolean needCheckIsEmpty;
	/**
	 * Created in onCreateView and registered with the activity; onDestroyView unregisters it and
	 * sets it back to null.
	 */
	private BroadcastReceiver cmBroadcastReceiver;

	/**
	 * Host callbacks for page-driven UI changes; may be null, and every call to it below is
	 * guarded.
	 */
	private CMWebEventListener webEventListener;

	public interface CMWebEventListener
	{
		void gotoMyOrder();

		/**
		 * Receives true when the page's disableBack action carries "NO" in any case, and false for
		 * any other value.
		 */
		void disableBack(boolean disable);

		/**
		 * duoquHideShareFavorBtn passes false and duoquShowShareFavorBtn passes true.
		 */
		void disableFav(boolean disable);

		void setTitle(String title);

		/**
		 * Filled from the id and name fields of the page's duoquNotifyProductId action.
		 */
		void detailInfo(String id, String name);

		void onPageFinished();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// Each handled scheme returns true so the WebView does not navigate to it; unmatched URLs
		// fall through to the base client at the end.
		setTCWebViewClient(new TCWebViewClient(this)
		{

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// An http(s) link with open_new_window set to anything but false opens in its own
				// CMWebViewActivity; with open_new_window=false it loads in place.
				if (url.startsWith("http") && url.contains("open_new_window=")
						&& !url.contains("open_new_window=false"))
				{
					Intent webViewIntent = new Intent(getActivity()
							.getApplicationContext(), CMWebViewActivity.class)
							.putExtra("WEBVIEW_URL", url);
					startActivity(webViewIntent);
					return true;
				}
				else if (url.startsWith("tel:"))
				{
					// The number is the text after "tel:", so "tel:12345" gives "12345"; the call
					// is placed through the host activity only after the user confirms.
					final String number = url.split("tel:")[1];
					new AlertDialog.Builder(getActivity())
						.setTitle("工作时间：每天9:30-18:30")
						.setMessage("呼叫" + number + "吗？")
						.setNegativeButton("取消", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						})
						.setPositiveButton("呼叫", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
								
								getHostActivity().call(true, number);

							}
						}).show();
					return true;
				}
				else if (url.startsWith("app://callNumber/"))
				{
					// Same confirmation as tel: links, but the tracking event is logged as soon as
					// the dialog is shown, whether or not the user calls.
					final String number = url.split("app://callNumber/")[1];
					new AlertDialog.Builder(getActivity())
							.setMessage(
									"您要呼叫" + number + "吗？").setNegativeButton("取消", new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog,
											int which)
									{
										dialog.dismiss();
									}
								}).setPositiveButton("呼叫", new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog,
											int which)
									{
										dialog.dismiss();
										getHostActivity().call(true, number);

									}
								}).show();

					TCTrackAgent.onFlurryEvent("POIInfoPhoneNumber");
					return true;

				}
				else if (url.startsWith("app://setTopBarText/"))
				{
					// If the split or decode throws, the title stays empty and the listener still
					// receives "".
					String title = "";
					try {
						title = url.split("app://setTopBarText/")[1];
						title = URLDecoder.decode(title, "UTF-8");
					} catch (Exception e) {
						e.printStackTrace();
					}
					if(webEventListener != null){
						webEventListener.setTitle(title);
					}
					return true;
					
				} else if(url.startsWith("app://openUrl/")){
					Intent webViewIntent = new Intent(getActivity()
						.getApplicationContext(), CMWebViewActivity.class);
					
					// The target URL is URL-encoded after the prefix; the page opens only when
					// decoding succeeds.
					String pageUrl = url.split("app://openUrl/")[1];
					try {
						webViewIntent.putExtra("WEBVIEW_URL", URLDecoder.decode(pageUrl, "UTF-8"));
						startActivity(webViewIntent);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					return true;
					
				} else if(url.startsWith("app://flurry/")){
					String[] temp = url.split("app://flurry/")[1].split("/");
					String event = temp[0];
					Map<String, String> map = new HashMap<String, String>();
					for(int i = 1; i + 1 < temp.length;i = i+2){
						map.put(temp[i], temp[i+1]);
					}
					TCTrackAgent.onFlurryEvent(event, map);
					return true;
				} else if(url.startsWith("app://ga/")){
					// The whole remainder is decoded before splitting, so encoded slashes in it
					// also act as separators.
					String temp = url.split("app://ga/")[1];
					try {
						temp = URLDecoder.decode(temp, "UTF-8");
						String[] keys = temp.split("/");
						String key = keys[0];
						Map<String , String> map = new HashMap<String, String>();
						// Unlike the flurry branch, a trailing key without a value is kept, paired
						// with a fixed placeholder string.
						for(int i = 1 ; i < keys.length; i = i+2){
							try{
								map.put(keys[i], keys[i+1]);
							} catch (IndexOutOfBoundsException e){
								map.put(keys[i], "歹势，数组越界了！！");
							}
							
						}
						// String.valueOf turns a missing key into "null". For events, the category
						// is prefixed with the current metro's city name, or nothing when no metro
						// is set.
						if("pageview".equalsIgnoreCase(key)){
							TCTrackAgent.onGoogleAgentScreen(String.valueOf(map.get("action")));
						} else if("event".equalsIgnoreCase(key)){
							CMData.Metro metro = CMData.getInstance().getMetro();
							TCTrackAgent.onGoogleAgentEvent((metro == null ? "" : metro.cityName) + String.valueOf(map.get("category")), 
									  String.valueOf(map.get("action")) , 
									  String.valueOf(map.get("label")));
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					return true;
					
				} else if(url.startsWith("app://product/")){
					String id = url.split("app://product/")[1];
					Intent webViewIntent = new Intent(getActivity()
					.getApplicationContext(), CMWebViewActivity.class)
					.putExtra("WEBVIEW_URL", String.format(PRODUCT_URL, id));
					startActivity(webViewIntent);
					return true;
				}
				else if (url.startsWith("tcapp://"))
				{
					URI uri = URI.create(url);
					String host = uri.getHost();
					if (host.equalsIgnoreCase("message.for.app"))
					{
						// Asks the page's bridge to fetch its queued messages.
						view.loadUrl("javascript:TCJsBridge.fetchMessages();");

						return true;
					}
					if (host.equalsIgnoreCase("result.to.app"))
					{
						// The leading "/" is dropped and the path split on "&"; the second piece
						// holds the payload, so .../x&PAYLOAD gives result[1] = PAYLOAD.
						String path = uri.getPath().substring(1);
						String[] result = path.split("&");
						// A decoding or JSON error ends the loop, skipping the remaining entries,
						// but the URL is still reported as handled.
						try
						{
							byte[] decodedData = Base64.decode(result[1],
									Base64.DEFAULT);
							String json = URLDecoder.decode(
									new String(decodedData, "utf-8"), "utf-8");
							JSONArray array = new JSONArray(json);
							for (int i = 0; i < array.length(); i++)
							{
								JSONObject infoObj = array.getJSONObject(i);
								String action = infoObj.getString("action");

								if ("wxpay".equalsIgnoreCase(action))
								{
									// WeiXin pay starts only when the client is installed or
									// supported; otherwise a dialog offers its store page or goes
									// back in the web view.
									if(getHostActivity().tcApplication.getTCWeiXin().isWeiXinInstalledOrSupport(getActivity(), true)){
										JSONObject jsonObj = infoObj
												.getJSONObject("data");

										getHostActivity().tcApplication.getTCWeiXin().callWeiXinPay(
												jsonObj.getString("appid"),
												jsonObj.getString("noncestr"),
												jsonObj.getString("package"),
												jsonObj.getString("partnerid"),
												jsonObj.getString("prepayid"),
												jsonObj.getString("sign"),
												jsonObj.getString("timestamp"));
										
										// The pay result comes back through WXPayEntryActivity and
										// is applied by refreshByPayStatus.
										WXPayEntryActivity.setPayStatusListner(new TCStatusListener() {
											
											@Override
											public void onTCStatus(boolean connected, Object status) {
												refreshByPayStatus((TCPayStatus)status);
											}
										});
									}else{
										new AlertDialog.Builder(getActivity())
											.setMessage("当前手机未安装微信，是否前去安装")
											.setNegativeButton("不安装",
													new DialogInterface.OnClickListener()
													{
														public void onClick(
																DialogInterface dialog,
																int which)
														{
															goBack();
														}
													})
											.setPositiveButton("安装",
													new DialogInterface.OnClickListener()
													{
														public void onClick(
																DialogInterface dialog,
																int which)
														{
															Intent goToMarket = new Intent(Intent.ACTION_VIEW);
															goToMarket.setData(Uri.parse("market://details?id=com.tencent.mm"));
															goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
															startActivity(goToMarket);
														}
													}).show();
									}

								}
								else if ("alipay_mobile".equalsIgnoreCase(action))
								{
									// The Handler is created on the thread handling this URL, so
									// the result is applied there; PayTask.pay runs on a separate
									// thread and posts its result string as message 1.
									Handler alipayHandler = new Handler()
									{
										public void handleMessage(Message msg)
										{
											switch (msg.what)
											{
											case 1:
												// 获取交易状态码，具体状态代码请参看文档
												TCAlipayResult payResult = new TCAlipayResult(
														(String) msg.obj);
												refreshByPayStatus(payResult.getResult());
												break;

											default:
												break;
											}
										};
									};

									final String orderString = infoObj
											.getString("data");
									new Thread()
									{
										public void run()
										{
											PayTask payTask = new PayTask(getHostActivity());
											String result = payTask.pay(orderString);

											Message msg = new Message();
											msg.what = 1;
											msg.obj = result;
											alipayHandler.sendMessage(msg);
										}
									}.start();
								}
								else if ("myorders".equalsIgnoreCase(action))
								{
									// Event 17 is received by this fragment's own receiver, which
									// calls gotoMyOrder.
									Intent intent = new Intent(
											CMApplication.BROAD_CAST_FILTER)
											.putExtra(
													"BROAD_CAST_EVENT_KEY",
													17);
									getActivity().sendBroadcast(intent);
								}
								else if ("getuserid".equalsIgnoreCase(action))
								{

									// Three outcomes: logged in sends setuserid with the uid;
									// logged out with data "false" sends setuserid without data;
									// otherwise the login screen opens.
									String uid = CMUserInfo
											.getUID(getHostActivity().tcApplication);

									String needLogin = infoObj
											.getString("data");

									if(uid != null)
									{
										String json1 = "{\"action\":\"setuserid\", \"data\": \""
												+ uid + "\"}";

										try
										{

											byte[] setuserids;
											// NO_WRAP and URL_SAFE keep the encoded text on one
											// line and free of + and /, so it fits inside the
											// single-quoted JavaScript string.
											setuserids = Base64.encode(
													json1.getBytes("UTF-8"),
													Base64.NO_WRAP | Base64.URL_SAFE);
											String userid = new String(
													setuserids, "UTF-8");
											view.loadUrl("javascript:TCJsBridge.sendToWeb('"
													+ userid + "');");

										}
										catch (UnsupportedEncodingException e)
										{
											e.printStackTrace();
										}
									}
									else if (needLogin.equals("false"))
									{
										String setEmptyUserId = "{\"action\":\"setuserid\"}";
										byte[] setEmptyUserids;
										try
										{
											setEmptyUserids = Base64
													.encode(setEmptyUserId
															.getBytes("UTF-8"),
															Base64.NO_WRAP | Base64.URL_SAFE);
											String emptyUserid = new String(
													setEmptyUserids, "UTF-8");
											view.loadUrl("javascript:TCJsBridge.sendToWeb('"
													+ emptyUserid + "');");

										}
										catch (UnsupportedEncodingException e1)
										{
											e1.printStackTrace();
										}

									}
									else
									{

										// Clearing this makes the later login-success broadcast
										// send the new user id to the page rather than load a URL.
										urlAfterLogin = null;
										Intent intent = new Intent(
												getActivity()
														.getApplicationContext(),
												CMLoginActivity.class);
										startActivity(intent);
										getActivity()
												.overridePendingTransition(
														R.anim.tc_activity_downup_open_enter,
														R.anim.tc_activity_downup_open_exit);
									}

								}
								else if ("backToDetail".equalsIgnoreCase(action))
								{
									// Ends the hosting activity.
									getActivity().finish();
								}
								else if("disableBack".equalsIgnoreCase(action))
								{								
									if(webEventListener != null)
									{
										String data = infoObj.optString("data");
										if(data != null)
										{
											if("NO".equalsIgnoreCase(data)){
												webEventListener.disableBack(true);
											} else {
												webEventListener.disableBack(false);
											}
										} else {
											webEventListener.disableBack(false);
										}
									}
								}
								else if("setTopBarText".equalsIgnoreCase(action) || "duquSetTitle".equalsIgnoreCase(action))
								{
									if(webEventListener != null){
										// The title comes straight from data; a missing data field
										// throws and stops the loop.
										webEventListener.setTitle(infoObj.getString("data"));
									}
								}
								else if("duoquHideShareFavorBtn".equalsIgnoreCase(action))
								{
									if(webEventListener != null){
										webEventListener.disableFav(false);
									}
								}
								else if("duoquShowShareFavorBtn".equalsIgnoreCase(action))
								{
									if(webEventListener != null){
										webEventListener.disableFav(true);
									}
								}
								else if("duoquShowAlert".equalsIgnoreCase(action))
								{
									// All three fields are required; a missing one throws
									// JSONException. The cancel button only dismisses the dialog.
									String title = infoObj.getString("title");
									String cancel = infoObj.getString("cancel");
									String content = infoObj.getString("content");
									
									new AlertDialog.Builder(getActivity())
									.setTitle(title)
									.setMessage(content)
									.setNegativeButton(cancel, null).show();
								}
								else if("gaTrack".equalsIgnoreCase(action))
								{
									// The data field is itself a JSON string holding a messages
									// array; entries with category become events, entries with
									// pageview become screens, and the rest are ignored.
									JSONObject gaObj = new JSONObject(infoObj.getString("data"));
									JSONArray messages = gaObj.getJSONArray("messages");
									for(int k = 0 ; k < messages.length(); k++)
									{
										JSONObject obj = messages.getJSONObject(k);
										if(obj.has("category"))
										{
											TCTrackAgent.onGoogleAgentEvent(obj.getString("category"), 
													  obj.optString("action"), 
													  obj.optString("label"));
										}
										else if(obj.has("pageview"))
										{
											TCTrackAgent.onGoogleAgentScreen(obj.getString("pageview"));
										}
									}
									// The callback name is sent back to the page as the action of
									// a one-field JSON message.
									String callback = gaObj.optString("callback");
									if(callback != null)
									{
										String json1 = "{\"action\":\"" + callback + "\"}";

									try
									{

										byte[] messagesReq;
										messagesReq = Base64.encode(
												json1.getBytes("UTF-8"),
												Base64.NO_WRAP | Base64.URL_SAFE);
										String emptyUserid = new String(
												messagesReq, "UTF-8");
										view.loadUrl("javascript:TCJsBridge.sendToWeb('"
												+ emptyUserid + "');");

									}
									catch (UnsupportedEncodingException e)
									{
										e.printStackTrace();
									}
									}	
								}
								else if("duoquNotifyProductId".equalsIgnoreCase(action))
								{
									if(webEventListener != null){
										webEventListener.detailInfo(infoObj.getString("id"), infoObj.getString("name"));
									}
								}
								else if("getloginstatus".equalsIgnoreCase(action))
								{
									// Replies with setloginstatus carrying "true" when a uid
									// exists and "false" otherwise.
									String loginStatus = "";
									if(CMUserInfo.getUID(getHostActivity().tcApplication) == null)
									{
										loginStatus = "false";
									} 
									else
									{
										loginStatus = "true";
									}									
									String json1 = "{\"action\":\"setloginstatus\", \"data\": \""
											+ loginStatus + "\"}";

									try
									{

										byte[] messagesReq;
										messagesReq = Base64.encode(
												json1.getBytes("UTF-8"),
												Base64.NO_WRAP | Base64.URL_SAFE);
										String emptyUserid = new String(
												messagesReq, "UTF-8");
										view.loadUrl("javascript:TCJsBridge.sendToWeb('"
												+ emptyUserid + "');");

									}
									catch (UnsupportedEncodingException e)
									{
										e.printStackTrace();
									}
								}
								else if("setOrderNo".equalsIgnoreCase(action))
								{
									// Any non-empty order number marks this as the order check
									// page.
									isOrderCheckPage = !TextUtils.isEmpty(infoObj.optString("data"));
								}
								else if("needCheckIsEmpty".equalsIgnoreCase(action))
								{
									String data = infoObj.optString("data");
									if(data != null)
									{
										if("YES".equalsIgnoreCase(data))
										{
											needCheckIsEmpty = true;
										} else {
											needCheckIsEmpty = false;
										}
									} else {
										needCheckIsEmpty = false;
									}
								}
								else if("showDoNotQuitAlert" .equalsIgnoreCase(action))
								{
									// With "YES" a confirmation dialog appears, whose positive
									// button finishes the activity; any other value finishes it at
									// once.
									String data = infoObj.optString("data");
									if(data != null)
									{
										if("YES".equalsIgnoreCase(data))
										{
											getHostActivity().getAlertDialogBuilder(true, null, true, Html.fromHtml("您的订单尚未提交<br>返回将放弃填写"))
											.setNegativeButton("继续填写", null).setPositiveButton("返回", new DialogInterface.OnClickListener() {
												
												@Override
												public void onClick(DialogInterface dialog, int which) {
													getActivity().finish();
												}
											}).show();
										} else {
											getActivity().finish();
										}
									}else {
										getActivity().finish();
									}
								}
							}

						}
						catch (UnsupportedEncodingException e)
						{
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}

						return true;

					}
				}

				// Everything not matched above, including tcapp URLs with other hosts, gets the
				// base client's handling.
				return super.shouldOverrideUrlLoading(view, url);

			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				if(webEventListener != null){
					// Lets the host react after the base client has finished its own page
					// handling.
					webEventListener.onPageFinished();
				}

			}

		});
		
		// Alerts from the page keep the default WebChromeClient behaviour.
		setWebChromeClient(new WebChromeClient(){

			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
			
		});

		cmBroadcastReceiver = new BroadcastReceiver()
		{

			@Override
			public void onReceive(Context context, Intent intent)
			{

				// A missing key reads as 0 and falls to the default case.
				int broadCastEventKey = intent.getIntExtra(
						"BROAD_CAST_EVENT_KEY", 0);
				switch (broadCastEventKey)
				{
				// login succeeded
				case 27:

					// After login, a saved URL is opened with the same new-window rule as
					// shouldOverrideUrlLoading and then cleared; without one, the page gets the
					// new user id.
					if (urlAfterLogin != null)
					{
						if(urlAfterLogin.startsWith("http") && urlAfterLogin
								.contains("open_new_window=")
								&& !urlAfterLogin.contains("open_new_window=false"))
						{
							Intent webViewIntent = new Intent(getActivity()
									.getApplicationContext(), CMWebViewActivity.class)
									.putExtra("WEBVIEW_URL", urlAfterLogin);
							startActivity(webViewIntent);
						}
						else
						{
							loadUrl(urlAfterLogin);
						}
						urlAfterLogin = null;
					}
					else
					{
						// The uid is placed into the JSON text as is, in the same setuserid format
						// the getuserid action uses.
						String json = "{\"action\":\"setuserid\", \"data\": \""
								+ CMUserInfo.getUID(getHostActivity().tcApplication)
								+ "\"}";

						try
						{

							byte[] setuserids;

							setuserids = Base64.encode(
									json.getBytes("UTF-8"), Base64.NO_WRAP | Base64.URL_SAFE);
							String userid = new String(setuserids, "UTF-8");
							loadUrl("javascript:TCJsBridge.sendToWeb('"
									+ userid + "');");

						}
						catch (UnsupportedEncodingException e)
						{
							e.printStackTrace();
						}

					}

					break;
					// go to my orders
					case 17:
						// Sent by the myorders action and by confirming the isOrderCheckPage
						// dialog.
						if(webEventListener != null)
						{
							webEventListener.gotoMyOrder();
						}
						break;

				default:
					break;
				}

			}
		};

		// Registered against the activity, so it must be removed in onDestroyView; the filter is
		// the application's shared broadcast action.
		getActivity().registerReceiver(cmBroadcastReceiver,
				new IntentFilter(CMApplication.BROAD_CAST_FILTER));
		return view;

	}

	public void onDestroyView()
	{
		// The null check and reset stop a second call from unregistering the same receiver twice.
		if (cmBroadcastReceiver != null)
		{
			getActivity().unregisterReceiver(cmBroadcastReceiver);
			cmBroadcastReceiver = null;
		}
		super.onDestroyView();
	}

	/**
	 * When the page marked itself as the order check page, shows a confirm dialog whose OK sends
	 * event 17 so the host opens my orders; the return value tells the caller the dialog was
	 * shown.
	 */
	public boolean isOrderCheckPage()
	{
		if(isOrderCheckPage)
		{
			getHostActivity().getAlertDialogBuilder(true, null, true, Html.fromHtml("马上就要预订成功了<br>确定要退出吗？"))
			.setNegativeButton(android.R.string.cancel, null)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getActivity().sendBroadcast(new Intent(CMApplication.BROAD_CAST_FILTER).putExtra("BROAD_CAST_EVENT_KEY", 17));
				}
			}).show();
		}
		
		return isOrderCheckPage;
	}
	
	/**
	 * When the page asked for it, runs the page's checkIsEmpty() script; the return value tells
	 * the caller the check was started.
	 */
	public boolean isNeedcheckEmpty()
	{
		if(needCheckIsEmpty)
		{
			loadUrl("javascript:checkIsEmpty()");
		}
			
		return needCheckIsEmpty;
	}
	
	/**
	 * Shared by both pay paths: Success and Failed call the page's ws_secure_pay_success with true
	 * or false, Cancel goes back in the web view, and any other status does nothing.
	 */
	private void refreshByPayStatus(TCPayStatus payStatus)
	{
		if (payStatus == TCPayStatus.Success)
		{
			loadUrl("javascript:ws_secure_pay_success(true)");
		}
		else if (payStatus == TCPayStatus.Failed)
		{
			loadUrl("javascript:ws_secure_pay_success(false)");
		}
		else if (payStatus == TCPayStatus.Cancel)
		{
			goBack();
		}
	}
	
	/**
	 * May be set to null; every use checks for null first.
	 */
	public void setCMWebEventListener(CMWebEventListener webEventListener){
		this.webEventListener = webEventListener;
	}
}
