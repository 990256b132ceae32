/*
 * Collects an incident report: a line and station chosen from two linked spinners, a report type
 * chosen by radio buttons, free text, contact text and an optional photo from the camera or
 * gallery. Choosing a line refills the station adapter, and the station listener resolves the
 * chosen node to a station through metro.stations. The photo lives in the app cache under picName,
 * and onActivityResult adopts, replaces and compresses it. The send action posts the text report
 * through cmApplication.infoReport, and only after that succeeds does it upload the photo with a
 * second infoReport call and close the screen.
 */
package com.tc.cm.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.cm.CMActivity;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.R;

import java.util.ArrayList;

public class CMOperationsNoticeReportActivity extends CMActivity{
	
	/**
	 * Request codes handed to getPicFromCamera and getPicFromLib and matched again in
	 * onActivityResult, so the two values must differ.
	 */
	private static final int CALL_CAMERA = 7;
	private static final int CALL_PIC = 17;
	private CMData.Metro metro;
	private CMData.Metro.Line selectedLine;
	private Spinner broadcast_report_spinner_station;
	private EditText broadcast_report_contact,broadcast_report_content;
	private CMData.Metro.Station selectedStation;
	private StationAdapter stationAdapter;
	private TextView broadcast_report_pic;
	/**
	 * picName is the attached photo's file name relative to CMApplication.appCacheRoot, or null
	 * when none is attached; tempPicName holds the camera target until the camera returns OK, so a
	 * cancelled capture leaves picName untouched.
	 */
	private String picName,tempPicName;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_operations_notice_report);
		metro = CMData.getInstance().getMetro();
		this.broadcast_report_spinner_station = (Spinner)this.findViewById(R.id.broadcast_report_spinner_station);
		this.stationAdapter = new StationAdapter();
		this.broadcast_report_spinner_station.setAdapter(this.stationAdapter);
		this.broadcast_report_spinner_station.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				// The position indexes the adapter's node list, and the node's stationId is the
				// key into metro.stations, so the chosen station always belongs to the line
				// currently loaded.
				selectedStation = metro.stations.get(stationAdapter.nodes.get(pos).stationId);
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}});
		Spinner broadcast_report_spinner_line = (Spinner)this.findViewById(R.id.broadcast_report_spinner_line);
		broadcast_report_spinner_line.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				// The cast holds because the line adapter's getItem returns the Line itself;
				// setLine then reloads the station spinner for that line.
				selectedLine = (CMData.Metro.Line) parent.getItemAtPosition(pos);
				stationAdapter.setLine(selectedLine);
			}@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		// Each row shows the line's lineName; getItemId is always 0, so callers identify lines by
		// position or by getItem.
		broadcast_report_spinner_line.setAdapter(new BaseAdapter() {
			private ArrayList<CMData.Metro.Line> lines = metro.getLineArray();
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if(convertView==null)
					convertView = getLayoutInflater().inflate(R.layout.layout_cm_spinner_item, parent, false);
				((TextView)convertView.findViewById(android.R.id.text1)).setText(lines.get(position).lineName);
				return convertView;
			}
			@Override
			public Object getItem(int arg0) {
				return this.lines.get(arg0);
			}
			@Override
			public int getCount() {
				return this.lines.size();
			}
			@Override
			public long getItemId(int arg0) {
				return 0;
			}
		});
		RadioGroup broadcast_report_radio_group = (RadioGroup)this.findViewById(R.id.broadcast_report_radio_group);
		// reportType starts at the first button's code because the change listener fires only when
		// the checked button changes.
		this.reportType = 6001;
		broadcast_report_radio_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Each of the five radio ids maps to one code from 6001 to 6005; an id outside
				// these cases leaves reportType unchanged.
				switch(checkedId){
				case R.id.broadcast_report_radio0:reportType = 6001;break;
				case R.id.broadcast_report_radio1:reportType = 6002;break;
				case R.id.broadcast_report_radio2:reportType = 6003;break;
				case R.id.broadcast_report_radio3:reportType = 6004;break;
				case R.id.broadcast_report_radio4:reportType = 6005;break;
				}
			}});
		this.broadcast_report_content = (EditText)this.findViewById(R.id.broadcast_report_content);
		this.broadcast_report_contact = (EditText)this.findViewById(R.id.broadcast_report_contact);
		this.broadcast_report_pic = (TextView)findViewById(R.id.broadcast_report_pic);
		this.broadcast_report_pic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a photo attached, item 0 reopens the source picker, item 1 deletes the
				// cached file, clears both names and resets the label, and item 2 has no case, so
				// it only closes the dialog.
				if(picName!=null){
					new AlertDialog.Builder(CMOperationsNoticeReportActivity.this).setItems(new String[]{"重新上传","删除照片","取消"}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch(which){
							case 0:callPickPic();break;
							case 1:
								TCUtil.deleteFile(CMApplication.appCacheRoot+picName);
								picName = null;tempPicName = null;
								refreshPic();
								break;
							}
						}}).show();
				}else{
					callPickPic();
				}
			}
		});
		TCTrackAgent.onGoogleAgentScreen("报告屏幕");
	}
	private void callPickPic(){
		new AlertDialog.Builder(this).setItems(new String[]{"拍照","相册","取消"}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which){
				case 0:
					// The camera target is named by the current time in milliseconds, e.g. a clock
					// value of 1234 gives 1234.png under the cache root.
					tempPicName = System.currentTimeMillis()+".png";
					getPicFromCamera(CMApplication.appCacheRoot+tempPicName, CALL_CAMERA);
					break;
				case 1:
					getPicFromLib(CALL_PIC);
					break;
				}
			}
		}).show();
	}
	/**
	 * The label switches between the upload prompt and the manage prompt depending on whether
	 * picName is set.
	 */
	private void refreshPic(){
		if(picName==null){
			this.broadcast_report_pic.setText(R.string.cm_upload_screenshot);
		}else{
			this.broadcast_report_pic.setText(R.string.cm_manage_upload_screenshot);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == CALL_CAMERA){
			if(resultCode == RESULT_OK){
				// The previous photo is deleted before the new one is adopted, so the cache keeps
				// at most one attached photo; compression runs on the adopted file in place.
				TCUtil.deleteFile(CMApplication.appCacheRoot+this.picName);
				this.picName = this.tempPicName;
				this.tempPicName = null;
				TCUtil.compressPic2NetSize(CMApplication.appCacheRoot+this.picName);
				this.refreshPic();
			}else{
				this.tempPicName = null;
			}
		}else if(requestCode == CALL_PIC){
			if(resultCode == RESULT_OK){
				TCUtil.deleteFile(CMApplication.appCacheRoot+this.picName);
				// A gallery pick gets a fresh time-based name and is copied into the cache by
				// getPicFromIntent before compression; a non-OK gallery result changes nothing.
				this.picName = System.currentTimeMillis()+".png";
				this.getPicFromIntent(data, CMApplication.appCacheRoot+this.picName);
				TCUtil.compressPic2NetSize(CMApplication.appCacheRoot+this.picName);
				this.refreshPic();
			}
		}
	}
	@Override
	protected void onInitActionBar() {
		this.getTCActionBar().setTitle("我要报告");
		this.getTCActionBar().setLeftAction(R.drawable.tc_action_bar_cancel,R.color.tc_action_bar_btn_bg_red , new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}});
		// The send button validates content, checks the network, shows the progress dialog and
		// hides it in the report callback.
		this.getTCActionBar().setRightAction(R.drawable.tc_action_bar_send, R.color.tc_action_bar_btn_bg_blue, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimming makes whitespace-only input count as empty, which shows the reminder
				// dialog instead of sending.
				final String content = broadcast_report_content.getEditableText().toString().trim();
				if(!TextUtils.isEmpty(content)){
					if(TCUtil.isNetAvailable(cmApplication)){
						getCMProgressDialog().show();
						final String cont = "事件报告："+content;
						// Sends picName and whether a photo is attached, the contact text, the
						// prefixed content, the selected line and station ids, reportType and 0;
						// the listener receives the outcome.
						cmApplication.infoReport(picName,picName!=null, broadcast_report_contact.getEditableText().toString(),
								cont,selectedLine.lineId,selectedStation.stationId,reportType,0, new TCStatusListener() {
							@Override
							public void onTCStatus(boolean status, Object obj) {
								getCMProgressDialog().dismiss();
								if(status){
									Toast.makeText(cmApplication, "反馈已发送，感谢您的建议，我们会尽快核对纠正", Toast.LENGTH_SHORT).show();
									//发送图片
									if(picName!=null){
										//上传图片
										cmApplication.infoReport(picName,
												CMApplication.appCacheRoot+picName,
												new TCStatusListener() {
											@Override
											public void onTCStatus(boolean status, Object obj) {
												TCUtil.deleteFile((String)obj);
												Toast.makeText(cmApplication, "图片发送"+(status?"成功":"失败"), Toast.LENGTH_SHORT).show();
											}
										});
									}
									// finish runs right after the upload is started, without
									// waiting for its callback.
									finish();
								}else{
									Toast.makeText(cmApplication, "网络不给力，发送失败。请稍后再试", Toast.LENGTH_SHORT).show();
								}
							}
						});
					}else{
						Toast.makeText(cmApplication, "没有检测到网络，请检查连接是否可用", Toast.LENGTH_SHORT).show();
					}
				}else{
					new AlertDialog.Builder(CMOperationsNoticeReportActivity.this).setTitle("内容为空").setMessage("你是不是忘记填写内容了？").setPositiveButton(android.R.string.yes, null).show();
				}
			}});
	}
	/**
	 * Holds the nodes of the selected line and shows each node's stationName looked up in
	 * metro.stations.
	 */
	private class StationAdapter extends BaseAdapter{
		private ArrayList<CMData.Metro.Node> nodes = new ArrayList<CMData.Metro.Node>();
		public void setLine(CMData.Metro.Line l){
			// The previous line's nodes are replaced, and the adapter is reattached to the spinner
			// so it rebuilds its rows from the new list.
			nodes.clear();nodes.addAll(l.lineNodes);
			broadcast_report_spinner_station.setAdapter(stationAdapter);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView==null)
				convertView = getLayoutInflater().inflate(R.layout.layout_cm_spinner_item, parent, false);
			((TextView)convertView.findViewById(android.R.id.text1)).setText(metro.stations.get(nodes.get(position).stationId).stationName);
			return convertView;
		}
		@Override
		public int getCount() {
			return this.nodes.size();
		}
		@Override
		public Object getItem(int arg0) {
			return null;
		}
		@Override
		public long getItemId(int arg0) {
			return 0;
		}
	}
	/**
	 * The code from the checked radio button, read when the report is sent.
	 */
	private int reportType;
}
