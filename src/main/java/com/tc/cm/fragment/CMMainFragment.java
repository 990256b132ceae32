/*
 * Shows the metro map home page: an action bar with a station search box in the middle, a tile map
 * fragment, and controls for zooming, locating, searching, alerts, news notices, city data updates
 * and a shop entry. onCreateView wires the views and binds two services through the application
 * context, and onDestroyView unbinds them. reLoad rebuilds the page for the current metro and runs
 * again when a static flag is set, and also when the download service connects. The map fragment
 * reports station picks, computed routes and zoom changes back here. The download service drives
 * the city update tip and dialog, and the other service drives the pulsing alert button.
 */
package com.tc.cm.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.tc.TCService;
import com.tc.TCServiceConnection;
import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.cm.CMActivity;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.CMDownloadData;
import com.tc.cm.CMDownloadService;
import com.tc.cm.CMOperationsNotice;
import com.tc.cm.CMService;
import com.tc.cm.R;
import com.tc.cm.activity.CMBusinessMainWebViewActivity;
import com.tc.cm.activity.CMDownloadActivity;
import com.tc.cm.activity.CMLinesActivity;
import com.tc.cm.activity.CMMainActivity;
import com.tc.cm.activity.CMMultiSearchActivity;
import com.tc.cm.activity.CMOperationsNoticeActivity;
import com.tc.cm.activity.CMOperationsNoticeItemActivity;
import com.tc.cm.activity.CMRouteActivity;
import com.tc.cm.activity.CMWebViewActivity;
import com.tc.cm.activity.TKYBuybuybuyActivity;
import com.tc.download.TCDownloadData;
import com.tc.net.TCNetUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CMMainFragment extends CMBaseMainFragment implements View.OnClickListener {

    /**
     * Current metro, read from CMData in onCreateView and read again by each reLoad, so it follows
     * a city switch.
     */
    private CMData.Metro metro;
    private Dialog guideDialog;
    /**
     * Pulsing animation for the alert button, built on first use and then reused.
     */
    private Animation mainmapAnimation;


    //定位
    private boolean isLocating;
    /**
     * Created on the first locate and kept after stopping, so later locates reuse it.
     */
    private LocationClient locationClient;
    /**
     * Built once by getLocationListener and shared by every locate request.
     */
    private BDLocationListener locationListener;


    private ImageView mainmap_notice, mainmap_zoom_in, mainmap_zoom_out;
    private View mainmap_locate, mainmap_zoom_area, mainmap_bottom_center_area;
    private View buybuybuy;

    //广播列表，广播，通知
    private static final String KEY_MAINPAGE_BROEADCAST_ID = "KEY_MAINPAGE_BROEADCAST_ID";
    private View main_list_head_notification, main_list_head_notification_clear;
    private TextView main_list_head_notification_title, main_list_head_notification_content;
    private CMOperationsNotice cmOperationsNotice;


    private View mainmap_fragment_menu_selectcity, mainmap_fragment_menu_broadcast, mainmap_fragment_menu_business;
    private View mainmap_fragment_menu_selectcity_tip, mainmap_fragment_menu_broadcast_tip;//选择城市的更新提示
    private TextView mainmap_fragment_menu_name;

    private CMApplication cmApplication;

    /**
     * Request code for the multi-search screen, matched in onActivityResult.
     */
    private static final int CALL_SEARCH_STATION = 7;

    /**
     * Request code matched in onActivityResult; a RESULT_OK answer resets the marked station on
     * the map.
     */
    public static final int CALL_SELECT_MARKING_LINE = 17;

    //服务
    private CMService cmService;
    /**
     * Set when the download service connects; null until then, so onResume skips the update tip
     * before that.
     */
    private CMDownloadService cmDownloadService;

    private CMTileSearchFragment tileSearchFragment;

    /**
     * Replaced with a new instance on every reLoad, so callers must use this field and not keep an
     * older reference.
     */
    private CMTileMapFragment main_tilemap_fragment;

    /**
     * Read in onResume: when true the page is rebuilt with reLoad, which sets it back to false.
     */
    public static boolean needReLoad;


    public static Intent getMainPageActionIntent(Context context, int cmBroadcastId, String action, boolean isFromBuyBuyBuy) {
        if (action.startsWith("http")) {
            return new Intent(context, CMWebViewActivity.class)
                    .putExtra("WEBVIEW_URL", action);
        }
        if (action.startsWith("app://openUrl/")) {
            Intent actionIntent = new Intent(context, CMWebViewActivity.class);
            // Index 1 is the text after the prefix. The startsWith check above guarantees the
            // prefix is present.
            String url = action.split("app://openUrl/")[1];
            try {
                url = URLDecoder.decode(url, "UTF-8");
                actionIntent
                        .putExtra("WEBVIEW_URL", url);
                return actionIntent;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Builds the query path from the id, for example adSlide true and id 5 gives
     * ".../adSlide/id/5" and false gives ".../promotion/id/5", then fetches it. It returns the
     * "action" field only when the JSON "status" is exactly "OK". It returns null for no response,
     * another status, or malformed JSON.
     */
    public static String getMainPageActionById(boolean isAdSlide, int id) {
        String url = "https://service.metro.example/businesssvcs/" + (isAdSlide ? "adSlide/id/" : "promotion/id/") + id;
        String result = TCNetUtil.httpGet2String(url, null, true);
        if (result != null) {
            try {
                JSONObject jSONObject = new JSONObject(result);
                String status = jSONObject.getString("status");
                if ("OK".equals(status)) {
                    return jSONObject.getString("action");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The metro and application are cached here because the listeners below use them, and
        // reLoad later refreshes metro.
        metro = CMData.getInstance().getMetro();
        cmApplication = (CMApplication) getActivity().getApplication();

        // Inflated with no parent; the fragment framework attaches the returned view.
        View view = inflater.inflate(R.layout.fragment_mainmap, null);

        initTCActionbarFromView(view);
        getTCActionBar().enableImmersiveMode(false);
        getTCActionBar().setLeftAction(R.drawable.cm_action_bar_my, -7, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CMMainActivity) getHostActivity()).showLeft();
                TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "首页", "我的");
                TCTrackAgent.onFlurryEvent("MenuBtn");
            }
        });
        getTCActionBar().setRightAction(R.drawable.cm_action_bar_fav, -7, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CMMainActivity) getHostActivity()).showRight();
                TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "首页", "收藏");
                TCTrackAgent.onFlurryEvent("Bookmark");
            }
        });
        tileSearchFragment = new CMTileSearchFragment();
        tileSearchFragment.setOnInitListener(new TCStatusListener() {
            @Override
            public void onTCStatus(boolean success, Object object) {
                // Runs once the search fragment has initialised, so the left button has been
                // measured and its height can size the search box to match the action bar.
                tileSearchFragment.setHeight(getTCActionBar().tc_action_bar_left_btn.getMeasuredHeight());
                tileSearchFragment.refreshTitle();
            }
        });
        tileSearchFragment.setOnClearListener(new TCStatusListener() {
            @Override
            public void onTCStatus(boolean success, Object object) {
                // Clearing the search box asks the map to check its current status again. The map
                // fragment exists by then, because reLoad runs before this method returns.
                main_tilemap_fragment.checkCurrentStatus();
            }
        });
        // The search box lives inside the action bar's middle container and survives reLoad. Only
        // the map fragment is replaced there.
        getFragmentManager().beginTransaction().replace(R.id.tc_action_bar_middle_container, tileSearchFragment).commitAllowingStateLoss();

        main_list_head_notification = view.findViewById(R.id.main_list_head_notification);
        main_list_head_notification.setOnClickListener(this);
        main_list_head_notification_title = (TextView) view.findViewById(R.id.main_list_head_notification_title);
        main_list_head_notification_content = (TextView) view.findViewById(R.id.main_list_head_notification_content);
        main_list_head_notification_clear = view.findViewById(R.id.main_list_head_notification_clear);
        main_list_head_notification_clear.setOnClickListener(this);
        mainmap_fragment_menu_name = (TextView) view.findViewById(R.id.mainmap_fragment_menu_name);
        mainmap_fragment_menu_business = view.findViewById(R.id.mainmap_fragment_menu_business);
        mainmap_fragment_menu_business.setOnClickListener(this);
        mainmap_fragment_menu_broadcast = view.findViewById(R.id.mainmap_fragment_menu_broadcast);
        mainmap_fragment_menu_broadcast.setOnClickListener(this);
        mainmap_fragment_menu_broadcast_tip = view.findViewById(R.id.mainmap_fragment_menu_broadcast_tip);
        mainmap_fragment_menu_selectcity = view.findViewById(R.id.mainmap_fragment_menu_selectcity);
        mainmap_fragment_menu_selectcity.setOnClickListener(this);
        mainmap_fragment_menu_selectcity_tip = view.findViewById(R.id.mainmap_fragment_menu_selectcity_tip);
        mainmap_notice = (ImageView) view.findViewById(R.id.mainmap_notice);
        mainmap_notice.setOnClickListener(this);
        mainmap_zoom_in = (ImageView) view.findViewById(R.id.mainmap_zoom_in);
        mainmap_zoom_in.setOnClickListener(this);
        mainmap_zoom_out = (ImageView) view.findViewById(R.id.mainmap_zoom_out);
        mainmap_zoom_out.setOnClickListener(this);
        // Zoom out starts dimmed (alpha 150 of 255) until the map's first onMapZoom callback sets
        // both buttons.
        mainmap_zoom_out.setAlpha(150);
        mainmap_locate = view.findViewById(R.id.mainmap_locate);
        mainmap_locate.setOnClickListener(this);
        mainmap_zoom_area = view.findViewById(R.id.mainmap_zoom_area);
        mainmap_bottom_center_area = view.findViewById(R.id.mainmap_bottom_center_area);
        view.findViewById(R.id.mainmap_stations).setOnClickListener(this);
        view.findViewById(R.id.mainmap_search).setOnClickListener(this);
        buybuybuy = view.findViewById(R.id.main_buybuybuy);

        cmOperationsNotice = CMOperationsNotice.getInstance();

        // Both services are bound through the application context, and onDestroyView unbinds them
        // through the same context. The two calls must stay paired.
        getHostActivity().getApplicationContext().bindService(new Intent(getHostActivity(), CMService.class),
                tcServiceConnection, Activity.BIND_AUTO_CREATE);
        getHostActivity().getApplicationContext().bindService(new Intent(getHostActivity(), CMDownloadService.class),
                cmDownloadServiceConnection, Activity.BIND_AUTO_CREATE);

        // Builds the page once now. The download service connection calls reLoad again when it
        // connects.
        reLoad();

        return view;
    }

    /**
     * Rebuilds everything that depends on the current city: the menu name, the notice banner, the
     * unread tip and a fresh map fragment. It ends by setting showAStation, so the onResume that
     * follows does not ask the map to check its status again.
     */
    private void reLoad() {

        metro = CMData.getInstance().getMetro();

        mainmap_fragment_menu_name.setText(metro.cityName);

        // The notice source must know the metro before refresh, so that unread counts and notices
        // belong to this city.
        cmOperationsNotice.setCurrentMetroId(metro.metroAppId);

        // Hidden before the asynchronous refresh. The callback fills in the banner's tag and text
        // and shows it again for a new notice.
        main_list_head_notification.setVisibility(View.GONE);

        cmOperationsNotice.refresh(new TCStatusListener() {
            @Override
            public void onTCStatus(boolean succcess, Object object) {
                // The unread tip follows the count whether or not the refresh succeeded.
                mainmap_fragment_menu_broadcast_tip.setVisibility((cmOperationsNotice.unReadCount > 0) ? View.VISIBLE : View.INVISIBLE);

                if (succcess && !cmOperationsNotice.operationsNoticeDatas.isEmpty()) {
                    // Only the newest notice, at index 0, can appear in the banner.
                    CMOperationsNotice.OperationsNoticeData operationsNoticeData = cmOperationsNotice.operationsNoticeDatas.get(0);
                    // The callback is asynchronous and the fragment may have left its activity by
                    // then, in which case nothing is shown.
                    if (getActivity() != null) {
                        SharedPreferences sp = getActivity().getSharedPreferences("CMBJ_SHARE_PREFERENCE", Context.MODE_PRIVATE);
                        // A notice appears only when its id differs from the stored one. The id is
                        // stored right away, so for example notice 42 appears once and not again
                        // on the next reLoad.
                        if (sp.getInt(KEY_MAINPAGE_BROEADCAST_ID, 0) != operationsNoticeData.id) {
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putInt(KEY_MAINPAGE_BROEADCAST_ID, operationsNoticeData.id);
                            editor.commit();
                            main_list_head_notification.setTag(operationsNoticeData);
                            main_list_head_notification_title.setText(operationsNoticeData.title);
                            main_list_head_notification_content.setText(operationsNoticeData.content.trim());
                            main_list_head_notification.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    main_list_head_notification.setVisibility(View.GONE);
                }
            }
        });

        needReLoad = false;

        // Removes the old map before adding the new one, so a city switch starts from a fresh map
        // state.
        if (main_tilemap_fragment != null) {
            getFragmentManager().beginTransaction().remove(main_tilemap_fragment).commitAllowingStateLoss();
        }
        main_tilemap_fragment = new CMTileMapFragment();
        // commitAllowingStateLoss lets reLoad run even after the activity state was saved.
        getFragmentManager().beginTransaction().replace(R.id.mainmap_fragment_container, main_tilemap_fragment).commitAllowingStateLoss();
        // Turns off the map fragment's own route computing on this page, through the setter the
        // map fragment exposes.
        main_tilemap_fragment.setIsDoDjisktra(false);


        main_tilemap_fragment.setCMTileMapListener(new CMTileMapFragment.CMTileMapFragmentListener() {
            @Override
            public void onStationSelect() {
                if (tileSearchFragment != null) {
                    tileSearchFragment.refreshTitle();
                }

            }

            @Override
            public void onRouteComputed(CMTileMapFragment.Route mRoute) {
                // Tokyo plans routes through the application's yahooPlan, with false as in this
                // automatic case. Other cities open the route screen directly.
                if (metro.metroAppId == CMData.METRO_TOKYO_ID) {
                    cmApplication.yahooPlan(CMMainFragment.this, (CMActivity) getHostActivity(), false);
                } else {
                    startActivity(new Intent(getActivity(), CMRouteActivity.class));
                }
            }

            // Dims a button with alpha 150 when the map is at that end of its range, and restores
            // full alpha 255 otherwise. Level 0 dims zoom in and level max dims zoom out, so with
            // max 3 the level 1 leaves both bright.
            @Override
            public void onMapZoom(int max, int current) {
                if (current == 0) {
                    mainmap_zoom_in.setAlpha(150);
                } else {
                    mainmap_zoom_in.setAlpha(255);
                }
                if (current == max) {
                    mainmap_zoom_out.setAlpha(150);
                } else {
                    mainmap_zoom_out.setAlpha(255);
                }
            }

        });
        showAStation = true;

    }


    @Override
    public void onDestroyView() {
        // Stops any running locate before the view goes, so the location callback cannot reach
        // views that are gone.
        cancelLocate();
        //杀此页前，将上次查询结果清空
        getHostActivity().getApplicationContext().unbindService(tcServiceConnection);
        getHostActivity().getApplicationContext().unbindService(cmDownloadServiceConnection);
        // Clears the stored route in the application once the page is destroyed.
        cmApplication.setRouteEmpty();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag lets this page rebuild on resume after the city changed while it was hidden.
        if (needReLoad) {
            reLoad();
            TCTrackAgent.onGoogleAgentScreen(String.format("首页屏幕<%1$s>", metro.cityName));
        }


        mainmap_fragment_menu_broadcast_tip.setVisibility((cmOperationsNotice.unReadCount > 0) ? View.VISIBLE : View.INVISIBLE);

        // The two service refreshes below wait until each connection has delivered its service.
        // Before that the fields are null, and the connection callbacks do the refresh instead.
        if (cmDownloadService != null) {
            refreshUpdateTip();
        }

        if (cmService != null) {
            refreshCellNoticeBtn();
        }

        if (tileSearchFragment != null) {
            tileSearchFragment.refreshTitle();
        }
        // Skipped once after reLoad or after a search result, so that this resume does not ask the
        // map to check its status again. The flag is then cleared so later resumes do check.
        if (!showAStation) {
            main_tilemap_fragment.checkCurrentStatus();
        }
        showAStation = false;

        // The shop entry exists only for Tokyo. Its click listener is attached here, not in
        // onCreateView.
        if (metro.metroAppId == CMData.METRO_TOKYO_ID) {
            buybuybuy.setVisibility(View.VISIBLE);
            buybuybuy.setOnClickListener(this);
        } else {
            buybuybuy.setVisibility(View.GONE);
        }

    }

    /**
     * Shows at most one dialog: the first download entry that has an update and whose id is the
     * current metro's app id. The OK button starts that download and opens the download screen.
     */
    private void checkUpdateDialog() {
        for (Map.Entry<Integer, TCDownloadData> entry : cmDownloadService.downloadDataHashMap.entrySet()) {
            final CMDownloadData cmDownloadData = (CMDownloadData) entry.getValue();
            if (cmDownloadData.hasUpdate() && cmDownloadData.id == CMData.getInstance().getMetro().metroAppId) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                if (TextUtils.isEmpty(cmDownloadData.publishNote)) {
                    builder.setMessage(cmDownloadData.name + "有新的数据，是否更新？");
                } else {
                    builder.setTitle(cmDownloadData.name + "数据更新");
                    StringBuilder stringBuilder = new StringBuilder();
                    // The publish note is split into paragraphs at blank lines. In each paragraph
                    // the first line becomes a heading and the next lines are numbered. For
                    // example "v2\nfixA\nfixB" becomes "v2更新内容：\n\n1、fixA\n\n2、fixB\n\n" plus one
                    // more newline.
                    String[] paragraphs = cmDownloadData.publishNote.split("\n\n");
                    for (String paragraph : paragraphs) {
                        String[] sentence = paragraph.split("\n");
                        for (int i = 0; i < sentence.length; i++) {
                            if (i == 0) {
                                stringBuilder.append(sentence[i] + "更新内容：\n\n");
                            } else {
                                stringBuilder.append(i + "、" + sentence[i] + "\n\n");
                            }
                        }
                        stringBuilder.append('\n');
                    }
                    builder.setMessage(stringBuilder);
                }
                builder
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                cmDownloadData.start();
                                startActivity(new Intent(cmApplication, CMDownloadActivity.class).putExtra("KEY_IS_FROM_MAINPAGE", true));
                                getActivity().overridePendingTransition(R.anim.tc_activity_downup_open_enter, R.anim.tc_activity_downup_open_exit);
                            }
                        }).show();
                // Stops after the first matching entry so that only one dialog can open.
                break;
            }
        }
    }

    /**
     * The tip shows if any downloaded city, not just the current one, has an update; an empty map
     * hides it.
     */
    private void refreshUpdateTip() {
        boolean isNeedTip = false;
        for (Map.Entry<Integer, TCDownloadData> entry : cmDownloadService.downloadDataHashMap.entrySet()) {
            if (entry.getValue().hasUpdate()) {
                isNeedTip = true;
                break;
            }
        }
        mainmap_fragment_menu_selectcity_tip.setVisibility(isNeedTip ? View.VISIBLE : View.INVISIBLE);
    }


    @Override
    public int getLeftBtnWidth() {
        // View widths are 0 until the action bar has been laid out.
        return getTCActionBar().tc_action_bar_left_btn.getWidth();
    }

    @Override
    public int getRightBtnWidth() {
        return getTCActionBar().tc_action_bar_right_btn.getWidth();
    }

    /**
     * With no auto-notice route the button is hidden and its animation cleared. Otherwise it is
     * red or green to match the service's notice colour, and it pulses.
     */
    private void refreshCellNoticeBtn() {
        if (cmService.autoNoticeRoute == null) {
            mainmap_notice.setAnimation(null);
            mainmap_notice.setVisibility(View.GONE);
        } else {
            if (mainmapAnimation == null) {
                mainmapAnimation = getNoticeAnimation(cmApplication);
            }

            // Compares the service's colour with the red resource; any other value falls back to
            // green.
            if (cmService.noticeBgColor == getResources().getColor(R.color.cm_notice_red)) {
                mainmap_notice.setImageResource(R.drawable.cm_mainmap_notice_red);
            } else {
                mainmap_notice.setImageResource(R.drawable.cm_mainmap_notice_green);
            }
            mainmap_notice.startAnimation(mainmapAnimation);
            mainmap_notice.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fades from full to 40% opacity over 900 ms and back again, repeating without end, so one
     * full pulse takes 1.8 s.
     */
    public Animation getNoticeAnimation(Context context) {
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0.4f);
        alphaAnimation.setDuration(900);
        alphaAnimation.setRepeatMode(Animation.REVERSE);
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        return alphaAnimation;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CALL_SELECT_MARKING_LINE) {
            if (resultCode == Activity.RESULT_OK) {
                main_tilemap_fragment.resetMarkedStation();
            }
        } else if (requestCode == CALL_SEARCH_STATION) {
            if (resultCode == Activity.RESULT_OK) {
                // The station is looked up by the index from the extra "KET_STATION_RESULT", which
                // defaults to 0 when absent. A null lookup is ignored.
                CMData.Metro.Station station = metro.stations.get(data.getIntExtra("KET_STATION_RESULT", 0));
                if (station != null) {
                    main_tilemap_fragment.showPopView(station);
                    // Keeps the next onResume from asking the map to check its status, which runs
                    // straight after this result.
                    showAStation = true;
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private boolean showAStation;

    /**
     * When connected, keeps the service and shows the alert button at once; onResume then keeps it
     * current.
     */
    private TCServiceConnection tcServiceConnection = new TCServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, TCService.TCServiceBinder binder) {
            cmService = (CMService) binder.getTCService();
            refreshCellNoticeBtn();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    /**
     * When connected, keeps the service and rebuilds the page. It then asks for a new download
     * list and, once it has one, refreshes the update tip and may show the update dialog.
     */
    private TCServiceConnection cmDownloadServiceConnection = new TCServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, TCService.TCServiceBinder binder) {
            cmDownloadService = (CMDownloadService) binder.getTCService();
            reLoad();
            cmDownloadService.updateList(new TCStatusListener() {
                @Override
                public void onTCStatus(boolean isSuccess, Object data) {
                    refreshUpdateTip();
                    checkUpdateDialog();
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };


    /**
     * The listener is created once and keeps the isComingAuto value of its first call. In this
     * file that value is false, from the locate button. Each result ends the locate, because it
     * stops the client and clears isLocating.
     */
    private BDLocationListener getLocationListener(final boolean isComingAuto) {
        if (locationListener == null) {
            locationListener = new BDLocationListener() {
                @Override
                public void onReceiveLocation(BDLocation bdLocation) {
                    // A null result, or a coordinate equal to Double.MIN_VALUE, counts as a failed
                    // fix.
                    if (bdLocation == null ||
                            bdLocation.getLatitude() == Double.MIN_VALUE ||
                            bdLocation.getLongitude() == Double.MIN_VALUE) {
                        if (isComingAuto) {
                            main_tilemap_fragment.showLocate(0);
                        }
                        Toast.makeText(getActivity(), "定位失败，请重试", Toast.LENGTH_SHORT).show();
                    } else {
                        // Inside the current city the nearest station pops up on the map. Outside
                        // it, a manual locate reports the detected city, or failure when no city
                        // name came back.
                        if (metro.isBaiduLoactionInThisCity(bdLocation.getLatitude(), bdLocation.getLongitude())) {
                            CMData.Metro.Station nearestStation = metro.getNearestStation(bdLocation.getLatitude(), bdLocation.getLongitude(), true);
                            main_tilemap_fragment.showPopView(nearestStation);
                        } else {
                            if (isComingAuto) {
                                main_tilemap_fragment.showLocate(0);
                            } else {
                                if (TextUtils.isEmpty(bdLocation.getCity())) {
                                    Toast.makeText(getActivity(), "定位失败，请重试", Toast.LENGTH_SHORT).show();
                                } else {
                                    // The city name fills both placeholders of the warning string.
                                    new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage(getString(R.string.cm_location_wrong_warnning, bdLocation.getCity(), bdLocation.getCity()))
                                            .setPositiveButton(android.R.string.ok, null).show();
                                }
                            }
                        }
                        TCTrackAgent.onFlurryEvent("LocatedSuccessfully");
                    }
                    cancelLocate();
                    isLocating = false;
                }

                @Override
                public void onConnectHotSpotMessage(String s, int i) {

                }
            };
        }
        return locationListener;
    }

    /**
     * The toast shows on every tap, but the isLocating guard starts the client only when no locate
     * is running.
     */
    private void doLocate(boolean isComingAuto) {
        Toast.makeText(getActivity(), "定位中......", Toast.LENGTH_SHORT).show();
        if (!isLocating) {
            isLocating = true;
            if (locationClient == null) {
                locationClient = new LocationClient(getActivity());
            }
            LocationClientOption option = new LocationClientOption();
            // High accuracy, Baidu bd09ll coordinates, a 5000 ms scan span and address lookup,
            // which getCity in the listener needs. The listener stops the client after its first
            // result.
            option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
            option.setCoorType("bd09ll");
            option.setScanSpan(5000);
            option.setIsNeedAddress(true);
            locationClient.setLocOption(option);
            locationClient.start();
            // The listener is registered after start and before requestLocation, so the result is
            // delivered to it.
            locationClient.registerLocationListener(getLocationListener(isComingAuto));
            locationClient.requestLocation();
        }
    }

    /**
     * Unregisters the listener before stopping, so no result can arrive afterwards. The client is
     * kept for reuse.
     */
    private void cancelLocate() {
        if (locationClient != null) {
            if (locationListener != null) {
                locationClient.unRegisterLocationListener(locationListener);
            }
            locationClient.stop();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_buybuybuy: {
                startActivity(new Intent(cmApplication, TKYBuybuybuyActivity.class)
                        .putExtra("INTENT_KEY_BUYBUYBUY_MAINPAGE", true));
                TCTrackAgent.onGoogleAgentEvent("地铁查询页面", "地铁图", "扫货");
                break;
            }
            case R.id.main_list_head_notification:
            case R.id.main_list_head_notification_clear:
                // The tag is set in reLoad's callback before the banner becomes visible, so a
                // click always finds a notice.
                CMOperationsNotice.OperationsNoticeData operationsNoticeData = (CMOperationsNotice.OperationsNoticeData) main_list_head_notification.getTag();
                SharedPreferences sp = getActivity().getSharedPreferences("CMBJ_SHARE_PREFERENCE", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                // Tapping or clearing both store this notice id, so the banner does not show this
                // notice again; only a tap on the banner opens its detail.
                editor.putInt(KEY_MAINPAGE_BROEADCAST_ID, operationsNoticeData.id);
                editor.commit();
                if (v.getId() == R.id.main_list_head_notification) {
                    startActivity(new Intent(getActivity(), CMOperationsNoticeItemActivity.class)
                            .putExtra("KEY_CM_BROADCAST_ID", operationsNoticeData.id)
                            .putExtra("KEY_CM_BROADCAST_THUMB_URL", operationsNoticeData.thumbUrl)
                    );
                    TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "广播+推送", "广播浮动点击（广播气泡）");
                }
                main_list_head_notification.setVisibility(View.GONE);
                break;
            case R.id.mainmap_fragment_menu_broadcast:
                TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "首页", "站内广播");
                startActivity(new Intent(getActivity(), CMOperationsNoticeActivity.class));
                break;
            case R.id.mainmap_fragment_menu_business: {
                startActivity(new Intent(cmApplication, CMBusinessMainWebViewActivity.class));
                break;
            }
            case R.id.mainmap_fragment_menu_selectcity: {
                startActivity(new Intent(cmApplication, CMDownloadActivity.class).putExtra("KEY_IS_FROM_MAINPAGE", true));
                getActivity().overridePendingTransition(R.anim.tc_activity_downup_open_enter, R.anim.tc_activity_downup_open_exit);
                TCTrackAgent.onGoogleAgentEvent(metro.cityName + "首页", "切换城市");
                break;
            }
            case R.id.mainmap_search:
                // The result comes back to onActivityResult under CALL_SEARCH_STATION.
                startActivityForResult(new Intent(cmApplication, CMMultiSearchActivity.class), CALL_SEARCH_STATION);
                TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "地铁查询页面", "搜索");
                break;
            case R.id.mainmap_stations:
                startActivity(new Intent(getActivity(), CMLinesActivity.class));
                TCTrackAgent.onFlurryEvent("StationBtn");
                TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "地铁查询页面", "车站");
                break;
            case R.id.mainmap_locate:
                doLocate(false);
                TCTrackAgent.onFlurryEvent("Locate");
                TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName, "定位");
                TCTrackAgent.onGoogleAgentEvent("地铁图", "定位");
                break;
            case R.id.mainmap_notice:
                // Copies the route endpoints and mode from the service into the application, so
                // the route screen or Tokyo planner can use them. Tokyo calls yahooPlan with true
                // here, and other cities open the route screen marked as coming from history.
                cmApplication.setRoute(cmService.startStation, cmService.startName,
                        cmService.startLatitude, cmService.startLongitude,
                        cmService.endStation, cmService.endName,
                        cmService.endLatitude, cmService.endLongitude,
                        cmService.djisktraModeMoreEffectOrLessExchange);
                if (metro.metroAppId == CMData.METRO_TOKYO_ID) {
                    cmApplication.yahooPlan(CMMainFragment.this, (CMActivity) getHostActivity(), true);
                } else {
                    startActivity(new Intent(getActivity(), CMRouteActivity.class).putExtra("KEY_IS_COMING_FROM_HIS", true));
                }
                TCTrackAgent.onFlurryEvent("Alarm");
                break;
            case R.id.mainmap_zoom_in:
                // The map reports the new level through onMapZoom, which updates both buttons'
                // alpha.
                main_tilemap_fragment.zoomIn();
                TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName, "放大");
                break;
            case R.id.mainmap_zoom_out:
                main_tilemap_fragment.zoomOut();
                TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName, "缩小");
                break;
        }
    }
}
