/*
 * Stores and shows the user's saved favourites and viewing history for the current metro, using
 * two SQLite tables in the user database. Each static helper opens the database, runs the
 * table-creation statement for the table it needs, then looks up, inserts or deletes rows. Rows
 * are matched by metro id, station ids, stored names and route mode, or by a detail id. Adding or
 * removing a detail favourite also posts the change to a remote favourites endpoint on the shared
 * AsyncTask executor. The fragment's two tabs switch a RightAdapter between the favourite and
 * history lists, and each switch reloads rows in the background behind a progress dialog. Taps,
 * long presses and the star on history rows open pages or write changes back through the same
 * static helpers.
 */
package com.tc.cm.fragment;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tc.TCApplication;
import com.tc.TCFragment;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.cm.CMActivity;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.CMUserInfo;
import com.tc.cm.R;
import com.tc.cm.activity.CMRouteActivity;
import com.tc.cm.activity.CMStationActivity;
import com.tc.cm.activity.CMWebViewActivity;
import com.tc.cm.activity.TKYStationActivity;
import com.tc.net.TCNetUtil;
import com.tc.view.TCImageView;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CMRightFragment extends TCFragment implements View.OnClickListener {

	/**
	 * The %1$s placeholder takes the tapped row's detailId, and the formatted address is handed to
	 * CMWebViewActivity under WEBVIEW_URL.
	 */
	private static final String GOTO_DETAIL_URL = "http://b2b.travelpartner.example/duoqu/v2/product?id=%1$s&tourType=pengyou";

	/**
	 * Both tables are built from the same resource statement, so they share one column layout;
	 * updateDB depends on this when it copies both with one column list.
	 */
	private static final String TABLE_FAVORITE = "favorite";
	private static final String TABLE_HISTORY = "history";

	private CMApplication cmApplication;

	private View cm_right_favorite, cm_right_history;
	private TextView cm_right_clear;
	private ListView cm_right_listview;
	private ImageView cm_right_empty;

	private RightAdapter rightAdapter;

	/**
	 * Captured once in onCreateView and used for station lookups, the Tokyo branches and the
	 * clear-history delete; it is not re-read on resume.
	 */
	private CMData.Metro metro;

	/**
	 * One row of either table, built from a cursor. isFav is only filled in by setHistory, which
	 * compares each history row against the loaded favourites.
	 */
	public static class CMFavHisDBData {
		public boolean isFav;// only for his

		public int id, metroId;
		public boolean isStationOrRoute, isMoreEffectOrLessExchange;
		public int station0Id, station1Id;
		public double station0Latitude, station0Longitude, station1Latitude, station1Longitude;
		public String station0Name, station1Name;

		public String detailId, detailName;

		/**
		 * Reads each column by name from the cursor's current row. getColumnIndex returns -1 for a
		 * column absent from the result, so the two detail fields stay null in that case. Integer
		 * flags count as true only when they equal 1.
		 */
		public CMFavHisDBData(Cursor cursor) {
			id = cursor.getInt(cursor.getColumnIndex("id"));
			metroId = cursor.getInt(cursor.getColumnIndex("metroId"));
			isStationOrRoute = cursor.getInt(cursor.getColumnIndex("isStationOrRoute")) == 1;
			isMoreEffectOrLessExchange = cursor.getInt(cursor.getColumnIndex("isMoreEffectOrLessExchange")) == 1;
			station0Id = cursor.getInt(cursor.getColumnIndex("station0Id"));
			station1Id = cursor.getInt(cursor.getColumnIndex("station1Id"));
			station0Latitude = cursor.getDouble(cursor.getColumnIndex("station0Latitude"));
			station0Longitude = cursor.getDouble(cursor.getColumnIndex("station0Longitude"));
			station1Latitude = cursor.getDouble(cursor.getColumnIndex("station1Latitude"));
			station1Longitude = cursor.getDouble(cursor.getColumnIndex("station1Longitude"));
			station0Name = cursor.getString(cursor.getColumnIndex("station0Name"));
			station1Name = cursor.getString(cursor.getColumnIndex("station1Name"));
			int detailIdIndex = cursor.getColumnIndex("detailId");
			if (detailIdIndex > -1) {
				detailId = cursor.getString(detailIdIndex);
			}
			int detailNameIndex = cursor.getColumnIndex("detailName");
			if (detailNameIndex > -1) {
				detailName = cursor.getString(detailNameIndex);
			}
		}

		/**
		 * A row is usable when it names a detail item or a non-zero station. For example, a row
		 * with a null detailId and station0Id 0 fails, and every loader deletes such rows from
		 * their table.
		 */
		public boolean isAvailable() {
			return !TCUtil.isStringEmpty(detailId) || station0Id != 0;
		}

		/**
		 * Compares every stored field except id and isFav. A history row and the favourite row for
		 * the same station or route are therefore equal even though their ids differ, which
		 * setHistory relies on through contains and which the long-press handler relies on through
		 * remove.
		 */
		@Override
		public boolean equals(Object o) {
			if (o != null && o instanceof CMFavHisDBData) {
				CMFavHisDBData otherData = (CMFavHisDBData) o;
				return metroId == otherData.metroId && isStationOrRoute == otherData.isStationOrRoute && isMoreEffectOrLessExchange == otherData.isMoreEffectOrLessExchange &&
						station0Id == otherData.station0Id && station1Id == otherData.station1Id && station0Latitude == otherData.station0Latitude &&
						station0Longitude == otherData.station0Longitude && station1Latitude == otherData.station1Latitude && station1Longitude == otherData.station1Longitude &&
						(station0Name == null ? otherData.station0Name == null : station0Name.equals(otherData.station0Name)) &&
						(station1Name == null ? otherData.station1Name == null : station1Name.equals(otherData.station1Name)) &&
						(detailId == null ? otherData.detailId == null : detailId.equals(otherData.detailId)) &&
						(detailName == null ? otherData.detailName == null : detailName.equals(otherData.detailName)) || super.equals(o);
			}
			return super.equals(o);
		}
	}

	/**
	 * Runs a one-time table migration. The favourite table is ensured first, then the column names
	 * of the history table are read. If history still has a station0Category column, each table is
	 * rebuilt in the current layout through a table named temp.
	 */
	public static void updateDB(Context context) {
		SQLiteDatabase db = context.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, 0, null);

		db.execSQL(context.getString(R.string.cm_db_right_table_create_if_not_exists, TABLE_FAVORITE));

		Cursor cursor = db.rawQuery(String.format("PRAGMA table_info([%1$s])", TABLE_HISTORY), null);
		ArrayList<String> columns = new ArrayList<String>();
		while (cursor.moveToNext()) {
			columns.add(cursor.getString(cursor.getColumnIndex("name")));
		}
		cursor.close();

		if (columns.contains("station0Category")) {
			// old table layout:
			// create new, copy data, delete old and rename

			String tableName = "temp";

			// The new temp table gets the current column layout from the same resource statement,
			// and its column names become the copy list.
			db.execSQL(context.getString(R.string.cm_db_right_table_create_if_not_exists, tableName));

			cursor = db.rawQuery("PRAGMA table_info([temp])", null);
			columns.clear();
			while (cursor.moveToNext()) {
				columns.add(cursor.getString(cursor.getColumnIndex("name")));
			}
			cursor.close();

			// ArrayList.toString yields "[a, b, c]", and cutting the first and last character
			// leaves "a, b, c" for use as a SELECT list. For example, columns id, metroId,
			// detailId give "[id, metroId, detailId]", which becomes "id, metroId, detailId" and
			// then "id, metroId, ''".
			String names = columns.toString();
			names = names.substring(1, names.length() - 1);
			// columns missing in the old table get empty values
			names = names.replace("detailId", "''").replace("detailName", "''");

			// Every remaining name must exist in the old history table. The copy runs before the
			// drop so no rows are lost, and the rename comes last because the name is only free
			// after the drop.
			db.execSQL(String.format("INSERT INTO %1$s SELECT %2$s FROM %3$s", tableName, names, TABLE_HISTORY));
			db.execSQL(String.format("DROP TABLE %1$s", TABLE_HISTORY));
			db.execSQL(String.format("ALTER TABLE %1$s RENAME TO %2$s", tableName, TABLE_HISTORY));

			// fav
			db.execSQL(context.getString(R.string.cm_db_right_table_create_if_not_exists, tableName));

			// temp was recreated just above, because the rename freed the name. The favourite
			// table is copied with the history-derived column list, since only history's columns
			// were checked.
			db.execSQL(String.format("INSERT INTO %1$s SELECT %2$s FROM %3$s", tableName, names, TABLE_FAVORITE));
			db.execSQL(String.format("DROP TABLE %1$s", TABLE_FAVORITE));
			db.execSQL(String.format("ALTER TABLE %1$s RENAME TO %2$s", tableName, TABLE_FAVORITE));
		}

		db.close();
	}

	/**
	 * Returns the id of the first favourite row for the current metro that matches the station id
	 * and name, or 0 if there is none. The name passes through getString4Save, as it does when the
	 * row is saved, so both sides are in the same stored form.
	 */
	public static int getStationFavoriteId(Context context, String stationName, int stationId) {
		int favoriteId = 0;

		SQLiteDatabase db = context.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, 0, null);
		db.execSQL(context.getString(R.string.cm_db_right_table_create_if_not_exists, TABLE_FAVORITE));
		Cursor cursor = db.rawQuery(context.getString(R.string.cm_db_right_table_select_id_by_station, TABLE_FAVORITE, CMData.getInstance().getMetro().metroAppId, stationId, TCUtil.getString4Save(stationName)),
				null);
		// On an empty result, moveToFirst leaves the cursor after the last row, so favoriteId
		// keeps its 0.
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			favoriteId = cursor.getInt(cursor.getColumnIndex("id"));
		}
		cursor.close();
		db.close();

		return favoriteId;
	}

	/**
	 * Looks up by id with a null name, the same name the id-only setStationFav stores.
	 */
	public static int getStationFavoriteId(Context context, int stationId) {
		return getStationFavoriteId(context, null, stationId);
	}

	/**
	 * Inserts a station favourite (isStationOrRoute 1) for the current metro without checking for
	 * an existing row, so two calls store two rows. A tracking event is sent after the insert.
	 */
	public static void setStationFav(Context context, String station0Name, int station0Id, double station0Latitude, double station0Longitude) {
		SQLiteDatabase db = context.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, 0, null);
		db.execSQL(context.getString(R.string.cm_db_right_table_create_if_not_exists, TABLE_FAVORITE));
		ContentValues contentValues = new ContentValues();
		contentValues.put("isStationOrRoute", 1);
		contentValues.put("metroId", CMData.getInstance().getMetro().metroAppId);
		contentValues.put("station0Id", station0Id);
		contentValues.put("station0Latitude", station0Latitude);
		contentValues.put("station0Longitude", station0Longitude);
		contentValues.put("station0Name", TCUtil.getString4Save(station0Name));
		db.insert(TABLE_FAVORITE, null, contentValues);
		db.close();

		TCTrackAgent.onGoogleAgentEvent("全局", "收藏", "站点");
	}

	/**
	 * Saves a station favourite by id only, with a null name and zero coordinates.
	 */
	public static void setStationFav(Context context, int station0Id) {
		setStationFav(context, null, station0Id, 0, 0);
	}

	/**
	 * Keeps at most one history row per station: every matching row is deleted before the new one
	 * is inserted, so a revisited station is stored again as a fresh row rather than kept.
	 */
	public static void insertStationIntoHis(Context context, String station0Name, int station0Id, double station0Latitude, double station0Longitude) {
		SQLiteDatabase db = context.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, 0, null);
		db.execSQL(context.getString(R.string.cm_db_right_table_create_if_not_exists, TABLE_HISTORY));

		Cursor cursor = db.rawQuery(context.getString(R.string.cm_db_right_table_select_id_by_station, TABLE_HISTORY, CMData.getInstance().getMetro().metroAppId, station0Id, TCUtil.getString4Save(station0Name)),
				null);
		// Each matching id is deleted with the id-delete resource statement while the cursor is
		// still being read.
		while (cursor.moveToNext()) {
			db.execSQL(context.getString(R.string.tc_db_delete_item_by_id, TABLE_HISTORY, cursor.getInt(cursor.getColumnIndex("id"))));
		}
		cursor.close();

		ContentValues contentValues = new ContentValues();
		contentValues.put("isStationOrRoute", 1);
		contentValues.put("metroId", CMData.getInstance().getMetro().metroAppId);
		contentValues.put("station0Id", station0Id);
		contentValues.put("station0Latitude", station0Latitude);
		contentValues.put("station0Longitude", station0Longitude);
		contentValues.put("station0Name", TCUtil.getString4Save(station0Name));

		db.insert(TABLE_HISTORY, null, contentValues);

		db.close();
	}

	public static void insertStationIntoHis(Context context, int station0Id) {
		insertStationIntoHis(context, null, station0Id, 0, 0);
	}

	/**
	 * Route lookup in the favourite table. The mode flag is passed as 1 or 0, the same encoding
	 * setRouteFav stores, and 0 is returned when nothing matches.
	 */
	public static int getRouteFavoriteId(Context context, boolean moreEffectOrLessExchange, int station0Id, int station1Id, String station0Name, String station1Name) {
		int favoriteId = 0;

		SQLiteDatabase db = context.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, 0, null);
		db.execSQL(context.getString(R.string.cm_db_right_table_create_if_not_exists, TABLE_FAVORITE));
		Cursor cursor = db.rawQuery(
				context.getString(R.string.cm_db_right_table_select_id_by_route, TABLE_FAVORITE, CMData.getInstance().getMetro().metroAppId, moreEffectOrLessExchange ? 1 : 0, station0Id, station1Id,
						TCUtil.getString4Save(station0Name), TCUtil.getString4Save(station1Name)), null);
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			favoriteId = cursor.getInt(cursor.getColumnIndex("id"));
		}
		cursor.close();
		db.close();

		return favoriteId;
	}

	/**
	 * Inserts a route favourite (isStationOrRoute 0) with both endpoints, coordinates and the mode
	 * flag. Like setStationFav, it does no duplicate check, and it sends a tracking event
	 * afterwards.
	 */
	public static void setRouteFav(Context context, boolean moreEffectOrLessExchange, int station0Id, int station1Id, double station0Latitude, double station0Longitude, double station1Latitude,
			double station1Longitude, String station0Name, String station1Name) {
		SQLiteDatabase db = context.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, 0, null);
		db.execSQL(context.getString(R.string.cm_db_right_table_create_if_not_exists, TABLE_FAVORITE));
		ContentValues contentValues = new ContentValues();
		contentValues.put("isStationOrRoute", 0);
		contentValues.put("isMoreEffectOrLessExchange", moreEffectOrLessExchange ? 1 : 0);
		contentValues.put("metroId", CMData.getInstance().getMetro().metroAppId);
		contentValues.put("station0Id", station0Id);
		contentValues.put("station1Id", station1Id);
		contentValues.put("station0Latitude", station0Latitude);
		contentValues.put("station0Longitude", station0Longitude);
		contentValues.put("station1Latitude", station1Latitude);
		contentValues.put("station1Longitude", station1Longitude);
		contentValues.put("station0Name", TCUtil.getString4Save(station0Name));
		contentValues.put("station1Name", TCUtil.getString4Save(station1Name));
		db.insert(TABLE_FAVORITE, null, contentValues);
		db.close();

		TCTrackAgent.onGoogleAgentEvent("全局", "收藏", "线路");
	}

	/**
	 * Same delete-then-insert pattern as insertStationIntoHis, matched on metro, mode, both
	 * station ids and both names.
	 */
	public static void insertRouteIntoHis(Context context, boolean moreEffectOrLessExchange, int station0Id, int station1Id, double station0Latitude, double station0Longitude, double station1Latitude,
			double station1Longitude, String station0Name, String station1Name) {
		SQLiteDatabase db = context.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, 0, null);
		db.execSQL(context.getString(R.string.cm_db_right_table_create_if_not_exists, TABLE_HISTORY));
		Cursor cursor = db.rawQuery(
				context.getString(R.string.cm_db_right_table_select_id_by_route, TABLE_HISTORY, CMData.getInstance().getMetro().metroAppId, moreEffectOrLessExchange ? 1 : 0, station0Id, station1Id,
						TCUtil.getString4Save(station0Name), TCUtil.getString4Save(station1Name)), null);
		while (cursor.moveToNext()) {
			db.execSQL(context.getString(R.string.tc_db_delete_item_by_id, TABLE_HISTORY, cursor.getInt(cursor.getColumnIndex("id"))));
		}
		cursor.close();

		ContentValues contentValues = new ContentValues();
		contentValues.put("isStationOrRoute", 0);
		contentValues.put("isMoreEffectOrLessExchange", moreEffectOrLessExchange ? 1 : 0);
		contentValues.put("metroId", CMData.getInstance().getMetro().metroAppId);
		contentValues.put("station0Id", station0Id);
		contentValues.put("station1Id", station1Id);
		contentValues.put("station0Latitude", station0Latitude);
		contentValues.put("station0Longitude", station0Longitude);
		contentValues.put("station1Latitude", station1Latitude);
		contentValues.put("station1Longitude", station1Longitude);
		contentValues.put("station0Name", TCUtil.getString4Save(station0Name));
		contentValues.put("station1Name", TCUtil.getString4Save(station1Name));

		db.insert(TABLE_HISTORY, null, contentValues);

		db.close();
	}

	/**
	 * Returns the favourite id as a string, or null when none matches. A null metro is read as
	 * metro id 0, and detailId is bound as a ? argument instead of being formatted into the SQL.
	 */
	public static String getDetailFavoriteId(Context context, String detailId) {
		String favoriteId = null;

		SQLiteDatabase db = context.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, 0, null);
		db.execSQL(context.getString(R.string.cm_db_right_table_create_if_not_exists, TABLE_FAVORITE));
		CMData.Metro metro = CMData.getInstance().getMetro();
		Cursor cursor = db.query(TABLE_FAVORITE, new String[] { "id" }, "metroId = " + (metro == null ? 0 : metro.metroAppId) + " AND detailId = ?", new String[] { detailId }, null, null,
				null);
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			favoriteId = cursor.getString(cursor.getColumnIndex("id"));
		}
		cursor.close();
		db.close();

		return favoriteId;
	}

	/**
	 * Writes the local favourite row first, then posts an "add" action in the background. The
	 * upload's outcome does not change the local row.
	 */
	public static void setDetailFav(final Context context, String detailId, String detailName) {
		SQLiteDatabase db = context.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, 0, null);
		db.execSQL(context.getString(R.string.cm_db_right_table_create_if_not_exists, TABLE_FAVORITE));
		ContentValues contentValues = new ContentValues();
		CMData.Metro metro = CMData.getInstance().getMetro();
		contentValues.put("metroId", metro == null ? 0 : metro.metroAppId);
		contentValues.put("isStationOrRoute", 1);
		contentValues.put("detailId", detailId);
		contentValues.put("detailName", TCUtil.getString4Save(detailName));
		db.insert(TABLE_FAVORITE, null, contentValues);
		db.close();

		// upload
		new AsyncTask<String, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(String... params) {
				// TreeMap keeps the parameters sorted by key. The sign is computed from the six
				// entries already put in the map, before the sign entry itself is added.
				Map<String, Object> urlParams = new TreeMap<String, Object>();
				urlParams.put("appid", "YOUR_APP_ID");
				urlParams.put("noncestr", CMApplication.getNoncestr());
				// params[0] is the user id and params[1] the detailId, both passed to
				// executeOnExecutor below.
				urlParams.put("uid", params[0]);
				urlParams.put("action", "add");
				urlParams.put("pid", params[1]);
				urlParams.put("ptype", "pengyou");
				urlParams.put("sign", CMApplication.getSign(urlParams));
				String result = TCNetUtil.httpPost2String("http://b2b.travelpartner.example/apis/duoqu/v2/favorites", urlParams, false);
				if (result != null) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						// Success only when the reply is non-null, parses as JSON and has errcode
						// 0. A missing errcode makes getInt throw a JSONException, which is
						// caught, so the task returns false.
						if (jsonObject.getInt("errcode") == 0) {
							// successful
							return true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return false;
			}

		}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR, CMUserInfo.getUID((TCApplication) context.getApplicationContext()), detailId);
	}

	/**
	 * Removes the favourite described by a loaded row by forwarding every field the delete
	 * statements match on.
	 */
	public static void setNotFav(Context context, CMFavHisDBData favData) {
		setNotFav(context, favData.metroId, favData.isStationOrRoute, favData.isMoreEffectOrLessExchange, favData.station0Id, favData.station1Id, favData.station0Name, favData.station1Name,
				favData.detailId);
	}

	/**
	 * Removes a detail favourite. The zero ids and null names are ignored, because a non-empty
	 * detailId selects the detail branch.
	 */
	public static void setNotFav(Context context, String detailId) {
		CMData.Metro metro = CMData.getInstance().getMetro();
		setNotFav(context, metro == null ? 0 : metro.metroAppId, false, false, 0, 0, null, null, detailId);
	}

	/**
	 * Removes a station favourite by id with a null name. This matches rows stored through the
	 * id-only setStationFav.
	 */
	public static void setNotFav(Context context, int stationId) {
		setNotFav(context, CMData.getInstance().getMetro().metroAppId, true, false, stationId, 0, null, null, null);
	}

	public static void setNotFav(Context context, boolean moreEffectOrLessExchange, int station0Id, int station1Id, String station0Name, String station1Name) {
		setNotFav(context, CMData.getInstance().getMetro().metroAppId, false, moreEffectOrLessExchange, station0Id, station1Id, station0Name, station1Name, null);
	}

	/**
	 * A non-empty detailId takes priority; otherwise isStation chooses the station or the route
	 * delete statement. Only detail removals are uploaded. For example, a station row with a null
	 * detailId and isStationOrRoute true goes to the station delete.
	 */
	private static void setNotFav(Context context, int metroId, boolean isStation, boolean moreEffectOrLessExchange, int station0Id, int station1Id, String station0Name, String station1Name,
			String detailId) {
		SQLiteDatabase db = context.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, 0, null);
		db.execSQL(context.getString(R.string.cm_db_right_table_create_if_not_exists, TABLE_FAVORITE));
		if (TextUtils.isEmpty(detailId)) {
			if (isStation) {
				db.execSQL(context.getString(R.string.cm_db_right_table_delete_fav_by_station, metroId, station0Id, TCUtil.getString4Save(station0Name)));
			} else {
				db.execSQL(context.getString(R.string.cm_db_right_table_delete_fav_by_route, metroId, moreEffectOrLessExchange ? 1 : 0, station0Id, station1Id, TCUtil.getString4Save(station0Name),
						TCUtil.getString4Save(station1Name)));
			}
		} else {
			// Deletes by metro and bound detailId, then posts a "del" action built the same way as
			// the "add" upload in setDetailFav.
			db.delete(TABLE_FAVORITE, "metroId = " + metroId + " AND detailId = ?", new String[] { detailId });

			// upload
			new AsyncTask<String, Void, Boolean>() {

				@Override
				protected Boolean doInBackground(String... params) {
					Map<String, Object> urlParams = new TreeMap<String, Object>();
					urlParams.put("appid", "YOUR_APP_ID");
					urlParams.put("noncestr", CMApplication.getNoncestr());
					urlParams.put("uid", params[0]);
					urlParams.put("action", "del");
					urlParams.put("pid", params[1]);
					urlParams.put("ptype", "pengyou");
					urlParams.put("sign", CMApplication.getSign(urlParams));
					String result = TCNetUtil.httpPost2String("http://b2b.travelpartner.example/apis/duoqu/v2/favorites", urlParams, false);
					if (result != null) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							if (jsonObject.getInt("errcode") == 0) {
								// successful
								return true;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					return false;
				}

			}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR, CMUserInfo.getUID((TCApplication) context.getApplicationContext()), detailId);
		}
		db.close();
	}

	/**
	 * Deletes one history row by its id, making sure the table exists first.
	 */
	public static void deleteHisById(Context context, int his_id) {
		SQLiteDatabase db = context.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, 0, null);
		db.execSQL(context.getString(R.string.cm_db_right_table_create_if_not_exists, TABLE_HISTORY));
		db.execSQL(context.getString(R.string.tc_db_delete_item_by_id, TABLE_HISTORY, his_id));
		db.close();
	}

	/**
	 * Clears the history of one metro only; rows for other metros stay.
	 */
	public static void deleteHisByMetroId(Context context, int metroId) {
		SQLiteDatabase db = context.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, 0, null);
		db.execSQL(context.getString(R.string.cm_db_right_table_create_if_not_exists, TABLE_HISTORY));
		db.execSQL("DELETE FROM " + TABLE_HISTORY + " WHERE metroId = " + metroId);
		db.close();
	}

	/**
	 * Returns the current metro's usable history rows, read through getAllStaion.
	 */
	public static ArrayList<CMFavHisDBData> getHisStaion(Context context) {
		return getAllStaion(context, true);
	}

	public static ArrayList<CMFavHisDBData> getFavStaion(Context context) {
		return getAllStaion(context, false);
	}

	/**
	 * Ensures both tables exist, then reads the chosen table with the select-all-station resource
	 * statement for the current metro. Usable rows are returned and unusable ones are deleted in a
	 * single statement.
	 */
	private static ArrayList<CMFavHisDBData> getAllStaion(Context context, boolean history) {

		SQLiteDatabase db = context.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, 0, null);
		db.execSQL(context.getString(R.string.cm_db_right_table_create_if_not_exists, TABLE_HISTORY));
		db.execSQL(context.getString(R.string.cm_db_right_table_create_if_not_exists, TABLE_FAVORITE));
		Cursor cursor = db.rawQuery(context.getString(R.string.cm_db_right_table_select_all_station, history ? TABLE_HISTORY : TABLE_FAVORITE, CMData.getInstance().getMetro().metroAppId), null);
		ArrayList<CMFavHisDBData> staions = new ArrayList<CMFavHisDBData>();
		StringBuilder invalidIds = new StringBuilder();
		while (cursor.moveToNext()) {
			CMFavHisDBData data = new CMFavHisDBData(cursor);
			if (data.isAvailable()) {
				staions.add(data);
			} else {
				// Ids collect as "4,9," for rows 4 and 9, and the trailing comma is cut off below
				// to give "4,9" for the delete.
				invalidIds.append(data.id + ",");
			}
		}
		cursor.close();
		if (invalidIds.length() > 0) {
			db.execSQL(context.getString(R.string.cm_db_right_table_delete_by_ids, history ? TABLE_HISTORY : TABLE_FAVORITE,
					invalidIds.substring(0, invalidIds.length() - 1)));
		}
		db.close();
		return staions;
	}

	/**
	 * Inflates the panel, binds its views and listeners, and attaches an empty adapter. The
	 * adapter's lists are first filled by onResume.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_right, null);

		// On KitKat and later, the root view is padded by the status-bar height and the action
		// bar's immersive mode is turned off.
		if (TCUtil.isKitkatOrHigher()) {
			v.setPadding(0, CMApplication.statusBarHeight, 0, 0);
			getTCActionBar().enableImmersiveMode(false);
		}

		// The application context is kept as the Context for the static database helpers used by
		// the dialogs and listeners.
		cmApplication = (CMApplication) getActivity().getApplicationContext();
		cm_right_favorite = v.findViewById(R.id.cm_right_favorite);
		cm_right_favorite.setOnClickListener(this);
		cm_right_history = v.findViewById(R.id.cm_right_history);
		cm_right_history.setOnClickListener(this);
		cm_right_clear = (TextView) v.findViewById(R.id.cm_right_clear);
		cm_right_clear.setOnClickListener(this);
		cm_right_listview = (ListView) v.findViewById(R.id.cm_right_listview);
		cm_right_empty = (ImageView) v.findViewById(R.id.cm_right_empty);

		metro = CMData.getInstance().getMetro();

		rightAdapter = new RightAdapter();
		cm_right_listview.setAdapter(rightAdapter);

		// Tapping a row opens it according to its kind: detail rows open a web page, station rows
		// open a station page, and route rows open a route plan.
		class CMFavHisItemOnItemClickListener implements AdapterView.OnItemClickListener {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the list the adapter is currently showing, the same list
				// getView reads.
				CMFavHisDBData itemData = rightAdapter.currentFavHisDBDatas.get(position);
				if (TextUtils.isEmpty(itemData.detailId)) {
					if (itemData.isStationOrRoute) {
						// The Tokyo metro uses its own station activity; both activities receive
						// the station id and a flag marking the history or favourite list as the
						// source.
						if (metro.metroAppId == CMData.METRO_TOKYO_ID) {
							// tky
							startActivity(new Intent(getActivity(), TKYStationActivity.class).putExtra("KEY_STATION_ID", itemData.station0Id).putExtra(
									"KEY_IS_COMING_FROM_HIS", true));
						} else {
							startActivity(new Intent(getActivity(), CMStationActivity.class).putExtra("KEY_STATION_ID", itemData.station0Id).putExtra(
									"KEY_IS_COMING_FROM_HIS", true));
						}
						TCTrackAgent.onFlurryEvent("StationDetailPage", "source", "Bookmark");
						TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "收藏页面", "收藏列表", "站点点击");
					} else {
						// The metro's station objects for both ids are passed to setRoute together
						// with the stored names and coordinates. Tokyo then plans the route
						// through yahooPlan, and other metros start CMRouteActivity.
						cmApplication.setRoute(metro.stations.get(itemData.station0Id), itemData.station0Name, itemData.station0Latitude, itemData.station0Longitude, metro.stations
								.get(itemData.station1Id), itemData.station1Name, itemData.station1Latitude, itemData.station1Longitude, itemData.isMoreEffectOrLessExchange);
						if (metro.metroAppId == CMData.METRO_TOKYO_ID) {
							cmApplication.yahooPlan(CMRightFragment.this, (CMActivity) getHostActivity(), true);
						} else {
							startActivity(new Intent(cmApplication, CMRouteActivity.class).putExtra("KEY_IS_COMING_FROM_HIS", true));
						}
						TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "收藏页面", "收藏列表", "线路点击");
					}
				} else {
					// detail, static page
					Intent intent = new Intent(getActivity().getApplicationContext(), CMWebViewActivity.class);
					intent.putExtra("WEBVIEW_URL", String.format(GOTO_DETAIL_URL, itemData.detailId));
					startActivity(intent);
				}
				// The tracking event depends on which tab is showing.
				if (rightAdapter.isFavOrHis) {
					// fav
					TCTrackAgent.onFlurryEvent("BookmarkList");
				} else {
					TCTrackAgent.onFlurryEvent("BookmarkHistoryList");
				}
			}
		}
		cm_right_listview.setOnItemClickListener(new CMFavHisItemOnItemClickListener());
		// A long press asks for confirmation, then deletes the row from the list and from its
		// table.
		cm_right_listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				final CMFavHisDBData dbData = rightAdapter.currentFavHisDBDatas.get(position);

				new AlertDialog.Builder(getActivity()).setMessage("您确定要删除该条记录吗？").setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// remove(Object) uses CMFavHisDBData.equals and drops the first equal row.
						// The table delete then follows the tab: setNotFav for favourites, the row
						// id for history.
						rightAdapter.currentFavHisDBDatas.remove(dbData);
						if (rightAdapter.isFavOrHis) {
							setNotFav(cmApplication, dbData);
						} else {
							deleteHisById(cmApplication, dbData.id);
						}
						// An emptied list is reloaded through the tab's setter, which shows the
						// empty image; otherwise the list is only redrawn.
						if (rightAdapter.currentFavHisDBDatas.isEmpty()) {
							if (rightAdapter.isFavOrHis) {
								rightAdapter.setFavourite();
							} else {
								rightAdapter.setHistory();
							}
						} else {
							rightAdapter.notifyDataSetChanged();
						}
					}
				}).show();
				return true;
			}
		});
		// The initial tab highlight follows isFavOrHis, which starts as true, so favourites are
		// selected. No rows are loaded here.
		cm_right_favorite.setSelected(rightAdapter.isFavOrHis);
		cm_right_history.setSelected(!rightAdapter.isFavOrHis);
		return v;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cm_right_clear:
			// The tracking calls below run when the dialog is shown, not when the user confirms.
			new AlertDialog.Builder(getActivity()).setMessage("确认清空历史记录？").setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteHisByMetroId(cmApplication, metro.metroAppId);
					// Clearing hisDatas instead of setting it to null makes setHistory skip the
					// history query and show the empty image directly.
					rightAdapter.hisDatas.clear();
					rightAdapter.setHistory();
				}
			}).show();
			TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "收藏页面", "清空");
			TCTrackAgent.onFlurryEvent("BookmarkHistoryEmpty");
			break;
		case R.id.cm_right_favorite:
			cm_right_favorite.setSelected(true);
			cm_right_history.setSelected(false);
			// Reloads favourites from the table on every switch to this tab.
			rightAdapter.setFavourite();
			TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "收藏页面", "收藏");
			break;
		case R.id.cm_right_history:
			cm_right_favorite.setSelected(false);
			cm_right_history.setSelected(true);
			// Switching to history reuses hisDatas when it is already loaded and recomputes the
			// isFav marks.
			rightAdapter.setHistory();
			TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "收藏页面", "历史");
			TCTrackAgent.onFlurryEvent("BookmarkHistoryTab");
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The favourite tab always reloads. On the history tab, favDatas is cleared so setHistory
		// rereads favourites and recomputes isFav; history rows are only queried while hisDatas is
		// null, so they are read once per adapter.
		if (rightAdapter.isFavOrHis) {
			rightAdapter.setFavourite();
		} else {
			if (rightAdapter.favDatas != null)
				rightAdapter.favDatas.clear();
			rightAdapter.setHistory();
		}
	}

	/**
	 * Backs the list with three lists: favDatas, hisDatas, which is null until the first history
	 * load, and currentFavHisDBDatas, which points at whichever one is showing. isFavOrHis is true
	 * for the favourites tab.
	 */
	private class RightAdapter extends BaseAdapter {

		private ArrayList<CMFavHisDBData> favDatas = new ArrayList<CMFavHisDBData>(), hisDatas, currentFavHisDBDatas;
		private boolean isFavOrHis = true;

		public RightAdapter() {
		}

		/**
		 * Hides the clear button and shows the progress dialog, then loads favourites in the
		 * background. Afterwards the current list is pointed at the new favDatas, the list scrolls
		 * to the top, and the empty image is toggled.
		 */
		public void setFavourite() {
			isFavOrHis = true;
			cm_right_clear.setVisibility(View.INVISIBLE);
			((CMActivity) getActivity()).getCMProgressDialog().show();
			favDatas.clear();
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					SQLiteDatabase db = cmApplication.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, 0, null);
					selectFav(db);
					db.close();
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					((CMActivity) getActivity()).getCMProgressDialog().dismiss();
					// selectFav replaced favDatas with a new list object, so the current list must
					// be re-pointed here to show the new rows.
					currentFavHisDBDatas = favDatas;
					cm_right_listview.setSelection(0);

					if (currentFavHisDBDatas.isEmpty()) {
						cm_right_empty.setImageResource(R.drawable.cm_right_no_favorite);
						cm_right_empty.setVisibility(View.VISIBLE);
						cm_right_listview.setVisibility(View.GONE);
					} else {
						cm_right_empty.setVisibility(View.GONE);
						cm_right_listview.setVisibility(View.VISIBLE);
					}
				}

			}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
		}

		/**
		 * Assigns a new list to favDatas instead of filling the old one, so a reference to the old
		 * list keeps its old rows until it is re-pointed. Unusable favourite rows are deleted as
		 * they are found.
		 */
		private void selectFav(SQLiteDatabase db) {
			db.execSQL(getString(R.string.cm_db_right_table_create_if_not_exists, TABLE_FAVORITE));
			Cursor cursor = db.rawQuery(getString(R.string.cm_db_right_table_select_all, TABLE_FAVORITE, CMData.getInstance().getMetro().metroAppId), null);
			favDatas = new ArrayList<CMFavHisDBData>();
			StringBuilder invalidIds = new StringBuilder();
			while (cursor.moveToNext()) {
				CMFavHisDBData data = new CMFavHisDBData(cursor);
				if (data.isAvailable()) {
					favDatas.add(data);
				} else {
					invalidIds.append(data.id + ",");
				}
			}
			cursor.close();
			if (invalidIds.length() > 0) {
				db.execSQL(getString(R.string.cm_db_right_table_delete_by_ids, TABLE_FAVORITE, invalidIds.substring(0, invalidIds.length() - 1)));
			}
			cursor.close();
		}

		/**
		 * Favourites are loaded first whenever favDatas is null or empty, because each history
		 * row's isFav is computed against them. The history table is only queried while hisDatas
		 * is null.
		 */
		public void setHistory() {
			isFavOrHis = false;
			((CMActivity) getActivity()).getCMProgressDialog().show();
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					SQLiteDatabase db = cmApplication.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, 0, null);
					db.execSQL(getString(R.string.cm_db_right_table_create_if_not_exists, TABLE_HISTORY));
					// fav
					if (favDatas == null || favDatas.isEmpty())
						selectFav(db);
					// his
					if (hisDatas == null) {
						Cursor cursor = db.rawQuery(getString(R.string.cm_db_right_table_select_all, TABLE_HISTORY, CMData.getInstance().getMetro().metroAppId), null);
						hisDatas = new ArrayList<CMFavHisDBData>();
						StringBuilder invalidIds = new StringBuilder();
						while (cursor.moveToNext()) {
							CMFavHisDBData data = new CMFavHisDBData(cursor);
							if (data.isAvailable()) {
								hisDatas.add(data);
							} else {
								invalidIds.append(data.id + ",");
							}
						}
						cursor.close();
						if (invalidIds.length() > 0) {
							db.execSQL(getString(R.string.cm_db_right_table_delete_by_ids, TABLE_HISTORY, invalidIds.substring(0, invalidIds.length() - 1)));
						}
						cursor.close();
					}
					db.close();
					// contains compares each history row with every favourite through equals, so a
					// history row for station 12 named X is marked against a favourite for station
					// 12 named X even though the ids differ.
					for (CMFavHisDBData data : hisDatas) {
						data.isFav = favDatas.contains(data);
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					((CMActivity) getActivity()).getCMProgressDialog().dismiss();
					// The clear button is shown only when there is history to clear.
					currentFavHisDBDatas = hisDatas;
					cm_right_listview.setSelection(0);

					if (currentFavHisDBDatas.isEmpty()) {
						cm_right_empty.setImageResource(R.drawable.cm_right_no_history);
						cm_right_empty.setVisibility(View.VISIBLE);
						cm_right_listview.setVisibility(View.GONE);
						cm_right_clear.setVisibility(View.INVISIBLE);
					} else {
						cm_right_empty.setVisibility(View.GONE);
						cm_right_listview.setVisibility(View.VISIBLE);
						cm_right_clear.setVisibility(View.VISIBLE);
					}
				}

			}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
		}

		/**
		 * Returns 0 until the first load has assigned a current list.
		 */
		@Override
		public int getCount() {
			return currentFavHisDBDatas == null ? 0 : currentFavHisDBDatas.size();
		}

		/**
		 * No item object is exposed; the click handlers read currentFavHisDBDatas by position
		 * instead.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * The row position comes from the view tag set in getView. The toggle writes to the
		 * database, flips isFav and clears favDatas so the next history load reads favorites again.
		 */
		private View.OnClickListener favTagOnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int position = (Integer) v.getTag();
				CMFavHisDBData data = currentFavHisDBDatas.get(position);
				// The star is visible only in the history tab. Adding saves the row as a station
				// or route favourite using its stored fields, and removing deletes the matching
				// favourite row.
				if (data.isFav) {
					// cancel
					setNotFav(cmApplication, data);
					data.isFav = false;
				} else {
					// add
					if (data.isStationOrRoute) {
						setStationFav(cmApplication, data.station0Name, data.station0Id, data.station0Latitude, data.station0Longitude);
					} else {
						setRouteFav(cmApplication, data.isMoreEffectOrLessExchange, data.station0Id, data.station1Id, data.station0Latitude, data.station0Longitude, data.station1Latitude,
								data.station1Longitude, data.station0Name, data.station1Name);
					}
					data.isFav = true;
				}
				favDatas.clear();
				// The star's selected state mirrors the new isFav, without waiting for the list to
				// redraw.
				v.setSelected(data.isFav);
			}
		};

		/**
		 * Rows are recycled, and the ViewHolder created for a new row stores itself as the row's
		 * tag.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.layout_right_fragment_item, null);
				viewHolder = new ViewHolder(convertView);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			CMFavHisDBData dbData = currentFavHisDBDatas.get(position);
			// The star is hidden in the favourites tab. In the history tab it carries the row
			// position as its tag for favTagOnClickListener.
			if (isFavOrHis) {
				viewHolder.right_item_fav_tag.setVisibility(View.GONE);
			} else {
				viewHolder.right_item_fav_tag.setVisibility(View.VISIBLE);
				viewHolder.right_item_fav_tag.setSelected(dbData.isFav);
				viewHolder.right_item_fav_tag.setTag(position);
			}
			CMData.Metro.Station station;
			if (dbData.isStationOrRoute) {
				viewHolder.right_item_route_layout.setVisibility(View.INVISIBLE);
				viewHolder.right_item_station_layout.setVisibility(View.VISIBLE);
				// Recycled rows still hold the previous row's icons, so the icon strip is emptied
				// first.
				viewHolder.right_item_station_layout_lines.removeAllViews();
				if (TextUtils.isEmpty(dbData.detailId)) {
					station = metro.stations.get(dbData.station0Id);
					// A station id not found in the current metro makes the row be deleted from
					// its table and from the list, and the half-filled view is returned.
					if (station == null) {
						dropMissingRow(position, dbData);
						return convertView;
					}
					// Adds one small line icon per node of the station, each with a 5dp left
					// margin. The params are LinearLayout params because addView creates them for
					// this LinearLayout parent.
					for (CMData.Metro.Node node : station.getAllNodes()) {
						TCImageView smallIconImageView = new TCImageView(getActivity());
						viewHolder.right_item_station_layout_lines.addView(smallIconImageView);
						((LinearLayout.LayoutParams) smallIconImageView.getLayoutParams()).setMargins(getHostActivity().dp2px(5.0), 0, 0, 0);
						metro.setLineSmallIconImageView(smallIconImageView, node.lineId);
					}
					// The stored name is shown when it is non-empty; otherwise the metro's station
					// name is used.
					if (TextUtils.isEmpty(dbData.station0Name)) {
						viewHolder.right_item_station_layout_name.setText(station.stationName);
					} else {
						viewHolder.right_item_station_layout_name.setText(dbData.station0Name);
					}
				} else {
					// Detail rows show their stored name and a sale icon scaled to a height of 24.
					viewHolder.right_item_station_layout_name.setText(dbData.detailName);
					ImageView detailIconImageView = new ImageView(getActivity());
					viewHolder.right_item_station_layout_lines.addView(detailIconImageView);
					cmApplication.setImageViewByResAndHeight(detailIconImageView, R.drawable.favourite_sale, 24.0);
				}
			} else {
				viewHolder.right_item_route_layout.setVisibility(View.VISIBLE);
				viewHolder.right_item_station_layout.setVisibility(View.INVISIBLE);
				CMData.Metro.Station station1;
				station = metro.stations.get(dbData.station0Id);
				station1 = metro.stations.get(dbData.station1Id);
				// A route row needs both stations in the current metro, or it is dropped.
				if (station == null || station1 == null) {
					dropMissingRow(position, dbData);
				} else {
					if (TextUtils.isEmpty(dbData.station0Name)) {
						viewHolder.right_item_route_layout_start.setText(station.stationName);
					} else {
						viewHolder.right_item_route_layout_start.setText(dbData.station0Name);
					}
					if (TextUtils.isEmpty(dbData.station1Name)) {
						viewHolder.right_item_route_layout_end.setText(station1.stationName);
					} else {
						viewHolder.right_item_route_layout_end.setText(dbData.station1Name);
					}
					// The tag image shows which route mode was saved.
					viewHolder.right_item_route_layout_tag.setImageResource(dbData.isMoreEffectOrLessExchange ? R.drawable.cm_right_more_effect : R.drawable.cm_right_less_exchange);
				}
			}
			return convertView;
		}

		/**
		 * Deletes a row whose station is missing from the current metro from its table and drops
		 * it from the list.
		 */
		private void dropMissingRow(int position, CMFavHisDBData dbData) {
			// The row is deleted from the table of the tab being shown.
			if (isFavOrHis) {
				setNotFav(cmApplication, dbData);
			} else {
				deleteHisById(cmApplication, dbData.id);
			}
			// Removes by index; the row at this position is dbData.
			currentFavHisDBDatas.remove(position);
			notifyDataSetChanged();
		}

		/**
		 * Holds the views of one list row. It is built once per inflated row, and its constructor
		 * wires the star's click listener.
		 */
		private class ViewHolder {

			View right_item_fav_tag;
			View right_item_station_layout;
			TextView right_item_station_layout_name;
			LinearLayout right_item_station_layout_lines;
			View right_item_route_layout;
			TextView right_item_route_layout_start;
			TextView right_item_route_layout_end;
			ImageView right_item_route_layout_tag;

			public ViewHolder(View v) {
				right_item_fav_tag = v.findViewById(R.id.right_item_fav_tag);
				right_item_fav_tag.setOnClickListener(favTagOnClickListener);
				right_item_station_layout = v.findViewById(R.id.right_item_station_layout);
				right_item_station_layout_name = (TextView) v.findViewById(R.id.right_item_station_layout_name);
				right_item_station_layout_lines = (LinearLayout) v.findViewById(R.id.right_item_station_layout_lines);
				right_item_route_layout = v.findViewById(R.id.right_item_route_layout);
				right_item_route_layout_start = (TextView) v.findViewById(R.id.right_item_route_layout_start);
				right_item_route_layout_end = (TextView) v.findViewById(R.id.right_item_route_layout_end);
				right_item_route_layout_tag = (ImageView) v.findViewById(R.id.right_item_route_layout_tag);

				// Stores the holder as the row's tag, which getView reads back when the row is
				// reused.
				v.setTag(this);
			}

		}

	}

}
