/*
 * Loads one metro system's data from a per-metro SQLite file into in-memory maps, and keeps a few
 * flags in shared preferences. A lazily created singleton holds the Context set by initContext,
 * which must run before any preference or database method. getMetro reads the stored metro id and
 * rebuilds the inner Metro object whenever that id differs from the cached one. The Metro
 * constructor checks the schema and reads the METROS row. It then loads nodes, stations, lines,
 * edges and destinations in that order, because Line and Edge constructors look up already-loaded
 * nodes and lines. Nested types reach back into the enclosing Metro's maps, and Node carries
 * mutable search state.
 */
package com.tc.cm;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.ImageView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.tc.TCUtil;
import com.tc.view.TCImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CMData {

	private static final boolean IS_TEST = false;
	
	public static final String TC_SERVER = "https://service.metroguide.example/";
	public static final String TC_SERVER_COMMENTSVCS = TC_SERVER + "commentsvcs/";
	public static final String TC_SERVER_BUSINESSSVCS = TC_SERVER + "businesssvcs/";
	public static final String TC_SERVER_RESTSVCS = TC_SERVER + "restsvcs/";
	public static final String TC_B2B_SERVER = "http://b2b.metroguide.example/";
	public static final String TC_B2B_SERVER_S = "https://b2b.metroguide.example/";
	public static final String TC_B2B_UPDATE_BAIDU_ID = "http://b2b.metroguide.example/apis/tokyo/updatebaiduid/";

	/**
	 * Like the per-metro paths below, this appends directly onto appFileRoot and adds no separator
	 * of its own.
	 */
	public static final String CM_USER_DB_ROOT = CMApplication.appFileRoot
			+ "user";
	public static final String CM_SHARE_PREFERENCE = "CMBJ_SHARE_PREFERENCE";
	/**
	 * Appending the version name gives each app version its own key, so after an upgrade the
	 * lookup misses and isFristInstall falls back to its default of true.
	 */
	private static final String KEY_IS_FIRST_INSTALL = "KEY_IS_FIRST_INSTALL"
			+ CMApplication.appVersionName;
	private static final String KEY_CURRENT_METRO_ID = "KEY_CURRENT_METRO_ID";
	private static final String KEY_IS_NEWS_VISIT = "KEY_IS_NEWS_VISIT";


	private Context context;

	public static final int BMAP_ONE_POI_LEVEL = 18;
	
	public static final int METRO_TOKYO_ID = 27;
	
	private static boolean _isUsing2X = Math.min(CMApplication.screenWidth,
			CMApplication.screenHeight) > 512;

	/**
	 * The instance starts without a Context; every preference and database method dereferences the
	 * one set by initContext.
	 */
	public static CMData getInstance() {
		if (cmData == null) {
			cmData = new CMData();
		}
		return cmData;
	}

	/**
	 * Public backing field for getInstance; assigning it directly replaces or clears the shared
	 * instance.
	 */
	public static CMData cmData;

	public void initContext(Context context) {
		this.context = context;
	}

	/*
	 * 首次安装和更新时都算首次安装
	 */
	public boolean isFristInstall(boolean saveState) {
		// The value is read before any write, so the first call with saveState true still returns
		// true and every later call returns false.
		boolean result = false;
		SharedPreferences sp = context.getSharedPreferences(CM_SHARE_PREFERENCE,
				Context.MODE_PRIVATE);
		result = sp.getBoolean(KEY_IS_FIRST_INSTALL, true);
		if (saveState) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean(KEY_IS_FIRST_INSTALL, false);
			editor.commit();
		}
		return result;
	}

	public int getCurrentMetroId() {
		SharedPreferences sp = context.getSharedPreferences(CM_SHARE_PREFERENCE,
				Context.MODE_PRIVATE);
		// Defaults to 0 when never set, so getMetro then tries to load metro 0.
		return sp.getInt(KEY_CURRENT_METRO_ID, 0);
	}

	public boolean isNewsVisit() {
		SharedPreferences sp = context.getSharedPreferences(CM_SHARE_PREFERENCE,
				Context.MODE_PRIVATE);
		return sp.getBoolean(KEY_IS_NEWS_VISIT, false);
	}

	public void setNewsVisit() {
		SharedPreferences sp = context.getSharedPreferences(CM_SHARE_PREFERENCE,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(KEY_IS_NEWS_VISIT, true);
		editor.commit();
	}

	/**
	 * commit writes synchronously, so a getCurrentMetroId call made right after, as in getMetro's
	 * recovery path, already sees the new id.
	 */
	public void setCurrentMetroId(int metroId) {
		SharedPreferences sp = context.getSharedPreferences(CM_SHARE_PREFERENCE,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(KEY_CURRENT_METRO_ID, metroId);
		editor.commit();
	}

	/**
	 * Cache of the last successfully built Metro; getMetro compares its metroAppId with the stored
	 * id to decide whether to rebuild.
	 */
	private Metro metro;

	/**
	 * When the constructor fails, the old cached metro is still referenced, because the assignment
	 * never happened. Example: metro 5 is loaded and the stored id becomes 9 with no database. The
	 * stored id, push tag and operations notice are set back to 5, this call returns null, and the
	 * next call rebuilds metro 5. With no previous metro, the id is reset to 0.
	 */
	public Metro getMetro() {
		int metroId = getCurrentMetroId();
		if (metro == null || metro.metroAppId != metroId) {
			try {
				metro = new Metro(metroId);
			} catch (Exception e) {
				if (metro != null) {
					setCurrentMetroId(metro.metroAppId);
					CMApplication.setBPushTag(context, metro.metroAppId);
					CMOperationsNotice.getInstance().setCurrentMetroId(metro.metroAppId);
					CMOperationsNotice.getInstance().refresh(null);
				} else {
					CMApplication.setBPushTag(context, 0);
					setCurrentMetroId(0);
				}
				metro = null;
			}
		}
		return metro;
	}

	/**
	 * 更换了地铁的元数据库后，刷新metro
	 */
	public void refreshMetroData() {
		// Clearing the cache forces getMetro to rebuild even when the stored id has not changed.
		metro = null;
		getMetro();
	}

	/**
	 * Inner rather than static class, so its methods use the enclosing CMData's context;
	 * constructing it opens and closes the metro database.
	 */
	public class Metro {

		public final int metroAppId;
		public final String cityName;
		public final int mapWidth;
		public final int mapHeight;
		public final int nbOfLines;
		public final double googleCenterLat;
		public final double googleCenterLong;
		public final double googleSpanLat;
		public final double googleSpanLong;
		/**
		 * Bounding box of the city. It starts as center plus or minus half the span, then the
		 * constructor overwrites it with the corners converted to Baidu coordinates.
		 */
		private double minBaiduLat;
		private double minBaiduLong;
		private double maxBaiduLat;
		private double maxBaiduLong;
		public final boolean isCMCellNoticeSupport;
		public final boolean isUCCellNoticeSupport;
		public final int adId;
		public final boolean isOutsideChina;

		/*** 票务信息 ***/
		// 交通卡的名称
		public final String cardName;
		// 本地货币名称
		public final String currency;

		public final int poiVersion;
		public final int packageVersion;

		// 元数据地图瓦片格式：true是jpg或未知，false是png
		public final boolean isTileJpgOrPng;

		/**
		 * Filled by the select methods during construction: nodes by nodeId, stations by
		 * stationId, lines by lineId, edges by directed start/end key, and destinations as destId
		 * to destName. A duplicate key keeps the last row read.
		 */
		public Map<Integer, Node> nodes;
		public Map<Integer, Station> stations;
		public Map<Integer, Line> lines;
		public Map<EdgeKey, Metro.Edge> edges;
		public Map<Integer, String> destinations;

		/**
		 * Fails with an exception when the database file is missing, the schema lacks nextNodeId,
		 * no METROS row matches, or any required table fails to load. The catch closes the cursor
		 * and database, then rethrows.
		 */
		public Metro(int metroAppId) throws Exception {
			this.metroAppId = metroAppId;

			SQLiteDatabase database = getMetroSQLite();
			if (database == null) {
				throw new Exception(String.format(
						"MetroId_%1$d's database does not exist!", metroAppId));
			}
			Cursor cursor = null;

			try {
				// LIMIT 0 returns no rows but still exposes the column list, so the schema check
				// costs no data read.
				cursor = database.rawQuery(
						"SELECT * FROM LINESTATIONDEST LIMIT 0", null);
				if (cursor.getColumnIndex("nextNodeId") == -1)
					throw new Exception(String.format(
							"MetroId_%1$d's database is old!!"
									+ "Pelease update data", metroAppId));
				cursor.close();

				cursor = database.rawQuery(
						"SELECT * FROM METROS WHERE metroAppId = " + metroAppId,
						null);
				// moveToFirst on an empty result leaves the cursor after the last row; that case
				// is the missing-metro error below.
				cursor.moveToFirst();
				if (cursor.isAfterLast()) {
					throw new Exception(String.format(
							"Select metroId_%1$d's int table METROS failed!",
							metroAppId));
				}

				cityName = cursor.getString(cursor
						.getColumnIndexOrThrow("cityName"));
				// 元数据库中地铁图的宽度和高度都是实际的一半
				mapWidth = cursor
						.getInt(cursor.getColumnIndexOrThrow("mapWidth"))
						* 2;
				mapHeight = cursor
						.getInt(cursor.getColumnIndexOrThrow("mapHeight"))
						* 2;
				nbOfLines = cursor.getInt(cursor
						.getColumnIndexOrThrow("nbOfLines"));
				googleCenterLat = cursor.getDouble(cursor
						.getColumnIndexOrThrow("googleCenterLat"));
				googleCenterLong = cursor.getDouble(cursor
						.getColumnIndexOrThrow("googleCenterLong"));
				googleSpanLat = cursor.getDouble(cursor
						.getColumnIndexOrThrow("googleSpanLat"));
				googleSpanLong = cursor.getDouble(cursor
						.getColumnIndexOrThrow("googleSpanLong"));

				// Example: a center latitude of 35.68 with a span of 0.4 gives 35.48 to 35.88
				// before conversion.
				minBaiduLat = googleCenterLat - googleSpanLat / 2;
				minBaiduLong = googleCenterLong - googleSpanLong / 2;
				maxBaiduLat = googleCenterLat + googleSpanLat / 2;
				maxBaiduLong = googleCenterLong + googleSpanLong / 2;

				// Only the two corners are converted from COMMON to Baidu coordinates, so
				// isBaiduLoactionInThisCity compares against an axis-aligned box between the
				// converted corners.
				CoordinateConverter converter = new CoordinateConverter();
				converter.from(CoordinateConverter.CoordType.COMMON);
				converter.coord(new LatLng(minBaiduLat, minBaiduLong));
				LatLng minLatLng = converter.convert();
				converter.coord(new LatLng(maxBaiduLat, maxBaiduLong));
				LatLng maxLatLng = converter.convert();
				minBaiduLat = minLatLng.latitude;
				minBaiduLong = minLatLng.longitude;
				maxBaiduLat = maxLatLng.latitude;
				maxBaiduLong = maxLatLng.longitude;

				adId = cursor.getInt(cursor.getColumnIndexOrThrow("adId"));
				isOutsideChina = cursor.getInt(cursor
						.getColumnIndexOrThrow("isOutsideChina")) == 1;
				cardName = cursor.getString(cursor
						.getColumnIndexOrThrow("cardName"));
				currency = cursor.getString(cursor
						.getColumnIndexOrThrow("currency"));
				poiVersion = cursor
						.getInt(cursor.getColumnIndexOrThrow("poiVersion"));
				// Each select method assigns its own query to its parameter, so this local cursor
				// keeps referring to the METROS cursor closed here.
				cursor.close();

				// Order matters: Line's constructor filters the nodes map, and Edge's constructor
				// reads both lines and nodes. selectNodes must therefore precede selectLines,
				// which must precede selectEdges.
				selectNodes(database, cursor);
				selectStations(database, cursor);
				selectLines(database, cursor);
				selectEdges(database, cursor);
				selectDestinations(database, cursor);

				// Everything after this uses only in-memory maps and plain files; later getters
				// reopen the database through getMetroSQLite.
				database.close();

				// CM和UC是否可作CELL打折提示
				boolean result = false;
				// True as soon as any edge has a nonzero first cell id, and the loop stops there;
				// an empty edges map leaves it false. The second loop does the same for the second
				// cell id.
				Iterator<Map.Entry<EdgeKey, Edge>> iterator = edges.entrySet()
						.iterator();
				while (iterator.hasNext()) {
					Edge edge = iterator.next().getValue();
					result |= (edge.cellIds[0] != 0);
					if (result)
						break;
				}
				isCMCellNoticeSupport = result;

				result = false;
				iterator = edges.entrySet().iterator();
				while (iterator.hasNext()) {
					Edge edge = iterator.next().getValue();
					result |= (edge.cellIds[1] != 0);
					if (result)
						break;
				}
				isUCCellNoticeSupport = result;

				// 地铁版本号
				String timestamp = TCUtil.file2String(CMApplication.appFileRoot
						+ metroAppId + "/timestamp");
				if (!TextUtils.isEmpty(timestamp))
					packageVersion = Integer.parseInt(timestamp.trim());
				else
					packageVersion = 0;

				// Any tile whose second dot-separated piece equals "png", ignoring case, makes the
				// flag false. For ["a.jpg","b.png"] the loop stops at b.png with false. An empty
				// or absent directory gives true. Only the second piece is checked, so "a.b.png"
				// yields "b".
				String[] files = new File(getTilesRoot()).list();
				if (files != null && files.length > 0) {
					boolean result1 = true;
					for (String fileNameWithSuffix : files) {
						String[] pics = fileNameWithSuffix.split("\\.");
						if ("PNG".equalsIgnoreCase(pics[1])) {
							result1 = false;
							break;
						}
					}
					isTileJpgOrPng = result1;
				} else {
					isTileJpgOrPng = true;
				}
			} catch (Exception e) {
				if (cursor != null && !cursor.isClosed())
					cursor.close();
				database.close();
				e.printStackTrace();
				
				throw e;
			}
		}

		/**
		 * Checks for the file first because openOrCreateDatabase would otherwise create an empty
		 * database. Each call returns a new handle that the caller must close, or null.
		 */
		public SQLiteDatabase getMetroSQLite() {
			String path = CMApplication.appFileRoot + metroAppId
					+ "/Metro.sqlite";
			if (TCUtil.isFileExist(path)) {
				SQLiteDatabase metroSQLite = context.openOrCreateDatabase(path,
						Context.MODE_PRIVATE, null);
				return metroSQLite;
			}
			return null;
		}

		private void selectNodes(SQLiteDatabase database, Cursor cursor)
				throws Exception {
			try {
				// The query text comes from a string resource formatted with the table name; the
				// same pattern is used for every table load below.
				cursor = database.rawQuery(
						context.getString(R.string.tc_db_select_all, "NODES"),
						null);
				nodes = new HashMap<Integer, Node>();
				while (cursor.moveToNext()) {
					Node node = new Node(cursor);
					nodes.put(node.nodeId, node);
				}
				cursor.close();
			} catch (Exception e) {
				// The original exception is dropped; callers see only this generic message.
				if (nodes != null) {
					nodes.clear();
					nodes = null;
				}
				throw new Exception("Select NODES failed!");
			}
		}

		/**
		 * Runs in three phases. LINESTATIONDEST rows go into a temporary list, and failure aborts.
		 * POIS go into a temporary map, and failure only leaves it null. STATIONS rows are then
		 * built, each filtering the list for itself and resolving exit POIs through the map.
		 */
		private void selectStations(SQLiteDatabase database, Cursor cursor)
				throws Exception {

			ArrayList<LineStationDest> lineStationDests = null;
			Map<Integer, Poi> pois = null;

			try {
				cursor = database.rawQuery(context.getString(
						R.string.tc_db_select_all, "LINESTATIONDEST"), null);
				lineStationDests = new ArrayList<LineStationDest>();
				while (cursor.moveToNext()) {
					lineStationDests.add(new LineStationDest(cursor));
				}
				cursor.close();
				cursor = null;
			} catch (Exception e) {
				if (lineStationDests != null) {
					lineStationDests.clear();
				}
				throw new Exception("Select LINESTATIONDEST failed!");
			}

			try {
				cursor = database.rawQuery(
						context.getString(R.string.tc_db_select_all, "POIS"),
						null);
				pois = new HashMap<Integer, Poi>();
				while (cursor.moveToNext()) {
					Poi poi = new Poi(cursor);
					pois.put(poi.poiId, poi);
				}
				cursor.close();
				cursor = null;
			} catch (Exception e) {
				// This failure is not rethrown, so station loading continues with pois null.
				if (pois != null) {
					pois.clear();
					pois = null;
				}
			}

			try {
				cursor = database.rawQuery(context.getString(
						R.string.tc_db_select_all, "STATIONS"), null);
				stations = new HashMap<Integer, Station>();
				while (cursor.moveToNext()) {
					Station station = new Station(database, cursor,
							lineStationDests, pois);
					stations.put(station.stationId, station);
				}
				if (pois != null) {
					pois.clear();
				}
				// Clearing the shared list leaves each Station's own filtered list intact, since
				// those lists hold their own references to the same objects.
				lineStationDests.clear();
				cursor.close();
				cursor = null;
			} catch (Exception e) {
				if (stations != null) {
					stations.clear();
					stations = null;
				}
				if (pois != null) {
					pois.clear();
				}
				throw new Exception("Select STATIONS failed!");
			}
		}

		/**
		 * Must run after selectNodes, because each Line builds its node list from the nodes map.
		 */
		private void selectLines(SQLiteDatabase database, Cursor cursor)
				throws Exception {
			try {
				cursor = database.rawQuery(
						context.getString(R.string.tc_db_select_all, "LINES"),
						null);
				lines = new HashMap<Integer, Line>();
				while (cursor.moveToNext()) {
					Line line = new Line(cursor);
					lines.put(line.lineId, line);
				}
				cursor.close();
			} catch (Exception e) {
				if (lines != null) {
					lines.clear();
					lines = null;
				}
				throw new Exception("Select LINES failed!");
			}
		}

		/**
		 * An edge whose node, or that node's line, is absent from the maps throws
		 * NullPointerException in the Edge constructor. That surfaces here as "Select EDGES
		 * failed!".
		 */
		private void selectEdges(SQLiteDatabase database, Cursor cursor)
				throws Exception {
			try {
				cursor = database.rawQuery(
						context.getString(R.string.tc_db_select_all, "EDGES"),
						null);
				edges = new HashMap<EdgeKey, Edge>();
				while (cursor.moveToNext()) {
					Edge edge = new Edge(cursor);
					edges.put(edge.getEdgeKey(), edge);
				}
				cursor.close();
			} catch (Exception e) {
				if (edges != null) {
					edges.clear();
					edges = null;
				}
				throw new Exception("Select EDGES failed!");
			}
		}

		private void selectDestinations(SQLiteDatabase database,
				Cursor cursor) throws Exception {
			try {
				cursor = database.rawQuery(context.getString(
						R.string.tc_db_select_all, "DESTINATIONS"), null);
				destinations = new HashMap<Integer, String>();
				while (cursor.moveToNext()) {
					destinations.put(cursor.getInt(cursor
							.getColumnIndexOrThrow("destId")), cursor
							.getString(cursor
									.getColumnIndexOrThrow("destName")));
				}
				cursor.close();
			} catch (Exception e) {
				if (destinations != null) {
					destinations.clear();
					destinations = null;
				}
				throw new Exception("Select DESTINATIONS failed!");
			}
		}

		public String getMetroRoot() {
			return CMApplication.appFileRoot + metroAppId + "/";
		}

		public String getTilesRoot() {
			return CMApplication.appFileRoot + metroAppId + "/Tiles/";
		}

		/**
		 * Looks up the application-level bitmap cache by file path. On a miss it decodes the file,
		 * and it caches only non-null results, so a missing file is retried on every call. The
		 * application context must be a CMApplication for the cast.
		 */
		private Bitmap getRawBitmap(String filePath) {
			Bitmap bitmap = null;
			CMApplication context = (CMApplication) CMData.this.context
					.getApplicationContext();
			bitmap = context.getTCBitmap(filePath);
			if (bitmap == null) {
				bitmap = TCUtil.getBitmap(filePath, 0, 0);
				if (bitmap != null) {
					context.putTCBitmap(filePath, bitmap);
				}
			}
			return bitmap;
		}

		public Bitmap getLineDot(int lineId) {
			return getRawBitmap(getMetroRoot() + "images/dot" + lineId
					+ (_isUsing2X ? "@2x.png" : ".png"));
		}

		// 获取标记线路图标
		public Bitmap getLinePin(int lineId) {
			return getRawBitmap(getMetroRoot() + "images/pin" + lineId
					+ (_isUsing2X ? "@2x.png" : ".png"));
		}

		public Bitmap getLineIcon(int lineId) {
			return getRawBitmap(getMetroRoot() + "images/" + lineId
					+ (_isUsing2X ? "@2x.png" : ".png"));
		}

		@Deprecated
		public Bitmap getLineSmallIcon(int lineId) {
			return getRawBitmap(getMetroRoot() + "images/" + lineId
					+ (_isUsing2X ? "small@2x.png" : "small.png"));
		}

		/**
		 * Height is fixed at 24dp and width keeps the bitmap's aspect ratio. A 120x40 bitmap with
		 * a 72px height gives a width of 216. A null bitmap gives a square. A corner radius of
		 * half the height rounds the ends fully. The view must already have layout params.
		 */
		public void setLineIconImageView(TCImageView imageView, int lineId) {
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			Bitmap bitmap = getLineIcon(lineId);
			imageView.setImageBitmap(bitmap);
			final int maxHeight = TCUtil.dp2px(context, 24.0);
			imageView.getLayoutParams().height = maxHeight;
			imageView.getLayoutParams().width = (int) ((bitmap == null) ? maxHeight
					: (1.0 * bitmap.getWidth() / bitmap.getHeight() * maxHeight));
			imageView.setCornerRadius(maxHeight / 2);
		}

		/**
		 * Same sizing at 15dp; it also loads the regular line icon, not the small variant.
		 */
		public void setLineSmallIconImageView(TCImageView imageView, int lineId) {
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			Bitmap bitmap = getLineIcon(lineId);
			imageView.setImageBitmap(bitmap);
			final int maxHeight = TCUtil.dp2px(context, 15.0);
			imageView.getLayoutParams().height = maxHeight;
			imageView.getLayoutParams().width = (int) ((bitmap == null) ? maxHeight
					: (1.0 * bitmap.getWidth() / bitmap.getHeight() * maxHeight));
			imageView.setCornerRadius(maxHeight / 2);
		}

		/**
		 * Inclusive bounds against the converted box, so the input must already be in Baidu
		 * coordinates.
		 */
		public boolean isBaiduLoactionInThisCity(double latitude,
				double longitude) {
			if (latitude >= minBaiduLat && latitude <= maxBaiduLat
					&& longitude >= minBaiduLong && longitude <= maxBaiduLong) {
				return true;
			}
			return false;
		}

		/**
		 * Iterates the stations of CMData's cached metro rather than this object's own map.
		 * isBaidu picks which coordinate pair to measure. Ties keep the first station met, and an
		 * empty map returns null.
		 */
		public Station getNearestStation(double latitude, double longitude,
				boolean isBaidu) {
			Station station = null;
			double distanceMin = Double.MAX_VALUE;
			double distance, lat, lon;
			Iterator<Map.Entry<Integer, Station>> iterator = CMData.this.metro.stations
					.entrySet().iterator();
			while (iterator.hasNext()) {
				Station current = iterator.next().getValue();
				if (isBaidu) {
					lat = current.stationBaiduLat;
					lon = current.stationBaiduLong;
				} else {
					lat = current.stationLat;
					lon = current.stationLong;
				}
				distance = TCUtil.getDistance(latitude, longitude, lat, lon);
				if (distance < distanceMin) {
					distanceMin = distance;
					station = current;
				}
			}
			return station;
		}

		public ArrayList<Line> getLineArray() {
			ArrayList<Line> lineArray = new ArrayList<CMData.Metro.Line>();
			Iterator<Map.Entry<Integer, Line>> iterator = lines.entrySet()
					.iterator();
			while (iterator.hasNext()) {
				lineArray.add(iterator.next().getValue());
			}
			Collections.sort(lineArray, new Comparator<Line>() {

				@Override
				public int compare(Line lhs, Line rhs) {
					if (lhs.lineId > rhs.lineId) {
						return 1;
					} else if (lhs.lineId < rhs.lineId) {
						return -1;
					} else {
						return 0;
					}
				}
			});

			Collections.sort(lineArray, new Comparator<Line>() {

				@Override
				public int compare(Line lhs, Line rhs) {
					if (lhs.priority > rhs.priority) {
						return -1;
					} else if (lhs.priority < rhs.priority) {
						return 1;
					} else {
						return 0;
					}
				}
			});
			return lineArray;
		}

		// 两站之间的票价和交通卡票价
		public float[] getRates(int fromId, int toId) {
			SQLiteDatabase database = getMetroSQLite();
			if (database != null) {
				String sql = "SELECT rate,cardRate FROM RATES WHERE "
						+ "(stationId1 = %1$d AND stationId2 = %2$d) OR "
						+ "(stationId1 = %3$d AND stationId2 = %4$d)";
				sql = String.format(sql, fromId, toId, toId, fromId);
				Cursor cursor = database.rawQuery(sql, null);
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					float rate = cursor.getFloat(cursor.getColumnIndex("rate"));
					float cardRate = cursor.getFloat(cursor
							.getColumnIndex("cardRate"));
					cursor.close();
					if (rate == 0) {
						database.close();
						return null;
					} else if (cardRate == 0) {
						database.close();
						return new float[] { rate };
					} else {
						database.close();
						return new float[] { rate, cardRate };
					}
				} else {
					cursor.close();
					database.close();
				}
			}
			return null;
		}

		// 出租车汇费和距离信息
		public Spanned getTaxiInfo(int fromId, int toId) {
			SQLiteDatabase database = getMetroSQLite();
			if (database != null) {
				String sql = "SELECT taxi,driveDistance FROM RATES WHERE "
						+ "(stationId1 = %1$d AND stationId2 = %2$d) OR "
						+ "(stationId1 = %3$d AND stationId2 = %4$d)";
				sql = String.format(sql, fromId, toId, toId, fromId);
				Cursor cursor = database.rawQuery(sql, null);
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					float taxi = cursor.getFloat(cursor
							.getColumnIndex("taxi"));
					float driveDistance = cursor.getFloat(cursor
							.getColumnIndex("driveDistance"));
					cursor.close();
					if (taxi == 0) {
						database.close();
						return null;
					} else {
						database.close();
						return Html
								.fromHtml(context
										.getString(R.string.cm_route_taxi_info_format,
												TCUtil.getDecimal(driveDistance / 1000),
												TCUtil.getDecimal(taxi)));
					}
				} else {
					cursor.close();
					database.close();
				}
			}
			return null;
		}

		// 返回元数据地图瓦片的前缀
		public String getTilesPrefix() {
			return "metro";
		}

		/**
		 * Built only during station loading; Exit looks these up by poiId.
		 */
		public class Poi {
			public final int poiId;
			public final String poiName;

			public Poi(Cursor cursor) {
				poiId = cursor.getInt(cursor.getColumnIndex("poiId"));
				poiName = cursor.getString(cursor.getColumnIndex("poiName"));
			}
		}

		/**
		 * Must be constructed after nodes is loaded. lineNodes holds this line's nodes sorted by
		 * indexPosition, so its first and last entries are the line's ends.
		 */
		public class Line {
			public final int lineId;
			public final String lineName;
			public final int nbOfStations;
			public final boolean isLoop;
			public final int priority;
			public final boolean isAirport;
			public final ArrayList<Node> lineNodes;

			public Line(Cursor cursor) {
				lineId = cursor.getInt(cursor.getColumnIndexOrThrow("lineId"));
				lineName = cursor.getString(cursor
						.getColumnIndexOrThrow("lineName"));
				nbOfStations = cursor.getInt(cursor
						.getColumnIndexOrThrow("nbOfStations"));
				isLoop = cursor.getInt(cursor.getColumnIndexOrThrow("isLoop")) == 1;
				isAirport = cursor.getInt(cursor
						.getColumnIndexOrThrow("isAirport")) == 1;
				priority = cursor
						.getInt(cursor.getColumnIndexOrThrow("priority"));
				lineNodes = new ArrayList<Node>();
				Iterator<Map.Entry<Integer, Node>> iterator = nodes.entrySet()
						.iterator();
				while (iterator.hasNext()) {
					Node node = iterator.next().getValue();
					if (node.lineId == lineId) {
						lineNodes.add(node);
					}
				}
				Collections.sort(lineNodes, new Comparator<Node>() {
					@Override
					public int compare(Node lhs, Node rhs) {
						if (lhs.indexPosition > rhs.indexPosition) {
							return 1;
						} else if (lhs.indexPosition < rhs.indexPosition) {
							return -1;
						} else {
							return 0;
						}
					}
				});
			}

			/**
			 * Throws IndexOutOfBoundsException when no node belongs to this line; getEndStation
			 * behaves the same.
			 */
			public Station getStartStation() {
				return Metro.this.stations.get(lineNodes.get(0).stationId);
			}

			public Station getEndStation() {
				return Metro.this.stations.get(lineNodes.get(lineNodes.size() - 1).stationId);
			}
		}

		public class Node implements Comparable<Node> {

			public static final int VIRTUAL_START_NODE_ID = -7;
			public static final int VIRTUAL_END_NODE_ID = -77;

			public final int nodeId;
			public final int indexPosition;
			public final int lineId;
			public final int stationId;
			public final int specialRate;
			public final int specialNode;

			/**
			 * Mutable search state shared through the nodes map, so resetDjisktra must run on
			 * every node before a new search reuses them.
			 */
			public int value;
			public Node preNode;
			
	        public Node(int nodeId, int indexPosition, int lineId,
					int stationId, int specialRate, int specialNode) {
	            this.nodeId = nodeId;
	            this.indexPosition = indexPosition;
	            this.lineId = lineId;
	            this.stationId = stationId;
	            this.specialRate = specialRate;
	            this.specialNode = specialNode;
	            resetDjisktra();
	        }

			public Node(Cursor cursor) {
				nodeId = cursor
						.getInt(cursor.getColumnIndexOrThrow("nodeId"));
				indexPosition = cursor.getInt(cursor
						.getColumnIndexOrThrow("indexPosition"));
				lineId = cursor.getInt(cursor.getColumnIndexOrThrow("lineId"));
				stationId = cursor.getInt(cursor
						.getColumnIndexOrThrow("stationId"));
				specialRate = cursor.getInt(cursor
						.getColumnIndexOrThrow("specialRate"));
				specialNode = cursor.getInt(cursor
						.getColumnIndexOrThrow("specialNode"));
				resetDjisktra();
			}

			public void resetDjisktra() {
				value = Integer.MAX_VALUE;
				preNode = null;
			}

			@Override
			public int compareTo(Node another) {
				// Orders by ascending value so the smallest tentative value comes first; for
				// example, 30 against 45 gives -15.
				return value - another.value;
			}
		}

		public class Edge {

			public Edge(int startNodeId, int endNodeId, int time,
					boolean isSpecial, boolean isTransfer, int[] cellIds) {
				super();
				this.startNodeId = startNodeId;
				this.endNodeId = endNodeId;
				this.time = time;
				this.isSpecial = isSpecial;
				this.isTransfer = isTransfer;
				this.cellIds = cellIds;
			}

			public final int startNodeId;
			public final int endNodeId;
			public final int time;

			public final boolean isSpecial;
			public final boolean isTransfer;

			public final int[] cellIds;

			public Edge(Cursor cursor) {
				startNodeId = cursor.getInt(cursor
						.getColumnIndexOrThrow("startNodeId"));
				endNodeId = cursor.getInt(cursor
						.getColumnIndexOrThrow("endNodeId"));
				// When both endpoints lie on airport lines, 65535 is added. A raw time of 4 is
				// stored as 65539, and getRealTime recovers 4. An edge with only one airport
				// endpoint keeps its raw time.
				int t = cursor.getInt(cursor.getColumnIndexOrThrow("time"));
				if (lines.get(nodes.get(startNodeId).lineId).isAirport
						&& lines.get(nodes.get(endNodeId).lineId).isAirport)
					// 机场线加时间标记
					t += 65535;
				time = t;
				isSpecial = cursor.getInt(cursor
						.getColumnIndexOrThrow("isSpecial")) == 1;
				isTransfer = cursor.getInt(cursor
						.getColumnIndexOrThrow("isTransfer")) == 1;

				// Slot 0 comes from the CM2G column and slot 1 from CU3G; a missing column gives
				// 0. These slots drive the two cell-notice support flags.
				cellIds = new int[2];
				int index = cursor.getColumnIndex("CM2G");
				cellIds[0] = (index == -1) ? 0 : cursor.getInt(index);
				index = cursor.getColumnIndex("CU3G");
				cellIds[1] = (index == -1) ? 0 : cursor.getInt(index);
			}

			private EdgeKey edgeKey;

			public EdgeKey getEdgeKey() {
				if (edgeKey == null) {
					edgeKey = new EdgeKey(startNodeId, endNodeId);
				}
				return edgeKey;
			}
			
			// 获取真实的换乘时间，去除机场线区分标记
			public int getRealTime() {
				if (time > 65535) {
					return time - 65535;
				}
				return time;
			}
		}

		/**
		 * A directional key: (3,7) and (7,3) both hash to 21 but are not equal, so the map keeps
		 * them apart, as it does (1,21).
		 */
		public class EdgeKey {

			public EdgeKey(int startNodeId, int endNodeId) {
				super();
				this.startNodeId = startNodeId;
				this.endNodeId = endNodeId;
			}

			public final int startNodeId;
			public final int endNodeId;

			@Override
			public boolean equals(Object other) {
				boolean result = false;
				if (other instanceof EdgeKey) {
					EdgeKey that = (EdgeKey) other;
					result = (this.startNodeId == that.startNodeId && this.endNodeId == that.endNodeId);
				}
				return result;
			}

			@Override
			public int hashCode() {
				return startNodeId * endNodeId;
			}
		}

		public class Station {

			/**
			 * Half-side of the square hit area around a station dot, in the doubled map
			 * coordinates.
			 */
			public static final int DOT_RADIUS = 40;

			public final int stationId;
			public final String stationName;
			public final String PinYin;
			public final String PinYinInitial;
			public final String firstPinYinInitial;
			public final float dotX;
			public final float dotY;
			public final float btnOriginX;
			public final float btnOriginY;
			public final float btnWidth;
			public final float btnHeight;
			public final double stationLat;
			public final double stationLong;
			public final double stationBaiduLat;
			public final double stationBaiduLong;

			public final String stationNameJP;
			public boolean isFirstInitial;

			public ArrayList<Exit> exits;

			private ArrayList<StationGuide> stationGuides;
			public ArrayList<LineStationDest> stationLineStationDests;
			private ArrayList<Node> stationAllNodes;

			public Station(SQLiteDatabase database, Cursor cursor,
					ArrayList<LineStationDest> lineStationDests,
					Map<Integer, Poi> pois) {
				stationId = cursor.getInt(cursor
						.getColumnIndexOrThrow("stationId"));
				stationName = cursor.getString(cursor
						.getColumnIndexOrThrow("stationName"));
				PinYin = cursor
						.getString(cursor.getColumnIndexOrThrow("PinYin"));
				PinYinInitial = cursor.getString(cursor
						.getColumnIndexOrThrow("PinYinInitial"));
				if (!TextUtils.isEmpty(PinYinInitial)) {
					// The random fallback is drawn anew on each load, so a station without an
					// initial may fall under a different letter each time.
					firstPinYinInitial = String.valueOf(PinYinInitial
							.toUpperCase().charAt(0));
				} else {
					// 无拼音时随机取一个A-Z字母
					firstPinYinInitial = String.valueOf((char) (65 + Math
							.random() * 26));
				}

				// 元数据库中站点坐标按2倍处理
				dotX = cursor.getFloat(cursor.getColumnIndexOrThrow("dotX"))
						* 2.0F;
				dotY = cursor.getFloat(cursor.getColumnIndexOrThrow("dotY"))
						* 2.0F;
				btnOriginX = cursor.getFloat(cursor
						.getColumnIndexOrThrow("btnOriginX"))
						* 2.0F;
				btnOriginY = cursor.getFloat(cursor
						.getColumnIndexOrThrow("btnOriginY"))
						* 2.0F;
				btnWidth = cursor.getFloat(cursor
						.getColumnIndexOrThrow("btnWidth"))
						* 2.0F;
				btnHeight = cursor.getFloat(cursor
						.getColumnIndexOrThrow("btnHeight"))
						* 2.0F;

				stationLat = cursor.getDouble(cursor
						.getColumnIndexOrThrow("stationLat"));
				stationLong = cursor.getDouble(cursor
						.getColumnIndexOrThrow("stationLong"));

				CoordinateConverter converter = new CoordinateConverter();
				converter.from(CoordinateConverter.CoordType.COMMON);
				converter.coord(new LatLng(stationLat, stationLong));
				LatLng bdLatLng = converter.convert();
				stationBaiduLat = bdLatLng.latitude;
				stationBaiduLong = bdLatLng.longitude;

				// The Japanese name column is read only for the metro whose id equals
				// METRO_TOKYO_ID.
				if (metroAppId == METRO_TOKYO_ID) {
					stationNameJP = cursor.getString(cursor
							.getColumnIndex("name_jp"));
				} else {
					stationNameJP = null;
				}

				// Runs one EXITS query per station, and each Exit runs another for its POIs. All
				// of them use the handle passed in, which must stay open until selectStations
				// finishes.
				Cursor cursorExit = database.rawQuery(
						"SELECT * FROM EXITS WHERE stationId = " + stationId,
						null);
				exits = new ArrayList<Station.Exit>();
				while (cursorExit.moveToNext()) {
					exits.add(new Exit(database, cursorExit, pois));
				}
				cursorExit.close();
				cursorExit = null;

				// 排序
				stationLineStationDests = new ArrayList<CMData.Metro.LineStationDest>();
				for (LineStationDest lineDest : lineStationDests) {
					if (lineDest.stationId == stationId)
						stationLineStationDests.add(lineDest);
				}
				Collections.sort(stationLineStationDests,
						new Comparator<LineStationDest>() {
							@Override
							public int compare(LineStationDest lhs,
									LineStationDest rhs) {
								if (lhs.lineId > rhs.lineId) {
									return 1;
								} else if (lhs.lineId < rhs.lineId) {
									return -1;
								} else {
									return 0;
								}

							}
						});

				// Null marks guides as not yet loaded; an empty node list marks nodes as not yet
				// computed.
				stationGuides = null;
				stationAllNodes = new ArrayList<Node>();
			}

			/**
			 * Both tests are inclusive. Example: a dot at (100,200) accepts x from 60 to 140 and y
			 * from 160 to 240, and the button rectangle is tested as well.
			 */
			public boolean isPointWithin(int x, int y) {
				return isPointWithinRectangle(x, y) || isPointWithinDot(x, y);
			}

			public boolean isPointWithinRectangle(int x, int y) {
				if (x >= btnOriginX && x <= btnOriginX + btnWidth) {
					if (y >= btnOriginY && y <= btnOriginY + btnHeight) {
						return true;
					}
				}
				return false;
			}

			public boolean isPointWithinDot(int x, int y) {
				if (x >= dotX - DOT_RADIUS && x <= dotX + DOT_RADIUS) {
					if (y >= dotY - DOT_RADIUS && y <= dotY + DOT_RADIUS) {
						return true;
					}
				}
				return false;
			}

			/**
			 * An empty list doubles as the not-computed marker, so a station with no nodes rescans
			 * the whole map on every call. Order follows the map's iteration order.
			 */
			public ArrayList<Node> getAllNodes() {
				if (stationAllNodes.isEmpty()) {
					Iterator<Map.Entry<Integer, Node>> iterator = Metro.this.nodes
							.entrySet().iterator();
					while (iterator.hasNext()) {
						Node node = iterator.next().getValue();
						if (node.stationId == stationId) {
							stationAllNodes.add(node);
						}
					}
				}
				return stationAllNodes;
			}

			/**
			 * Opens its own handle on first use. A missing file leaves the field null so later
			 * calls retry, while an empty result is cached.
			 */
			public ArrayList<StationGuide> getStationGuides() {
				if (stationGuides == null) {
					SQLiteDatabase database = getMetroSQLite();
					if (database != null) {
						Cursor cursor = database
								.rawQuery(
										"SELECT * FROM STATIONGUIDES WHERE stationId = "
												+ stationId, null);
						stationGuides = new ArrayList<Station.StationGuide>();
						while (cursor.moveToNext()) {
							stationGuides.add(new StationGuide(cursor));
						}
						cursor.close();
						database.close();
					}
				}
				return stationGuides;
			}

			/**
			 * Looks only at consecutive pairs in getAllNodes order, and only in the direction from
			 * each node to the next. It is true when the edges map holds a transfer edge for such
			 * a pair. Fewer than two nodes give false.
			 */
			public boolean isTransfer() {
				getAllNodes();
				if (stationAllNodes.size() > 1) {
					for (int i = 0; i < stationAllNodes.size(); i++) {
						if (i < stationAllNodes.size() - 1) {
							Node n1 = stationAllNodes.get(i);
							Node n2 = stationAllNodes.get(i + 1);
							EdgeKey edgeKey = new EdgeKey(n1.nodeId, n2.nodeId);
							Edge edge = edges.get(edgeKey);
							if (edge != null && edge.isTransfer)
								return true;
						}
					}
				}
				return false;
			}

			// 是否为只有机场线的车站
			public boolean isJustAirport() {
				if (getAllNodes().size() == 1
						&& lines.get(stationAllNodes.get(0).lineId).isAirport)
					return true;
				return false;
			}

			// 是否有洗手间
			public boolean hasToilet() {
				getStationGuides();
				if (stationGuides == null || stationGuides.size() == 0)
					return false;
				return "toilet".equals(stationGuides.get(0).type);
			}

			// 离车站坐标最近的Exit
			public Exit getNearestExit(double latitude, double longitude) {
				double distance, minDistance = Double.MAX_VALUE;
				Exit nearestExit = null;
				for (Exit exit : exits) {
					distance = TCUtil.getDistance(stationLat, stationLong,
							exit.latitude, exit.longitude);
					if (minDistance > distance) {
						nearestExit = exit;
						minDistance = distance;
					}
				}
				return nearestExit;
			}

			public class StationGuide {
				public int id;
				public String type;
				public String info;

				public StationGuide(Cursor cursor) {
					id = cursor.getInt(cursor.getColumnIndex("id"));
					type = cursor.getString(cursor.getColumnIndex("type"));
					info = cursor.getString(cursor.getColumnIndex("info"));
				}
			}

			public class Exit {
				public int exitId;
				public String exitName;
				public double latitude;
				public double longitude;
				public ArrayList<Poi> pois;

				public Exit(SQLiteDatabase database, Cursor cursor,
						Map<Integer, Poi> pois) {
					exitId = cursor.getInt(cursor.getColumnIndex("exitId"));
					exitName = cursor.getString(cursor
							.getColumnIndex("exitName"));
					latitude = cursor.getDouble(cursor
							.getColumnIndex("latitude"));
					longitude = cursor.getDouble(cursor
							.getColumnIndex("longitude"));
					// POI ids absent from the pois map are added as null entries in this list.
					Cursor cursorPoi = database.rawQuery(
							"SELECT poiId FROM EXITSPOIs WHERE "
									+ "EXITSPOIs.exitId = " + exitId, null);
					this.pois = new ArrayList<Poi>();
					while (cursorPoi.moveToNext()) {
						this.pois.add(pois.get(cursorPoi.getInt(cursorPoi
								.getColumnIndex("poiId"))));
					}
					cursorPoi.close();
				}
			}
		}

		/**
		 * Times are kept both as text and as minutes after midnight. Last-train times before noon
		 * are pushed past 24:00 so they order after evening times.
		 */
		public class LineStationDest {
			public final int lineId;
			public final int stationId;
			public final int destId;
			public final String firstMetroTime;
			public final String lastMetroTime;
			public static final int ONE_DAY_MINUTES = 60 * 24;
			public final int firstMetroTimeInt;
			public final int lastMetroTimeInt;
			public final int nodeId;
			public final int nextNodeId;

			// 是否时刻表中的第一站
			public boolean isFirstInTimeList;

			public LineStationDest(Cursor cursor) {
				lineId = cursor.getInt(cursor.getColumnIndexOrThrow("lineId"));
				stationId = cursor.getInt(cursor
						.getColumnIndexOrThrow("stationId"));
				destId = cursor.getInt(cursor.getColumnIndexOrThrow("destId"));

				String firstString = cursor.getString(cursor
						.getColumnIndexOrThrow("firstMetroTime"));
				String lastString = cursor.getString(cursor
						.getColumnIndexOrThrow("lastMetroTime"));

				// 空时间用空白占位
				firstString = TextUtils.isEmpty(firstString) ? "    "
						: firstString;
				lastString = TextUtils.isEmpty(lastString) ? "    "
						: lastString;
				firstMetroTimeInt = timeString2Int(
						firstMetroTime = firstString, false);
				lastMetroTimeInt = timeString2Int(lastMetroTime = lastString,
						true);

				nodeId = cursor.getInt(cursor.getColumnIndexOrThrow("nodeId"));
				nextNodeId = cursor.getInt(cursor
						.getColumnIndexOrThrow("nextNodeId"));
			}

			// 无效的Station
			public LineStationDest() {
				this.lineId = 0;
				stationId = destId = 0;
				firstMetroTime = lastMetroTime = null;
				this.firstMetroTimeInt = lastMetroTimeInt = 0;
				nodeId = nextNodeId = 0;
			}

			// 时间格式错误时的返回值：isLast为22:00；其他为5:00
			public int timeString2Int(String str, boolean isLast) {
				try {
					String[] strs = str.split(":");
					int hours = Integer.parseInt(strs[0]);
					int minutes = Integer.parseInt(strs[1]);
					int value = hours * 60 + minutes;
					return (isLast && hours < 12) ? (value + ONE_DAY_MINUTES)
							: value;
				} catch (Exception e) {
					return isLast ? 22 * 60 : 5 * 60;
				}
			}

			/**
			 * Values of a day or more are wrapped back once: 1470 becomes 30, giving "00:30".
			 * Hours and minutes are set on the current date, then formatted as HH:mm.
			 */
			public String timeInt2String(int intValue) {
				intValue = intValue >= ONE_DAY_MINUTES ? (intValue - ONE_DAY_MINUTES) : intValue;
				int minutes = intValue % 60;
				int hours = (intValue - minutes) / 60;
				Date date = new Date();
				date.setHours(hours);
				date.setMinutes(minutes);
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
				return sdf.format(date);
			}
		}

	}
}
