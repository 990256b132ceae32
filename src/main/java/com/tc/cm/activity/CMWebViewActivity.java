/*
 * Hosts a CMWebviewFragment and loads a page URL taken from the intent's data URI, which is turned
 * into a signed order-detail link, or else from the WEBVIEW_URL extra. The page's callbacks drive
 * the action bar. When the page reports a detail through detailInfo, the activity keeps its id and
 * name and wires up favorite and share buttons. Toggling a favorite needs a logged-in user;
 * otherwise login is launched and the same toggle is replayed in onActivityResult. Sina Weibo
 * sharing first needs authorisation through a bind activity. It then sends text plus an optional
 * page screenshot saved at sharePic, and results come back through onNewIntent and the
 * WbShareCallback methods.
 */
package com.tc.cm.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.tc.TCActivity;
import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.cm.CMActivity;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.CMUserInfo;
import com.tc.cm.R;
import com.tc.cm.fragment.CMRightFragment;
import com.tc.cm.fragment.CMWebviewFragment;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

@SuppressWarnings("deprecation")
public class CMWebViewActivity extends CMActivity implements WbShareCallback {
	
	private WbShareHandler wbShareHandler;
	
	/**
	 * Request codes for startActivityForResult; doWeiboShare also checks for CALL_BIND_SINA and,
	 * given any other value, only shows the sending notification.
	 */
	private final static int CALL_BIND_SINA = 7;
	private final static int CALL_LOGIN_TO_FAV = 17;
	
	
	private final static String MY_ORDER_DETAIL_URL = "http://b2b.vendor.example/duoqu/orders/detail";
	public final static String INTENT_KEY_URL = "WEBVIEW_URL";

	private CMWebviewFragment webviewFragment;
	private String url;
	private String detailId;
	private String detailName;
	
	private String sharePic;
	
	private boolean isDisableBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tc_simple_container_layout);

		// The push-open event is tracked under the current city name, or under an empty prefix
		// when no metro is selected.
		if (getIntent().getBooleanExtra("KEY_IS_COME_FROM_PUSH", false)) {
			CMData.Metro metro = CMData.getInstance().getMetro();
			TCTrackAgent.onGoogleAgentEvent((metro == null ? "" : metro.cityName) + "广播+推送", "推送打开");
		}

		Uri uri = getIntent().getData();

		// A data URI wins over the extra, and its last path segment is used as the order number.
		if (uri != null) {
			url = getOrderDetailUrl(uri.getLastPathSegment());
		} else
			url = getIntent().getStringExtra(INTENT_KEY_URL);

		webviewFragment = new CMWebviewFragment();

		// commitAllowingStateLoss lets the transaction go through even if the activity state has
		// already been saved.
		getFragmentManager().beginTransaction().replace(R.id.tc_simple_container, webviewFragment).commitAllowingStateLoss();

		// Loading waits until the fragment reports it is initialised, so loadUrl never reaches an
		// unready fragment; a null or empty url loads nothing.
		webviewFragment.setOnInitListener(new TCStatusListener() {

			@Override
			public void onTCStatus(boolean result, Object obj) {
				if (!TextUtils.isEmpty(url))
					webviewFragment.loadUrl(url);
			}
		});
		webviewFragment.setCMWebEventListener(new CMWebviewFragment.CMWebEventListener() {

			@Override
			public void setTitle(String title) {
				getTCActionBar().setTitle(title);
			}

			@Override
			public void gotoMyOrder() {
				finish();
			}

			@Override
			public void disableBack(boolean disableBack) {
				isDisableBack = !disableBack;

				getTCActionBar().tc_action_bar_left_btn.setVisibility(disableBack ? View.VISIBLE : View.GONE);
			}

			@Override
			public void disableFav(boolean disableFav) {
				if (disableFav) {
					getTCActionBar().tc_action_bar_right_second_btn.setVisibility(View.VISIBLE);
					getTCActionBar().tc_action_bar_right_btn.setVisibility(View.VISIBLE);
				} else {
					getTCActionBar().tc_action_bar_right_second_btn.setVisibility(View.GONE);
					getTCActionBar().tc_action_bar_right_btn.setVisibility(View.GONE);
				}
			}

			@Override
			public void detailInfo(String id, String name) {
				// Stored in fields because the click listeners and onActivityResult read them
				// later; a later detailInfo call overwrites both and registers both buttons again.
				detailId = id;
				detailName = name;

				getTCActionBar().setRightAction(R.drawable.cm_webapp_right_fav_bg, -7, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The button's selected state stands for "is favorite": a selected click
						// removes the favorite, an unselected one adds it, and the selection then
						// flips.
						if (CMUserInfo.getUID(cmApplication) != null) {
							if (v.isSelected()) {
								CMRightFragment.setNotFav(cmApplication, detailId);
								Toast.makeText(tcApplication, "取消收藏", Toast.LENGTH_SHORT).show();
							} else {
								CMRightFragment.setDetailFav(cmApplication, detailId, detailName);
								Toast.makeText(tcApplication, "收藏成功", Toast.LENGTH_SHORT).show();
							}
							v.setSelected(!v.isSelected());
						} else {// 未登录
							// The login result comes back as CALL_LOGIN_TO_FAV, where
							// onActivityResult applies the same toggle if a UID now exists.
							startActivityForResult(new Intent(cmApplication, CMLoginActivity.class), CALL_LOGIN_TO_FAV);
							overridePendingTransition(R.anim.tc_activity_downup_open_enter, R.anim.tc_activity_downup_open_exit);
						}
					}

				});

				// The initial selected state comes from the stored favorite lookup for this detail
				// id.
				boolean isFav = CMRightFragment.getDetailFavoriteId(cmApplication, detailId) != null;
				getTCActionBar().tc_action_bar_right_btn.setSelected(isFav);

				getTCActionBar().setRightSecondAction(R.drawable.tc_action_bar_share, -7, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						getTCShareDialog(new TCActivity.TCShareListener() {

							@Override
							public void onTencentWeibo() {
							}

							@Override
							public void onSinaWeibo() {
								// If already authorised, the share runs at once; otherwise the
								// bind activity's RESULT_OK triggers a token reload followed by
								// the share.
								if (cmApplication.getTCSinaWeibo().isAuthorised()) {
									doWeiboShare(CALL_BIND_SINA);
								} else {
									startActivityForResult(new Intent(cmApplication, CMBindActivity.class).putExtra("BIND_TYPE", "SINA"), CALL_BIND_SINA);
									overridePendingTransition(R.anim.tc_activity_downup_open_enter, R.anim.tc_activity_downup_open_exit);
								}
							}

							@Override
							public void onWeixinTimeline() {
								// The timeline share passes an empty description and the app icon
								// as thumbnail, and it differs from onWeixin only in that text and
								// the final flag.
								if (cmApplication.getTCWeiXin().isTimeLineSupport(cmApplication, true)) {
									cmApplication
											.getTCWeiXin()
											.shareWebpage2WeiXin(
													detailName,
													"",
													TCUtil.bitmap2Bytes(BitmapFactory.decodeResource(getResources(), R.drawable.cm_icon)),
													url, false);
								}
							}

							@Override
							public void onWeixin() {
								if (cmApplication.getTCWeiXin().isWeiXinInstalledOrSupport(CMWebViewActivity.this.getApplicationContext(), true)) {
									cmApplication
											.getTCWeiXin()
											.shareWebpage2WeiXin(
													detailName,
													String.format("我在#%1$s#发现了[%2$s]", CMApplication.appName, detailName),
													TCUtil.bitmap2Bytes(BitmapFactory.decodeResource(getResources(), R.drawable.cm_icon)),
													url, true);
								}
							}

							@Override
							public void onSMS() {
							}

							@Override
							public void onQQ() {
								// The QQ image is icon.png under appFileRoot if that file exists,
								// otherwise the path returned by cpIcon2SDCard; only errors are
								// shown to the user, as a toast.
								tcApplication
										.getTCQQ()
										.share2Friend(
												CMWebViewActivity.this,
												String.format("我在#%1$s#发现了[%2$s]推荐给你", CMApplication.appName, detailName),
												String.format("我在#%1$s#发现了[%2$s]推荐给你", CMApplication.appName, detailName),
												url, (TCUtil.isFileExist(CMApplication.appFileRoot + "icon.png") ? CMApplication.appFileRoot + "icon.png" : cmApplication
														.cpIcon2SDCard()), new IUiListener() {

													@Override
													public void onError(UiError e) {
														Toast.makeText(tcApplication, e.errorMessage, Toast.LENGTH_SHORT).show();
													}

													@Override
													public void onComplete(Object arg0) {
													}

													@Override
													public void onCancel() {
													}
												});
							}

							@Override
							public void onMail() {
							}
						}).show();
					}
				});
			}

			@Override
			public void onPageFinished() {
			}
		});

		// The cache path is chosen once per creation; getShareBitmap writes the screenshot there
		// and doWeiboShare decodes it back.
		sharePic = tcApplication.getAppCachePicByTime();
	}

	@Override
	protected void onInitActionBar() {
		getTCActionBar().setLeftJustBack();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// The handler exists only after doWeiboShare has run, so earlier result intents are not
		// passed on.
		if (wbShareHandler != null) {
			wbShareHandler.doResultIntent(intent, this);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While isDisableBack is set, the back key is consumed here and onBackPressed is never
		// reached.
		if (isDisableBack)
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				return true;
			}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// On the order-check page back does nothing; elsewhere web history is walked first, and
		// the activity closes only when the fragment needs no empty check.
		if (!webviewFragment.isOrderCheckPage()) {
			if (webviewFragment.canGoBack()) {
				webviewFragment.goBack();
			} else if (!webviewFragment.isNeedcheckEmpty())
				super.onBackPressed();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == CALL_BIND_SINA) {
			if (resultCode == RESULT_OK) {
				// The token is reloaded before sharing so the fresh authorisation from the bind
				// activity is used.
				cmApplication.getTCSinaWeibo().reloadToken(this);

				doWeiboShare(requestCode);
			}
		} else if (requestCode == CALL_LOGIN_TO_FAV) {
			// If login was left without a UID, the favorite state stays unchanged.
			if (CMUserInfo.getUID(cmApplication) != null) {
				if (getTCActionBar().tc_action_bar_right_btn.isSelected()) {
					CMRightFragment.setNotFav(cmApplication, detailId);
					Toast.makeText(tcApplication, "取消收藏", Toast.LENGTH_SHORT).show();
				} else {
					CMRightFragment.setDetailFav(cmApplication, detailId, detailName);
					Toast.makeText(tcApplication, "收藏成功", Toast.LENGTH_SHORT).show();
				}

				getTCActionBar().tc_action_bar_right_btn.setSelected(!getTCActionBar().tc_action_bar_right_btn.isSelected());
			}
		}
	}

	/**
	 * Returns true only when a screenshot exists and its PNG is written to sharePic. If the
	 * overlay asset fails, the error is logged and the plain screenshot is still saved; a failure
	 * while writing returns false. The bitmap is recycled after saving, so callers must read the
	 * image back from the file.
	 */
	private boolean getShareBitmap() {
		Bitmap shareBitmap = webviewFragment.getViewShot(false);
		if (shareBitmap != null) {
			try {
				try {
					InputStream addedPicStream = getAssets().open("route_share_added_pic.png");
					try {
						shareBitmap = TCUtil.add2Bitmap(shareBitmap, BitmapFactory.decodeStream(addedPicStream));
					} finally {
						addedPicStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

				FileOutputStream sharePicStream = new FileOutputStream(sharePic);
				try {
					shareBitmap.compress(Bitmap.CompressFormat.PNG, 100, sharePicStream);
				} finally {
					sharePicStream.close();
				}
				shareBitmap.recycle();

				return true;
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		return false;
	}

	private void doWeiboShare(int requestCode) {
		// The sending notification appears before the request-code check, so it shows even when no
		// share follows.
		cmApplication.showSendingNotification();

		if (requestCode == CALL_BIND_SINA) {
			// The handler is created and registered lazily once, then kept so onNewIntent can
			// deliver share results to it.
			if (wbShareHandler == null) {
				wbShareHandler = new WbShareHandler(this);
				wbShareHandler.registerApp();
			}
			
			TextObject textObject = new TextObject();

			textObject.text = String.format("我在#%1$s#发现了[%2$s]推荐给你。查看详情%3$s 。(分享自%4$s@ExampleMetro)", CMApplication.appName, detailName,
					url, CMApplication.appName);
			textObject.title = CMApplication.appName;
			textObject.actionUrl = url;

			WeiboMultiMessage multiMessage = new WeiboMultiMessage();

			multiMessage.textObject = textObject;
			
			// The image is attached only when the screenshot was saved; otherwise a text-only
			// message is sent.
			if (getShareBitmap()) {
				ImageObject imageObject = new ImageObject();
				imageObject.setImageObject(BitmapFactory.decodeFile(sharePic));
				
				multiMessage.imageObject = imageObject;
			}
			
			wbShareHandler.shareMessage(multiMessage, false); 
		}
	}

	/**
	 * The TreeMap keeps keys sorted, so the signature covers appid, noncestr and orderno in that
	 * order. sign is added after signing and so is not part of its own input. Sorted, sign comes
	 * last, giving detail?appid=..&noncestr=..&orderno=..&sign=...
	 */
	private String getOrderDetailUrl(String id) {
		Map<String, Object> params = new TreeMap<String, Object>();

		params.put("appid", "YOUR_APP_ID");
		params.put("orderno", id);
		params.put("noncestr", CMApplication.getNoncestr());

		String sign = CMApplication.getSign(params);

		params.put("sign", sign);

		String result = MY_ORDER_DETAIL_URL + "?";

		for (Map.Entry<String, Object> entry : params.entrySet()) {
			result += entry.getKey() + "=" + entry.getValue();
			result += "&";
		}

		// Strips the trailing '&'; the map always has four entries, so one is always there.
		result = result.substring(0, result.length() - 1);

		return result;
	}

	/**
	 * Outcomes arrive via doResultIntent in onNewIntent; success and failure map to app
	 * notifications, and cancel does nothing.
	 */
	@Override
	public void onWbShareSuccess() {
		cmApplication.showSendSuccessNotification();
	}

	@Override
	public void onWbShareFail() {
		cmApplication.showSendFailedNotification(false);
	}

	@Override
	public void onWbShareCancel() {
		
	}

}
