/*
 * Hosts the app's main screen in a slide container with a middle pane and side menus. It loads the
 * metro data on a background thread before showing anything, then checks for a newer app version
 * and opens any order link carried by the launching intent. showMid swaps the middle pane or
 * starts one of the share or store actions. Weibo sharing may first go through a bind activity,
 * whose result in onActivityResult resumes the share. Update information is downloaded to a local
 * file and parsed by the inner AppUpdateInfo class, whose instance is shared through the
 * appUpdateInfo field.
 */
package com.tc.cm.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Xml;
import android.widget.Toast;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.tc.TCActivity;
import com.tc.TCApplication;
import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.cm.CMActivity;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.CMProgressDialog;
import com.tc.cm.R;
import com.tc.cm.fragment.CMBaseMainFragment;
import com.tc.cm.fragment.CMLeftFragment;
import com.tc.cm.fragment.CMMainFragment;
import com.tc.cm.fragment.CMMyOrdersFragment;
import com.tc.cm.fragment.CMRightFragment;
import com.tc.cm.fragment.CMSettingFragment;
import com.tc.cm.fragment.CMSuggestionFragment;
import com.tc.cm.fragment.CMWeixinKFFragment;
import com.tc.net.TCNetUtil;
import com.tc.view.TCSlideFragment;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;

public class CMMainActivity extends CMActivity implements com.sina.weibo.sdk.share.WbShareCallback{
	/**
	 * Request codes passed to the bind activity. doWeiboShare reuses them to pick which service to
	 * post to.
	 */
	private static final int CALL_BIND_SINA = 7;
	private static final int CALL_BIND_TENCENT = 17;
	private static final String RECOMMAND_PIC = "recommendation_pic.png";
	private static final String CHECK_UPDATE_URL = "https://service.metro-updates.example/static/uploads/metro/versions";
	private static final String MY_ORDER_DETAIL_URL = "http://b2b.metro-orders.example/duoqu/orders/detail";
	/**
	 * Evaluated once, when the class is initialized, from the screenWidth value at that moment,
	 * and truncated by the cast; for example 0.377 × 1080 = 407.16 gives 407.
	 */
	public static final int PAD_SLIDE_WIDTH = (int) (0.377f*CMApplication.screenWidth);
	/**
	 * Local copy of the downloaded version list; checkAppUpdate writes it and the AppUpdateInfo
	 * constructor reads it.
	 */
	private static final String APP_VERSION = CMApplication.appFileRoot + "versions";
	private TCSlideFragment tcSlideFragment;
	private CMBaseMainFragment middleFragment;
	/**
	 * The path includes the app version name, so a different version name gives a separate copy of
	 * the asset image.
	 */
	private String recommandPic = CMApplication.appFileRoot + CMApplication.appVersionName + RECOMMAND_PIC;
	/**
	 * Starts at -1, and this class only stores it through the getter and setter below.
	 */
	private int mPositionAfterLogin = -1;
	private AppUpdateInfo appUpdateInfo;
	/**
	 * Created lazily by doWeiboShare on the first share to CALL_BIND_SINA and kept for later
	 * shares; onNewIntent forwards results to it only once it exists.
	 */
	private WbShareHandler wbShareHandler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		getTCActionBar().enableImmersiveMode(false);
		tcSlideFragment = (TCSlideFragment) getFragmentManager().findFragmentById(R.id.main_tcSlideFragment);
		tcSlideFragment.setTCSlideFragmentListener(new TCSlideFragment.TCSlideFragmentListener() {
			@Override
			public void onMidShowFromRight(Fragment right, Fragment mid) {
				
			}
			@Override
			public void onMidShowFromLeft(Fragment left, Fragment mid) {
				// The action bar of the suggestion fragment is touched only when that fragment is
				// on the left and the middle is also a suggestion fragment or empty.
				if(left instanceof CMSuggestionFragment && (mid instanceof CMSuggestionFragment || mid==null))
				((CMSuggestionFragment)left).getTCActionBar().disableImmersiveMode();
			}
			
			@Override
			public void onRightShow(Fragment right, Fragment mid) {
				
			}
			@Override
			public void onLeftShow(Fragment left, Fragment mid) {
				if(left instanceof CMSuggestionFragment)
				((CMSuggestionFragment)left).getTCActionBar().enableImmersiveMode(false);
			}
		});
		// The metro data must be loaded before any middle fragment is created. The progress dialog
		// is shown on the UI thread in onPreExecute and dismissed in onPostExecute.
		new AsyncTask<Void, Void, Void>() {
			CMData.Metro metro = null;
			@Override
			protected void onPreExecute() {
				CMProgressDialog progressDialog = getCMProgressDialog();
				progressDialog.setMessage("加载中...");
				progressDialog.show();
			}
			@Override
			protected Void doInBackground(Void... unused) {
				metro = CMData.getInstance().getMetro();
				return null;
			}
			@Override
			protected void onPostExecute(Void unused) {
				getCMProgressDialog().dismiss();
				if(metro!=null){
					// middleFragment is set here so that showMid(0) finds a CMMainFragment and
					// reuses it instead of building a second one.
					middleFragment = new CMMainFragment();
					showMid(0);
				
					// The first AppUpdateInfo is parsed from the version file already on disk, so
					// a list saved by an earlier run can trigger the prompt even if the download
					// below fails. A parse failure leaves the field null.
					try {
						appUpdateInfo = new AppUpdateInfo();
					} catch (Exception e) {
						appUpdateInfo = null;
						e.printStackTrace();
					}
					checkAppUpdate(new TCStatusListener() {
						@Override
						public void onTCStatus(boolean success, Object extra) {
							// The listener ignores its success flag and reads whatever
							// appUpdateInfo holds, so the dialog shows whenever the last entry of
							// that list has a newer version code.
							final AppUpdateInfo.AppUpdateInfoElement appUpdateInfoElement = getAppUpdateInfoElement();
							if(appUpdateInfoElement!=null){
								AlertDialog.Builder builder = new AlertDialog.Builder(CMMainActivity.this);
								builder.setTitle("发现新版本程序");
								builder.setMessage("发现新版本" + appUpdateInfoElement.appVersionName + "\n");
								// When the element carries update notes, they replace the plain
								// message and are numbered from 1.
								if(!appUpdateInfoElement.appUpdateInfos.isEmpty()){
									StringBuilder msg = new StringBuilder();
									msg.append("更新内容：\n\n");
									for(int i=0;i<appUpdateInfoElement.appUpdateInfos.size() ;i++){
										msg.append((i+1) + "、" + appUpdateInfoElement.appUpdateInfos.get(i) + "\n\n");
									}
									builder.setMessage(msg);
								}
								builder.setNegativeButton(android.R.string.cancel, null);
								builder.setPositiveButton("前往下载", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(appUpdateInfoElement.url)));
									}
								}).show();
							}
						}
					});
					TCTrackAgent.onFlurryEvent("CityStarted", "cityName", metro.cityName);
					// External links are handled only after the data has loaded; a null metro
					// exits before reaching this.
					handleIntentData(getIntent());
				}else{
					Toast.makeText(cmApplication, "数据版本过低或数据损坏，请点击更新或重新下载", Toast.LENGTH_LONG).show();
					exit();
				}
			}
			
		}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
		// Runs right away, before the background load finishes.
		cmApplication.setMainActivity(this);
	}
	@Override
	protected void onNewIntent(Intent intent) {
		// Reuses the same link handling as startup for intents delivered to the running activity.
		handleIntentData(intent);
		if(wbShareHandler!=null)wbShareHandler.doResultIntent(intent, this);
	}
	/**处理外部uri跳转*/
	private void handleIntentData(Intent intent) {
		Uri uri = intent.getData();
		// Only URIs with at least one path segment are opened, and the last segment is used as the
		// order number; for example a path /orders/123 gives "123".
		if(uri!=null && !uri.getPathSegments().isEmpty()){
			String url = getOrderDetailUrl(uri.getLastPathSegment());
			startActivity(new Intent(cmApplication,CMWebViewActivity.class).putExtra("WEBVIEW_URL", url));
		}
	}
	/**
	 * A TreeMap keeps keys sorted, so parameters always come out as appid, noncestr, orderno,
	 * sign.
	 */
	private String getOrderDetailUrl(String orderNo) {
		Map<String,Object> map = new TreeMap<String, Object>();
		map.put("appid", "YOUR_APP_ID");
		map.put("orderno", orderNo);
		map.put("noncestr", CMApplication.getNoncestr());
		// The signature is computed over the map before the sign key is added, so it covers only
		// appid, orderno and noncestr.
		map.put("sign", CMApplication.getSign(map));
		String url = MY_ORDER_DETAIL_URL + "?";
		for(Map.Entry<String,Object> entry : map.entrySet()){
			url += entry.getKey() + "=" + entry.getValue();
			url += "&";
		}
		// Drops the trailing "&" added by the loop; for order "A1" the result ends
		// "?appid=…&noncestr=…&orderno=A1&sign=…".
		url = url.substring(0, url.length()-1);
		return url;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful return from the bind activity resumes the share that started it. A
		// cancelled bind shares nothing.
		if((requestCode==CALL_BIND_SINA || requestCode==CALL_BIND_TENCENT) && resultCode==RESULT_OK){
			if(requestCode==CALL_BIND_SINA){
				// The Sina token is reloaded so the share uses the credentials the bind activity
				// just saved.
				cmApplication.getTCSinaWeibo().reloadToken(this);
			}
			doWeiboShare(requestCode);
		}
	}
	@Override
	public void onBackPressed() {
		// At index 0 the main fragment asks before exiting. Any other middle fragment goes back to
		// the left menu, except that the orders fragment may consume the press through goBack. At
		// any other index the current middle fragment is shown again.
		if(tcSlideFragment.getCurrentShowingIndex()==0){
			if(middleFragment instanceof CMMainFragment){
				new AlertDialog.Builder(this).setMessage("退出程序？")
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						exit();
					}
				}).show();
			}else{
				if(middleFragment instanceof CMMyOrdersFragment){
					if(((CMMyOrdersFragment)middleFragment).goBack()){
						return;
					}
				}
				showLeft();
			}
		}else{
			tcSlideFragment.showMidFragment(middleFragment);
		}
	}
	public void showLeft(){
		getTCActionBar().enableImmersiveMode(false);
		CMLeftFragment cmLeftFragment = new CMLeftFragment();
		// On pads both menus use the fixed PAD_SLIDE_WIDTH; otherwise the width comes from the
		// current middle fragment, so middleFragment must not be null.
		tcSlideFragment.showLeftFragment(cmLeftFragment, CMApplication.isPad?PAD_SLIDE_WIDTH:middleFragment.getLeftBtnWidth());
	}
	public void showRight(){
		CMRightFragment cmRightFragment = new CMRightFragment();
		tcSlideFragment.showRightFragment(cmRightFragment, CMApplication.isPad?PAD_SLIDE_WIDTH:middleFragment.getRightBtnWidth());
	}
	/**
	 * Positions 0, 1, 2, 5 and 6 reuse the current fragment when it already has the right type.
	 * Positions 3 and 4 run an action without changing it, yet the current fragment is still
	 * reshown at the end. Unknown positions just reshow it.
	 */
	public void showMid(int position){
		getTCActionBar().enableImmersiveMode(false);
		switch (position) {
		case 0:
			if(!(middleFragment instanceof CMMainFragment)) middleFragment = new CMMainFragment();
			break;
		case 1:
			if(!(middleFragment instanceof CMSettingFragment)) middleFragment = new CMSettingFragment();
			TCTrackAgent.onFlurryEvent("MenuSetting");
			break;
		case 2:
			if(!(middleFragment instanceof CMSuggestionFragment)){
				middleFragment = new CMSuggestionFragment();
			}
			break;
		case 3:
			cmApplication.gotoAPPStore();
			break;
		case 4:
			// The share picture is copied from assets once and reused by the mail and Weibo
			// shares. A failed copy is only logged.
			if(!TCUtil.isFileExist(recommandPic)){
				try {
					TCUtil.inputStream2File(getAssets().open(RECOMMAND_PIC), recommandPic);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			getTCShareDialog(false,false,false,new TCActivity.TCShareListener() {
				@Override
				public void onWeixinTimeline() {
					if(cmApplication.getTCWeiXin().isTimeLineSupport(getApplicationContext(), true))
						cmApplication.getTCWeiXin().shareWebpage2WeiXin(CMApplication.cm_share_title, 
								getString(R.string.cm_share_content), 
								TCUtil.bitmap2Bytes(BitmapFactory.decodeResource(getResources(), R.drawable.cm_icon)), 
								getString(R.string.cm_share_url), false);
					TCTrackAgent.onGoogleAgentEvent("全局", "分享", "朋友圈");
				}
				@Override
				public void onWeixin() {
					if(cmApplication.getTCWeiXin().isWeiXinInstalledOrSupport(getApplicationContext(), true))
						cmApplication.getTCWeiXin().shareWebpage2WeiXin(CMApplication.cm_share_title, 
								getString(R.string.cm_share_content), 
								TCUtil.bitmap2Bytes(BitmapFactory.decodeResource(getResources(), R.drawable.cm_icon)), 
								getString(R.string.cm_share_url), true);
					TCTrackAgent.onGoogleAgentEvent("全局", "分享", "微信");
				}
				@Override
				public void onTencentWeibo() {
					// An unauthorised account goes through the bind activity first, and
					// onActivityResult later calls doWeiboShare with the same code.
					if(cmApplication.getTCTencentWeibo().isAuthorised()){
						doWeiboShare(CALL_BIND_TENCENT);
					}else{
						startActivityForResult(new Intent(CMMainActivity.this, CMBindActivity.class).putExtra("BIND_TYPE", "TENCENT"), CALL_BIND_TENCENT);
						overridePendingTransition(R.anim.tc_activity_downup_open_enter, R.anim.tc_activity_downup_open_exit);
					}
					TCTrackAgent.onGoogleAgentEvent("全局", "分享", "腾讯微博");
				}
				@Override
				public void onSinaWeibo() {
					if(cmApplication.getTCSinaWeibo().isAuthorised()){
						doWeiboShare(CALL_BIND_SINA);
					}else{
						startActivityForResult(new Intent(CMMainActivity.this, CMBindActivity.class).putExtra("BIND_TYPE", "SINA"), CALL_BIND_SINA);
						overridePendingTransition(R.anim.tc_activity_downup_open_enter, R.anim.tc_activity_downup_open_exit);
					}
					TCTrackAgent.onGoogleAgentEvent("全局", "分享", "新浪微博");
				}
				@Override
				public void onSMS() {
					sendSMS(CMApplication.cm_share_title + getString(R.string.cm_share_content)
							 + CMApplication.cm_share_download + getString(R.string.cm_share_url), null);
					TCTrackAgent.onGoogleAgentEvent("全局", "分享", "短信");
				}
				@Override
				public void onMail() {
					sendEmail(CMApplication.cm_share_title, CMApplication.cm_share_title + getString(R.string.cm_share_content) 
							+ CMApplication.cm_share_download + getString(R.string.cm_share_url), recommandPic, true, null);
					TCTrackAgent.onGoogleAgentEvent("全局", "分享", "邮件");
				}
				@Override
				public void onQQ() {}
			}).show();
			break;
		case 5:
			if(!(middleFragment instanceof CMWeixinKFFragment)){
				middleFragment = new CMWeixinKFFragment();
			}
			break;
		case 6:
			if(!(middleFragment instanceof CMMyOrdersFragment)) middleFragment = new CMMyOrdersFragment();
			break;
		default:
			break;
		}
		tcSlideFragment.showMidFragment(middleFragment);
	}
	public int getPositionAfterLogin(){
		return mPositionAfterLogin;
	}
	public void setPositionAfterLogin(int pos){
		mPositionAfterLogin = pos;
	}
	/**
	 * The "sending" notification is shown up front. The Sina outcome arrives through
	 * onWbShareSuccess or onWbShareFail, and the Tencent outcome through the listener below.
	 */
	private void doWeiboShare(int requestCode){
		cmApplication.showSendingNotification();
		if(requestCode==CALL_BIND_SINA){
			if(wbShareHandler==null){
				wbShareHandler = new WbShareHandler(this);
				// registerApp is called only when the handler is created, so later shares reuse
				// the registered handler.
				wbShareHandler.registerApp();
			}
			TextObject textObject = new TextObject();
			textObject.text = getString(R.string.cm_share_content) + getString(R.string.cm_share_extra) + getString(R.string.cm_share_url);
			textObject.title = CMApplication.cm_share_title;
			textObject.actionUrl = getString(R.string.cm_share_url);
			WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
			weiboMessage.textObject = textObject; 
			// The image is decoded from the copied asset file at share time.
			if (!TextUtils.isEmpty(recommandPic)) {
				ImageObject imageObject = new ImageObject();
				imageObject.setImageObject(BitmapFactory.decodeFile(recommandPic));
				weiboMessage.imageObject = imageObject;
			}
			wbShareHandler.shareMessage(weiboMessage, false);
		}else if(requestCode==CALL_BIND_TENCENT){
			cmApplication.getTCTencentWeibo().sendWeibo(CMApplication.cm_share_title + getString(R.string.cm_share_content) + getString(R.string.cm_share_extra) + getString(R.string.cm_share_url),
					false, 0, 0, recommandPic, new TCStatusListener() {
						@Override
						public void onTCStatus(boolean success, Object extra) {
							if (success) {
								cmApplication.showSendSuccessNotification();
							} else {
								cmApplication.showSendFailedNotification(false);
							}
						}
					});
		}
	}
	/**
	 * Returns null when no AppUpdateInfo could be built or when it holds no newer version.
	 */
	public AppUpdateInfo.AppUpdateInfoElement getAppUpdateInfoElement(){
		if(appUpdateInfo!=null) return appUpdateInfo.getAppUpdateInfoElement();
		return null;
	}
	public void checkAppUpdate(final TCStatusListener tcStatusListener) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... unused) {
				// The download is written to a temp file first. The current version file is
				// deleted and replaced only after a complete write, so a failed download leaves
				// the old file in place.
				InputStream inputStream = TCNetUtil.httpGet2InputStream(CHECK_UPDATE_URL, null,false);
				if (inputStream != null) {
					if (!TCUtil.inputStream2File(inputStream, APP_VERSION + "_temp")) return false;
					TCUtil.deleteFile(APP_VERSION);
					TCUtil.renameFile(APP_VERSION + "_temp", APP_VERSION);
					return true;
				} else {
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean success) {
				if (success) {
					// Reparses the new file. On a parse exception the earlier appUpdateInfo is
					// kept.
					try {
						appUpdateInfo = new AppUpdateInfo();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// The listener is called on both success and failure, with whatever appUpdateInfo
				// currently holds.
				if(tcStatusListener!=null) tcStatusListener.onTCStatus(success,appUpdateInfo);
			}
		}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
	}
	/**
	 * Holds the list from the version file. Each entry is one app version with its code, download
	 * link and update notes.
	 */
	public class AppUpdateInfo {
		ArrayList<AppUpdateInfoElement> appUpdateInfoElements = new ArrayList<AppUpdateInfo.AppUpdateInfoElement>();
		public AppUpdateInfo() throws Exception{

			// With no file on disk the list stays empty, so getAppUpdateInfoElement returns null.
			if (TCUtil.isFileExist(APP_VERSION)) {
				
				FileInputStream inputStream = new FileInputStream(APP_VERSION);
				try {
				
				XmlPullParser xmlPullParser = Xml.newPullParser();
				xmlPullParser.setInput(inputStream, "UTF-8");
				appUpdateInfoElements = new ArrayList<AppUpdateInfo.AppUpdateInfoElement>();
				AppUpdateInfoElement appUpdateInfoElement = null;
				// Each "key" tag starts a new element, and later "version", "url" and "string"
				// tags fill in the most recent one. nextText moves to the end tag, and next() then
				// moves past it.
				while (xmlPullParser.getEventType() != XmlPullParser.END_DOCUMENT) {
					switch (xmlPullParser.getEventType()) {
					case XmlPullParser.START_TAG:
						if ("key".equals(xmlPullParser.getName())) {
							appUpdateInfoElement = new AppUpdateInfoElement();
							appUpdateInfoElements.add(appUpdateInfoElement);
							appUpdateInfoElement.appVersionName = xmlPullParser.nextText();
						} else if ("version".equals(xmlPullParser.getName())) {
							// A version text that is not an integer throws out of the constructor;
							// callers catch Exception.
							appUpdateInfoElement.appVersionCode = Integer.parseInt(xmlPullParser.nextText());
						} else if ("url".equals(xmlPullParser.getName())) {
							appUpdateInfoElement.url = xmlPullParser.nextText();
						} else if ("string".equals(xmlPullParser.getName())){
							appUpdateInfoElement.appUpdateInfos.add(xmlPullParser.nextText());
						}
						break;
					}
							
					xmlPullParser.next();
				}
				} finally {
					inputStream.close();
				}
			}
			
		}
	
		public AppUpdateInfoElement getAppUpdateInfoElement(){
			if(!appUpdateInfoElements.isEmpty()){
				// Only the last entry in the file is compared; for example a last version code of
				// 21 against an installed 20 returns it, while 20 returns null.
				AppUpdateInfoElement appUpdateInfoElement = appUpdateInfoElements.get(appUpdateInfoElements.size()-1);
				if(appUpdateInfoElement.appVersionCode>CMApplication.appVersionCode) return appUpdateInfoElement;
			}
			return null;
		}
		/**
		 * appVersionCode is left package-private and defaults to 0, which is never newer than a
		 * positive installed code.
		 */
		public class AppUpdateInfoElement {
			public String appVersionName = null;
			int appVersionCode = 0;
			public String url;
			public ArrayList<String> appUpdateInfos = new ArrayList<String>();
		}
	}
	@Override
	public void onWbShareSuccess() {
		cmApplication.showSendSuccessNotification();
	}
	/**
	 * A cancelled share shows no notification, leaving the "sending" one from doWeiboShare as it
	 * was.
	 */
	@Override
	public void onWbShareCancel() {

	}
	@Override
	public void onWbShareFail() {
		// Only the Sina share path reaches this callback.
		cmApplication.showSendFailedNotification(false);
	}
}
