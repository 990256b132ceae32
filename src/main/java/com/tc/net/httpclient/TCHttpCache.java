package com.tc.net.httpclient;

import android.os.AsyncTask;

import com.tc.TCApplication;
import com.tc.TCUtil;
import com.tc.net.TCNetUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 以url为键的文件缓存，文件名为 cacheRoot + md5(url)，与TCCache一致
 */
public class TCHttpCache {
	private static TCHttpCache sharedCache;
	private String cacheRoot;

	public interface TCHttpCacheSavedListener {
		void cacheSaved(String key);
	}

	public static synchronized TCHttpCache sharedCache() {
		if (sharedCache == null) {
			sharedCache = new TCHttpCache();
		}
		return sharedCache;
	}

	public void setCacheRoot(String cacheRoot) {
		this.cacheRoot = cacheRoot;
	}

	private String getCachePath(String url) {
		return cacheRoot == null || url == null ? null : cacheRoot + TCNetUtil.toMd5(url);
	}

	/**
	 * @return 缓存文件的流，没有时为null
	 */
	public InputStream get(String url) {
		String path = getCachePath(url);
		try {
			return TCUtil.isFileExist(path) ? new FileInputStream(path) : null;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * 后台写入缓存（先写临时文件再改名），成功后在主线程回调 listener.cacheSaved(url)
	 */
	public void set(final String url, final InputStream in, final TCHttpCacheSavedListener listener) {
		final String path = getCachePath(url);
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				if (path == null) {
					try {
						in.close();
					} catch (Exception e) {
					}
					return false;
				}
				String tempPath = path + "_" + Thread.currentThread().getId() + "_tmp";
				return TCUtil.inputStream2File(in, tempPath) && TCUtil.renameFile(tempPath, path);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result && listener != null) {
					listener.cacheSaved(url);
				}
			}
		}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
	}
}
