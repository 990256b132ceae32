/*
 * Keeps a list of version entries read from an XML file saved on the device, refreshes that file
 * from the network, and decides whether a newer version should be offered. The constructor parses
 * the saved file straight away. update() downloads in the background, swaps the file in, re-parses
 * on the main thread and then reports getUpdateInfo() to the listener. getUpdateDialog() builds an
 * alert from that same result. parse() clears and refills updateElements, the only state the
 * methods share.
 */
package com.tc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Xml;

import com.tc.net.TCNetUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 版本更新
 */
public class TCAppUpdate{
	/**
	 * 版本数据
	 * @see TCAppUpdate#update(TCStatusListener)
	 */
	public class TCAppUpdateElement{
		/**
		 * Text of a <key> tag; each key tag starts a new entry.
		 */
		public String appVersionName=null;
		/**
		 * Taken from the <version> tag that follows the key, and stays 0 when none follows.
		 */
		int appVersionCode=0;
		public String url;
		/**
		 * One line per <string> tag, kept in document order.
		 */
		public ArrayList<String> appUpdateInfos=new ArrayList<String>();
	}
	
	/**
	 * Remote address of the XML and the local file it is saved to; update() also uses this path
	 * with "_temp" appended as scratch space.
	 */
	private String updateUrl;
	private String updateLocalPath;
	
	/**
	 * Entries in the order their key tags appear in the file; getUpdateInfo() looks only at the
	 * last one.
	 */
	public ArrayList<TCAppUpdateElement> updateElements;
	
	/**
	 * 构造器
	 * @param updateUrl 网络路径
	 * @param updateLocalPath 本地保存路径
	 */
	public TCAppUpdate(String updateUrl,String updateLocalPath){
		this.updateUrl=updateUrl;
		this.updateLocalPath=updateLocalPath;
		updateElements=new ArrayList<TCAppUpdateElement>();
		// Reads whatever file is already saved. If none exists, the FileNotFoundException is
		// printed and the list stays empty until a successful update().
		parse();
	}
	
	/**
	 * 根据网络路径尝试拿到版本更新文件
	 * @param statusListener 是否拿到统一执行状态监听器，并在执行结束触发监听器方法
	 */
	public void update(final TCStatusListener statusListener){
		// doInBackground runs off the main thread, while onPostExecute runs on the main thread.
		// The task goes to the shared application pool rather than the default serial executor.
		new AsyncTask<Void, Void, Boolean>(){
			@Override
			protected Boolean doInBackground(Void... params) {
				// A null stream means the download failed, and the method returns false without
				// touching the saved file.
				InputStream temp = TCNetUtil.httpGet2InputStream(updateUrl, null,false);

				if(temp!=null){
					// The download is written to a _temp file first and then swapped in place of
					// the saved file only once it was read whole.
					if(!TCUtil.inputStream2File(temp,updateLocalPath+"_temp")) return false;
					TCUtil.deleteFile(updateLocalPath);
					TCUtil.renameFile(updateLocalPath+"_temp",updateLocalPath);
					return true;
				}
				else{
					return false;
				}
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				// parse() runs only after a successful swap. On failure the old entries remain, so
				// the listener still gets the result computed from the previously saved file.
				if(result){
					parse();
				}
				
				if(statusListener!=null){
					// The second argument is null whenever no entry is newer than the installed
					// version.
					statusListener.onTCStatus(result,getUpdateInfo());
				}
			};
		}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * 根据本地更新文件判断是否需要更新
	 * @see #updateElements
	 * @see com.tc.TCApplication#appVersionCode
	 * @return 大于新安装 返回xml中最后数据队 其他 返回null
	 */
	public TCAppUpdateElement getUpdateInfo() {
		// Only the last entry is compared. For example, with entries of codes 5 then 7 and an
		// installed code of 6, the 7 entry is returned; with an installed code of 7, the result is
		// null, even if an earlier entry were larger.
		if(updateElements.isEmpty()==false){
			TCAppUpdateElement element = updateElements.get(updateElements.size()-1);
			if(element.appVersionCode>TCApplication.appVersionCode){
				return element;
			}
		}
		return null;
	}
	
	/**
	 * 获取一个dialog供提示用户版本更新信息
	 * @param activity 弹出Dialog依赖的Activity
	 * @return 判断xml中数据是否大于数据 不大于返回null
	 */
	public Dialog getUpdateDialog(final Activity activity){
		final TCAppUpdateElement updateElement = getUpdateInfo();
		if(updateElement!=null){
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle("发现新版本程序");
			// AlertDialog.Builder keeps only the last message set. When update lines exist, the
			// numbered list set below replaces this version line.
			builder.setMessage("发现新版本"+updateElement.appVersionName+"\n");
			
			if(updateElement.appUpdateInfos.isEmpty()==false){
				StringBuilder builder2 = new StringBuilder();
				builder2.append("更新内容：\n\n");
				for (int i = 0; i < updateElement.appUpdateInfos.size(); i++) {
					// Numbers lines from 1, so two lines give "1、a\n\n2、b\n\n" after the heading.
					builder2.append(String.valueOf(i+1)+"、"+updateElement.appUpdateInfos.get(i)+"\n\n");
				}
				builder.setMessage(builder2);
			}
			builder.setNegativeButton(android.R.string.cancel, null);
			builder.setPositiveButton("前往下载", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Hands the entry's url to whatever app handles ACTION_VIEW for it.
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(updateElement.url)));
				}
			});
			return builder.create();
		}
		else{
			// Null when getUpdateInfo() finds no newer version, so callers must check before
			// showing the dialog.
			return null;
		}
	}
	
	/**
	 * 将文件解析加入到集合中
	 * @see #updateElements
	 */
	private void parse(){
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(updateLocalPath);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(inputStream, "UTF-8");
			// Clearing happens only after the file opened and the parser accepted it, so a missing
			// file leaves the previous entries in place.
			updateElements.clear();
			
			TCAppUpdateElement updateElement=null;
			// The loop moves through pull events. nextText() advances to the tag's END_TAG, and
			// parser.next() then steps past it. For
			// <key>2.0</key><version>12</version><url>u</url><string>x</string>, this yields one
			// entry: name 2.0, code 12, url u and one info line.
			while (parser.getEventType()!=XmlPullParser.END_DOCUMENT) {
				switch(parser.getEventType()){
				case XmlPullParser.END_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if("key".equals(parser.getName())){
						updateElement = new TCAppUpdateElement();
						updateElements.add(updateElement);
						updateElement.appVersionName=parser.nextText();
					}
					else if ("version".equals(parser.getName())) {
						// A non-numeric version throws NumberFormatException, which is caught
						// below. Parsing stops, and the entries read so far are kept.
						updateElement.appVersionCode=Integer.parseInt(parser.nextText());
					}
					else if ("url".equals(parser.getName())) {
						updateElement.url=parser.nextText();
					}
					else if ("string".equals(parser.getName())) {
						updateElement.appUpdateInfos.add(parser.nextText());
					}
					break;
				}
				parser.next();
			}
			// The finally block closes the stream again, which also covers the exception paths.
			inputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} finally {
			if(inputStream!=null){
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
