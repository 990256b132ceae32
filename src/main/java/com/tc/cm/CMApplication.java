/*
 * Application subclass that sets up metro data, notices and analytics at startup, and supplies the
 * sharing clients the base class requests through its create methods. It keeps app-wide state that
 * other screens read directly: Baidu push status in static fields, and the route being planned in
 * public instance fields. The feedback, issue and info-report calls start from a sorted parameter
 * map built by getBaseParams and go through post. post sends the request on the shared AsyncTask
 * executor and reports success to the listener on the main thread. The push-id upload adds a nonce
 * and an MD5 signature that getSign computes over the same kind of sorted map.
 */
package com.tc.cm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.Toast;

import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;
import com.tc.TCApplication;
import com.tc.TCFragment;
import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.cm.activity.TKYRouteActivity;
import com.tc.cm.activity.TKYRouteListActivity;
import com.tc.net.TCNetUtil;
import com.tc.sns.TCQQ;
import com.tc.sns.TCSinaWeibo;
import com.tc.sns.TCTencentWeibo;
import com.tc.sns.TCWeiXin;
import com.tendcloud.tenddata.TCAgent;

import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class CMApplication extends TCApplication {

	/** 全局广播，int extra "BROAD_CAST_EVENT_KEY" 为事件 */
	public static final String BROAD_CAST_FILTER = BuildConfig.APPLICATION_ID + ".BROAD_CAST_FILTER";
	/** 分享标题、下载地址前缀 */
	public static String cm_share_title;
	public static String cm_share_download;

	private static final String B2B_APP_ID = "YOUR_APP_ID";
	private static final String B2B_APP_KEY = "YOUR_APP_KEY";
	private static final String KEY_IS_PUSH_ENABLE = "KEY_IS_PUSH_ENABLE";
	private static final String KEY_BPUSH_USER_ID = "KEY_BPUSH_USER_ID";
	private static final String KEY_BPUSH_CHANNEL_ID = "KEY_BPUSH_CHANNEL_ID";

	/**
	 * Set in onCreate; static helpers such as saveBPushUIDandCID dereference it, so they must only
	 * run after the application is created.
	 */
	private static CMApplication instance;
	/**
	 * Set as soon as startWork is called, whether or not registration later succeeds.
	 */
	private static boolean isBPushStarted;
	/**
	 * Zero means no city, and getCurrentTags turns it into an empty tag list.
	 */
	private static int bPushMetroId;

	// 当前线路（与CMService.setAutoNoticeRoute同名）
	public CMData.Metro.Station startStation;
	public CMData.Metro.Station endStation;
	public String startName;
	public String endName;
	public double startLatitude;
	public double startLongitude;
	public double endLatitude;
	public double endLongitude;
	public boolean djisktraModeMoreEffectOrLessExchange = true;

	@Override
	public void onCreate() {
		// CMData的静态路径与屏幕参数依赖super.onCreate的结果
		super.onCreate();
		instance = this;
		cm_share_title = getString(R.string.cm_app_name);
		cm_share_download = "下载地址：";
		CMData.getInstance().initContext(this);
		CMOperationsNotice.getInstance().initContext(this);
		TCTrackAgent.initGoogleAgent(this, R.xml.global_tracker);
		TCAgent.init(this, getString(R.string.cm_talkingdata_app_id), getString(R.string.cm_talkingdata_channel_id));
		initBMap();
	}

	@Override
	protected String createFlurryId() {
		return getString(R.string.cm_flurry_id);
	}

	@Override
	public boolean isEditorVersion() {
		return BuildConfig.DEBUG;
	}

	@Override
	protected TCQQ createTCQQ() {
		return new TCQQ(this, getString(R.string.qq_app_id), null);
	}

	@Override
	protected TCSinaWeibo createTCSinaWeibo() {
		return new TCSinaWeibo(this, BuildConfig.SINA_CONSUMER_KEY, null);
	}

	@Override
	protected TCTencentWeibo createTCTencentWeibo() {
		return new TCTencentWeibo(this, BuildConfig.TENCENT_CONSUMER_KEY, BuildConfig.TENCENT_CONSUMER_SECRET);
	}

	@Override
	protected TCWeiXin createTCWeiXin() {
		return new TCWeiXin(this, BuildConfig.WEIXIN_APP_ID, BuildConfig.WEIXIN_APP_SECRET);
	}

	// 百度推送
	public static void startBPush(Context context) {
		// Passing the application context means no activity is held by the push service.
		PushManager.startWork(context.getApplicationContext(), PushConstants.LOGIN_TYPE_API_KEY, BuildConfig.BAIDU_PUSH_KEY);
		isBPushStarted = true;
	}

	public static boolean isBPushStartWork() {
		return isBPushStarted;
	}

	/** 记录当前城市，已启动时列出旧tag，由CMPushMessageReceiver.onListTags换成getCurrentTags */
	public static void setBPushTag(Context context, int metroId) {
		bPushMetroId = metroId;
		// Before push has started, only the id is recorded and no tag request is made.
		if (isBPushStarted) {
			PushManager.listTags(context);
		}
	}

	public static List<String> getCurrentTags() {
		List<String> tags = new ArrayList<String>();
		if (bPushMetroId != 0) {
			tags.add(String.valueOf(bPushMetroId));
		}
		return tags;
	}

	public static void saveBPushUIDandCID(String userId, String channelId) {
		// Both ids are written in one synchronous commit, so they are stored together.
		instance.getSharedPreferences(CMData.CM_SHARE_PREFERENCE, MODE_PRIVATE).edit().putString(KEY_BPUSH_USER_ID, userId)
				.putString(KEY_BPUSH_CHANNEL_ID, channelId).commit();
	}

	public boolean isPushEnable() {
		SharedPreferences sp = getSharedPreferences(CMData.CM_SHARE_PREFERENCE, MODE_PRIVATE);
		// Push counts as enabled until false is stored through setPushEnable.
		return sp.getBoolean(KEY_IS_PUSH_ENABLE, true);
	}

	public void setPushEnable(boolean isPushEnable) {
		SharedPreferences sp = getSharedPreferences(CMData.CM_SHARE_PREFERENCE, MODE_PRIVATE);
		sp.edit().putBoolean(KEY_IS_PUSH_ENABLE, isPushEnable).commit();
	}

	/** 上传百度推送id与当前用户，缺少任一时直接失败 */
	public void updateBaiduPush(TCStatusListener listener) {
		SharedPreferences sp = getSharedPreferences(CMData.CM_SHARE_PREFERENCE, MODE_PRIVATE);
		String userId = sp.getString(KEY_BPUSH_USER_ID, null);
		String channelId = sp.getString(KEY_BPUSH_CHANNEL_ID, null);
		String uid = CMUserInfo.getUID(this);
		// All three ids are required; if any is missing, failure is reported at once without a
		// network call.
		if (userId == null || channelId == null || uid == null) {
			if (listener != null) {
				listener.onTCStatus(false, null);
			}
			return;
		}
		// The TreeMap keeps keys sorted, so getSign sees appid, channelid, noncestr, uid, userid
		// in that order.
		Map<String, Object> params = new TreeMap<String, Object>();
		params.put("appid", B2B_APP_ID);
		params.put("noncestr", getNoncestr());
		params.put("uid", uid);
		params.put("userid", userId);
		params.put("channelid", channelId);
		// The sign entry is added after the signature is computed; getSign would skip it anyway.
		params.put("sign", getSign(params));
		// In B2B mode, success means errcode 0 in the JSON reply.
		post(CMData.TC_B2B_UPDATE_BAIDU_ID, params, false, true, null, listener);
	}

	// b2b签名
	public static String getNoncestr() {
		// A random UUID without dashes gives 32 hex characters, a fresh nonce for each request.
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** 按map顺序（调用者用TreeMap）拼接非空参数，追加key后取大写MD5 */
	public static String getSign(Map<String, Object> params) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			Object value = entry.getValue();
			// Null and empty values and the sign key itself are left out, so {appid=A, noncestr=N,
			// uid=} signs "appid=A&noncestr=N&key=" followed by the app key.
			if (value == null || "".equals(value.toString()) || "sign".equals(entry.getKey())) {
				continue;
			}
			// Values are appended through toString, so Boolean and Integer values sign as "true"
			// or "12".
			sb.append(entry.getKey()).append('=').append(value).append('&');
		}
		sb.append("key=").append(B2B_APP_KEY);
		return TCNetUtil.toMd5(sb.toString()).toUpperCase();
	}

	// 当前线路
	public void setRoute(CMData.Metro.Station startStation, String startName, double startLatitude, double startLongitude, CMData.Metro.Station endStation,
			String endName, double endLatitude, double endLongitude, boolean djisktraModeMoreEffectOrLessExchange) {
		setStartStation(startStation, startName, startLatitude, startLongitude);
		setEndStation(endStation, endName, endLatitude, endLongitude);
		this.djisktraModeMoreEffectOrLessExchange = djisktraModeMoreEffectOrLessExchange;
	}

	/** 清空起终点，保留查询模式 */
	public void setRouteEmpty() {
		setStartEmpty();
		setEndEmpty();
	}

	public void setStartStation(CMData.Metro.Station startStation, String startName, double startLatitude, double startLongitude) {
		this.startStation = startStation;
		this.startName = startName;
		this.startLatitude = startLatitude;
		this.startLongitude = startLongitude;
	}

	public void setEndStation(CMData.Metro.Station endStation, String endName, double endLatitude, double endLongitude) {
		this.endStation = endStation;
		this.endName = endName;
		this.endLatitude = endLatitude;
		this.endLongitude = endLongitude;
	}

	public void setStartEmpty() {
		setStartStation(null, null, 0, 0);
	}

	public void setEndEmpty() {
		setEndStation(null, null, 0, 0);
	}

	/** 东京线路查询，成功后打开TKYRouteListActivity */
	public void yahooPlan(final TCFragment fragment, final CMActivity activity, final boolean isComingFromHis) {
		// startStation and endStation must both be set, because their stationNameJP values are
		// read without a null check.
		if (!TCUtil.isNetAvailable(activity)) {
			Toast.makeText(this, "Opps！网络不通，请稍后再尝试", Toast.LENGTH_SHORT).show();
			return;
		}
		// The dialog is dismissed in the callback for both outcomes.
		activity.getCMProgressDialog().show();
		YahooTransit.searchTransit(startStation.stationNameJP, endStation.stationNameJP, Calendar.getInstance(YahooTransit.JAPAN_TIME_ZONE),
				new TCStatusListener() {
					@Override
					public void onTCStatus(boolean isSuccess, Object object) {
						activity.getCMProgressDialog().dismiss();
						if (isSuccess) {
							// The search result is handed over in a static field before the
							// activity starts, since the intent carries only the history flag.
							TKYRouteListActivity.searchResult = (YahooTransit.SearchResult) object;
							Intent intent = new Intent(activity, TKYRouteListActivity.class).putExtra(TKYRouteActivity.KEY_IS_COMING_FROM_HIS, isComingFromHis);
							if (fragment != null) {
								fragment.startActivity(intent);
							} else {
								activity.startActivity(intent);
							}
						} else {
							Toast.makeText(CMApplication.this, "Opps！线路查询失败", Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	// 反馈与报告，结果在主线程回调
	public void advice(String picName, String proposal, String advice, String contact, boolean hasPic, TCStatusListener listener) {
		// The hasPic flag only describes the report; the file itself is uploaded by the
		// advice(picName, picPath, listener) call.
		Map<String, Object> params = getReportParams(picName, hasPic, contact);
		params.put("proposal", proposal);
		params.put("advice", advice);
		post(CMData.TC_SERVER_COMMENTSVCS + "advice", params, false, false, null, listener);
	}

	/** 上传截图，回调obj为picPath */
	public void advice(String picName, String picPath, TCStatusListener listener) {
		// Multipart is required because getPicParams puts a FileBody in the map; picPath comes
		// back unchanged as the callback object.
		post(CMData.TC_SERVER_COMMENTSVCS + "advicepic", getPicParams(picName, picPath), true, false, picPath, listener);
	}

	public void issue(String contact, String content, int reportType, TCStatusListener listener) {
		Map<String, Object> params = getBaseParams();
		params.put("contact", contact);
		params.put("content", content);
		params.put("reportType", reportType);
		post(CMData.TC_SERVER_COMMENTSVCS + "issue", params, false, false, null, listener);
	}

	public void infoReport(String picName, boolean hasPic, String contact, String content, int lineId, int stationId, int reportType, int noticeId,
			TCStatusListener listener) {
		Map<String, Object> params = getReportParams(picName, hasPic, contact);
		params.put("content", content);
		params.put("lineId", lineId);
		params.put("stationId", stationId);
		params.put("reportType", reportType);
		params.put("noticeId", noticeId);
		post(CMData.TC_SERVER_COMMENTSVCS + "inforeport", params, false, false, null, listener);
	}

	/** 上传图片，回调obj为picPath */
	public void infoReport(String picName, String picPath, TCStatusListener listener) {
		post(CMData.TC_SERVER_COMMENTSVCS + "inforeportpic", getPicParams(picName, picPath), true, false, picPath, listener);
	}

	private Map<String, Object> getReportParams(String picName, boolean hasPic, String contact) {
		Map<String, Object> params = getBaseParams();
		params.put("contact", contact);
		params.put("hasPic", hasPic);
		// hasPic is always sent, but picName only when it is true.
		if (hasPic) {
			params.put("picName", picName);
		}
		return params;
	}

	private Map<String, Object> getPicParams(String picName, String picPath) {
		Map<String, Object> params = getBaseParams();
		params.put("picName", picName);
		// FileBody reads the file when the request is written, so picPath must still exist when
		// post runs in the background.
		params.put("pic", new FileBody(new File(picPath)));
		return params;
	}

	private Map<String, Object> getBaseParams() {
		// Every report request sends cityId, uuid and version in sorted key order.
		Map<String, Object> params = new TreeMap<String, Object>();
		params.put("cityId", CMData.getInstance().getCurrentMetroId());
		params.put("uuid", uuid);
		params.put("version", appVersionName);
		return params;
	}

	/** b2b接口以errcode为0为成功，其余以status为OK为成功 */
	private void post(final String url, final Map<String, Object> params, final boolean multipart, final boolean isB2B, final Object obj,
			final TCStatusListener listener) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... v) {
				String result = TCNetUtil.httpPost2String(url, params, multipart);
				if (result != null) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						// A null response from a failed or non-2xx request, invalid JSON, or a
						// missing field all count as failure.
						return isB2B ? jsonObject.getInt("errcode") == 0 : "OK".equals(jsonObject.getString("status"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				if (listener != null) {
					// obj is passed back untouched, so the picture overloads can return their
					// path.
					listener.onTCStatus(success, obj);
				}
			}
		}.executeOnExecutor(TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
	}

	/** 图标存为appFileRoot/icon.png，供分享使用 */
	public String cpIcon2SDCard() {
		if (!isStorageAvailable()) {
			return null;
		}
		// The PNG is written at full quality and replaces the previous file on every call; any
		// failure returns null.
		String path = appFileRoot + "icon.png";
		try {
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cm_icon);
			FileOutputStream out = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			return path;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** 与CMData.Metro.setLineIconImageView同样：定高，宽按图片比例 */
	public void setImageViewByResAndHeight(ImageView imageView, int resId, double heightDp) {
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setImageResource(resId);
		Drawable drawable = imageView.getDrawable();
		// Height is fixed in pixels and width follows the drawable's aspect ratio: 20 dp at
		// density 2 is 40 px, and a 60×30 drawable then gets width 80. Without a drawable or an
		// intrinsic height, the view is made square. Layout params must already exist.
		final int maxHeight = TCUtil.dp2px(this, heightDp);
		imageView.getLayoutParams().height = maxHeight;
		imageView.getLayoutParams().width = (int) ((drawable == null || drawable.getIntrinsicHeight() <= 0) ? maxHeight
				: (1.0 * drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight() * maxHeight));
	}
}
