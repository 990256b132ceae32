/*
 * Wraps one WeChat SDK handle for a given app id and secret, offering install checks,
 * text/image/webpage sharing, login and payment requests. Each call builds an SDK request and
 * sends it through the single IWXAPI made in the constructor. Responses arrive through
 * handleIntent, and a caller passes them to handleWXEntryOnResp for login or
 * handleWXPayEntryOnResp for payment, which report to a TCStatusListener. A successful login
 * fetches the profile over HTTP in the background and stores it in SharedPreferences, where
 * getUserInfo rebuilds it until logout clears it.
 */
package com.tc.sns;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.tc.R;
import com.tc.TCApplication;
import com.tc.TCStatusListener;
import com.tc.net.TCNetUtil;
import com.tc.pay.TCPayStatus;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TCWeiXin {
	/**
	 * Kept for the login token exchange, where both are sent as query arguments.
	 */
	private String WEIXIN_APP_ID;
	private String WEIXIN_APP_SECRET;
	private IWXAPI iwxapi;
	public TCWeiXin(Context context, String appId, String appSecret) {
		WEIXIN_APP_ID = appId;
		WEIXIN_APP_SECRET = appSecret;
		iwxapi = WXAPIFactory.createWXAPI(context, appId);
		// Registers the app id right after creating the handle, so every later sendReq on it goes
		// out under this id.
		iwxapi.registerApp(appId);
	}

	public boolean isWeiXinInstalledOrSupport(Context context, boolean showTip) {
		boolean isSupport = iwxapi.isWXAppInstalled() && iwxapi.isWXAppSupportAPI();
		if(!isSupport && context != null && showTip)
			Toast.makeText(context, R.string.tc_weixin_not_support, Toast.LENGTH_SHORT).show();

		return isSupport;
	}

	public boolean isTimeLineSupport(Context context, boolean showTip) {
		// Runs the basic check first with the same showTip, so when WeChat is missing only that
		// toast appears and the timeline one is skipped.
		boolean isSuuport = isWeiXinInstalledOrSupport(context, showTip);
		if(isSuuport){
			// Timeline sharing also needs the installed API level to reach this fixed constant.
			isSuuport = iwxapi.getWXAppSupportAPI() >= 0x21020001;
			if(!isSuuport && context != null && showTip)
				Toast.makeText(context, R.string.tc_weixin_timeline_not_support, Toast.LENGTH_SHORT).show();
		}
		return isSuuport;
	}

	public void shareText2WeiXin(String text, boolean toSession) {
		WXTextObject textObj = new WXTextObject();
		textObj.text = text;
		//用WXTextObject对象初始化一个WXMediaMessage对象
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		msg.description = text;
		// 构造一个Req
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.message = msg;
		// The current time in milliseconds, as a string, tags the request as its transaction id.
		req.transaction = String.valueOf(System.currentTimeMillis());
		// True sends to a chat session, false posts to the timeline; the image and webpage methods
		// choose the same way.
		req.scene = toSession ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;

		iwxapi.sendReq(req);
	}

	public void shareImg2WeiXin(String imgPath, boolean toSession) {
		// 初始化一个WXImageObject对象
		WXImageObject imgObj = new WXImageObject();
		// 设置文件路径
		imgObj.imagePath = imgPath;
		// 初始化一个WXMediaMessage对象
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObj;
		// 构造一个Req
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.message = msg;
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.scene = toSession ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
		iwxapi.sendReq(req);
	}

	public void shareWebpage2WeiXin(String title, String desc, byte[] thumb, String url, boolean toSession) {
		WXWebpageObject localWXWebpageObject = new WXWebpageObject(url);
		WXMediaMessage localWXMediaMessage = new WXMediaMessage();
		localWXMediaMessage.mediaObject = localWXWebpageObject;
		localWXMediaMessage.title = title;
		localWXMediaMessage.description = desc;
		localWXMediaMessage.thumbData = thumb;
		SendMessageToWX.Req localReq = new SendMessageToWX.Req();
		localReq.message = localWXMediaMessage;
		localReq.transaction = String.valueOf(System.currentTimeMillis());
		localReq.scene = toSession ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
		iwxapi.sendReq(localReq);
	}

	public void callWeiXinAuth(Context context){
		final SendAuth.Req req = new SendAuth.Req();
		// The user-info scope is what the later userinfo request in the login flow needs.
		req.scope = "snsapi_userinfo";
		req.state = context.getPackageName();
		iwxapi.sendReq(req);
	}

	/**
	 * Copies the seven fields into a PayReq and returns whether the SDK accepted the send; this
	 * appId is used as given, not the constructor's.
	 */
	public boolean callWeiXinPay(String appId, String nonceStr, String packageValue,
								 String partnerId, String prepayId, String sign,
								 String timeStamp) {

		final PayReq req = new PayReq();
		req.appId       = appId;
		req.nonceStr    = nonceStr;
		req.packageValue= packageValue;
		req.partnerId   = partnerId;
		req.prepayId    = prepayId;
		req.sign        = sign;
		req.timeStamp   = timeStamp;
		return iwxapi.sendReq(req);
	}

	public boolean sendReq(BaseReq baseReq){
		return iwxapi.sendReq(baseReq);
	}

	public void handleIntent(Intent intent, IWXAPIEventHandler iwxapiEventHandler){
		iwxapi.handleIntent(intent, iwxapiEventHandler);
	}

	public void handleWXEntryOnResp(Context context, BaseResp resp, TCStatusListener tcStatusListener){
		// Only login responses are handled; other types are ignored and the listener is not
		// called.
		switch (resp.getType()) {
			case ConstantsAPI.COMMAND_SENDAUTH:
				SendAuth.Resp authResp = (SendAuth.Resp)resp;
				switch (authResp.errCode) {
					// Cancel, denial and every unlisted error code share this branch, reporting
					// failure with a null status.
					case BaseResp.ErrCode.ERR_USER_CANCEL:
					case BaseResp.ErrCode.ERR_AUTH_DENIED:
					default:
						if(tcStatusListener != null)
							tcStatusListener.onTCStatus(false, null);
						break;
					case BaseResp.ErrCode.ERR_OK:
						Toast.makeText(context, "登录中...请稍等", Toast.LENGTH_SHORT).show();
						// The code becomes the task's single parameter, read back as params[0].
						String code = authResp.code;
						(new AsyncTask<String, Void, Boolean>() {
							// Exchanges the code for an access token, then uses the token and
							// openid to fetch the profile; true only if both requests return a
							// body and the profile parses, and a null first reply falls through to
							// false.
							protected Boolean doInBackground(String[] params) {
								Map<String, Object> args = new HashMap<>();
								try {
									args.put("appid", WEIXIN_APP_ID);
									args.put("secret", WEIXIN_APP_SECRET);
									args.put("code", params[0]);
									args.put("grant_type", "authorization_code");
									String resultStr = TCNetUtil.httpGet2String("https://api.weixin.qq.com/sns/oauth2/access_token", args, false);
									if (resultStr != null) {
										JSONObject jsonObject = new JSONObject(resultStr);
										// Cleared so the appid, secret and code are not sent again
										// with the second request.
										args.clear();
										// getString throws JSONException when a key is absent,
										// which the catch below turns into false.
										args.put("access_token", jsonObject.getString("access_token"));
										args.put("openid", jsonObject.getString("openid"));
										resultStr = TCNetUtil.httpGet2String("https://api.weixin.qq.com/sns/userinfo", args, false);
										if(resultStr != null)
											(new TCWeiXinUserInfo(resultStr)).save(context);
										return resultStr != null;
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								return false;
							}
							protected void onPostExecute(Boolean aBoolean) {
								// Runs on the main thread after the background work; login always
								// reports a null status.
								TCStatusListener listener = tcStatusListener;
								if(listener != null)
									listener.onTCStatus(aBoolean, null);
							}
						}).executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR, code);
						break;
				}
				break;
		}
	}

	public void handleWXPayEntryOnResp(BaseResp resp, TCStatusListener tcStatusListener){
		switch (resp.getType()) {
			// errCode 0 maps to Success, -2 to Cancel and any other value to Failed; only Success
			// reports true.
			case ConstantsAPI.COMMAND_PAY_BY_WX:
				boolean isSuccess;
				TCPayStatus status;
				if(resp.errCode == 0){
					isSuccess = true;
					status = TCPayStatus.Success;
				} else {
					isSuccess = false;
					if(resp.errCode == -2){
						status = TCPayStatus.Cancel;
					} else {
						status = TCPayStatus.Failed;
					}
				}
				if(tcStatusListener != null)
					tcStatusListener.onTCStatus(isSuccess, status);
				break;
		}
	}

	/**
	 * Returns null when no profile was saved or logout cleared it, because the constructor then
	 * throws.
	 */
	public TCWeiXinUserInfo getUserInfo(Context context){
		try{
			return new TCWeiXinUserInfo(context);
		} catch (Exception e){
			return null;
		}
	}

	/**
	 * Its fields use the same key names in the JSON reply and the preferences file; the private
	 * constructors leave getUserInfo as the only way outside code gets an instance.
	 */
	public class TCWeiXinUserInfo {
		private final static String WEIXIN_USER_INFO = "WEIXIN_USER_INFO";
		public String openid;
		public String province;
		public String city;
		public String nickname;
		public String sex;
		public String headimgurl;
		public String unionid;
		public String country;

		private TCWeiXinUserInfo(Context context) throws Exception{
			SharedPreferences sharedPreferences = context.getSharedPreferences(WEIXIN_USER_INFO, 0);
			// The unionid key marks a completed login; without it nothing is read.
			if(!sharedPreferences.contains("unionid"))
				throw new Exception(context.getPackageName() + " DOES NOT HAS WEIXIN AUTHORIZE");
			openid = sharedPreferences.getString("openid", null);
			nickname = sharedPreferences.getString("nickname", null);
			sex = sharedPreferences.getString("sex", null);
			province = sharedPreferences.getString("province", null);
			city = sharedPreferences.getString("city", null);
			country = sharedPreferences.getString("country", null);
			headimgurl = sharedPreferences.getString("headimgurl", null);
			unionid = sharedPreferences.getString("unionid", null);
		}

		private TCWeiXinUserInfo(String userInfo) throws JSONException{
			JSONObject resultJson = new JSONObject(userInfo);
			openid = resultJson.getString("openid");
			nickname = resultJson.getString("nickname");
			sex = resultJson.getString("sex");
			province = resultJson.getString("province");
			city = resultJson.getString("city");
			country = resultJson.getString("country");
			headimgurl = resultJson.getString("headimgurl");
			unionid = resultJson.getString("unionid");
		}

		private void save(Context context){
			SharedPreferences.Editor editor = context.getSharedPreferences(WEIXIN_USER_INFO, 0).edit();
			editor.putString("openid", openid);
			editor.putString("nickname", nickname);
			editor.putString("sex", sex);
			editor.putString("province", province);
			editor.putString("city", city);
			editor.putString("country", country);
			editor.putString("headimgurl", headimgurl);
			editor.putString("unionid", unionid);
			// commit writes synchronously; during login it runs on the background thread.
			editor.commit();
		}

		public void logout(Context context){
			// Removes every key including unionid, so getUserInfo returns null until another login
			// saves a profile.
			context.getSharedPreferences(WEIXIN_USER_INFO, 0).edit().clear().commit();
		}
	}
}
