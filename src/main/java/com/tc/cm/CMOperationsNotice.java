/*
 * Keeps the per-city list of operations notices, loaded from a local SQLite database and refreshed
 * from a web service. Call initContext before anything else, then setCurrentMetroId to load the
 * city's stored rows. refresh asks for changes since the stored modified stamp, replaces the
 * city's rows and rebuilds the list. getMore pages further notices after currentMessageId and
 * appends them. Both run through one AsyncTask slot guarded by isUpdating, so only one request
 * runs at a time. The info table keeps, per city, the modified stamp and the highest read id,
 * which drives unReadCount.
 */
package com.tc.cm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.tc.TCApplication;
import com.tc.TCStatusListener;
import com.tc.net.TCNetUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CMOperationsNotice {

	/**
	 * Created lazily by getInstance; its context and list stay null until initContext is called.
	 */
	private static CMOperationsNotice cmOperationsNotice;

	/**
	 * Ordered as built by initBroadcastFromDB: important notices first, then the rest. getMore
	 * appends to the end.
	 */
	public ArrayList<OperationsNoticeData> operationsNoticeDatas;

	/**
	 * Takes a table name and an integer city id; %2$d needs an int, not a string.
	 */
	private final static String SQLITE_SELECT = "SELECT * FROM %1$s WHERE metroId = %2$d";

	private final static String OPERATIONS_NOTICE_TABLE_NAME = "operationsNotice";
	private final static String OPERATIONS_NOTICE_INFO_TABLE_NAME = "operationsNoticeInfo";

	private Context context;

	/**
	 * Starts at 0, so the first setCurrentMetroId with a nonzero id always loads from the
	 * database.
	 */
	private int currentMetroId = 0;
	/**
	 * Paging cursor sent to the server by getMore; it holds the id of the last notice in the list.
	 */
	private int currentMessageId;

	public int unReadCount;

	/**
	 * Shared by refresh and getMore: while true, neither starts a new task, and refresh only
	 * queues its listener.
	 */
	private boolean isUpdating;

	private ArrayList<TCStatusListener> tcStatusListeners;

	/**
	 * Holds whichever task started last, so setCurrentMetroId and release cancel that one.
	 */
	private AsyncTask<Integer, Void, Boolean> refreshAsyncTask;

	public static CMOperationsNotice getInstance() {
		if (cmOperationsNotice == null) {
			cmOperationsNotice = new CMOperationsNotice();
		}
		return cmOperationsNotice;
	}

	public void initContext(Context context) {
		this.context = context;
		operationsNoticeDatas = new ArrayList<>();
	}

	/**
	 * Same id twice does nothing. A changed id cancels any running request, so its result is not
	 * applied to the new city, then reloads from the database.
	 */
	public void setCurrentMetroId(int metroId) {
		if (currentMetroId != metroId) {
			currentMetroId = metroId;
			if (isUpdating) {
				refreshAsyncTask.cancel(true);
				isUpdating = false;
			}
			initBroadcastFromDB();
		}
	}

	/**
	 * Rebuilds the list, unReadCount and currentMessageId from the rows stored for currentMetroId;
	 * runs on the calling thread.
	 */
	private void initBroadcastFromDB() {
		ArrayList<OperationsNoticeData> temp = new ArrayList<>();
		SQLiteDatabase sqLiteDatabase = context.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE, null);
		// Drops any table named broadcast before creating the notice table from its
		// create-if-not-exists string resource.
		sqLiteDatabase.execSQL("DROP TABLE IF EXISTS broadcast");
		sqLiteDatabase.execSQL(context.getString(R.string.cm_db_table_operations_notice_create_if_not_exists));
		Cursor select = sqLiteDatabase.rawQuery(String.format(SQLITE_SELECT, OPERATIONS_NOTICE_TABLE_NAME, currentMetroId), null);
		while (select.moveToNext()) {
			temp.add(new OperationsNoticeData(select.getInt(select.getColumnIndex("id")),
					select.getInt(select.getColumnIndex("metroId")),
					select.getString(select.getColumnIndex("title")),
					select.getString(select.getColumnIndex("content")),
					select.getInt(select.getColumnIndex("isImportant")),
					select.getInt(select.getColumnIndex("priority")),
					select.getString(select.getColumnIndex("publishedDate")),
					select.getInt(select.getColumnIndex("activeBefore")),
					select.getInt(select.getColumnIndex("importantFrom")),
					select.getInt(select.getColumnIndex("importantTo")),
					select.getString(select.getColumnIndex("action")),
					select.getString(select.getColumnIndex("thumbUrl"))));
		}
		select.close();
		unReadCount = 0;
		// With no rows, the city's info row is deleted, so getModified returns 0 and lastReadId
		// falls back to 0 on the next read.
		if (temp.isEmpty()) {
			// 内容为空
			sqLiteDatabase.execSQL(context.getString(R.string.cm_db_table_operations_notice_info_create_if_not_exists));
			sqLiteDatabase.execSQL("DELETE FROM " + OPERATIONS_NOTICE_INFO_TABLE_NAME + " WHERE metroId = " + currentMetroId);
			sqLiteDatabase.close();
			currentMessageId = 0;
			operationsNoticeDatas.clear();
		} else {
			// Takes the id of the last row in cursor order, before any sorting.
			currentMessageId = temp.get(temp.size() - 1).id;
			// 已读的最大ID
			int maxReadId = getLastReadId(sqLiteDatabase);
			ArrayList<OperationsNoticeData> importantOperationsNoticeDatas = new ArrayList<>();
			Iterator<OperationsNoticeData> operationsNoticeDataIterator = temp.iterator();
			while (operationsNoticeDataIterator.hasNext()) {
				OperationsNoticeData next = operationsNoticeDataIterator.next();
				// 是否过期
				if (next.activeBefore != 0 && (System.currentTimeMillis() / 1000) > next.activeBefore) {
					operationsNoticeDataIterator.remove();
					sqLiteDatabase.execSQL(context.getString(R.string.tc_db_delete_item_by_id, OPERATIONS_NOTICE_TABLE_NAME, next.id));
					continue;
				} else if (next.id > maxReadId) {
					unReadCount++;
				}
				// When both bounds are set, the time window replaces the stored flag. With from
				// 100, to 200 and now 150 it is important; at now 250 it is not, even if stored as
				// 1.
				if (next.importantFrom != 0 && next.importantTo != 0) {
					next.isImportant = System.currentTimeMillis() / 1000 > next.importantFrom && System.currentTimeMillis() / 1000 < next.importantTo;
				}
				if (next.isImportant) {
					importantOperationsNoticeDatas.add(next);
					// Important notices move to their own list, so temp keeps only the rest.
					operationsNoticeDataIterator.remove();
				}
			}
			sqLiteDatabase.close();
			// Ascending priority: priorities 3, 1, 2 become 1, 2, 3.
			Collections.sort(importantOperationsNoticeDatas, new Comparator<OperationsNoticeData>() {
				@Override
				public int compare(OperationsNoticeData lhs, OperationsNoticeData rhs) {
					if (lhs.priority > rhs.priority) {
						return 1;
					} else if (lhs.priority < rhs.priority) {
						return -1;
					} else {
						return 0;
					}
				}
			});
			// Descending id: ids 4, 9, 7 become 9, 7, 4.
			Collections.sort(temp, new Comparator<OperationsNoticeData>() {
				@Override
				public int compare(OperationsNoticeData lhs, OperationsNoticeData rhs) {
					if (lhs.id > rhs.id) {
						return -1;
					} else if (lhs.id < rhs.id) {
						return 1;
					} else {
						return 0;
					}
				}
			});
			operationsNoticeDatas.clear();
			operationsNoticeDatas.addAll(importantOperationsNoticeDatas);
			operationsNoticeDatas.addAll(temp);
		}
	}


	/**
	 * Resets state so the next setCurrentMetroId call with a nonzero id reloads; a following
	 * setCurrentMetroId(0) does not reload.
	 */
	public void release() {
		if (refreshAsyncTask != null) {
			refreshAsyncTask.cancel(true);
		}
		operationsNoticeDatas.clear();
		if (tcStatusListeners != null) {
			tcStatusListeners.clear();
		}
		currentMessageId = 0;
		isUpdating = false;
		currentMetroId = 0;
	}

	/**
	 * 刷新
	 */
	public void refresh(TCStatusListener listener) {
		// Listeners collect across calls and stay after being notified; only
		// unregistRefreshListener removes them.
		if (tcStatusListeners == null) {
			tcStatusListeners = new ArrayList<>();
		}
		if (listener != null) {
			tcStatusListeners.add(listener);
		}
		if (!isUpdating) {
			isUpdating = true;
			refreshAsyncTask = new AsyncTask<Integer, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Integer... params) {
					Map<String, Object> actionMap = new HashMap<>();
					actionMap.put("action", 1);
					actionMap.put("cityId", params[0]);
					actionMap.put("modified", params[1]);
					String result = TCNetUtil.httpGet2String("https://service.example/restsvcs/infobox", actionMap, false);
					if (!TextUtils.isEmpty(result)) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							int modified = jsonObject.getInt("modified");
							JSONArray jsonArray = jsonObject.getJSONArray("messages");
							if (jsonArray.length() > 0) {
								SQLiteDatabase sqLiteDatabase = context.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE, null);
								// 如果当前表不存在，就创建
								sqLiteDatabase.execSQL(context.getString(R.string.cm_db_table_operations_notice_create_if_not_exists));
								// 删除该城市原有数据
								sqLiteDatabase.execSQL("DELETE FROM " + OPERATIONS_NOTICE_TABLE_NAME + " WHERE metroId = " + params[0]);
								// 如果当前表不存在，就创建
								sqLiteDatabase.execSQL(context.getString(R.string.cm_db_table_operations_notice_info_create_if_not_exists));
								Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM " + OPERATIONS_NOTICE_INFO_TABLE_NAME + " WHERE metroId = "
										+ params[0], null);
								// The city's info row is updated with the new stamp if it exists,
								// otherwise inserted with lastReadId 0.
								cursor.moveToFirst();
								if (!cursor.isAfterLast()) {
									ContentValues contentValues = new ContentValues();
									contentValues.put("modified", modified);
									sqLiteDatabase.update(OPERATIONS_NOTICE_INFO_TABLE_NAME, contentValues, "metroId=?",
											new String[]{String.valueOf(params[0])});
								} else {
									ContentValues contentValues = new ContentValues();
									contentValues.put("metroId", params[0]);
									contentValues.put("modified", modified);
									contentValues.put("lastReadId", 0);
									sqLiteDatabase.insert(OPERATIONS_NOTICE_INFO_TABLE_NAME, null, contentValues);
								}
								cursor.close();
								// The list, unread count and current id are rebuilt from the table on the
								// main thread, in onPostExecute.
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject meg = jsonArray.getJSONObject(i);
									OperationsNoticeData operationsNoticeData = new OperationsNoticeData(meg.getInt("id"), meg.getInt("cityId"),
											meg.getString("title"), meg.getString("content"), meg.getInt("important"), meg.getInt("priority"),
											meg.getString("published"), meg.getInt("activeBefore"), meg.getInt("importantFrom"),
											meg.getInt("importantTo"), meg.getString("action"), meg.getString("thumbUrl"));
									// 存于数据库中
									saveData2DB(sqLiteDatabase, operationsNoticeData);
								}
								sqLiteDatabase.close();
							}
							return true;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					return false;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					// Cleared before the listeners run, so a listener may start a new request.
					isUpdating = false;
					if (result) {
						// Runs on success even when no messages came back, which re-applies expiry
						// and the importance windows to the current time.
						initBroadcastFromDB();
					}
					if (tcStatusListeners != null) {
						for (TCStatusListener tcStatusListener : tcStatusListeners) {
							tcStatusListener.onTCStatus(result, null);
						}
					}
				}
			};
			// getModified reads the database on the calling thread before the task starts.
			refreshAsyncTask.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR, currentMetroId, getModified());
		}
	}

	/**
	 * 加载更多
	 */
	public void getMore(final TCStatusListener listener) {
		// A call made while a request is running does nothing and its listener is never called.
		if (!isUpdating) {
			isUpdating = true;
			// Snapshot taken on the calling thread, so the background thread reads its copy
			// instead of the live list.
			final ArrayList<OperationsNoticeData> knownDatas = new ArrayList<>(operationsNoticeDatas);
			final ArrayList<OperationsNoticeData> moreDatas = new ArrayList<>();
			refreshAsyncTask = new AsyncTask<Integer, Void, Boolean>() {
				private int moreUnReadCount;

				@Override
				protected Boolean doInBackground(Integer... params) {
					Map<String, Object> actionMap = new HashMap<>();
					actionMap.put("action", 2);
					actionMap.put("cityId", params[0]);
					actionMap.put("currentMessageId", params[1]);
					String result = TCNetUtil.httpGet2String("https://service.example/restsvcs/infobox", actionMap, false);
					if (!TextUtils.isEmpty(result)) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							JSONArray jsonArray = jsonObject.getJSONArray("messages");
							if (jsonArray.length() > 0) {
								SQLiteDatabase sqLiteDatabase = context.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE, null);
								sqLiteDatabase.execSQL(context.getString(R.string.cm_db_table_operations_notice_create_if_not_exists));
								int maxReadId = getLastReadId(sqLiteDatabase);
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject meg = jsonArray.getJSONObject(i);
									// 先存在数组中
									OperationsNoticeData operationsNoticeData = new OperationsNoticeData(meg.getInt("id"), meg.getInt("cityId"),
											meg.getString("title"), meg.getString("content"), meg.getInt("important"), meg.getInt("priority"),
											meg.getString("published"), meg.getInt("activeBefore"), meg.getInt("importantFrom"),
											meg.getInt("importantTo"), meg.getString("action"), meg.getString("thumbUrl"));
									// contains uses equals, which compares ids, so a notice
									// already shown or already repeated in this reply is skipped.
									if (!knownDatas.contains(operationsNoticeData) && !moreDatas.contains(operationsNoticeData)) {
										moreDatas.add(operationsNoticeData);
										// 存于数据库中
										saveData2DB(sqLiteDatabase, operationsNoticeData);
										if (operationsNoticeData.id > maxReadId) {
											moreUnReadCount++;
										}
									}
								}
								sqLiteDatabase.close();
							}
							return true;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					return false;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					isUpdating = false;
					// The list only changes on success with new notices. currentMessageId then
					// becomes the last appended id, which sets the next page.
					if (result && !moreDatas.isEmpty()) {
						operationsNoticeDatas.addAll(moreDatas);
						unReadCount += moreUnReadCount;
						currentMessageId = operationsNoticeDatas.get(operationsNoticeDatas.size() - 1).id;
					}
					if (listener != null) {
						listener.onTCStatus(result, null);
					}
				}
			};
			refreshAsyncTask.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR, currentMetroId, currentMessageId);
		}
	}

	/**
	 * Returns the city's stored modified stamp, or 0 when there is no info row, creating the info
	 * table if needed.
	 */
	private int getModified() {
		SQLiteDatabase sqLiteDatabase = context.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE, null);
		sqLiteDatabase.execSQL(context.getString(R.string.cm_db_table_operations_notice_info_create_if_not_exists));
		Cursor cursor = sqLiteDatabase.rawQuery(String.format(SQLITE_SELECT,
				OPERATIONS_NOTICE_INFO_TABLE_NAME, currentMetroId), null);
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			int modified = cursor.getInt(cursor.getColumnIndex("modified"));
			cursor.close();
			sqLiteDatabase.close();
			return modified;
		}
		cursor.close();
		sqLiteDatabase.close();
		return 0;
	}

	/**
	 * Returns 0 when the city has no info row; the caller owns and closes the database.
	 */
	private int getLastReadId(SQLiteDatabase sqLiteDatabase) {
		Cursor cursor = sqLiteDatabase.rawQuery(String.format(SQLITE_SELECT,
				OPERATIONS_NOTICE_INFO_TABLE_NAME, currentMetroId), null);
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			int lastReadId = cursor.getInt(cursor.getColumnIndex("lastReadId"));
			cursor.close();
			return lastReadId;
		}
		cursor.close();
		return 0;
	}

	/**
	 * Stores the highest id in the current list as lastReadId, or 0 for an empty list. The write
	 * happens only if an info row exists, but unReadCount is always zeroed.
	 */
	public void setAllRead() {
		SQLiteDatabase sqLiteDatabase = context.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE, null);
		Cursor cursor = sqLiteDatabase.rawQuery(String.format(SQLITE_SELECT,
				OPERATIONS_NOTICE_INFO_TABLE_NAME, currentMetroId), null);
		cursor.moveToFirst();
		int maxReadId = 0;
		for (OperationsNoticeData temp : operationsNoticeDatas) {
			if (temp.id > maxReadId) {
				maxReadId = temp.id;
			}
		}
		if (!cursor.isAfterLast()) {
			ContentValues contentValues = new ContentValues();
			contentValues.put("lastReadId", maxReadId);
			sqLiteDatabase.update(OPERATIONS_NOTICE_INFO_TABLE_NAME, contentValues, "metroId=?", new String[]{String.valueOf(currentMetroId)});
		}
		unReadCount = 0;
		cursor.close();
		sqLiteDatabase.close();
	}

	public void unregistRefreshListener(TCStatusListener tcStatusListener) {
		if (tcStatusListeners != null) {
			tcStatusListeners.remove(tcStatusListener);
		}
	}

	/**
	 * Writes the flag back as 1 or 0, matching the constructor's 1-means-true reading.
	 */
	private void saveData2DB(SQLiteDatabase sqLiteDatabase, OperationsNoticeData operationsNoticeData) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("id", operationsNoticeData.id);
		contentValues.put("metroId", operationsNoticeData.metroId);
		contentValues.put("title", operationsNoticeData.title);
		contentValues.put("content", operationsNoticeData.content);
		contentValues.put("isImportant", operationsNoticeData.isImportant ? 1 : 0);
		contentValues.put("priority", operationsNoticeData.priority);
		contentValues.put("publishedDate", operationsNoticeData.publishedDate);
		contentValues.put("activeBefore", operationsNoticeData.activeBefore);
		contentValues.put("importantFrom", operationsNoticeData.importantFrom);
		contentValues.put("importantTo", operationsNoticeData.importantTo);
		contentValues.put("action", operationsNoticeData.action);
		contentValues.put("thumbUrl", operationsNoticeData.thumbUrl);
		sqLiteDatabase.insert(OPERATIONS_NOTICE_TABLE_NAME, null, contentValues);
	}

	/**
	 * Linear search by id over the in-memory list; returns null when not found.
	 */
	public OperationsNoticeData getOperationsNoticeDataById(int id) {
		for (OperationsNoticeData operationsNoticeData : operationsNoticeDatas) {
			if (operationsNoticeData.id == id) {
				return operationsNoticeData;
			}
		}
		return null;
	}

	/**
	 * 删除某一广播
	 */
	public void delete(int id) {
		for (OperationsNoticeData temp : operationsNoticeDatas) {
			if (temp.id == id) {
				// The break stops the loop right after the removal, so iteration never continues
				// over the changed list.
				operationsNoticeDatas.remove(temp);
				break;
			}
		}

		SQLiteDatabase sqLiteDatabase = context.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE, null);
		// Deletes every stored row with this id, whatever its city.
		sqLiteDatabase.execSQL(String.format("DELETE FROM %1$s WHERE id = %2$d", OPERATIONS_NOTICE_TABLE_NAME, id));
		sqLiteDatabase.close();
	}

	public static class OperationsNoticeData {
		public int id;
		public int metroId;
		public String title;
		public String content;
		public boolean isImportant;
		public int priority;
		public String publishedDate;
		public int activeBefore;
		public int importantFrom;
		public int importantTo;
		public String action;
		public String thumbUrl;

		public OperationsNoticeData(int id, int metroId, String title, String content, int isImportant, int priority, String publishedDate,
		                            int activeBefore, int importantFrom, int importantTo, String action, String thumbUrl) {
			this.id = id;
			this.metroId = metroId;
			this.title = title;
			this.content = content;
			// Only 1 gives true; any other value gives false.
			this.isImportant = 1 == isImportant;
			this.priority = priority;
			this.publishedDate = publishedDate;
			this.activeBefore = activeBefore;
			this.importantFrom = importantFrom;
			this.importantTo = importantTo;
			this.action = action;
			this.thumbUrl = thumbUrl;
		}

		@Override
		public boolean equals(Object o) {
			// Two notices are equal when their ids match. Other objects fall back to identity.
			if (o != null && o instanceof OperationsNoticeData) {
				return ((OperationsNoticeData) o).id == this.id;
			} else {
				return super.equals(o);
			}
		}

	}

}
