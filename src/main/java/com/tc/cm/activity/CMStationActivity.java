/*
 * Builds a metro station detail screen from the shared metro data and lets the user favorite the
 * station, pick it as a route start or end, open its exit map, report on it, or share it. onCreate
 * looks up the station by the id in the launching intent and finishes at once if none is found.
 * Otherwise it fills views for line icons, first and last train times, toilet guides and exits,
 * and assembles shareTitle, shareContent and the sharePic cache path. The share paths read those
 * three fields later. The Weibo branches either share directly or first launch a bind screen,
 * whose result re-enters through onActivityResult.
 */
package com.tc.cm.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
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
import com.tc.cm.R;
import com.tc.cm.fragment.CMRightFragment;
import com.tc.view.TCImageView;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CMStationActivity extends CMActivity implements View.OnClickListener, WbShareCallback
{
	/**
	 * Intent extra carrying the station id. It is read here and passed on to the report and
	 * exit-map screens.
	 */
	public static final String KEY_STATION_ID = "KEY_STATION_ID";
	/**
	 * Result extra: true when the station was chosen as start, false when chosen as end.
	 */
	public static final String KEY_IS_START_OR_END = "KEY_IS_START_OR_END";
	/**
	 * When true, choosing start or end does not add the station to history again.
	 */
	public static final String KEY_IS_COMING_FROM_HIS = "KEY_IS_COMING_FROM_HIS";
	
	/**
	 * Cache path for the share screenshot: root, metro app id, station id and package version
	 * joined with underscores. For example, a root "/c/" with 3, 42 and 5 gives "/c/3_42_5.png".
	 * The root is prepended as is, so it must end with its own separator.
	 */
	public static final String STATION_CACHE_FORMAT = "%1$s%2$d_%3$d_%4$d.png";

	/**
	 * Request codes for the bind screens. doWeiboShare also uses them to tell which service to
	 * share to.
	 */
	private static final int CALL_BIND_TENCENT = 17;
	private static final int CALL_BIND_SINA = 7;
	private boolean isFromHis;
	/**
	 * Share dialog, built on the first share click and reused after that.
	 */
	private Dialog recommendDialog;
	private CMData.Metro.Station station;
	private CMData.Metro metro;
	private String shareTitle;
	private String sharePic;
	/**
	 * Share text built up through onCreate: a header, one line per route line with its
	 * destinations, then the download text.
	 */
	private StringBuilder shareContent;
	private View activity_station_fav;
	/**
	 * Created lazily on the first SDK-based share. onNewIntent uses it only once it exists.
	 */
	private WbShareHandler wbShareHandler;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_station);
		getTCActionBar().enableImmersiveMode(false);
		isFromHis = getIntent().getBooleanExtra(KEY_IS_COMING_FROM_HIS, false);
		metro = CMData.getInstance().getMetro();
		// Unknown or missing ids give a null station, which sends control to the finish() branch
		// below.
		station = metro.stations.get(getIntent().getIntExtra(KEY_STATION_ID, -1));
		if (station != null)
		{
			((TextView) findViewById(R.id.station_name)).setText(station.stationName);
			LinearLayout iconLayout = (LinearLayout) findViewById(R.id.station_line_icons);
			ArrayList<CMData.Metro.Node> nodes = station.getAllNodes();
			// A transfer station shows one icon per node and a generic transfer label in the
			// title. Any other station uses only its first node's line for the icon and the title.
			if (station.isTransfer())
			{
				for (CMData.Metro.Node node : nodes)
				{
					TCImageView imageView = new TCImageView(this);
					iconLayout.addView(imageView);
					((LinearLayout.LayoutParams) imageView.getLayoutParams()).setMargins(0, 0,
							dp2px(5), 0);
					metro.setLineSmallIconImageView(imageView, node.lineId);
				}
				shareTitle = getString(R.string.cm_station_share_title_format, station.stationName,
						"换乘站");
			}
			else
			{
				TCImageView imageView = new TCImageView(this);
				iconLayout.addView(imageView);
				((LinearLayout.LayoutParams) imageView.getLayoutParams()).setMargins(0, 0, dp2px(5),
						0);
				metro.setLineSmallIconImageView(imageView, nodes.get(0).lineId);
				shareTitle = getString(R.string.cm_station_share_title_format, station.stationName,
						metro.lines.get(nodes.get(0).lineId).lineName);
			}
			shareContent = new StringBuilder();
			shareContent.append(station.stationName + "站首末车：\n");
			findViewById(R.id.station_start).setOnClickListener(this);
			findViewById(R.id.station_end).setOnClickListener(this);
			findViewById(R.id.station_exit_map).setOnClickListener(this);
			LinearLayout time_layout = (LinearLayout) findViewById(R.id.content_time_layout);
			if (!station.stationLineStationDests.isEmpty())
			{
				// Zero acts as a "no line yet" marker, so the first destination starts a new line
				// group in shareContent.
				int lineId = 0;
				for (CMData.Metro.LineStationDest lineStationDest : station.stationLineStationDests)
				{
					View item = getLayoutInflater().inflate(R.layout.layout_station_time_item, null);
					TCImageView icon = ((TCImageView) item.findViewById(R.id.icon));
					metro.setLineSmallIconImageView(icon, lineStationDest.lineId);
					((TextView) item.findViewById(R.id.text)).setText(getString(
							R.string.cm_station_direction_format,
							metro.destinations.get(lineStationDest.destId)));
					((TextView) item.findViewById(R.id.time)).setText(lineStationDest.firstMetroTime
							+ "/ " + lineStationDest.lastMetroTime);
					time_layout.addView(item);
					TCUtil.measureView(icon);
					// The icon has not been laid out yet, so it is measured explicitly first. Half
					// its height as the corner radius rounds its ends fully.
					icon.setCornerRadius(icon.getMeasuredHeight() / 2);

					if (lineStationDest.lineId != lineId)
					{
						shareContent.append("\n" + metro.lines.get(lineStationDest.lineId).lineName
								+ "-");
						lineId = lineStationDest.lineId;
					}
					else
					{
						shareContent.append('/');
					}
					shareContent.append(getString(R.string.cm_station_share_time_format,
							metro.destinations.get(lineStationDest.destId),
							lineStationDest.firstMetroTime, lineStationDest.lastMetroTime));
				}
				shareContent.append('\n');
			}

			ArrayList<CMData.Metro.Station.StationGuide> stationGuides = station.getStationGuides();
			LinearLayout toilet_layout = (LinearLayout) findViewById(R.id.content_toilet_layout);
			if (!stationGuides.isEmpty())
			{
				LinearLayout toilet_item_layout = new LinearLayout(this);

				ImageView imageView = new ImageView(this);
				imageView.setImageResource(R.drawable.cm_toilet);
				toilet_item_layout.addView(imageView);
				imageView.setPadding(dp2px(10), 0, 0, 0);

				StringBuilder builder = new StringBuilder();
				for (CMData.Metro.Station.StationGuide stationGuide : stationGuides)
				{
					// Only guides typed "toilet" are listed. If guides exist but none are toilets,
					// the row shows just the icon with empty text.
					if ("toilet".equals(stationGuide.type))
					{
						builder.append(stationGuide.info + "\n");
					}
				}
				TextView textView = new TextView(this);
				textView.setText(builder.toString().trim());
				textView.setTextColor(Color.BLACK);
				textView.setPadding(dp2px(10), 0, 0, 0);
				textView.setTextSize(16);
				toilet_item_layout.addView(textView);
				toilet_layout.addView(toilet_item_layout);
			}
			else
			{
				// With no guides at all, the whole toilet section is hidden.
				toilet_layout.setVisibility(View.GONE);
			}
			LinearLayout exits_layout = (LinearLayout) findViewById(R.id.content_exits_layout);
			for (CMData.Metro.Station.Exit exit : station.exits)
			{
				LinearLayout exit_item_layout = new LinearLayout(this);
				exit_item_layout.setOrientation(LinearLayout.VERTICAL);
				TextView name = new TextView(this);
				name.getPaint().setFakeBoldText(true);
				name.setTextColor(Color.BLACK);
				name.setTextSize(16);
				name.setText(exit.exitName + "出口");
				exit_item_layout.addView(name);
				TextView poi = new TextView(this);
				poi.setTextColor(Color.parseColor("#76756E"));
				poi.setTextSize(16);
				StringBuilder builder = new StringBuilder();
				for (Object poiObject : exit.pois)
				{
					// pois is iterated as Object, so each entry is cast to Poi before its name is
					// read.
					builder.append(((CMData.Metro.Poi) poiObject).poiName + "、");
				}
				if (builder.length() > 0)
				{
					// Drops the trailing one-character separator left after the last POI. The
					// length check keeps an exit with no POIs from failing.
					builder.deleteCharAt(builder.length() - 1);
				}
				poi.setText(builder.toString());
				exit_item_layout.addView(poi);
				exits_layout.addView(exit_item_layout);
				exit_item_layout.setPadding(dp2px(15), dp2px(10), 0, 0);
			}
			shareContent.append(CMApplication.cm_share_download + getString(R.string.cm_share_url));
			activity_station_fav = findViewById(R.id.activity_station_fav);
			findViewById(R.id.activity_station_fav_area).setOnClickListener(this);
			findViewById(R.id.activity_station_share).setOnClickListener(this);
			findViewById(R.id.activity_station_report).setOnClickListener(this);
			// A nonzero favorite id means the station is already favorited, so the star starts
			// selected.
			activity_station_fav.setSelected(CMRightFragment.getStationFavoriteId(
					getApplicationContext(), station.stationId) != 0);

			View bottom_view = findViewById(R.id.activity_station_bottom);
			TCUtil.measureView(bottom_view);
			// Pads the exits list by the bottom view's measured height plus 10dp, so the last exit
			// can scroll clear of that view.
			exits_layout.setPadding(0, 0, 0,
					bottom_view.getMeasuredHeight() + dp2px(10));

			sharePic = String.format(STATION_CACHE_FORMAT, CMApplication.appCacheRoot, metro.metroAppId,
					station.stationId, metro.packageVersion);
		}
		else
		{
			finish();
		}
		// Runs even when the activity is finishing because no station was found.
		TCTrackAgent.onGoogleAgentScreen("站点详情屏幕");
	}

	/**
	 * The Weibo SDK reports a share's outcome through a new intent. doResultIntent forwards it to
	 * the onWbShare callbacks on this activity.
	 */
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		if (wbShareHandler != null)
		{
			wbShareHandler.doResultIntent(intent, this);
		}
	}

	@Override
	protected void onInitActionBar()
	{
		getTCActionBar().setLeftJustBack();
	}

	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.activity_station_fav_area:
			{
				// The star's selected state is the only favorite flag kept here, so it is flipped
				// together with the stored record.
				if (activity_station_fav.isSelected())
				{
					CMRightFragment.setNotFav(tcApplication, station.stationId);
					activity_station_fav.setSelected(false);
					Toast.makeText(cmApplication, "取消收藏", Toast.LENGTH_SHORT).show();
				}
				else
				{
					CMRightFragment.setStationFav(getApplicationContext(), station.stationId);
					activity_station_fav.setSelected(true);
					Toast.makeText(cmApplication, "成功收藏", Toast.LENGTH_SHORT).show();
					TCTrackAgent.onFlurryEvent("StationInfoBookmark");
				}
			}
				break;
			case R.id.activity_station_report:
				startActivity(new Intent(getApplicationContext(), CMStationReportActivity.class)
						.putExtra(KEY_STATION_ID, station.stationId));
				break;
			case R.id.activity_station_share:
			{
				if (recommendDialog == null)
				{
					// The Weixin timeline and mail options share the screenshot. The Weixin chat
					// and SMS options send only the text.
					recommendDialog = getTCShareDialog(false, false, false, new TCActivity.TCShareListener()
					{
						public void onWeixinTimeline()
						{
							if (cmApplication.getTCWeiXin().isTimeLineSupport(cmApplication, true))
							{
								// The image is only shared if the screenshot was actually written
								// to sharePic.
								if (getShareBitmap())
								{
									cmApplication.getTCWeiXin().shareImg2WeiXin(sharePic, false);
								}
							}
							TCTrackAgent.onGoogleAgentEvent("全局", "分享", "朋友圈");
						}

						public void onWeixin()
						{
							if (cmApplication.getTCWeiXin().isWeiXinInstalledOrSupport(
									cmApplication, true))
							{
								cmApplication.getTCWeiXin().shareText2WeiXin(
										shareContent.toString(), true);
							}
							TCTrackAgent.onGoogleAgentEvent("全局", "分享", "微信");
						}

						public void onTencentWeibo()
						{
							// If the service is already authorised, it shares at once. Otherwise
							// it opens the bind screen, and onActivityResult finishes the share.
							if (cmApplication.getTCTencentWeibo().isAuthorised())
							{
								doWeiboShare(CALL_BIND_TENCENT);
							}
							else
							{
								startActivityForResult(
										new Intent(cmApplication, CMBindActivity.class)
												.putExtra("BIND_TYPE", "TENCENT"),
										CALL_BIND_TENCENT);
								overridePendingTransition(R.anim.tc_activity_downup_open_enter,
										R.anim.tc_activity_downup_open_exit);
							}
							TCTrackAgent.onGoogleAgentEvent("全局", "分享", "腾讯微博");
						}

						public void onSinaWeibo()
						{
							if (cmApplication.getTCSinaWeibo().isAuthorised())
							{
								doWeiboShare(CALL_BIND_SINA);
							}
							else
							{
								startActivityForResult(
										new Intent(cmApplication, CMBindActivity.class)
												.putExtra("BIND_TYPE", "SINA"),
										CALL_BIND_SINA);
								overridePendingTransition(R.anim.tc_activity_downup_open_enter,
										R.anim.tc_activity_downup_open_exit);
							}
							TCTrackAgent.onGoogleAgentEvent("全局", "分享", "新浪微博");
						}

						public void onSMS()
						{
							sendSMS(shareContent.toString(), null);
							TCTrackAgent.onGoogleAgentEvent("全局", "分享", "短信");
						}

						public void onQQ()
						{}

						public void onMail()
						{
							// Attaches the screenshot path only when writing it succeeded;
							// otherwise it passes null.
							sendEmail(shareTitle, shareContent.toString(),
									getShareBitmap() ? sharePic : null, true, null);
							TCTrackAgent.onGoogleAgentEvent("全局", "分享", "邮件");
						}
					});
				}
				recommendDialog.show();
				TCTrackAgent.onFlurryEvent("StationInfoShare");
			}
				break;
			case R.id.station_start:
			{
				// Start and end differ only in the flag value, the application setter and the
				// event name. Both record history, broadcast event 7 and close the screen.
				Intent intent = new Intent();
				intent.putExtra(KEY_IS_START_OR_END, true);
				intent.putExtra(KEY_STATION_ID, station.stationId);
				setResult(RESULT_OK, intent);
				// Stations opened from history are already in it, so they are not inserted again.
				if (!isFromHis)
				{
					CMRightFragment.insertStationIntoHis(getApplicationContext(), station.stationId);
				}
				cmApplication.setStartStation(station, null, 0, 0);
				sendBroadcast(new Intent(CMApplication.BROAD_CAST_FILTER).putExtra("BROAD_CAST_EVENT_KEY",
						7));
				Map<String, String> param = new HashMap<String, String>();
				param.put("source", "station");
				param.put("stationName", station.stationName);
				TCTrackAgent.onFlurryEvent("StartInputBox", param);
				finish();
			}
				break;
			case R.id.station_end:
			{
				Intent intent = new Intent();
				intent.putExtra(KEY_IS_START_OR_END, false);
				intent.putExtra(KEY_STATION_ID, station.stationId);
				setResult(RESULT_OK, intent);
				if (!isFromHis)
				{
					CMRightFragment.insertStationIntoHis(getApplicationContext(), station.stationId);
				}
				cmApplication.setEndStation(station, null, 0, 0);
				sendBroadcast(new Intent(CMApplication.BROAD_CAST_FILTER).putExtra("BROAD_CAST_EVENT_KEY",
						7));
				Map<String, String> param = new HashMap<String, String>();
				param.put("source", "station");
				param.put("stationName", station.stationName);
				TCTrackAgent.onFlurryEvent("EndInputBox", param);
				finish();
			}
				break;
			case R.id.station_exit_map:
				// The exit map screen is opened only when the image <metro
				// root>/exits/<stationId>.jpg is present. Otherwise an alert is shown.
				if (TCUtil.isFileExist(metro.getMetroRoot() + "/exits/" + station.stationId
						+ ".jpg"))
				{
					startActivity(new Intent(getApplicationContext(), CMStationExitActivity.class)
							.putExtra(KEY_STATION_ID, station.stationId));
				}
				else
				{
					new AlertDialog.Builder(this).setTitle("提示")
							.setMessage("工程师正在努力开发这个功能，即将上线啦")
							.setPositiveButton(android.R.string.ok, null).show();
				}
				TCTrackAgent.onFlurryEvent("StationInfoMap");
				break;
		}
	}

	/**
	 * Acts only when a bind screen returned RESULT_OK. The request code is passed on to
	 * doWeiboShare as the share type.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if ((requestCode == CALL_BIND_SINA || requestCode == CALL_BIND_TENCENT)
				&& resultCode == RESULT_OK)
		{
			if (requestCode == CALL_BIND_SINA)
			{
				// The Sina path reloads the stored token first, so the share uses the
				// authorization just granted.
				cmApplication.getTCSinaWeibo().reloadToken(this);
			}
			doWeiboShare(requestCode);
		}
	}

	/**
	 * Screenshots the station_all view and writes it to sharePic as PNG, overwriting any earlier
	 * file. PNG is lossless, so the quality value 100 has no effect. It returns true only once the
	 * write succeeded, and false if no bitmap was produced or the file could not be opened.
	 */
	private boolean getShareBitmap()
	{
		Bitmap bitmap = TCUtil.takeViewShot(findViewById(R.id.station_all));
		if (bitmap != null)
		{
			FileOutputStream out = null;
			try
			{
				out = new FileOutputStream(sharePic);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				// The bitmap is freed once compressed, since the callers reread the image from
				// sharePic.
				bitmap.recycle();
				return true;
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			finally
			{
				// The stream is closed on both success and failure. A close error is only logged
				// and does not change the result.
				if (out != null)
				{
					try
					{
						out.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		return false;
	}

	/**
	 * Shows a sending notification first, then shares through whichever service matches the type
	 * code. Success or failure is reported later, by the SDK callbacks or the status listener
	 * below.
	 */
	private void doWeiboShare(int type)
	{
		cmApplication.showSendingNotification();
		if (type == CALL_BIND_SINA)
		{
			// Registers the handler only once. Later shares reuse it, and onNewIntent depends on
			// it being set.
			if (wbShareHandler == null)
			{
				wbShareHandler = new WbShareHandler(this);
				wbShareHandler.registerApp();
			}
			WeiboMultiMessage multiMessage = new WeiboMultiMessage();
			TextObject textObject = new TextObject();
			textObject.text = shareContent.toString();
			textObject.title = CMApplication.appName;
			multiMessage.textObject = textObject;
			// The image is decoded back from the file just written, so a failed screenshot means a
			// text-only message.
			if (getShareBitmap())
			{
				ImageObject imageObject = new ImageObject();
				imageObject.setImageObject(BitmapFactory.decodeFile(sharePic));
				multiMessage.imageObject = imageObject;
			}
			wbShareHandler.shareMessage(multiMessage, false);
		}
		else if (type == CALL_BIND_TENCENT)
		{
			cmApplication.getTCTencentWeibo().sendWeibo(shareContent.toString(), false, 0, 0,
					getShareBitmap() ? sharePic : null, new TCStatusListener()
					{
						// status is true on success. Either outcome replaces the sending
						// notification with a result notification.
						public void onTCStatus(boolean status, Object object)
						{
							if (status)
							{
								cmApplication.showSendSuccessNotification();
							}
							else
							{
								cmApplication.showSendFailedNotification(false);
							}
						}
					});
		}
	}

	/**
	 * Called via doResultIntent after an SDK share succeeds.
	 */
	public void onWbShareSuccess()
	{
		cmApplication.showSendSuccessNotification();
	}

	public void onWbShareFail()
	{
		cmApplication.showSendFailedNotification(false);
	}

	/**
	 * Cancelling a share shows no result notification.
	 */
	public void onWbShareCancel()
	{
	}
}
