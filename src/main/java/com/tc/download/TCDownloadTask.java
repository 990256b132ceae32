/*
 * Downloads a versioned data archive into a cache folder with resumable HTTP range requests, then
 * unzips it into a local data root and records the installed version in a "timestamp" file there.
 * The cache file name is prefix, "_", target version, "_", total size (prefix "map", version 5,
 * 1000 bytes gives "map_5_1000"), so initTCDownloadTask can rebuild progress from that file's
 * length after a restart. Subclasses supply the URL through onDownload and a newer version through
 * onUpdateLatestTimeStamp. Callers start the task, wait for onTCDownloadDone(true), then call
 * unzip. The progress fields are shared between the caller and the background thread, and cache
 * writes and resets lock on the outer instance.
 */
package com.tc.download;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.tc.TCApplication;
import com.tc.TCUtil;
import com.tc.net.TCNetUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.SocketTimeoutException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * @description Download Manager
 */
public abstract class TCDownloadTask {
	private final static String TCDOWNLOAD_DIVIDER = "_";
	private DownloadAsyncTask downloadAsyncTask;
	private String cacheRoot;
	private String dataPrefix;
	private String localDataRoot;
	private int current;
	private int upgradeTo;
	private long serverFileSize;
	/**
	 * Set true in onPreExecute and cleared by mCancel or onPostExecute; it also gates whether
	 * download() contacts the server at all.
	 */
	boolean isDownloading;
	boolean isWaiting4Unzip;	
	long downloadedSize;
	long totalSize;
	/**
	 * One counter for timeouts, failed requests, IO errors and 404/102 replies together, so at
	 * most 10 retries happen per run.
	 */
	private int timeoutCount;
	private OnTCDownloadDoneListener onTaskDoneListener;

	public interface OnTCDownloadDoneListener {
		void onTCDownloadDone(boolean isWaitingUnzip);
	}

	public TCDownloadTask(final String cacheRoot, final String dataPrefix, final String localDataRoot, int upgradeTo,
			long serverFileSize) {
		this.cacheRoot = cacheRoot;
		this.dataPrefix = dataPrefix;
		this.localDataRoot = localDataRoot;
		this.upgradeTo = upgradeTo;
		this.serverFileSize = serverFileSize;
		initTCDownloadTask();
	}
	
	public void setCurrent(int current){
		this.current = current;
	}
	
	public void setUpgradeTo(int upgradeTo){
		this.upgradeTo = upgradeTo;
	}
	
	public int getCurrent(){
		return this.current;
	}
	
	public int getUpgradeTo(){
		return this.upgradeTo;
	}

	void setOnTaskDoneListener(OnTCDownloadDoneListener onTaskDoneListener) {
		this.onTaskDoneListener = onTaskDoneListener;
	}

	/**
	 * Rebuilds state from disk: the installed version comes from the timestamp file, or stays 0
	 * when none exists, and resume progress comes from the first cache file starting with
	 * dataPrefix. Its name is read as prefix_version_size, which holds only when dataPrefix has no
	 * "_". A file for a different version is deleted and progress starts at 0. A file whose length
	 * equals its named size, such as 1000 of 1000, marks the archive as ready to unzip.
	 */
	void initTCDownloadTask() {
		isDownloading = false;
		isWaiting4Unzip = false;
		current = 0;
		String currentStr = TCUtil.file2String(localDataRoot + dataPrefix+"timestamp");
		if (!TextUtils.isEmpty(currentStr)) {
			current = Integer.parseInt(currentStr.trim());
		}
		downloadedSize = 0;
		totalSize = serverFileSize;
		File file = new File(cacheRoot);
		if (file.exists()) {
			String[] downloadFiles = file.list();
			for (String downloadFile : downloadFiles) {
				if (downloadFile.startsWith(dataPrefix)) {
					String[] split = downloadFile.split(TCDOWNLOAD_DIVIDER);
					if (!split[1].equals(String.valueOf(upgradeTo))) {
						TCUtil.deleteFile(cacheRoot + downloadFile);
						break;
					}
					downloadedSize = new File(cacheRoot + downloadFile).length();
					totalSize = Long.parseLong(split[2]);
					if (downloadedSize == totalSize && totalSize != 0) {
						isWaiting4Unzip = true;
					}
					break;
				}
			}
		}
	}

	/**
	 * A version of 0 means nothing has been installed yet.
	 */
	boolean isDownloaded() {
		return current != 0;
	}

	boolean hasUpdate() {
		if (isDownloaded() && current < upgradeTo) {
			return true;
		}
		return false;
	}

	/**
	 * On success the target version becomes current, is persisted, and the archive is deleted. On
	 * failure nothing changes, so the archive stays for another attempt.
	 */
	void unzip() {
		final String sourceFilePath = cacheRoot + dataPrefix + TCDOWNLOAD_DIVIDER + upgradeTo + TCDOWNLOAD_DIVIDER + totalSize;
		boolean isOK = TCUtil.unzip(sourceFilePath, localDataRoot);
		if (isOK) {
			current = upgradeTo;
			InputStream inputStream = new ByteArrayInputStream((String.valueOf(current)).getBytes());
			TCUtil.inputStream2File(inputStream, localDataRoot + dataPrefix+"timestamp");
			TCUtil.deleteFile(sourceFilePath);
		}
	}

	/**
	 * Ignored while downloading, because the background task then sets totalSize from the server's
	 * reply and names the cache file with it.
	 */
	public void setUpdateSize(long updateSize){
		if(isDownloading){
			return;
		}
		totalSize = updateSize;
	}
	
	void startDownloadTask() {
		if (!isDownloading) {
			downloadAsyncTask = new DownloadAsyncTask();
			downloadAsyncTask.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Cancels and deletes the partial file, so the next start begins at byte 0. release instead
	 * keeps the file so the download can resume later.
	 */
	void stopDownloadTask() {
		if (isDownloading) {
			downloadAsyncTask.mCancel(true);
		}
	}

	void release() {
		if (isDownloading) {
			downloadAsyncTask.mCancel(false);
		}
		onTaskDoneListener = null;
	}

	void resetDownloaddata() {
		TCUtil.deleteDir(cacheRoot + dataPrefix + TCDOWNLOAD_DIVIDER + upgradeTo + TCDOWNLOAD_DIVIDER + totalSize);
		initTCDownloadTask();
	}

	private class DownloadAsyncTask extends AsyncTask<Void, Void, Void> {
		private HttpClient httpClient;
		private HttpResponse httpResponse;
		private HttpGet httpGet;

		/**
		 * Deleting and reinitialising under the outer lock cannot interleave with a chunk being
		 * written in saveInputStream.
		 */
		private void mCancel(boolean isDeleteDownloadCache) {
			cancel(true);
			isDownloading = false;
			if (isDeleteDownloadCache) {
				synchronized (TCDownloadTask.this) {
					TCUtil.deleteFile(cacheRoot + dataPrefix + TCDOWNLOAD_DIVIDER + upgradeTo + TCDOWNLOAD_DIVIDER + totalSize);
					initTCDownloadTask();
				}
			}
			downloadAsyncTask = null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isDownloading = true;
			isWaiting4Unzip = false;
			timeoutCount = 0;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Skips the network only when the cache already holds all the bytes; for example 1000
			// of 1000 goes straight to onPostExecute, while 0 or 400 of 1000 downloads.
			if ((downloadedSize != 0 && downloadedSize != totalSize)
					|| downloadedSize == 0) {
				download();
			}
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}

			return null;
		}

		private void download() {
			if(isDownloading){
				final String url = onDownload();
				if (!TextUtils.isEmpty(url)) {
					download(url);
				}
			}
		}

		/**
		 * Each call replaces the previous client. Redirects recurse to the last Location header
		 * without using a retry.
		 */
		private void download(String url) {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
			httpClient = TCNetUtil.getHttpClient(url.startsWith("https://"));
			httpGet = new HttpGet(url);
			// 指定断点位置
			httpGet.addHeader("RANGE", "bytes=" + downloadedSize + "-");

			try {
				httpResponse = httpClient.execute(httpGet);
			} catch (Exception e1) {
				httpResponse = null;
				e1.printStackTrace();
			}

			if (httpResponse != null) {
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_PARTIAL_CONTENT) { // 建立连接成功
					try {
						InputStream ins = httpResponse.getEntity().getContent();
						// The 206 body holds only the remaining bytes, so resuming at 400 with 600
						// left gives a total of 1000.
						totalSize = httpResponse.getEntity().getContentLength() + downloadedSize;
						System.out.println("totalSizeReal:" + totalSize);
						saveInputStream(ins);
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (SocketTimeoutException e) {
						if (timeoutCount < 10) {
							System.out.println("download SocketTimeoutException ==============try\t" + timeoutCount);
							timeoutCount++;
							httpGet.abort();
							download();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY || httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_PERMANENTLY) {
					Header[] responseHeaders = httpResponse.getHeaders("Location");
					if (responseHeaders == null || responseHeaders.length == 0) {
						return;
					}

					String newStrUrl = responseHeaders[responseHeaders.length - 1].getValue();
					download(newStrUrl);
				} else if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND || httpResponse.getStatusLine().getStatusCode() == 102){
					if(timeoutCount < 10){
						System.out.println("404 or 102\t ==============try\t" + timeoutCount);
						int upgradeTotmp = onUpdateLatestTimeStamp();
						if(upgradeTotmp != 0){
							upgradeTo = upgradeTotmp;
						}
						timeoutCount++;
						httpGet.abort();
						download();
					}
				}
			} else {
				// No response at all waits one second before retrying.
				if (timeoutCount < 10) {
					System.out.println("download httpResponse == null ==============try\t" + timeoutCount);
					timeoutCount++;
					httpGet.abort();
					try {
						Thread.sleep(1 * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					download();
				}
			}
		}

		private void saveInputStream(InputStream inputStream) {
			RandomAccessFile randomAccessFile = null;
			try {
				// The file name uses the total from the server reply, so it matches what
				// initTCDownloadTask and unzip expect.
				randomAccessFile = new RandomAccessFile(cacheRoot + dataPrefix + TCDOWNLOAD_DIVIDER + upgradeTo + TCDOWNLOAD_DIVIDER + totalSize,
						"rwd");
				// Seeking to the bytes already saved makes the range response continue the file
				// rather than overwrite it.
				randomAccessFile.seek(downloadedSize);
				final byte[] b = new byte[8*1024];
				int readLength = 0;
				while (!isCancelled()
						&& inputStream != null
						&& (readLength = inputStream.read(b, 0, b.length)) != -1) {
					// The cancel check is repeated inside the lock because mCancel may have
					// deleted and reset the file while this thread was blocked on read.
					synchronized (TCDownloadTask.this) {
						if (isCancelled()) {
							break;
						}
						randomAccessFile.write(b, 0, readLength);
						downloadedSize += readLength;
					}
				}
				randomAccessFile.close();
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (SocketTimeoutException e) {
				if (timeoutCount < 10) {
					System.out.println("saveInputStream SocketTimeoutException ==============try\t" + timeoutCount);
					timeoutCount++;
					httpGet.abort();
					download();
				}
			} catch (IOException e) {
				// An IO error retries through download(), which sends a new range starting at the
				// bytes already saved.
				if (timeoutCount < 10) {
					System.out.println("saveInputStream IOException ==============try\t" + timeoutCount);
					timeoutCount++;
					httpGet.abort();
					download();
				}
			} finally {
				if (randomAccessFile != null) {
					try {
						randomAccessFile.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				httpGet.abort();
				httpClient.getConnectionManager().shutdown();
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			isDownloading = false;
			// Runs on the main thread, so the listener is called there, with true only when the
			// downloaded count matches a nonzero total.
			if (downloadedSize == totalSize && totalSize != 0) {
				isWaiting4Unzip = true;
			}
			if(onTaskDoneListener != null){
				onTaskDoneListener.onTCDownloadDone(isWaiting4Unzip);
			}
		}

	}

	protected abstract int onUpdateLatestTimeStamp();
	
	protected abstract String onDownload();

}
