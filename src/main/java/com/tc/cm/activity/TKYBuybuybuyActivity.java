package com.tc.cm.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.tc.TCApplication;
import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.TCWebViewFragment;
import com.tc.cm.CMActivity;
import com.tc.cm.CMApplication;
import com.tc.cm.R;
import com.tc.cm.bj.wxapi.WXPayEntryActivity;
import com.tc.net.TCNetUtil;
import com.tc.pay.TCAlipayResult;
import com.tc.pay.TCPayStatus;
import com.tc.sns.TCWeiXin;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TKYBuybuybuyActivity extends CMActivity implements View.OnClickListener {

	/**
	 * Intent extra with the URL the fragment loads once it is ready; link handlers also pass it to
	 * new instances of this activity.
	 */
	public static final String INTENT_KEY_URL = "WEBVIEW_URL";
	/**
	 * When true, the tab bar is shown and onCreate replaces any passed URL with the first tab's
	 * URL.
	 */
	public static final String INTENT_KEY_BUYBUYBUY_MAINPAGE = "INTENT_KEY_BUYBUYBUY_MAINPAGE";
	public static final String INTENT_KEY_IS_FROM_PUSH = "INTENT_KEY_IS_FROM_PUSH";
	/**
	 * Text colour of the selected tab; resetTabBtn sets all the others to the grey below.
	 */
	private static final int TAB_COLOR_RED = Color.parseColor("#FF5563");
	private static final int TAB_COLOR_GREY = Color.parseColor("#4B5963");
	
	/**
	 * Indexed by tab position (0 hot, 1 list, 2 shop, 3 info), matching the view arrays filled in
	 * onCreate; entries 1 and 2 need a login and are compared against urlAfterLogin in the
	 * receiver.
	 */
	private static final String[] URLS = {
		"http://b2b.shop.example/tokyo/customer/prodcategory?utm_source=androidapp&utm_medium=menumap&utm_content=saohuo&utm_campaign=chinametro",
		"http://b2b.shop.example/tokyo/customer/user/shoppinglist",
		"http://b2b.shop.example/tokyo/customer/user/shop/favoritelist",
		"http://b2b.shop.example/tokyo/customer/articlelist",
	};
	
	private TCWebViewFragment tc_simple_webview_fragment;
	private BroadcastReceiver tkyBroadcastReceiver;
	/**
	 * Tab URL waiting for a WeChat login that onClick started; null when none is pending, which
	 * makes the receiver send setuserid to the page instead of navigating.
	 */
	private String urlAfterLogin;
	private View[] buybuybuy_tabbar_imgs;
	private TextView[] buybuybuy_tabbar_txts;
	/**
	 * Set by the page's disableBack message; while true, onKeyDown swallows the back key before
	 * the web view can see it.
	 */
	private boolean isDisableBack;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buybuybuy);

		tc_simple_webview_fragment = new TCWebViewFragment();
		getFragmentManager().beginTransaction()
				.replace(R.id.tc_simple_container, tc_simple_webview_fragment)
				.commit();
		
		// The listener reads INTENT_KEY_URL only when it fires, so the main-page branch below can
		// still override the extra. initWebClient must run before loadUrl so that the first page's
		// special links are intercepted.
		tc_simple_webview_fragment.setOnInitListener(new TCStatusListener() {
			@Override
			public void onTCStatus(boolean isSuccess, Object data) {
				initWebClient();
				String url = getIntent().getStringExtra(INTENT_KEY_URL);
				tc_simple_webview_fragment.loadUrl(url);
			}
		});
		
		if(getIntent().getBooleanExtra(INTENT_KEY_BUYBUYBUY_MAINPAGE, false)){
			getTCActionBar().enableImmersiveMode(false);
			findViewById(R.id.buybuybuy_tabbar_hot).setOnClickListener(this);
			findViewById(R.id.buybuybuy_tabbar_list).setOnClickListener(this);
			findViewById(R.id.buybuybuy_tabbar_shop).setOnClickListener(this);
			findViewById(R.id.buybuybuy_tabbar_info).setOnClickListener(this);
			
			buybuybuy_tabbar_imgs = new View[4];
			buybuybuy_tabbar_imgs[0] = findViewById(R.id.buybuybuy_tabbar_hot_img);
			buybuybuy_tabbar_imgs[1] = findViewById(R.id.buybuybuy_tabbar_list_img);
			buybuybuy_tabbar_imgs[2] = findViewById(R.id.buybuybuy_tabbar_shop_img);
			buybuybuy_tabbar_imgs[3] = findViewById(R.id.buybuybuy_tabbar_info_img);
			buybuybuy_tabbar_txts = new TextView[4];
			buybuybuy_tabbar_txts[0] = (TextView) findViewById(R.id.buybuybuy_tabbar_hot_txt);
			buybuybuy_tabbar_txts[1] = (TextView) findViewById(R.id.buybuybuy_tabbar_list_txt);
			buybuybuy_tabbar_txts[2] = (TextView) findViewById(R.id.buybuybuy_tabbar_shop_txt);
			buybuybuy_tabbar_txts[3] = (TextView) findViewById(R.id.buybuybuy_tabbar_info_txt);
			// Marks the hot tab as selected, and the next line makes URLS[0] the URL the init
			// listener loads.
			onClick(findViewById(R.id.buybuybuy_tabbar_hot));
			getIntent().putExtra(INTENT_KEY_URL, URLS[0]);
		}else{
			findViewById(R.id.buybuybuy_tabbar).setVisibility(View.GONE);
		}
		
		// Reacts to the app-wide broadcast sent when a WeChat login finishes; the extra key
		// defaults to 0, so other broadcasts are ignored.
		tkyBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int event = intent.getIntExtra("BROAD_CAST_EVENT_KEY", 0);
				// 27: WeChat login finished
				if(event == 27) {
					// For example, if urlAfterLogin is URLS[1], the list tab is clicked again;
					// onClick now finds a unionid and loads the list with ?wxid= appended.
					if(urlAfterLogin != null) {
						if(URLS[1].equals(urlAfterLogin)) {
							onClick(findViewById(R.id.buybuybuy_tabbar_list));
						}else if(URLS[2].equals(urlAfterLogin)) {
							onClick(findViewById(R.id.buybuybuy_tabbar_shop));
						}else if(urlAfterLogin.startsWith("http") && urlAfterLogin.contains("open_new_window=") && !urlAfterLogin.contains("open_new_window=false")){
							Intent intent2 = new Intent(tcApplication, TKYBuybuybuyActivity.class);
							intent2.putExtra(TKYBuybuybuyActivity.INTENT_KEY_URL, urlAfterLogin);
							startActivity(intent2);
						}else {
							tc_simple_webview_fragment.loadUrl(urlAfterLogin);
						}
						// Cleared so that a later login broadcast does not repeat this navigation.
						urlAfterLogin = null;
					}else {
						// With nothing pending, the login was started by the page's getuserid
						// message, so the new unionid is sent back as a setuserid message.
						try {
							JSONObject object = new JSONObject();
							object.put("action", "setuserid");
							object.put("data", tcApplication.getTCWeiXin().getUserInfo(tcApplication).unionid);
							try {
								String json = object.toString();
								byte[] jsonbytes = json.getBytes("UTF-8");
								byte[] jsonBase64Bytes = android.util.Base64.encode(jsonbytes, android.util.Base64.URL_SAFE|android.util.Base64.NO_WRAP);
								// Encodes with URL_SAFE and NO_WRAP, then maps '-' and '_' back to
								// '+' and '/', which gives standard Base64 on a single line. For
								// example, the byte 0xFB encodes to "-w==" and is sent as "+w==".
								// The same wrapping is used for every sendToWeb call in this
								// class.
								String result =  new String(jsonBase64Bytes,"UTF-8").replace('-', '+').replace('_', '/');
								tc_simple_webview_fragment.loadUrl("javascript:TCJsBridge.sendToWeb('"+result+"');");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		// Paired with the unregisterReceiver call in onDestroy.
		registerReceiver(tkyBroadcastReceiver, new IntentFilter(CMApplication.BROAD_CAST_FILTER));
		
	}
	
	/**
	 * Installs the client that turns special URLs into native actions; any URL not matched here
	 * goes to the fragment's default handling.
	 */
	private void initWebClient() {
		tc_simple_webview_fragment.setTCWebViewClient(new TCWebViewFragment.TCWebViewClient(tc_simple_webview_fragment) {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(url.startsWith("http") && url.contains("open_new_window=") && !url.contains("open_new_window=false")){
					Intent intent = new Intent(tcApplication, TKYBuybuybuyActivity.class);
					intent.putExtra(TKYBuybuybuyActivity.INTENT_KEY_URL, url);
					startActivity(intent);
					return true;
				}else if (url.startsWith("tel:")) {
					// The number is the text after the scheme, so "tel:123" gives "123"; the call
					// starts only after the user confirms in the dialog.
					final String number = url.split("tel:")[1];
					new AlertDialog.Builder(TKYBuybuybuyActivity.this).setTitle("工作时间：每天9:30-18:30")
					.setMessage("呼叫"+number+"吗？")
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).setPositiveButton("呼叫", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							call(true, number);
						}
					}).show();
					return true;
				}else if (url.startsWith("app://callNumber/")) {
							
					final String number = url.split("app://callNumber/")[1];
					new AlertDialog.Builder(TKYBuybuybuyActivity.this).setMessage("您要呼叫"+number+"吗？")
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).setPositiveButton("呼叫", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							call(true, number);
						}
					}).show();
					return true;
					
				}else if (url.startsWith("app://setTopBarText/")) {
					// If splitting or decoding fails, the title keeps whatever was set before the
					// failure, which is "" when the split fails.
					String topBarText = "";
					try {
						topBarText = url.split("app://setTopBarText/")[1];
						topBarText = URLDecoder.decode(topBarText, "UTF-8");
					} catch (Exception e) {
						e.printStackTrace();
					}
					getTCActionBar().setTitle(topBarText);
					return true;
				}else if(url.startsWith("app://openUrl/")){
					Intent intent = new Intent(tcApplication, TKYBuybuybuyActivity.class);
					String linkUrl = url.split("app://openUrl/")[1];
					try {
						intent.putExtra(INTENT_KEY_URL, URLDecoder.decode(linkUrl, "UTF-8"));
						startActivity(intent);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					return true;
				}else if (url.startsWith("app://flurry/")) {
					String flurryString = url.split("app://flurry/")[1];
					String[] flurryStrArr = flurryString.split("/");
					String flurryEvent = flurryStrArr[0];
					Map<String, String> flurryParams = new HashMap<String, String>();
					for(int i=1; i+1<flurryStrArr.length; i++){
						// The post-increment moves i to the value slot, and the loop's own i++
						// then moves it to the next key.
						String flurryKey = flurryStrArr[i++];
						String flurryValue = flurryStrArr[i];
						flurryParams.put(flurryKey, flurryValue);
					}
					TCTrackAgent.onFlurryEvent(flurryEvent, flurryParams);
					return true;
				}else if (url.startsWith("tcapp://")) {
					// Hosts other than the two below return nothing from this branch and fall
					// through to the default handling.
					URI uri = URI.create(url);
					String host = uri.getHost();
					if(host.equalsIgnoreCase("message.for.app")){
						// Asks the page to hand over its messages by calling
						// TCJsBridge.fetchMessages.
						view.loadUrl("javascript:TCJsBridge.fetchMessages();");
						return true;
					}else if(host.equalsIgnoreCase("result.to.app")){
						String uriPathString = uri.getPath();
						// The payload is the second '&'-separated part of the path, so
						// "/x&PAYLOAD" gives ["x", "PAYLOAD"].
						String[] splitedString = uriPathString.substring(1).split("&");
						try {
							// The payload is Base64-decoded, then URL-decoded, then parsed as a
							// JSON array of objects that each carry an "action".
							byte[] jsonBase64Bytes = android.util.Base64.decode(splitedString[1], android.util.Base64.DEFAULT);
							String json = URLDecoder.decode(new String(jsonBase64Bytes,"UTF-8"), "UTF-8");
							JSONArray messages = new JSONArray(json);
							// A JSONException in any message jumps to the outer catch, so the
							// messages after it in the array are not handled.
							for (int i = 0; i < messages.length(); i++) {
								JSONObject messageJson = messages.getJSONObject(i);
								String action = messageJson.getString("action");
								if ("wxpay".equalsIgnoreCase(action)) {
									if (tcApplication.getTCWeiXin().isWeiXinInstalledOrSupport(tcApplication, true)) {
										JSONObject payJson = messageJson.getJSONObject("data");
										tcApplication.getTCWeiXin().callWeiXinPay(payJson.getString("appid"), payJson.getString("noncestr"),
												payJson.getString("package"), payJson.getString("partnerid"),
												payJson.getString("prepayid"), payJson.getString("sign"),
												payJson.getString("timestamp"));

										// The static listener on the WeChat pay entry activity
										// reports the outcome, which refreshByPayStatus turns into
										// a page call or a back step.
										WXPayEntryActivity.setPayStatusListner(new TCStatusListener() {
											@Override
											public void onTCStatus(boolean arg0, Object arg1) {
												refreshByPayStatus((TCPayStatus) arg1);
											}
										});

									} else {
										new AlertDialog.Builder(TKYBuybuybuyActivity.this).setMessage("当前手机未安装微信，是否前去安装")
												.setNegativeButton("不安装", new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														// Declining the install steps the web view back
														// instead of staying on the payment page.
														tc_simple_webview_fragment.goBack();
													}
												}).setPositiveButton("安装", new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														Intent intent = new Intent(Intent.ACTION_VIEW);
														intent.setData(Uri.parse("market://details?id=com.tencent.mm"));
														intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
														startActivity(intent);
													}
												}).show();
									}
								} else if ("alipay_mobile".equalsIgnoreCase(action)) {
									// Created here on the UI thread, so handleMessage runs there;
									// PayTask.pay blocks and runs on the worker thread below, and
									// its result string comes back as message 1.
									final Handler alipayHandler = new Handler() {
										public void handleMessage(android.os.Message msg) {
											switch (msg.what) {
											case 1:
												TCAlipayResult payResult = new TCAlipayResult((String) msg.obj);
												TCPayStatus resultStatus = payResult.getResult();
												refreshByPayStatus(resultStatus);
												break;
											default:
												break;
											}
										};
									};
									final String orderString = messageJson.getString("data");
									Thread payThread = new Thread() {
										public void run() {
											PayTask alipay = new PayTask(TKYBuybuybuyActivity.this);
											String result = alipay.pay(orderString);

											android.os.Message msg = new android.os.Message();
											msg.what = 1;
											msg.obj = result;
											alipayHandler.sendMessage(msg);
										};
									};
									payThread.start();
								}else if ("getuserid".equalsIgnoreCase(action)) {
									// Three cases: a user with a unionid gets it back as
									// setuserid; data "false" gets a setuserid with no data and no
									// login; any other value starts a WeChat login, whose
									// broadcast later sends setuserid.
									TCWeiXin.TCWeiXinUserInfo userInfo = tcApplication.getTCWeiXin().getUserInfo(tcApplication);
									String loginType = messageJson.getString("data");
									if(userInfo != null && userInfo.unionid != null){
										try {
											JSONObject object = new JSONObject();
											object.put("action", "setuserid");
											object.put("data", userInfo.unionid);
											try {
												String json2 = object.toString();
												byte[] jsonbytes2 = json2.getBytes("UTF-8");
												byte[] jsonBase64Bytes2 = android.util.Base64.encode(jsonbytes2, android.util.Base64.URL_SAFE|android.util.Base64.NO_WRAP);
												String result =  new String(jsonBase64Bytes2,"UTF-8").replace('-', '+').replace('_', '/');
												tc_simple_webview_fragment.loadUrl("javascript:TCJsBridge.sendToWeb('"+result+"');");
											} catch (UnsupportedEncodingException e) {
												e.printStackTrace();
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}else if(loginType.equals("false")){
										try {
											JSONObject object = new JSONObject();
											object.put("action", "setuserid");
											try {
												String json2 = object.toString();
												byte[] jsonbytes2 = json2.getBytes("UTF-8");
												byte[] jsonBase64Bytes2 = android.util.Base64.encode(jsonbytes2, android.util.Base64.URL_SAFE|android.util.Base64.NO_WRAP);
												String result =  new String(jsonBase64Bytes2,"UTF-8").replace('-', '+').replace('_', '/');
												tc_simple_webview_fragment.loadUrl("javascript:TCJsBridge.sendToWeb('"+result+"');");
											} catch (UnsupportedEncodingException e) {
												e.printStackTrace();
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}else{
										// Cleared so that the receiver takes its setuserid path
										// rather than a tab navigation when the login finishes.
										urlAfterLogin = null;
										if(tcApplication.getTCWeiXin().isWeiXinInstalledOrSupport(tcApplication, true)){
											tcApplication.getTCWeiXin().callWeiXinAuth(tcApplication);
										}
									}
								}else if ("backToDetail".equalsIgnoreCase(action)) {
									finish();
								}else if ("disableBack".equalsIgnoreCase(action)) {
									// optString returns "" for missing data, so only "NO" (in any
									// case) re-enables back; a missing value or anything else
									// disables it.
									String value = messageJson.optString("data");
									if(value != null) {
										if("NO".equalsIgnoreCase(value)) {
											isDisableBack = false;
										}else {
											isDisableBack = true;
										}
									}else {
										isDisableBack = true;
									}
								}else if ("setTopBarText".equalsIgnoreCase(action)) {
									getTCActionBar().setTitle(messageJson.getString("data"));
								}else if ("duquSetTitle".equalsIgnoreCase(action)) {
									getTCActionBar().setTitle(messageJson.getString("data"));
								}else if ("duoquHideShareFavorBtn".equalsIgnoreCase(action)) {
								}else if ("duoquShowShareFavorBtn".equalsIgnoreCase(action)) {
								}else if ("duoquHideFavorBtn".equalsIgnoreCase(action)) {
								}else if ("duoquShowFavorBtn".equalsIgnoreCase(action)) {
								}else if ("duoquShowAlert".equalsIgnoreCase(action)) {
									// Shows a dialog with a single dismiss button labelled by
									// "cancel"; optString turns missing fields into empty strings.
									String title = messageJson.optString("title");
									String cancel = messageJson.optString("cancel");
									String content = messageJson.optString("content");
									new AlertDialog.Builder(TKYBuybuybuyActivity.this).setTitle(title)
									.setMessage(content).setNegativeButton(cancel, null).show();
								}else if ("gaTrack".equalsIgnoreCase(action)) {
									// "data" holds a JSON string of its own. Each entry with
									// "category" is logged as an event; otherwise an entry with
									// "pageview" is logged as a screen, and all other entries are
									// ignored.
									JSONObject data = new JSONObject(messageJson.getString("data"));
									JSONArray gaMessages = data.getJSONArray("messages");
									for (int i1 = 0; i1 < gaMessages.length(); i1++) {
										JSONObject object = gaMessages.getJSONObject(i1);
										if(object.has("category")){
											TCTrackAgent.onGoogleAgentEvent(object.getString("category"), object.optString("action"), object.optString("label"));
										}else if(object.has("pageview")){
											TCTrackAgent.onGoogleAgentScreen(object.getString("pageview"));
										}
									}
									// The callback name is echoed back as the action of a
									// sendToWeb message so that the page can continue.
									String callback = data.optString("callback");
									if(callback != null){
										try {
											JSONObject object = new JSONObject();
											object.put("action", callback);
											try {
												String callbackJson = object.toString();
												byte[] jsonbytes = callbackJson.getBytes("UTF-8");
												byte[] callbackBase64Bytes = android.util.Base64.encode(jsonbytes, android.util.Base64.URL_SAFE|android.util.Base64.NO_WRAP);
												String result =  new String(callbackBase64Bytes,"UTF-8").replace('-', '+').replace('_', '/');
												tc_simple_webview_fragment.loadUrl("javascript:TCJsBridge.sendToWeb('"+result+"');");
											} catch (UnsupportedEncodingException e) {
												e.printStackTrace();
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}else if("getloginstatus".equalsIgnoreCase(action)){
									try {
										JSONObject object = new JSONObject();
										object.put("action", "setloginstatus");
										TCWeiXin.TCWeiXinUserInfo userInfo = tcApplication.getTCWeiXin().getUserInfo(tcApplication);
										// The login state is sent as the strings "true" or
										// "false", based on whether a unionid is present.
										object.put("data", (userInfo != null && userInfo.unionid != null) ? "true" : "false");
										try {
											String statusJson = object.toString();
											byte[] jsonbytes = statusJson.getBytes("UTF-8");
											byte[] statusBase64Bytes = android.util.Base64.encode(jsonbytes, android.util.Base64.URL_SAFE|android.util.Base64.NO_WRAP);
											String result =  new String(statusBase64Bytes,"UTF-8").replace('-', '+').replace('_', '/');
											tc_simple_webview_fragment.loadUrl("javascript:TCJsBridge.sendToWeb('"+result+"');");
										} catch (UnsupportedEncodingException e) {
											e.printStackTrace();
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}else if ("showDoNotQuitAlert".equalsIgnoreCase(action)) {
									// "YES" asks the user to confirm before leaving the order
									// form; any other value, including missing data, finishes at
									// once.
									String value = messageJson.optString("data");
									if(value != null) {
										if("YES".equalsIgnoreCase(value)) {
											getAlertDialogBuilder(true, null, true, Html.fromHtml("您的订单尚未提交<br>返回将放弃填写"))
											.setNegativeButton("继续填写", null).setPositiveButton("返回", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													finish();
												}
											}).show();
										}else {
											finish();
										}
									}else {
										finish();
									}
								}else if("duoquAlert".equalsIgnoreCase(action)){
									
									// Each button answers with duoquAlertOnClick and the
									// "callback" of its own button object, so the page can tell
									// which button was pressed.
									final JSONObject leftJsonObject = messageJson.optJSONObject("leftButton");
									final JSONObject rightJsonObject = messageJson.optJSONObject("rightButton");
									new AlertDialog.Builder(TKYBuybuybuyActivity.this).setMessage(messageJson.optString("content"))
									.setNegativeButton(leftJsonObject.getString("title"), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											try {
												JSONObject object = new JSONObject();
												object.put("action", "duoquAlertOnClick");
												object.put("callback", leftJsonObject.optString("callback"));
												try {
													String json = object.toString();
													byte[] jsonbytes = json.getBytes("UTF-8");
													byte[] jsonBase64Bytes = android.util.Base64.encode(jsonbytes, android.util.Base64.URL_SAFE|android.util.Base64.NO_WRAP);
													String result =  new String(jsonBase64Bytes,"UTF-8").replace('-', '+').replace('_', '/');
													tc_simple_webview_fragment.loadUrl("javascript:TCJsBridge.sendToWeb('"+result+"');");
												} catch (UnsupportedEncodingException e) {
													e.printStackTrace();
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									}).setPositiveButton(rightJsonObject.getString("title"), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											try {
												JSONObject object = new JSONObject();
												object.put("action", "duoquAlertOnClick");
												object.put("callback", rightJsonObject.optString("callback"));
												try {
													String json = object.toString();
													byte[] jsonbytes = json.getBytes("UTF-8");
													byte[] jsonBase64Bytes = android.util.Base64.encode(jsonbytes, android.util.Base64.URL_SAFE|android.util.Base64.NO_WRAP);
													String result =  new String(jsonBase64Bytes,"UTF-8").replace('-', '+').replace('_', '/');
													tc_simple_webview_fragment.loadUrl("javascript:TCJsBridge.sendToWeb('"+result+"');");
												} catch (UnsupportedEncodingException e) {
													e.printStackTrace();
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									}).show();
								}else if("duoquPageBack".equalsIgnoreCase(action)){
									finish();
								}else if("duoquShouldRefresh".equalsIgnoreCase(action)){
									// Reloads only when data is the boolean true.
									if(messageJson.getBoolean("data")) {
										tc_simple_webview_fragment.reload();
									}
								}else if("duoquShowShareBtn".equalsIgnoreCase(action)){
									
								}else if("duoquShareSettings".equalsIgnoreCase(action)){
									
								}else if("duoquUploadImage".equalsIgnoreCase(action)){
									// Starts the camera or library picker; the result arrives in
									// onActivityResult, which reports duoquUploadImageResult to
									// the page.
									uploadImage();
								}
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						return true;
					}
				}else if (url.startsWith("mqqwpa://im/chat")) {
					//mqqwpa://im/chat?chat_type=wpa&uin=123456
					boolean isQQInstalled = true;
					// The chat URL is opened only if that package is installed; otherwise a notice
					// is shown, and the URL is consumed in both cases.
					try {
						getPackageManager().getApplicationInfo("com.tencent.mobileqq", 0);
					} catch (PackageManager.NameNotFoundException e) {
						isQQInstalled = false;
						e.printStackTrace();
						new AlertDialog.Builder(TKYBuybuybuyActivity.this).setMessage("抱歉，您尚未安装QQ，无法发起对话")
						.setPositiveButton("好，知道了", null).show();
					}
					if(isQQInstalled){
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
					return true;
				}
				
				return super.shouldOverrideUrlLoading(view, url);
			};
			
			// Every page load shows the shared progress dialog, and onPageFinished or
			// onReceivedError dismisses it; it is cancelable so the user can dismiss a slow load.
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				ProgressDialog progressDialog = getProgressDialog();
				progressDialog.setCancelable(true);
				progressDialog.show();
			};
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				getProgressDialog().dismiss();
			}
			
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				ProgressDialog progressDialog = getProgressDialog();
				progressDialog.dismiss();
			};
		});
		// Keeps the default JavaScript alert handling.
		tc_simple_webview_fragment.setWebChromeClient(new WebChromeClient() {
			public boolean onJsAlert(final WebView view, String url, String message,
					final JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
		});
	}
	
	@Override
	protected void onInitActionBar() {
		getTCActionBar().tc_action_bar.setBackgroundColor(Color.WHITE);
		getTCActionBar().tc_action_bar_title.setTextColor(Color.BLACK);
		// The back arrow first lets the web view step back through its history and leaves the
		// activity only when there is none.
		getTCActionBar().setLeftAction(R.drawable.tky_actionbar_back,-7, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!tc_simple_webview_fragment.handleKeyEvent(KeyEvent.KEYCODE_BACK)) {
					onBackPressed();
				}
			}
		});
	}
	
	/**
	 * The disableBack check comes first so that a locked page cannot be left through web view
	 * history or the activity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(isDisableBack && keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		if(tc_simple_webview_fragment.handleKeyEvent(keyCode)){
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		// An index of -1 means no tab is switched, which happens when a login was started instead
		// or the view is not a tab.
		int index = -1;
		TCWeiXin.TCWeiXinUserInfo userInfo = tcApplication.getTCWeiXin().getUserInfo(tcApplication);
		switch (v.getId()) {
		case R.id.buybuybuy_tabbar_hot:
			index = 0;
			break;
		case R.id.buybuybuy_tabbar_list:
			// The list and shop tabs need a unionid. If WeChat can log in, the tab is remembered
			// in urlAfterLogin and nothing loads yet; otherwise the tab opens without a login.
			if(userInfo == null || userInfo.unionid == null){
				if(tcApplication.getTCWeiXin().isWeiXinInstalledOrSupport(tcApplication, true)){
					tcApplication.getTCWeiXin().callWeiXinAuth(tcApplication);
					urlAfterLogin = URLS[1];
				}else {
					index = 1;
				}
			}else{
				index = 1;
			}
			break;
		case R.id.buybuybuy_tabbar_shop:
			if(userInfo == null || userInfo.unionid == null){
				if(tcApplication.getTCWeiXin().isWeiXinInstalledOrSupport(tcApplication, true)){
					tcApplication.getTCWeiXin().callWeiXinAuth(tcApplication);
					urlAfterLogin = URLS[2];
				}else {
					index = 2;
				}
			}else{
				index = 2;
			}
			break;
		case R.id.buybuybuy_tabbar_info:
			index = 3;
			break;
		default:
			break;
		}
		
		if(index != -1) {
			resetTabBtn();
			buybuybuy_tabbar_imgs[index].setSelected(true);
			buybuybuy_tabbar_txts[index].setTextColor(TAB_COLOR_RED);
			getTCActionBar().setTitle(buybuybuy_tabbar_txts[index].getText().toString());
			// History is cleared so that back does not return to the previous tab's pages.
			tc_simple_webview_fragment.clearHistory();
			if(index == 1 || index == 2){
				// For example, a unionid "abc" gives URLS[1] + "?wxid=abc"; without user info the
				// bare URL is loaded.
				tc_simple_webview_fragment.loadUrl(URLS[index]+(userInfo == null ? "" : "?wxid="+userInfo.unionid));
			}else{
				tc_simple_webview_fragment.loadUrl(URLS[index]);
			}
		}
	}

	/**
	 * Unselects every tab before onClick highlights one; it relies on the arrays that onCreate
	 * fills only in main-page mode.
	 */
	private void resetTabBtn() {
		for (View view : buybuybuy_tabbar_imgs) {
			view.setSelected(false);
		}
		for (TextView textView : buybuybuy_tabbar_txts) {
			textView.setTextColor(TAB_COLOR_GREY);
		}
	}

	@Override
	protected void onDestroy() {
		// Nulled after unregistering so that the receiver is never unregistered twice.
		if(tkyBroadcastReceiver != null){
			unregisterReceiver(tkyBroadcastReceiver);
			tkyBroadcastReceiver = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Request codes that tell the library and camera results apart in onActivityResult.
	 */
	private final static int CALL_PICK_PIC_FROM_LIB = 7;
	private final static int CALL_PICK_PIC_FROM_CEMERA = 17;
	/**
	 * Cache file path created by uploadImage; the camera writes to it directly and library picks
	 * are copied into it.
	 */
	private String uploadPic;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only library picks need getPicFromIntent, because the camera was already handed
		// uploadPic as its output path.
		if (requestCode == CALL_PICK_PIC_FROM_LIB || requestCode == CALL_PICK_PIC_FROM_CEMERA) {
			if(resultCode == RESULT_OK) {
				if(requestCode == CALL_PICK_PIC_FROM_LIB) {
					getPicFromIntent(data, uploadPic);
				}
				// The file is compressed in place before the background upload reads it.
				TCUtil.compressPic2NetSize(uploadPic);
				new AsyncTask<Void, Void, String>() {
					protected void onPreExecute() {
						getProgressDialog().show();
					};
					protected String doInBackground(Void... params) {
						Map<String, Object> params_map = new HashMap<String, Object>();
						params_map.put("pic", new FileBody(new File(uploadPic)));
						String response = TCNetUtil.httpPost2String("http://b2b.shop.example/duoqu/kouhongkong/uploadimage", params_map, true);
						// The temporary file is deleted once the post returns, whether or not it
						// succeeded.
						TCUtil.deleteFile(uploadPic);
						if(response != null) {
							try {
								JSONObject responseJson = new JSONObject(response);
								// optString returns "" when the response has no path, which is
								// still reported to the page as a success.
								String path = responseJson.optString("path");
								return path;
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						return null;
					};

					protected void onPostExecute(String result) {
						// Runs on the UI thread; a null result, from no response or unparsable
						// JSON, is reported with success false and an empty path.
						getProgressDialog().dismiss();
						if(result != null) {
							try {
								JSONObject object = new JSONObject();
								object.put("action", "duoquUploadImageResult");
								object.put("success", true);
								object.put("path", result);
								try {
									String json = object.toString();
									byte[] jsonbytes = json.getBytes("UTF-8");
									byte[] jsonBase64Bytes = android.util.Base64.encode(jsonbytes, android.util.Base64.URL_SAFE|android.util.Base64.NO_WRAP);
									String wrappedResult =  new String(jsonBase64Bytes,"UTF-8").replace('-', '+').replace('_', '/');
									tc_simple_webview_fragment.loadUrl("javascript:TCJsBridge.sendToWeb('"+wrappedResult+"');");
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}else {
							try {
								JSONObject object = new JSONObject();
								object.put("action", "duoquUploadImageResult");
								object.put("success", false);
								object.put("path", "");
								try {
									String json = object.toString();
									byte[] jsonbytes = json.getBytes("UTF-8");
									byte[] jsonBase64Bytes = android.util.Base64.encode(jsonbytes, android.util.Base64.URL_SAFE|android.util.Base64.NO_WRAP);
									String wrappedResult =  new String(jsonBase64Bytes,"UTF-8").replace('-', '+').replace('_', '/');
									tc_simple_webview_fragment.loadUrl("javascript:TCJsBridge.sendToWeb('"+wrappedResult+"');");
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					};
				}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
			}else {
				// A cancelled or failed picker is also reported as a failed upload, so the page is
				// not left waiting for an answer.
				try {
					JSONObject object = new JSONObject();
					object.put("action", "duoquUploadImageResult");
					object.put("success", false);
					object.put("path", "");
					try {
						String json = object.toString();
						byte[] jsonbytes = json.getBytes("UTF-8");
						byte[] jsonBase64Bytes = android.util.Base64.encode(jsonbytes, android.util.Base64.URL_SAFE|android.util.Base64.NO_WRAP);
						String result =  new String(jsonBase64Bytes,"UTF-8").replace('-', '+').replace('_', '/');
						tc_simple_webview_fragment.loadUrl("javascript:TCJsBridge.sendToWeb('"+result+"');");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Success and failure call the page's ws_secure_pay_success with true or false, cancel steps
	 * the web view back, and any other status does nothing.
	 */
	private void refreshByPayStatus(TCPayStatus resultStatus) {
		if (resultStatus == TCPayStatus.Success) {
			tc_simple_webview_fragment.loadUrl("javascript:ws_secure_pay_success(true)");
		} else if (resultStatus == TCPayStatus.Failed) {
			tc_simple_webview_fragment.loadUrl("javascript:ws_secure_pay_success(false)");
		} else if (resultStatus == TCPayStatus.Cancel) {
			tc_simple_webview_fragment.goBack();
		}
	}
	
	private void uploadImage() {
		// A fresh cache path is taken for each upload, before the user chooses between camera
		// (item 0) and library (item 1).
		uploadPic = tcApplication.getAppCachePicByTime();
		new AlertDialog.Builder(TKYBuybuybuyActivity.this)
		.setItems(new String[]{"立刻拍照","本地图片"}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					getPicFromCamera(uploadPic, CALL_PICK_PIC_FROM_CEMERA);
					break;
				case 1:
					getPicFromLib(CALL_PICK_PIC_FROM_LIB);
					break;
				default:
					break;
				}
			}
		}).show();
	}

}
