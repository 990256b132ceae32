/*
 * Runs as a background service that follows the phone's serving cell to announce metro stops along
 * a chosen route, and can also log cells per station into a SQLite file while a line is being
 * marked. setAutoNoticeRoute turns the route's nodes into consecutive edges, a list of transfer
 * and end stop indices, and "overgo" edges that lead one stop past those points. Phone-state
 * callbacks and getCellFromNet pass cell ids to processCell, which matches them against each
 * edge's cellIds (indexed by carrier) and moves currentNodeId. noticeNode then builds the message,
 * arms a timer toward the next transfer or end stop and informs listeners, and showNotification
 * posts it, optionally plays an asset sound and opens a dialog. Three user flags live in one
 * private SharedPreferences file.
 */
package com.tc.cm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.Html;
import android.widget.Toast;

import com.tc.TCApplication;
import com.tc.TCService;
import com.tc.TCUtil;
import com.tc.cm.CMData.Metro;
import com.tc.cm.activity.CMCellNoticeDialogActivity;
import com.tc.cm.activity.CMCoverActivity;
import com.tc.cm.fragment.CMTileMapFragment;
import com.tc.net.TCNetUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CMService extends TCService {

	/** 基站功能测试开关 */
	public static final boolean IS_CELL_TEST_ENABLE = false;

	// 基站自动报告测试接口
	private static final String TEST_AUTO_NOTICE_URL = "https://service.app.example/static/uploads/tmp/mockLocation";

	/**
	 * Name of the private preferences file that holds the three flags below.
	 */
	private static final String CELL_FUNCTION_INFO = "CELL_FUNCTION_INFO";
	private static final String IS_AUTO_NOTICE = "IS_AUTO_NOTICE";
	private static final String IS_NOTICE_VOICE = "IS_NOTICE_VOICE";
	private static final String IS_CELL_FROM_NET = "IS_CELL_FROM_NET";
	/**
	 * commit() writes synchronously, so the value is on disk before this returns.
	 */
	public static void setCellAutoNoticeEnable(Context context,
			boolean isAutoNotice) {
		SharedPreferences sp = context.getSharedPreferences(CELL_FUNCTION_INFO,
				MODE_PRIVATE);
		sp.edit().putBoolean(IS_AUTO_NOTICE, isAutoNotice).commit();
	}

	/**
	 * Defaults to true when the flag was never stored.
	 */
	public static boolean isCellAutoNoticeEnable(Context context) {
		SharedPreferences sp = context.getSharedPreferences(CELL_FUNCTION_INFO,
				MODE_PRIVATE);
		return sp.getBoolean(IS_AUTO_NOTICE, true);
	}

	public static void setCellNoticeWithVoice(Context context,
			boolean isNoticeWithVoice) {
		SharedPreferences sp = context.getSharedPreferences(CELL_FUNCTION_INFO,
				MODE_PRIVATE);
		sp.edit().putBoolean(IS_NOTICE_VOICE, isNoticeWithVoice).commit();
	}

	/**
	 * Defaults to true when never stored.
	 */
	public static boolean isCellNoticeWithVoice(Context context) {
		SharedPreferences sp = context.getSharedPreferences(CELL_FUNCTION_INFO,
				MODE_PRIVATE);
		return sp.getBoolean(IS_NOTICE_VOICE, true);
	}

	public static void setCellFromNet(Context context, boolean isCellFromNet) {
		SharedPreferences sp = context.getSharedPreferences(CELL_FUNCTION_INFO, MODE_PRIVATE);
		sp.edit().putBoolean(IS_CELL_FROM_NET, isCellFromNet).commit();
	}
	/**
	 * Defaults to false, unlike the two other flags.
	 */
	public static boolean isCellFromNet(Context context){
		SharedPreferences sp = context.getSharedPreferences(CELL_FUNCTION_INFO, MODE_PRIVATE);
		return sp.getBoolean(IS_CELL_FROM_NET, false);
	}
	
	public static interface CMCellNoticeListener {
		/**
		 * @param msg
		 *            以HTML显示的提示内容
		 */
		void onNormalStationArraving(int currentNodeId, int nextNodeId, String msg);

		void onExchangeOrDestinationArraving(int currentNodeId, String msg);

		/**
		 * currentNodeId here is the start of the missed edge, i.e. the transfer or end node that
		 * was passed.
		 */
		void onOvergoStation(int currentNodeId, String msg);
	}

	/**
	 * Created in initAutoNotice, so add/remove must only be called after onCreate has run.
	 */
	private ArrayList<CMCellNoticeListener> cellNoticeListeners;
	
	public void addCMCellNoticeListener(CMCellNoticeListener l) {
		cellNoticeListeners.add(l);
	}

	public void removeCMCellNoticeListener(CMCellNoticeListener l) {
		cellNoticeListeners.remove(l);
	}

	/**
	 * Serving or neighboring cell: networkId holds the LAC for GSM and the network id for CDMA;
	 * neighbor entries carry no nested list.
	 */
	private class CellInfo {
		private int cellId;
		private int networkId;
		private int rssi; // 信号强度
		private ArrayList<CellInfo> neighboringCellInfos;
		public CellInfo(int cellId, int networkId, int rssi,
				ArrayList<CellInfo> neighboringCellInfos) {
			super();
			this.cellId = cellId;
			this.networkId = networkId;
			this.rssi = rssi;
			this.neighboringCellInfos = neighboringCellInfos;
		}
		public int getCellId() {
			return cellId;
		}
		public int getNetworkId() {
			return networkId;
		}
		public int getRssi() {
			return rssi;
		}
		public ArrayList<CellInfo> getNeighboringCellInfos() {
			return neighboringCellInfos;
		}
		public boolean isAvailable(){
			// Rejects ids of -1, a cellId of 65535 and a networkId of 0; only neighbor cells are
			// filtered through this.
			return cellId != -1 && networkId != -1 && cellId != 65535 && networkId != 0;
		}
		
		@Override
		public String toString() {
			return isAvailable() ? String.format("cellId_%1$d_networkId_%2$d", cellId, networkId) : "This cell is unavailable";
		}
		
	}

	/**
	 * Both init methods assign this field, so onDestroy unregisters only the listener set last.
	 */
	private PhoneStateListener phoneStateListener;
	private TelephonyManager telephonyManager;

	// 基站标记模式，每隔10秒扫描一次基站，并将基站信息存入sqlite中
	private static final int CELL_FROM_NET_PROVIDER_INDEX = 0;
	/**
	 * Indexed by getNetProviderIndex; the last entry covers any other operator.
	 */
	public static final String[] NET_PROVIDER_NAMES = { "中国移动", "中国联通",
			"中国电信", "非天朝让人家心里有些小激动呢" };
	/**
	 * time (milliseconds) is the primary key, so each recordCell call adds one main row keyed by
	 * its own timestamp.
	 */
	private static final String CREATE_TABLE_IF_NOT_EXITS_CELL_MAIN = "CREATE TABLE IF NOT EXISTS cellMain (nodeId INTEGER, time LONG PRIMARY KEY, cellId INTEGER, networkId INTEGER)";
	/**
	 * Neighbor rows join their main row through the shared time value; one row per neighbor cell
	 * id per sample.
	 */
	private static final String CREATE_TABLE_IF_NOT_EXITS_CELL_NEIGHBOR = "CREATE TABLE IF NOT EXISTS cellNeighbor (time LONG, neighborCellId INTEGER, neighborNetworkId INTEGER, neighborRssi INTEGER, PRIMARY KEY(time, neighborCellId))";

	/**
	 * 0 means no line is being marked; every marking callback checks this before recording.
	 */
	public int currentLineId;
	/**
	 * 0 means no current node; noticeNode does nothing for values of 0 or below.
	 */
	public int currentNodeId;
	public boolean direction; // true：上行 false：下行
	private Handler cellHandler;
	private SQLiteDatabase dbCell;

	private boolean isRecordindAudio;
	private MediaRecorder mediaRecorder;
	// Ends each recording 10 seconds after it starts.
	private Handler audioRecordHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			stopRecordAudio();
		}
	};

	/**
	 * A non-zero lineId switches on cell recording in the marking callbacks and handler.
	 */
	public void setMarkingLine(int lineId, boolean direction) {
		currentLineId = lineId;
		this.direction = direction;
	}

	/**
	 * 当前标记基站数据库的保存目录：appFileRoot/metroAppId/cellMarkingSqlites/
	 */
	public static String getCurrentMarkingRoot() {
		// Built from the current metro's app id, so the database, audio files and renamed result
		// all share one folder per metro.
		return CMApplication.appFileRoot
				+ CMData.getInstance().getMetro().metroAppId
				+ "/cellMarkingSqlites/";
	}

	/**
	 * Closes the open database before renaming it, so the renamed file is complete; e.g. provider
	 * index 1, line name L, direction true gives "<name 1>_L_上行_<millis>_cell.sqlite". The journal
	 * file left beside it is deleted.
	 */
	public void cancelMarkingLine() {
		if (currentLineId != 0) {
			// Built before currentLineId is cleared, because the line name is looked up by that
			// id.
			String newName = NET_PROVIDER_NAMES[getNetProviderIndex()]
					+ "_"
					+ CMData.getInstance().getMetro().lines.get(currentLineId).lineName
					+ "_" + (direction ? "上行" : "下行") + "_"
					+ System.currentTimeMillis() + "_cell.sqlite";
			currentLineId = 0;
			if (dbCell != null) {
				dbCell.close();
				dbCell = null;
			}
			TCUtil.renameFile(getCurrentMarkingRoot() + "cellSqlite",
					getCurrentMarkingRoot() + newName);
			TCUtil.deleteFile(getCurrentMarkingRoot() + "cellSqlite-journal");
		}
		// Reset even when no line was being marked.
		currentNodeId = 0;
	}

	/**
	 * Maps the SIM operator code to an index into NET_PROVIDER_NAMES and into each edge's cellIds:
	 * three listed codes give 0, one gives 1, one gives 2, anything else (including an empty code)
	 * gives 3.
	 */
	public int getNetProviderIndex() {
		String netOperator = telephonyManager.getSimOperator();
		if (netOperator.equals("46000") || netOperator.equals("46002")
				|| netOperator.equals("46007")) {
			return 0;// "中国移动";
		} else if (netOperator.equals("46001")) {
			return 1;// "中国联通";
		} else if (netOperator.equals("46003")) {
			return 2;// "中国电信";
		}
		return 3;
	}

	// 自动到站报告模块，根据扫描到的基站Id发出到站通知
	private NotificationManager notificationManager;
	private AlarmManager alarmManager;
	private PendingIntent pendingIntent;
	private Handler netCellHandler;

	/**
	 * Route nodes in travel order; an empty list means auto-notice is off, and every cell callback
	 * checks that first.
	 */
	private ArrayList<Metro.Node> autoNoticeNodes = new ArrayList<Metro.Node>();
	public com.tc.cm.fragment.CMTileMapFragment.Route autoNoticeRoute;
	public CMData.Metro.Station startStation;
	public CMData.Metro.Station endStation;
	public String startName;
	public String endName;
	public double startLatitude;
	public double startLongitude;
	public double endLatitude;
	public double endLongitude;
	public boolean djisktraModeMoreEffectOrLessExchange;
	/**
	 * Ascending indices into autoNoticeNodes of each transfer point, with the last index always
	 * appended at the end.
	 */
	private ArrayList<Integer> exchangeOrEndIndex;

	private MediaPlayer mediaPlayer;
	private AudioManager audioManager;
	/**
	 * Node the delay timer will advance to when it fires.
	 */
	private int nextNodeIdByTimer;
	/**
	 * Edge i joins node i to node i+1, so edge and node indices line up when summing travel time.
	 */
	private ArrayList<Metro.Edge> autoNoticeEdges;
	/**
	 * Edges leaving a transfer or end node along the same line; seeing one of their cells means
	 * that stop was passed.
	 */
	private ArrayList<Metro.Edge> overgoEdges;
	/**
	 * Latest announcement text and its background color, kept for UI that reads them later.
	 */
	public String noticeMsg;
	public int noticeBgColor;

	/**
	 * Asset file names passed to showNotification.
	 */
	private static final String VOICE_DESTINATION_ARRIVING = "destination_arriving.mp3";
	private static final String VOICE_EXCHANGE_ARRIVING = "exchange_arriving.mp3";
	private static final String VOICE_EXCHANGE_MIDSSED = "exchange_midssed.mp3";
	private static final String VOICE_DESTINATION_MISSED = "destination_missed.mp3";

	@Override
	public void onCreate() {
		super.onCreate();
		currentNodeId = 0;
		// Only the auto-notice path is set up here; it must run before setAutoNoticeRoute, which
		// uses cellHandler and alarmManager.
		initAutoNotice();
	}

	/**
	 * Marking mode: the listener records a row whenever the cell, service or data state changes,
	 * and cellHandler also samples every 10 seconds. It replaces the phoneStateListener and
	 * cellHandler fields that auto-notice also uses.
	 */
	private void initMarkCell() {
		phoneStateListener = new PhoneStateListener() {
			@Override
			public void onCellLocationChanged(CellLocation location) {
				super.onCellLocationChanged(location);
				if (currentLineId != 0) {

					CellInfo cellInfo = getCellInfo(location);
					recordCell(cellInfo);
				}
			}

			@Override
			public void onServiceStateChanged(ServiceState serviceState) {
				super.onServiceStateChanged(serviceState);
				if (currentLineId != 0) {
					{

						CellInfo cellInfo = getCellInfo(telephonyManager
								.getCellLocation());
						recordCell(cellInfo);
					}
				}
			}

			@Override
			public void onDataConnectionStateChanged(int state) {
				super.onDataConnectionStateChanged(state);
				if (currentLineId != 0) {
					CellInfo cellInfo = getCellInfo(telephonyManager
							.getCellLocation());
					recordCell(cellInfo);
				}
			}
		};

		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		telephonyManager.listen(phoneStateListener,
				PhoneStateListener.LISTEN_CELL_LOCATION
						| PhoneStateListener.LISTEN_SERVICE_STATE
						| PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);

		cellHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (currentLineId != 0) {
					{
						CellInfo cellInfo = getCellInfo(telephonyManager
								.getCellLocation());
						recordCell(cellInfo);
					}
				}
				// Re-posted whether or not a line is marked, so polling continues until its
				// messages are removed.
				sendEmptyMessageDelayed(0, 10 * 1000);
			}
		};
		cellHandler.sendEmptyMessage(0);

		// 声音记录部分
		isRecordindAudio = false;
	}

	/**
	 * All three callbacks read the current cell and pass it to processCell, but only while a route
	 * is set.
	 */
	private void initAutoNotice() {
		phoneStateListener = new PhoneStateListener() {
			@Override
			public void onCellLocationChanged(CellLocation location) {
				super.onCellLocationChanged(location);
				if (!autoNoticeNodes.isEmpty()) {
					CellInfo cellInfo = getCellInfo(location);
					processCell(cellInfo);
				}
			}

			@Override
			public void onServiceStateChanged(ServiceState serviceState) {
				super.onServiceStateChanged(serviceState);
				if (!autoNoticeNodes.isEmpty()) {
					{

						CellInfo cellInfo = getCellInfo(telephonyManager
								.getCellLocation());
						processCell(cellInfo);
					}
				}
			}

			@Override
			public void onDataConnectionStateChanged(int state) {
				super.onDataConnectionStateChanged(state);
				if (!autoNoticeNodes.isEmpty()) {
					{

						CellInfo cellInfo = getCellInfo(telephonyManager
								.getCellLocation());
						processCell(cellInfo);
					}
				}
			}
		};
		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		telephonyManager.listen(phoneStateListener,
				PhoneStateListener.LISTEN_CELL_LOCATION
						| PhoneStateListener.LISTEN_SERVICE_STATE
						| PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// 到站延时自动报站的handler
		cellHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (nextNodeIdByTimer != currentNodeId) {
					currentNodeId = nextNodeIdByTimer;
					noticeNode(false, true);
				}
			}
		};
		cellNoticeListeners = new ArrayList<CMCellNoticeListener>();
		alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// This PendingIntent restarts this service; setAutoNoticeRoute schedules it on a repeating
		// alarm.
		Intent intent = new Intent(getApplicationContext(), CMService.class);
		pendingIntent = PendingIntent.getService(getApplicationContext(), 0,
				intent, 0);
		autoNoticeNodes = new ArrayList<Metro.Node>();
	}

	/**
	 * Fetches a cell id as JSON and runs it through processCell like a real cell; only provider
	 * indices 0 and 1 read a key, other carriers keep cellId 0. A failed fetch or missing key
	 * throws and lands in the catch.
	 */
	public void getCellFromNet() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				Toast.makeText(getApplicationContext(), "正在向服务器获取基站...", 0)
						.show();
			}

			@Override
			protected String doInBackground(Void... params) {
				// Appending the current time makes every request URL distinct, so no cached
				// response is returned.
				return TCNetUtil
						.httpGet2String(
								TEST_AUTO_NOTICE_URL + "?"
										+ System.currentTimeMillis(), null,
								true);
			}

			@Override
			protected void onPostExecute(String result) {
				try {
					JSONObject obj = new JSONObject(result);
					int netProviderIndex = getNetProviderIndex();
					int cellId = 0;
					switch (netProviderIndex) {
					case 0:
						cellId = obj.getInt("CM2G");
						break;
					case 1:
						cellId = obj.getInt("CU3G");
						break;
					}
					Toast.makeText(getApplicationContext(),
							"网络获取的cellId为" + cellId, 0).show();
					System.out.println("网络获取的cellId为" + cellId);
					// Only cellId is compared in processCell, so networkId and rssi are left as 0.
					CellInfo cellInfo = new CellInfo(cellId, 0, 0, null);
					processCell(cellInfo);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "网络获取失败鸟！！", 0)
							.show();
				}
			}
		}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
	}

	/**
	 * Stores the trip parameters, then rebuilds every derived list from the route; a null route
	 * leaves the lists empty and cancels the alarm.
	 */
	public void setAutoNoticeRoute(CMData.Metro.Station startStation,
			CMData.Metro.Station endStation, String startName, String endName,
			double startLatitude, double startLongitude, double endLatitude,
			double endLongitude, boolean djisktraModeMoreEffectOrLessExchange,
			CMTileMapFragment.Route tileMapRoute) {
		this.startStation = startStation;
		this.endStation = endStation;
		this.startName = startName;
		this.endName = endName;
		this.startLatitude = startLatitude;
		this.startLongitude = startLongitude;
		this.endLatitude = endLatitude;
		this.endLongitude = endLongitude;
		this.djisktraModeMoreEffectOrLessExchange = djisktraModeMoreEffectOrLessExchange;
		autoNoticeRoute = tileMapRoute;

		autoNoticeNodes.clear();
		if (tileMapRoute != null)
			autoNoticeNodes.addAll(tileMapRoute.routeNodes);
		currentNodeId = 0;
		nextNodeIdByTimer = 0;
		// Drops any delay timer left from the previous route.
		cellHandler.removeMessages(0);
		noticeMsg = null;
		noticeBgColor = getResources().getColor(R.color.cm_notice_blue);
		if (autoNoticeEdges == null) {
			autoNoticeEdges = new ArrayList<CMData.Metro.Edge>();
		}
		if (exchangeOrEndIndex == null) {
			exchangeOrEndIndex = new ArrayList<Integer>();
		}
		if (overgoEdges == null) {
			overgoEdges = new ArrayList<CMData.Metro.Edge>();
		}
		autoNoticeEdges.clear();
		exchangeOrEndIndex.clear();
		overgoEdges.clear();

		if (!autoNoticeNodes.isEmpty()) {
			// The trip starts at the first route node.
			currentNodeId = autoNoticeNodes.get(0).nodeId;
			Metro metro = CMData.getInstance().getMetro();
			for (int i = 0; i < autoNoticeNodes.size() - 1; i++) {
				Metro.Edge e = metro.edges.get(metro.new EdgeKey(
						autoNoticeNodes.get(i).nodeId, autoNoticeNodes
								.get(i + 1).nodeId));
				autoNoticeEdges.add(e);
				// Edge i being a transfer means node i is the transfer point, so i is recorded as
				// a stop index; a transfer at the start is no stop ahead and has no prior node.
				if (e.isTransfer && i > 0) {
					// 换乘前一站
					CMData.Metro.Node prior = autoNoticeNodes.get(i - 1);
					// 换乘点
					CMData.Metro.Node node = autoNoticeNodes.get(i);
					// The transfer node's index marks a stop where the timer and a transfer
					// announcement target.
					exchangeOrEndIndex.add(i);
					// 同线路上越过换乘点后下一站的位置
					int indexPosition = node.indexPosition + node.indexPosition
							- prior.indexPosition;

					// Looks for the node on the transfer node's line at the mirrored position,
					// e.g. prior at 4 and transfer at 5 give 6, the next station in travel
					// direction; if none exists, no overgo edge is added.
					for (Map.Entry<Integer, CMData.Metro.Node> entry : metro.nodes
							.entrySet()) {
						if (entry.getValue().lineId == node.lineId
								&& entry.getValue().indexPosition == indexPosition) {
							// 记录错过换乘的区间到overgoEdges，由processCell根据基站id判断过站
							overgoEdges.add(metro.edges.get(metro.new EdgeKey(
									node.nodeId, entry.getValue().nodeId)));
							break;
						}
					}
				}
			}
			// 终点站也加入
			exchangeOrEndIndex.add(autoNoticeNodes.size() - 1);
			// 越过终点站的区间也加入overgoEdges
			CMData.Metro.Node end = autoNoticeNodes
					.get(Math.max(autoNoticeNodes.size() - 2, 0));
			// With prior 7 and final node 8 the position one past the destination is 9; for a
			// one-node route end and node are the same, so the end != node check skips the search.
			CMData.Metro.Node node = autoNoticeNodes
					.get(autoNoticeNodes.size() - 1);
			int prefixIndexPosition = node.indexPosition
					+ node.indexPosition - end.indexPosition;
			for (Map.Entry<Integer, CMData.Metro.Node> entry : metro.nodes
					.entrySet()) {
				if (entry.getValue().lineId == node.lineId && end != node
						&& entry.getValue().indexPosition == prefixIndexPosition) {
					// 记录错过终点站的区间到overgoEdges，由processCell根据基站id判断过站
					overgoEdges.add(metro.edges.get(metro.new EdgeKey(
							node.nodeId, entry.getValue().nodeId)));
					break;
				}
			}

			// Announces the first node without arming the timer; timing starts only after the
			// first matching cell.
			noticeNode(false, false);
			// Starts the service about every second via the alarm; inexact repeating lets the
			// system shift the exact times.
			alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis(), 1000, pendingIntent);
		} else {
			if (alarmManager != null)
				alarmManager.cancel(pendingIntent);
		}
	}

	/**
	 * A null route clears all route state and cancels the repeating alarm.
	 */
	public void cancelAutoNotice() {
		setAutoNoticeRoute(null, null, null, null, 0, 0, 0, 0, false, null);
	}

	/**
	 * Returns null when no route is set.
	 */
	public Metro.Node getAutoNoticeEndNode() {
		if (autoNoticeNodes.isEmpty()) {
			return null;
		} else {
			return autoNoticeNodes.get(autoNoticeNodes.size() - 1);
		}
	}

	/**
	 * Route edges are checked before overgo edges, so a cell on the route wins. The carrier index
	 * must fit the first edge's cellIds array, which is assumed to match every edge. A repeated
	 * cell whose endNodeId is already current returns without announcing again.
	 */
	private void processCell(CellInfo cellInfo) {
		if (cellInfo == null) {
			return;
		}
		int netProviderIndex = getNetProviderIndex();
		if (!autoNoticeEdges.isEmpty()
				&& netProviderIndex < autoNoticeEdges.get(0).cellIds.length) {
			for (Metro.Edge e : autoNoticeEdges) {
				if (e.cellIds[netProviderIndex] == cellInfo.cellId) {
					if (currentNodeId != e.endNodeId) {
						currentNodeId = e.endNodeId;
						noticeNode(true, true);
					}
					return;
				}
			}
			for (Metro.Edge e : overgoEdges) {
				if (e.cellIds[netProviderIndex] == cellInfo.cellId) {
					if (currentNodeId != e.endNodeId) {
						currentNodeId = e.endNodeId;
						// The pending timer is cancelled and no new one is armed, since noticeNode
						// is not called on this path.
						cellHandler.removeMessages(0);
						StringBuilder sb = new StringBuilder();
						String voiceName = "";
						// A missed edge starting at the final node means the destination was
						// passed; any other means a transfer was missed.
						if (e.startNodeId == autoNoticeNodes.get(autoNoticeNodes
								.size() - 1).nodeId) {
							sb.append(getString(R.string.cm_auto_notice_txt0_5)
									+ "\n");
							voiceName = VOICE_DESTINATION_MISSED;
						} else {
							sb.append(getString(R.string.cm_auto_notice_txt0_4)
									+ "\n");
							voiceName = VOICE_EXCHANGE_MIDSSED;
						}
						Metro metro = CMData.getInstance().getMetro();
						sb.append(metro.stations
								.get(metro.nodes.get(e.startNodeId).stationId).stationName
								+ "\n");
						sb.append(getString(R.string.cm_auto_notice_txt2_2));
						noticeMsg = sb.toString();

						showNotification(noticeMsg, voiceName);
						noticeBgColor = getResources().getColor(
								R.color.cm_notice_red);
						for (CMCellNoticeListener l : cellNoticeListeners) {
							l.onOvergoStation(e.startNodeId, noticeMsg);
						}
					}
					return;
				}
			}

		}
	}

	/**
	 * Finds currentNodeId's route index, takes the first stop index after it, sums the real times
	 * of the edges between and arms the timer for that many minutes. E.g. index 2, stops [4, 7],
	 * edge times 2 and 3 give 5 minutes, a 300000 ms timer, next node at index 4 and "2 stops, 5
	 * minutes" in the text.
	 */
	private void noticeNode(boolean isByCell, boolean isTimerReset) {
		cellHandler.removeMessages(0);
		if (currentNodeId > 0) {
			Metro metro = CMData.getInstance().getMetro();

			Metro.Station station = metro.stations
					.get(metro.nodes.get(currentNodeId).stationId);
			StringBuilder sb = new StringBuilder();
			// 说明已经到终点站
			if (autoNoticeNodes.get(autoNoticeNodes.size() - 1).nodeId == currentNodeId) {
				nextNodeIdByTimer = currentNodeId;
				sb.append(getString(R.string.cm_auto_notice_txt0_3) + "\n");
				sb.append(station.stationName + "\n");
				sb.append(getString(R.string.cm_auto_notice_txt2_1));
				noticeMsg = sb.toString();
				showNotification(noticeMsg, VOICE_DESTINATION_ARRIVING);
				noticeBgColor = getResources().getColor(R.color.cm_notice_green);
				for (CMCellNoticeListener l : cellNoticeListeners) {
					l.onExchangeOrDestinationArraving(currentNodeId, noticeMsg);
				}
			} else {
				for (int index = 0; index < autoNoticeNodes.size(); index++) {
					if (autoNoticeNodes.get(index).nodeId == currentNodeId) {
						Integer end = null;
						for (Integer i : exchangeOrEndIndex) {
							if (i > index) {
								end = i;
								break;
							} else {
								continue;
							}
						}
						// Returns with no message when no stop lies beyond this index.
						if (end == null) {
							return;
						}

						int totalTime = 0;
						for (int i = index; i < end; i++) {
							totalTime += autoNoticeEdges.get(i).getRealTime();
						}
						nextNodeIdByTimer = autoNoticeNodes.get(end).nodeId;
						if (isTimerReset) {
							cellHandler.sendEmptyMessageDelayed(0, totalTime
									* 60 * 1000);
						}

						// The current node is itself a transfer point, so the transfer message and
						// sound are used.
						if (exchangeOrEndIndex.contains(index)) {
							{
								sb.append(getString(R.string.cm_auto_notice_txt0_2)
										+ "\n");
								sb.append(station.stationName + "\n");
								sb.append(getString(R.string.cm_auto_notice_txt2_1));
								noticeMsg = sb.toString();
								showNotification(noticeMsg,
										VOICE_EXCHANGE_ARRIVING);
								noticeBgColor = getResources().getColor(
										R.color.cm_notice_green);
								for (CMCellNoticeListener l : cellNoticeListeners) {
									l.onExchangeOrDestinationArraving(
											currentNodeId, noticeMsg);
								}
							}
						} else {
							{
								// Next stop is the destination, so a different leading line is
								// chosen; this branch informs listeners only and posts no
								// notification.
								if (nextNodeIdByTimer == autoNoticeNodes.get(
										autoNoticeNodes.size() - 1).nodeId) {
									sb.append(getString(R.string.cm_auto_notice_txt0_1)
											+ "\n");
								} else {
									sb.append(getString(R.string.cm_auto_notice_txt0_0)
											+ "\n");
								}
								sb.append(metro.stations
										.get(metro.nodes.get(nextNodeIdByTimer).stationId).stationName
										+ "\n");
								sb.append(getString(
										R.string.cm_auto_notice_txt2_0,
										end - index, totalTime));
								noticeMsg = sb.toString();
								noticeBgColor = getResources().getColor(
										R.color.cm_notice_blue);
								for (CMCellNoticeListener l : cellNoticeListeners) {
									l.onNormalStationArraving(currentNodeId,
											nextNodeIdByTimer, noticeMsg);
								}
							}
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Unregisters the listener first so no cell callback runs during teardown; cancelMarkingLine
	 * also renames any database in progress.
	 */
	@Override
	public void onDestroy() {
		// 取消注册
		if (phoneStateListener != null && telephonyManager != null) {
			telephonyManager.listen(phoneStateListener,
					PhoneStateListener.LISTEN_NONE);
		}
		cancelAutoNotice();
		cancelMarkingLine();
		if (cellNoticeListeners != null) {
			cellNoticeListeners.clear();
		}
		if (cellHandler != null) {
			cellHandler.removeMessages(0);
		}
		if (netCellHandler != null) {
			netCellHandler.removeMessages(0);
		}
		stopRecordAudio();
		if (dbCell != null) {
			dbCell.close();
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}

	/**
	 * Picks the station's node on the marked line; if none matches, the previous currentNodeId is
	 * kept. The 10-second audio clip is named after the same time as the cellMain row, which pairs
	 * the two.
	 */
	public void markStation(CMData.Metro.Station station) {
		CellInfo cellInfo = getCellInfo(telephonyManager.getCellLocation());
		for (CMData.Metro.Node node : station.getAllNodes()) {
			if (node.lineId == currentLineId) {
				currentNodeId = node.nodeId;
				break;
			}
		}
		long time = recordCell(cellInfo);
		startRecordAudio(time);
	}

	/**
	 * Any running recording is stopped first. The setters go source, format, encoder, file, the
	 * order MediaRecorder needs before prepare; on failure the flag stays false, so
	 * stopRecordAudio skips this recorder.
	 */
	private void startRecordAudio(long time) {
		stopRecordAudio();
		mediaRecorder = new MediaRecorder();
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
		mediaRecorder.setOutputFile(getCurrentMarkingRoot() + time + ".amr");
		try {
			mediaRecorder.prepare();
			mediaRecorder.start();
			isRecordindAudio = true;
			audioRecordHandler.sendEmptyMessageDelayed(0, 10000);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Guarded by the flag, so calling it with nothing recording is harmless; it also drops the
	 * pending 10-second stop.
	 */
	private void stopRecordAudio() {
		if (isRecordindAudio) {
			mediaRecorder.stop();
			mediaRecorder.release();
			mediaRecorder = null;
			isRecordindAudio = false;
			audioRecordHandler.removeMessages(0);
		}
	}

	/**
	 * Opens the database lazily and runs CREATE IF NOT EXISTS on every call. A null cell stores 0
	 * for both ids. Returns the time key used for the rows.
	 */
	private long recordCell(CellInfo cellInfo) {
		if (dbCell == null) {
			dbCell = openOrCreateDatabase(getCurrentMarkingRoot() + "cellSqlite",
					SQLiteDatabase.OPEN_READWRITE, null);
		}
		dbCell.execSQL(CREATE_TABLE_IF_NOT_EXITS_CELL_MAIN);
		dbCell.execSQL(CREATE_TABLE_IF_NOT_EXITS_CELL_NEIGHBOR);
		ContentValues cv = new ContentValues();
		long time = System.currentTimeMillis();
		cv.put("nodeId", currentNodeId);
		cv.put("time", time);
		if (cellInfo == null) {
			cv.put("cellId", 0);
			cv.put("networkId", 0);
		} else {
			cv.put("cellId", cellInfo.getCellId());
			cv.put("networkId", cellInfo.getNetworkId());
		}
		dbCell.insert("cellMain", null, cv);
		if (cellInfo != null && cellInfo.getNeighboringCellInfos() != null) {
			for (CellInfo ci : cellInfo.getNeighboringCellInfos()) {
				cv.clear();
				cv.put("time", time);
				cv.put("neighborCellId", ci.getCellId());
				cv.put("neighborNetworkId", ci.getNetworkId());
				cv.put("neighborRssi", ci.getRssi());
				dbCell.insert("cellNeighbor", null, cv);
			}
		}
		return time;
	}

	/**
	 * The cast decides the type: a CDMA location fails the GSM cast and falls to the CDMA try; a
	 * null location fails on the getter calls in both, so null is returned. The serving cell's
	 * rssi is always 0.
	 */
	private CellInfo getCellInfo(CellLocation cellLocation) {
		try { // gsm
			GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
			return new CellInfo(gsmCellLocation.getCid(),
					gsmCellLocation.getLac(), 0,
					getNeighboringCellInfos(telephonyManager));
		} catch (Exception e1) {
			try { // cdma
				CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cellLocation;
				return new CellInfo(cdmaCellLocation.getBaseStationId(),
						cdmaCellLocation.getNetworkId(), 0,
						getNeighboringCellInfos(telephonyManager));
			} catch (Exception e) {
				System.err.println("neither GSM nor CDMA??!!!!!");
				return null;
			}
		}
	}

	/**
	 * Returns null rather than an empty list when the phone reports no neighbors; entries failing
	 * isAvailable are dropped, so the result may still be empty.
	 */
	private ArrayList<CellInfo> getNeighboringCellInfos(TelephonyManager tm) {
		List<NeighboringCellInfo> list = tm.getNeighboringCellInfo();
		if (list == null || list.isEmpty()) {
			return null;
		}
		ArrayList<CellInfo> result = new ArrayList<CMService.CellInfo>();
		for (NeighboringCellInfo nci : list) {
			CellInfo cellInfo = new CellInfo(nci.getCid(), nci.getLac(),
					nci.getRssi(), null);
			if (cellInfo.isAvailable()) {
				result.add(cellInfo);
			}
		}
		return result;
	}

	/**
	 * Uses the same id 7 as showNotification, so it removes the latest announcement.
	 */
	public void dismissNotification() {
		notificationManager.cancel(7);
	}

	/**
	 * Lights and unlocks the screen, posts notification 7 (replacing the previous one) that opens
	 * the cover activity, optionally plays the sound and finally opens the dialog with the same
	 * HTML text.
	 */
	public void showNotification(String msg, String voiceName) {
		TCUtil.lightScreenAndUnlock(getApplicationContext());
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClass(getApplicationContext(), CMCoverActivity.class);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				getApplicationContext())
				.setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_ALL)
				.setContentTitle("地铁通报站").setContentText(Html.fromHtml(msg))
				.setSmallIcon(R.drawable.cm_icon)
				.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, intent, 0));
		Notification notification = builder.build();
		notificationManager.notify(7, notification);

		if (isCellNoticeWithVoice(this)) {
			// One MediaPlayer is reused; reset() returns it to the idle state that setDataSource
			// requires.
			if(mediaPlayer == null){
				mediaPlayer = new MediaPlayer();
				audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
				mediaPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								audioManager.abandonAudioFocus(null);
							}
						});
			}else if(mediaPlayer.isPlaying()){
				mediaPlayer.stop();
			}
			mediaPlayer.reset();
			try {
				// 从assets中读取提示音
				AssetFileDescriptor afd = getAssets().openFd(voiceName);
				mediaPlayer.setDataSource(afd.getFileDescriptor(),
						afd.getStartOffset(), afd.getLength());
				afd.close();

				// Transient focus is requested before playback and given up in the completion
				// listener.
				audioManager
						.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
								AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
				mediaPlayer.prepare();
				mediaPlayer.start();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		// NEW_TASK is needed because the activity is started from a Service context.
		startActivity(new Intent(getApplicationContext(),
				CMCellNoticeDialogActivity.class).addFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(
				"KEY_CONTENT", msg));
	}

	/**
	 * Gives up audio focus here too, since a stopped player never calls the completion listener.
	 */
	public void stopVoice() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
			audioManager.abandonAudioFocus(null);
		}
	}
}
