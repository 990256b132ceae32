/*
 * Downloads URLs into the app cache folder on one worker thread, naming each file after the MD5 of
 * its URL, and broadcasts ACTION_TC_CACHE with the result and the URL. isCacheExistWithAutoCache
 * queues missing URLs and wakes the worker. While idle, the worker checks again every second.
 * start must be called once. stop ends the loop and drops the queue and the application reference.
 */
package com.tc.net;

import android.content.Intent;
import android.text.TextUtils;

import com.tc.TCApplication;
import com.tc.TCUtil;

import java.io.File;
import java.io.InputStream;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TCCache {
	private Thread thread;
	private volatile TCApplication application;
	private volatile boolean isSleeping ;
	private volatile boolean isStop;
	private volatile Queue<String> toCacheUrls;
	
	public static final String ACTION_TC_CACHE = "ACTION_TC_CACHE";
	public static final String KEY_TC_CACHE_STATUS = "KEY_TC_CACHE_STATUS";
	public static final String KEY_TC_CACHE_URL = "KEY_TC_CACHE_URL";
	
	public TCCache(TCApplication application){
		this.application = application;
		thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				isSleeping = false;
				isStop = false;
				while (!isStop) {
					if(isSleeping){
						try {
							Thread.sleep(1*1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}else{
						// A local copy is kept because stop may set the field to null during this
						// pass.
						Queue<String> queue = toCacheUrls;
						if(queue != null && !queue.isEmpty()){
							boolean cacheExist = false;
							// The URL is peeked rather than polled, so it stays queued while
							// downloading, and the contains check does not queue it twice.
							String url = queue.peek();
							if(!TextUtils.isEmpty(url)){
								cacheExist = isCacheExist(url);
								if(!cacheExist){
									cacheExist = url2Cache(url);
								}
								TCApplication app = TCCache.this.application;
								if(app != null){
								app.sendBroadcast(new Intent(ACTION_TC_CACHE).putExtra(KEY_TC_CACHE_STATUS, cacheExist).putExtra(KEY_TC_CACHE_URL, url));
								}
							}
							queue.poll();	
						}else{
							// Going to sleep is decided under the same lock as enqueueing, so a
							// URL added at that moment cannot be left waiting with the worker
							// asleep.
							synchronized (TCCache.this) {
								if(toCacheUrls == null || toCacheUrls.isEmpty()){
									isSleeping = true;
								}
							}
						}
					}
				}
			}
		});
	}
	
	public void start(){
		thread.start();
	}
	
	public synchronized void stop(){
		isStop = true;
		isSleeping = true;
		if(toCacheUrls != null){
			toCacheUrls.clear();
		}
		toCacheUrls = null;
		application = null;
	}
	
	public boolean isCacheExist(final String url){
		return new File(getCachePath(url)).exists();
	}
	
	public synchronized boolean isCacheExistWithAutoCache(final String url){
		if(isCacheExist(url)){
			return true;
		}else{
			if(toCacheUrls == null){
				toCacheUrls = new ConcurrentLinkedQueue<String>();
			}
			if(!toCacheUrls.contains(url)){
				toCacheUrls.offer(url);	
				isSleeping = false;
			}
		}
		return false;
	}
	
	public String getCachePath(final String url) {
		return TCApplication.appCacheRoot + TCNetUtil.toMd5(url);
	}
	
	public boolean url2Cache(final String url) {
		boolean result = true;
		InputStream ins = TCNetUtil.httpGet2InputStream(url, null, true);
		if (ins != null) {
			// The data goes to a "_tmp" file and is renamed only after a complete write, so
			// isCacheExist never sees a partial file. Cutting 4 characters removes that suffix.
			String filePath =  getCachePath(url)+"_tmp";	
			if (!TCUtil.inputStream2File(ins, filePath)) {
				return false;
			}
			TCUtil.renameFile(filePath, filePath.substring(0, filePath.length()-4));
		} else {
			result = false;
		}
		return result;
	}
}
