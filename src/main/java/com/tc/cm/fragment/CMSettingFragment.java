/*
 * Settings screen that builds all its controls once in onCreateView: push and voice-notice
 * toggles, home and work station pickers, an app-update check, two weibo bindings, and account
 * login or logout. Home and work stations are stored in a SQLite table in the user database, in
 * rows keyed by the current metro's app id and a home/work flag, and are read back through
 * getSettingData. A broadcast receiver, registered in onCreateView and unregistered in
 * onDestroyView, refreshes the login label when event 27 arrives, and onResume re-reads weibo and
 * login status each time the screen comes back. The static save, delete and get helpers open and
 * close the database on every call, so they work without a fragment instance.
 */
package com.tc.cm.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.CMService;
import com.tc.cm.CMUserInfo;
import com.tc.cm.R;
import com.tc.cm.activity.CMAboutUsActivity;
import com.tc.cm.activity.CMBindActivity;
import com.tc.cm.activity.CMLoginActivity;
import com.tc.cm.activity.CMMainActivity;
import com.tc.cm.activity.CMSingleStationSelectActivity;
import com.tc.view.TCToggleButton;

public class CMSettingFragment extends CMBaseMainFragment{

	/**
	 * Table name used by the insert and the delete-by-id statement; the create and select
	 * statements come from string resources instead.
	 */
	private final static String TABLE_SETTING = "setting";
	/**
	 * Request codes that tell onActivityResult which station picker returned; only their
	 * difference from each other matters here.
	 */
	private final static int CALL_FOR_HOME = 0x25;
	private final static int CALL_FOR_WORK = 0x2f;
	
	private CMApplication cmApplication;
	private CMData.Metro metro;
	
	private TextView setting_home_name;
	/**
	 * Home row loaded by refresh, or null when none is saved; its id is the row onActivityResult
	 * deletes before a new choice is stored.
	 */
	private CMSettingData home;
	
	private TextView setting_work_name;
	private CMSettingData work;
	
	private TextView setting_user_name;
	private View setting_user_name_arrow;
	
	private View setting_check_update_arrow;
	private TextView setting_check_update_newversion;
	/**
	 * Update info taken from the main activity; when it is non-null, a newer version exists and
	 * tapping the update row opens its url directly instead of checking again.
	 */
	private CMMainActivity.AppUpdateInfo.AppUpdateInfoElement appUpdateInfoElement;
	
	private TextView setting_sina_username;
	private TextView setting_tencent_username;
	private View setting_sina_arrow;
	private View setting_tencent_arrow;
	
	/**
	 * Kept in a field so onDestroyView unregisters the same instance that onCreateView registered.
	 */
	private BroadcastReceiver cmBroadcastReceiver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view=inflater.inflate(R.layout.fragment_setting, null);
		
		initTCActionbarFromView(view);
		getTCActionBar().enableImmersiveMode(false);
		getTCActionBar().setTitle("设置");
		
		cmApplication=(CMApplication) getActivity().getApplicationContext();
		metro=CMData.getInstance().getMetro();
		
		//监听登录状态变化事件
		cmBroadcastReceiver=new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				
				// A missing extra reads as 0, which matches no case, so only event 27 does
				// anything and every other event is ignored.
				switch (intent.getIntExtra("BROAD_CAST_EVENT_KEY", 0)) {
					case 27:
						refreshLoginStatus();
						break;

					default:
						break;
				}
			}
		};
		// Each new view registers a fresh receiver, so the matching unregister in onDestroyView is
		// what stops receivers from piling up when the view is recreated.
		getActivity().registerReceiver(cmBroadcastReceiver, new IntentFilter(CMApplication.BROAD_CAST_FILTER));
		
		getTCActionBar().setLeftAction(R.drawable.cm_action_bar_my, -7, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				((CMMainActivity) getHostActivity()).showLeft();
			}
		});
		getTCActionBar().setRightAction(R.drawable.tc_action_bar_aboutus, R.color.tc_action_bar_btn_bg_red, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				startActivity(new Intent(getActivity(), CMAboutUsActivity.class));
			}
		});
		
		TCToggleButton setting_push_toggle=(TCToggleButton) view.findViewById(R.id.setting_push_toggle);
		// The state is set before the listener is attached, and the listener acts only on touch
		// changes, so calls to setToggle from code never write the preference back.
		setting_push_toggle.setToggle(cmApplication.isPushEnable());
		setting_push_toggle.setOnTCToggleChangedListner(new TCToggleButton.TCToggleChangedListner() {
			
			@Override
			public void onCheckedChanged(boolean isChecked, boolean isByTouch) {
				
				if(isByTouch){
					cmApplication.setPushEnable(isChecked);
				}
			}
		});
		TCToggleButton setting_notice_voice_toggle=(TCToggleButton) view.findViewById(R.id.setting_notice_voice_toggle);
		// Same pattern as the push toggle: the initial state is read from CMService, and only
		// touch changes are stored.
		setting_notice_voice_toggle.setToggle(CMService.isCellNoticeWithVoice(cmApplication));
		setting_notice_voice_toggle.setOnTCToggleChangedListner(new TCToggleButton.TCToggleChangedListner() {
			
			@Override
			public void onCheckedChanged(boolean isChecked, boolean isByTouch) {
				
				if(isByTouch){
					CMService.setCellNoticeWithVoice(cmApplication, isChecked);
				}
			}
		});
		
		// Opens the station picker, passing the saved home station's id, coordinates and name when
		// one exists; with no saved home, the intent carries no station extras.
		view.findViewById(R.id.setting_home_area).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent=new Intent(cmApplication, CMSingleStationSelectActivity.class);
				if(home!=null){
					intent.putExtra("KEY_STATION_ID", home.stationId);
					intent.putExtra("KEY_STATION_LATITUDE", home.stationLatitude);
					intent.putExtra("KEY_STATION_LONGITUDE", home.stationLongitude);
					intent.putExtra("KEY_STATION_NAME", home.stationName);
				}
				// The picker's answer comes back in onActivityResult under CALL_FOR_HOME.
				startActivityForResult(intent, CALL_FOR_HOME);
			}
		});
		view.findViewById(R.id.setting_work_area).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent=new Intent(cmApplication, CMSingleStationSelectActivity.class);
				if(work!=null){
					intent.putExtra("KEY_STATION_ID", work.stationId);
					intent.putExtra("KEY_STATION_LATITUDE", work.stationLatitude);
					intent.putExtra("KEY_STATION_LONGITUDE", work.stationLongitude);
					intent.putExtra("KEY_STATION_NAME", work.stationName);
				}
				// Tagged CALL_FOR_WORK, so onActivityResult replaces the work row rather than the
				// home row.
				startActivityForResult(intent, CALL_FOR_WORK);
			}
		});
		setting_home_name=(TextView) view.findViewById(R.id.setting_home_name);
		setting_work_name=(TextView) view.findViewById(R.id.setting_work_name);
		
		setting_user_name=(TextView) view.findViewById(R.id.setting_user_name);
		setting_user_name_arrow=view.findViewById(R.id.setting_user_name_arrow);
		
		// refresh writes to setting_home_name and setting_work_name, so this call must stay after
		// those two lookups.
		refresh();
		
		//整个设置模块区域隐藏
		view.findViewById(R.id.setting_cell_control).setVisibility(View.GONE);
		
		setting_check_update_arrow=view.findViewById(R.id.setting_check_update_arrow);
		setting_check_update_newversion=(TextView) view.findViewById(R.id.setting_check_update_newversion);
		// Passing true means that, with no pending update, the arrow stays visible and the text
		// stays empty, rather than claiming the app is current before any check has run.
		updateUpdateArea(true);
		view.findViewById(R.id.setting_check_update).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// With a known update, a tap goes straight to the download url; otherwise the main
				// activity is asked to check, and the callback decides between a dialog and a
				// toast.
				if(appUpdateInfoElement!=null){
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUpdateInfoElement.url)));
				}
				else{
					((CMMainActivity) getActivity()).checkAppUpdate(new TCStatusListener() {
						
						@Override
						public void onTCStatus(boolean isSuccess, Object result) {
							
							if(isSuccess){
								// Re-reads the update element from the main activity after the
								// check; if it is still null, passing false shows the "already
								// latest" text and hides the arrow.
								updateUpdateArea(false);
								if(appUpdateInfoElement!=null){
									
									AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
									builder.setTitle("发现新版本程序");
									builder.setMessage("发现新版本"+appUpdateInfoElement.appVersionName+"\n");
									// When release notes exist, this second setMessage replaces
									// the version line; for example, two notes become "1、first"
									// and "2、second", each followed by a blank line.
									if(!appUpdateInfoElement.appUpdateInfos.isEmpty()){
										StringBuilder stringBuilder=new StringBuilder();
										stringBuilder.append("更新内容：\n\n");
										for (int i=0; i<appUpdateInfoElement.appUpdateInfos.size(); i++){
											stringBuilder.append((i+1)+"、"+appUpdateInfoElement.appUpdateInfos.get(i)+"\n\n");
										}
										builder.setMessage(stringBuilder);
									}
									builder.setNegativeButton(android.R.string.cancel, null);
									builder.setPositiveButton("前往下载", new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
										
											startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUpdateInfoElement.url)));
										}
									});
									builder.show();
								}
								else{
									Toast.makeText(cmApplication, "当前版本已为最新版本！", Toast.LENGTH_SHORT).show();
								}
								
							}
							else{
								Toast.makeText(cmApplication, "检查更新失败，请稍后重试", Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}
		});
		
		
		view.findViewById(R.id.setting_sina).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// A bound account asks for confirmation before unbinding and then re-runs
				// checkWeiboStatus so the labels change at once; an unbound account opens the bind
				// activity with type SINA.
				if(cmApplication.getTCSinaWeibo().isAuthorised()){
					
					AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
					builder.setMessage("取消微博绑定？");
					builder.setNegativeButton(android.R.string.cancel, null);
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							cmApplication.getTCSinaWeibo().logOut(cmApplication);
							checkWeiboStatus();
						}
					});
					builder.show();
				}
				else{
				
					startActivity(new Intent(getActivity(), CMBindActivity.class).putExtra("BIND_TYPE", "SINA"));
					getActivity().overridePendingTransition(R.anim.tc_activity_downup_open_enter, R.anim.tc_activity_downup_open_exit);
				}
			}
		});
		view.findViewById(R.id.setting_tencent).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Same flow as the Sina row, but it uses the Tencent client and the bind type
				// TENCENT.
				if(cmApplication.getTCTencentWeibo().isAuthorised()){
					
					AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
					builder.setMessage("取消微博绑定？");
					builder.setNegativeButton(android.R.string.cancel, null);
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							cmApplication.getTCTencentWeibo().logOut(cmApplication);
							checkWeiboStatus();
						}
					});
					builder.show();
				}
				else{
				
					startActivity(new Intent(getActivity(), CMBindActivity.class).putExtra("BIND_TYPE", "TENCENT"));
					getActivity().overridePendingTransition(R.anim.tc_activity_downup_open_enter, R.anim.tc_activity_downup_open_exit);
				}
			}
		});
		view.findViewById(R.id.setting_account).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Being logged in is judged by a non-null user name, the same test
				// refreshLoginStatus uses for the label.
				if(CMUserInfo.getUName(cmApplication)!=null){
					
					AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
					builder.setMessage("确认登出吗？登出后将无法查看我的订单");
					builder.setNegativeButton(android.R.string.cancel, null);
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							CMUserInfo.logout(cmApplication);
							refreshLoginStatus();
						}
					});
					builder.show();
				}
				else{
				
					// The login page opens only when a network is available; otherwise a notice
					// dialog is shown and nothing is tracked.
					if(TCUtil.isNetAvailable(getActivity())){
						
						startActivity(new Intent(getActivity(), CMLoginActivity.class));
						getActivity().overridePendingTransition(R.anim.tc_activity_downup_open_enter, R.anim.tc_activity_downup_open_exit);
						
						//统计微信登录页面打开
						TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName+"我的页面", "设置", "微信登录页面打开");
					}
					else{
						
						new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("暂无网络连接，请设置网络或稍后再访问本页面").setPositiveButton("朕知道了", null).show();
					}
				}
			}
		});
		setting_sina_username=(TextView) view.findViewById(R.id.setting_sina_username);
		setting_tencent_username=(TextView) view.findViewById(R.id.setting_tencent_username);
		setting_sina_arrow=view.findViewById(R.id.setting_sina_arrow);
		setting_tencent_arrow=view.findViewById(R.id.setting_tencent_arrow);
		
		TCTrackAgent.onGoogleAgentScreen("设置屏幕");
		
		return view;
	}

	
	/**
	 * Re-checking on every resume picks up changes made in the bind and login activities that this
	 * screen launches.
	 */
	@Override
	public void onResume() {
		
		super.onResume();
		
		checkWeiboStatus();
		refreshLoginStatus();
	}
	
	@Override
	public void onDestroyView() {
		
		super.onDestroyView();
		
		getActivity().unregisterReceiver(cmBroadcastReceiver);
	}
	
	/**
	 * Shows the user name and hides the arrow when logged in; otherwise it shows the not-logged-in
	 * placeholder with the arrow visible.
	 */
	private void refreshLoginStatus(){
		
		String userName=CMUserInfo.getUName(cmApplication);
		if(userName!=null){
			setting_user_name.setText(userName);
			setting_user_name_arrow.setVisibility(View.GONE);
		}
		else{
			setting_user_name.setText("未登录");
			setting_user_name_arrow.setVisibility(View.VISIBLE);
		}
	}
	
	private void checkWeiboStatus(){
		
		// The Sina token is reloaded before the authorisation test, so a binding completed in
		// another activity is seen here.
		cmApplication.getTCSinaWeibo().reloadToken(getActivity());
		if(cmApplication.getTCSinaWeibo().isAuthorised()){
			setting_sina_arrow.setVisibility(View.GONE);
			setting_sina_username.setVisibility(View.VISIBLE);
			// The user name arrives through a callback; until then the label keeps its previous
			// text, and on failure it shows the fixed "bound" text.
			cmApplication.getTCSinaWeibo().getLoginUser(cmApplication, new TCStatusListener() {
				
				@Override
				public void onTCStatus(boolean isOK, Object obj) {
					
					if(isOK){
						setting_sina_username.setText((CharSequence) obj);
					}
					else{
						setting_sina_username.setText("已绑定");
					}
				}
			});
		}
		else{
			setting_sina_arrow.setVisibility(View.VISIBLE);
			setting_sina_username.setVisibility(View.GONE);
			setting_sina_username.setText("");
		}
		// Tencent gets the fixed "bound" label without fetching a user name.
		if(cmApplication.getTCTencentWeibo().isAuthorised()){
			setting_tencent_arrow.setVisibility(View.GONE);
			setting_tencent_username.setVisibility(View.VISIBLE);
			setting_tencent_username.setText("已绑定");
		}
		else{
			setting_tencent_arrow.setVisibility(View.VISIBLE);
			setting_tencent_username.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Three states: an update is pending, giving the arrow plus the version text; no update on the
	 * first call, giving the arrow and empty text; no update after a check, giving no arrow and
	 * the "already latest" text.
	 */
	private void updateUpdateArea(boolean isFirstSet){
		
		appUpdateInfoElement=((CMMainActivity) getActivity()).getAppUpdateInfoElement();
		if(appUpdateInfoElement!=null){
			setting_check_update_arrow.setVisibility(View.VISIBLE);
			setting_check_update_newversion.setText("存在新版本"+appUpdateInfoElement.appVersionName);
		}
		else{
			if(isFirstSet){
				setting_check_update_arrow.setVisibility(View.VISIBLE);
				setting_check_update_newversion.setText(null);
			}
			else{
				setting_check_update_arrow.setVisibility(View.GONE);
				setting_check_update_newversion.setText("当前版本已为最新版本");
			}
		}
	}
	
	
	/**
	 * Reloads both rows from the database and shows their names; when a stored name is empty, it
	 * falls back to looking up metro.stations by stationId, which needs that id to exist in the
	 * current metro.
	 */
	private void refresh(){
		
		home=getHome(cmApplication);
		if(home==null){
			setting_home_name.setText(null);
		}
		else if(TextUtils.isEmpty(home.stationName)){
			setting_home_name.setText(metro.stations.get(home.stationId).stationName);
		}
		else{
			setting_home_name.setText(home.stationName);
		}
		
		work=getWork(cmApplication);
		if(work==null){
			setting_work_name.setText(null);
		}
		else if(TextUtils.isEmpty(work.stationName)){
			setting_work_name.setText(metro.stations.get(work.stationId).stationName);
		}
		else{
			setting_work_name.setText(work.stationName);
		}
	}

	
	
	
	@Override
	public int getLeftBtnWidth() {
		
		// getMeasuredWidth holds a value only after a measure pass, so the button is measured
		// first through TCUtil.
		TCUtil.measureView(getTCActionBar().tc_action_bar_left_btn);
		return getTCActionBar().tc_action_bar_left_btn.getMeasuredWidth();
	}

	@Override
	public int getRightBtnWidth() {

		TCUtil.measureView(getTCActionBar().tc_action_bar_right_btn);
		return getTCActionBar().tc_action_bar_right_btn.getMeasuredWidth();
	}
	
	/**
	 * For a matching request code, the old row is deleted whatever the result; a stationId of 0,
	 * including when data is null, then saves nothing, so that slot ends up empty.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// Missing extras read as 0; the name falls back to "" only when data is null, and
		// getStringExtra can still return null when data exists without a name.
		int stationId=data!=null ? data.getIntExtra("KEY_STATION_ID", 0) : 0;
		String stationName=data!=null ? data.getStringExtra("KEY_STATION_NAME"): "";
		double stationLatitude=data!=null ? data.getDoubleExtra("KEY_STATION_LATITUDE", 0) : 0;
		double stationLongitude=data!=null ? data.getDoubleExtra("KEY_STATION_LONGITUDE", 0) : 0;
		
		if(requestCode==CALL_FOR_HOME){
			if(home!=null){
				deleteSetting(cmApplication, home.id);
			}
			if(stationId!=0){
				saveHome(cmApplication, stationId, stationLatitude, stationLongitude, stationName);
			}
		}
		else if(requestCode==CALL_FOR_WORK){
			if(work!=null){
				deleteSetting(cmApplication, work.id);
			}
			if(stationId!=0){
				saveWork(cmApplication, stationId, stationLatitude, stationLongitude, stationName);
			}
		}
		// Reloading here updates the cached home and work objects, so their ids point at the rows
		// just written.
		refresh();
	}
	
	/**
	 * Only inserts, so a caller replacing a home should delete the old row first, because
	 * getSettingData returns just the first matching row.
	 */
	public static void saveHome(Context context, int stationId, double stationLatitude, double stationLongitude, String stationName){

		saveSettingData(context, true, stationId, stationLatitude, stationLongitude, stationName);
	}
	
	public static void saveWork(Context context, int stationId, double stationLatitude, double stationLongitude, String stationName){
		
		saveSettingData(context, false, stationId, stationLatitude, stationLongitude, stationName);
	}
	
	/**
	 * Opens the user database, creates the table if it is absent, and inserts one row tagged with
	 * the current metro's app id and a flag of 1 for home or 0 for work, then closes the database.
	 */
	private static void saveSettingData(Context context, boolean isHomeOrWork, int stationId, double stationLatitude, double stationLongitude, String stationName){
		
		SQLiteDatabase dataBase=context.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE, null);
		dataBase.execSQL(context.getString(R.string.cm_db_setting_table_create_if_not_exists));
		ContentValues contentValues=new ContentValues();
		contentValues.put("metroId", CMData.getInstance().getMetro().metroAppId);
		contentValues.put("isHomeOrWork", isHomeOrWork ? 1 : 0);
		contentValues.put("stationId", stationId);
		contentValues.put("stationLatitude", stationLatitude);
		contentValues.put("stationLongitude", stationLongitude);
		contentValues.put("stationName", stationName);
		dataBase.insert(TABLE_SETTING, null, contentValues);
		dataBase.close();
	}
	
	/**
	 * Builds the delete statement from a string resource formatted with the table name and row id,
	 * after making sure the table exists.
	 */
	public static void deleteSetting(Context context, int id){
		
		SQLiteDatabase dataBase=context.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE, null);
		dataBase.execSQL(context.getString(R.string.cm_db_setting_table_create_if_not_exists));
		dataBase.execSQL(context.getString(R.string.tc_db_delete_item_by_id, TABLE_SETTING, id));
		dataBase.close();
	}
	
	public static CMSettingData getHome(Context context){
		
		return getSettingData(context, true);
	}
	public static CMSettingData getWork(Context context){
		
		return getSettingData(context, false);
	}
	
	/**
	 * Returns the first row matching the current metro and the flag, or null; on an empty cursor,
	 * moveToFirst leaves isAfterLast true, so no object is built.
	 */
	private static CMSettingData getSettingData(Context context, boolean isHomeOrWork){
		
		CMSettingData settingData=null;
		
		SQLiteDatabase dataBase=context.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE, null);
		dataBase.execSQL(context.getString(R.string.cm_db_setting_table_create_if_not_exists));
		Cursor cursor=dataBase.rawQuery(context.getString(R.string.cm_db_setting_table_select, CMData.getInstance().getMetro().metroAppId, isHomeOrWork ? 1 : 0), null);
		cursor.moveToFirst();
		if(!cursor.isAfterLast()){
			settingData=new CMSettingData();
			settingData.id=cursor.getInt(cursor.getColumnIndex("id"));
			settingData.isHomeOrWork=isHomeOrWork;
			settingData.stationId=cursor.getInt(cursor.getColumnIndex("stationId"));
			settingData.stationLatitude=cursor.getDouble(cursor.getColumnIndex("stationLatitude"));
			settingData.stationLongitude=cursor.getDouble(cursor.getColumnIndex("stationLongitude"));
			settingData.stationName=cursor.getString(cursor.getColumnIndex("stationName"));
		}
		
		cursor.close();
		dataBase.close();
		
		return settingData;
	}
	
	
	/**
	 * Plain holder for one stored row: id is the key deleteSetting uses, and isHomeOrWork is true
	 * for the home station.
	 */
	public static class CMSettingData{
		
		public int id;
		public boolean isHomeOrWork;
		public int stationId;
		public double stationLatitude;
		public double stationLongitude;
		public String stationName;
	}
}
