/*
 * Keeps a map from package id to CMDownloadData, built from a local XML list file whose name
 * carries a timestamp after "metrolist_". reloadData parses that file, creating new entries,
 * updating existing ones and deleting those no longer listed. It runs on create, on every start
 * command and after each updateList. updateList posts the ids and versions of downloaded packages
 * to the server along with the local list's timestamp. It saves the reply to a temporary file,
 * checks its status, stores an ad-setting flag and replaces the local list when the timestamp
 * differs, then reloads on the main thread and notifies the caller.
 */
package com.tc.cm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Xml;

import com.tc.TCApplication;
import com.tc.TCStatusListener;
import com.tc.TCUtil;
import com.tc.download.TCDownloadData;
import com.tc.download.TCDownloadService;
import com.tc.net.TCNetUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CMDownloadService extends TCDownloadService {

	public static final String CM_LIST = "https://service.vendor.example/restsvcs/metrolist/timestamp/";
	public static final String CM_UPDATE = "https://service.vendor.example/restsvcs/metroguideupdate";
	public static final String CM_DOWNLOAD = "https://service.vendor.example/restsvcs/metroguidedown";

	private static final String CM_DATE_FORMAT = "yyyy-MM-dd";
	private SimpleDateFormat simpleDateFormat;

	@Override
	public void onCreate() {
		super.onCreate();
		// A LinkedHashMap keeps entries in the order their ids first appeared in the list.
		downloadDataHashMap = new LinkedHashMap<Integer, TCDownloadData>();
		simpleDateFormat = new SimpleDateFormat(CM_DATE_FORMAT);
		reloadData();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		reloadData();
		return super.onStartCommand(intent, flags, startId);
	}

	public String getFormattedDate(int timeStamp) {
		// The stamp is in seconds and is multiplied as a long to avoid int overflow. For example,
		// 86400 becomes 86,400,000 ms, formatted as yyyy-MM-dd.
		return simpleDateFormat.format(new Date(timeStamp * 1000L));
	}

	/**
	 * Synchronized on the service, the same monitor updateList holds while reading the map, so the
	 * map is not pruned while it is being iterated.
	 */
	private synchronized void reloadData() {

		if (!tcApplication.isStorageAvailable()) {
			return;
		}

		// initDefaultList yields a file name relative to the app file root; the full path is the
		// root plus that name.
		String path = CMApplication.appFileRoot
				+ TCUtil.initDefaultList(getAssets(), "metrolist_",
						CMApplication.appFileRoot);

		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(path);
			XmlPullParser xmlPullParser = Xml.newPullParser();
			ArrayList<Integer> idList = new ArrayList<Integer>();

			xmlPullParser.setInput(inputStream, "UTF-8");

			// These values are reset only here, not per item, so an item lacking a tag inherits
			// the previous item's value. The first item gets the defaults shown, for example
			// businessEntrance 2 and inMainLand true.
			int id = 0;
			String name = null;
			int lastupdate = 0;
			String publishNote = null;
			boolean mainPage = false;
			int businessEntrance = 2;
			String areaCode = null;
			long filesize = 0;
			int orderIndex = 0;
			boolean inMainLand = true;
			String fullDownload = null;
			long incrementalFilesize = 0;
			String incrementalDownload = null;

			while ((xmlPullParser.getEventType() != XmlPullParser.END_DOCUMENT)) {

				switch (xmlPullParser.getEventType()) {
				case XmlPullParser.START_TAG:
					if ("id".equals(xmlPullParser.getName())) {
						// A non-numeric id is not caught locally; the outer handler ends the whole
						// reload and skips the pruning step.
						id = Integer.parseInt(xmlPullParser.nextText());
						idList.add(id);
					} else if ("name".equals(xmlPullParser.getName())) {
						name = xmlPullParser.nextText();
					} else if ("lastupdate".equals(xmlPullParser.getName())) {
						lastupdate = Integer.parseInt(xmlPullParser.nextText());
					} else if ("publishNote".equals(xmlPullParser.getName())) {
						publishNote = xmlPullParser.nextText();
					} else if ("mainPage".equals(xmlPullParser.getName())) {
						try {
							// Only the text "1" means true; any other number or unparsable text
							// gives false.
							mainPage = Integer.parseInt(xmlPullParser
									.nextText()) == 1;
						} catch (NumberFormatException e) {
							mainPage = false;
						}

					} else if ("businessEntrance".equals(xmlPullParser
							.getName())) {
						try {
							businessEntrance = Integer.parseInt(xmlPullParser
									.nextText());
						} catch (NumberFormatException e) {
							// keep the previous value
						}

					} else if ("areaCode".equals(xmlPullParser.getName())) {
						areaCode = xmlPullParser.nextText();
					} else if ("filesize".equals(xmlPullParser.getName())) {
						try {
							// Bad sizes and order indexes fall back to 0 and print the package
							// name with the field name.
							filesize = Long
									.parseLong(xmlPullParser.nextText());
						} catch (NumberFormatException e) {
							filesize = 0;
							System.err.println(name + "filesize");
						}
					} else if ("incrementalFilesize".equals(xmlPullParser
							.getName())) {
						try {
							incrementalFilesize = Long
									.parseLong(xmlPullParser.nextText());
						} catch (NumberFormatException e) {
							incrementalFilesize = 0;
							System.err.println(name + "incrementalFilesize");
						}
					} else if ("orderIndex".equals(xmlPullParser.getName())) {
						try {
							orderIndex = Integer.parseInt(xmlPullParser
									.nextText());
						} catch (NumberFormatException e) {
							orderIndex = 0;
							System.err.println(name + "orderIndex");
						}
					} else if ("fullDownload".equals(xmlPullParser.getName())) {
						fullDownload = xmlPullParser.nextText();
					} else if ("incrementalDownload".equals(xmlPullParser
							.getName())) {
						incrementalDownload = xmlPullParser.nextText();
					} else if ("inMainLand".equals(xmlPullParser.getName())) {
						try {
							// Unparsable text defaults to true, but a parsed number other than 1
							// gives false.
							inMainLand = Integer.parseInt(xmlPullParser
									.nextText()) == 1;
						} catch (NumberFormatException e) {
							inMainLand = true;
						}

					}

					break;
				case XmlPullParser.END_TAG:
					if ("item".equals(xmlPullParser.getName())) {
						// Each closing item tag commits the collected values. A new id gets a
						// package folder at root + id + "/", and lastupdate serves as the upgrade
						// target.
						if (!downloadDataHashMap.containsKey(id)) {
							downloadDataHashMap.put(
									id,
									new CMDownloadData(id, name, orderIndex,
											publishNote, mainPage,
											businessEntrance, areaCode,
											inMainLand, CMApplication.appFileRoot
													+ id + "/", this, lastupdate,
											filesize, fullDownload,
											incrementalFilesize,
											incrementalDownload));
						} else {
							((CMDownloadData) downloadDataHashMap.get(id))
									.update(id, name, orderIndex, publishNote,
											mainPage, businessEntrance,
											areaCode, inMainLand, lastupdate,
											filesize, fullDownload,
											incrementalFilesize,
											incrementalDownload);
						}
					}
					break;
				}
				xmlPullParser.next();
			}
			
			// drop entries that are no longer in the list
			Iterator<Map.Entry<Integer, TCDownloadData>> iterator = downloadDataHashMap.entrySet().iterator();
			// Runs only after the whole file parsed without an exception. Each removed entry first
			// has delete called on it.
			while (iterator.hasNext()) {
				Map.Entry<Integer, TCDownloadData> entry = iterator.next();
				if (!idList.contains(entry.getKey())) {
					entry.getValue().delete();
					iterator.remove();
				}
				
			}
		} catch (FileNotFoundException e) {
			// Every failure is only printed; the map keeps whatever was added or updated before
			// it.
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void updateList(final TCStatusListener tcStatusListener) {

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				String srcListName = TCUtil.initDefaultList(getAssets(),
						"metrolist_", CMApplication.appFileRoot);
				// The timestamp is the text after the first underscore, for example
				// "metrolist_123" gives "123".
				String srcListTimeStamp = srcListName.split("_")[1];
				String srcListPath = CMApplication.appFileRoot + srcListName;
				StringBuilder jsonStringBuilder = new StringBuilder();
				jsonStringBuilder.append('{');

				// Guarded by the same monitor as reloadData so the map is not modified while
				// iterated.
				synchronized (CMDownloadService.this) {
				for (Map.Entry<Integer, TCDownloadData> entry : downloadDataHashMap
						.entrySet()) {
					CMDownloadData cmDownloadData = (CMDownloadData) entry
							.getValue();
					if (cmDownloadData.isDownloaded()) {
						// Builds JSON such as {"3":17,"5":20}. Only downloaded packages are
						// included, and a list with none sends "{}".
						jsonStringBuilder.append(String.format("\"%1$d\":%2$d,",
								cmDownloadData.id, cmDownloadData.getCurrent()));
					}
				}
				}
				int length = jsonStringBuilder.length();
				// A length above 1 means at least one entry was appended, and its trailing comma
				// is removed.
				if (length > 1) {
					jsonStringBuilder.deleteCharAt(length - 1);
				}
				jsonStringBuilder.append('}');

				HashMap<String, String> params2 = new HashMap<String, String>();
				params2.put("metros", jsonStringBuilder.toString());
				// A null stream means nothing was received; the method returns and the reload
				// still runs.
				InputStream metroListInputStream = TCNetUtil
						.httpPost2InputStream(CMDownloadService.CM_LIST
								+ srcListTimeStamp, params2,
								false);
				if (metroListInputStream != null) {
					String destListPath = CMApplication.appFileRoot
							+ "temp_metrolist";
					// If writing the reply fails, the method returns early, but onPostExecute
					// still reloads the existing list.
					if (!TCUtil.inputStream2File(metroListInputStream, destListPath)) {
						return null;
					}

					try {
						InputStream destListInputStream = new FileInputStream(
								destListPath);
						XmlPullParser destListXmlPullParser = Xml
								.newPullParser();

						try {
							destListXmlPullParser.setInput(
									destListInputStream, "UTF-8");

							// The label lets the status and timestamp checks leave the whole loop
							// from inside the switch.
							parseLoop:
							while ((destListXmlPullParser.getEventType() != XmlPullParser.END_DOCUMENT)) {
								switch (destListXmlPullParser.getEventType()) {
								case XmlPullParser.START_TAG:
									if ("status".equals(destListXmlPullParser
											.getName())) {
										String status = destListXmlPullParser
												.nextText();
										// A status other than OK discards the reply and stops
										// parsing.
										if (!"OK".equals(status)) {
											TCUtil.deleteFile(destListPath);
											break parseLoop;
										}
									}else if ("gdt_enable".equals(destListXmlPullParser
											.getName())) {
										String gdt_enable = destListXmlPullParser
												.nextText();
							      		// Stores true only when the tag's text is exactly "1".
							      		SharedPreferences.Editor edit = getApplication().getSharedPreferences(
												"SP_GDT_SETTING", Context.MODE_PRIVATE).edit();
										edit.putBoolean("SP_GDT_SETTING_ENABLE", "1".equals(gdt_enable));
										edit.commit();
									} else if ("timestamp"
											.equals(destListXmlPullParser
													.getName())) {
										String destListTimeStamp = destListXmlPullParser
												.nextText();
										// An unchanged timestamp discards the reply. A new one
										// replaces the old list file with the reply, renamed to
										// metrolist_ plus the new timestamp, which the next
										// request then sends.
										if (srcListTimeStamp
												.equals(destListTimeStamp)) {
											TCUtil.deleteFile(destListPath);
										} else {
											TCUtil.deleteFile(srcListPath);
											TCUtil.renameFile(
													destListPath,
													CMApplication.appFileRoot
															+ "metrolist_"
															+ destListTimeStamp);
										}
										// Parsing ends at the timestamp tag, so status and flag
										// tags are acted on only if they come before it.
										break parseLoop;
									}
									break;

								}
								destListXmlPullParser.next();
							}

							destListInputStream.close();

						} catch (XmlPullParserException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							// The finally block closes the stream even when parsing threw.
							try {
								destListInputStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Runs on the main thread after every attempt, successful or not, and the listener
				// always receives true.
				reloadData();
				if (null != tcStatusListener) {
					tcStatusListener.onTCStatus(true, null);
				}
			}

		}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
	}
}
