/*
 * Groups download tasks stored under one local root and derives group state (downloaded,
 * downloading, update available, sizes) from those tasks. start() creates the Cache directory,
 * which marks the group as waiting, and asks the service for a slot. The service then calls
 * startDownloadTasks. Each task's completion callback starts the next pending task, so one runs at
 * a time. When nothing is left to download but some tasks await unzipping, the group reports to
 * its listener. doUnzip unpacks those tasks in the background, deletes the cache and pauses the
 * group.
 */
package com.tc.download;

import android.os.AsyncTask;

import com.tc.TCApplication;
import com.tc.TCStatusListener;
import com.tc.TCUtil;
import com.tc.download.TCDownloadTask.OnTCDownloadDoneListener;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

public class TCDownloadData implements TCDownloadTask.OnTCDownloadDoneListener {
	/**
	 * FIRST_SIZE and CACHE_DIR are appended with no separator, so this path must end with one.
	 */
	protected String localDataRoot;
	private TCDownloadService tcDownloadService;
	
	private ArrayList<TCDownloadTask> tcDownloadTasks;
	private OnTCDownloadDoneListener onTCDownloadDoneListener;
	
	private boolean isPaused;
	private boolean isUnzipping;
	/**
	 * Reference size persisted in the FIRST_SIZE file under the root; 0 means none recorded yet.
	 */
	private long firstSize;
	
	private static final String FIRST_SIZE = "firstSize";
	protected static final String CACHE_DIR = "Cache/";
	
	public TCDownloadData(String localDataRoot, TCDownloadService tcDownloadService) {
		this.localDataRoot = localDataRoot;
		this.tcDownloadService = tcDownloadService;
		this.isPaused = true;
		this.isUnzipping = false;
	}
	
	/**
	 * Registers this object as every task's done-listener, so completions come back to
	 * onTCDownloadDone. It then loads the stored first size, falling back to the current total
	 * when the file cannot be parsed or holds 0.
	 */
	public void init(ArrayList<TCDownloadTask> tcDownloadTasks, OnTCDownloadDoneListener onTCDownloadDoneListener) {
		this.tcDownloadTasks = tcDownloadTasks;
		this.onTCDownloadDoneListener = onTCDownloadDoneListener;
		
		if (tcDownloadTasks != null)
			for (TCDownloadTask tcDownloadTask : tcDownloadTasks)
				tcDownloadTask.setOnTaskDoneListener(this);
		
		try {
			firstSize = Long.parseLong(TCUtil.file2String(localDataRoot + FIRST_SIZE));
		} catch (NumberFormatException e) {
			firstSize = 0;
		}
		
		if (firstSize == 0)
			firstSize = getTotalSize(); 
	}
	
	public TCDownloadService getTCDownloadService() {
		return tcDownloadService;
	}
	
	public long getFirstSize() {
		return firstSize;
	}
	
	/**
	 * An empty or null task list counts as downloaded.
	 */
	public boolean isDownloaded() {
		boolean isDownloaded = true;
		
		if (tcDownloadTasks != null)
			for (TCDownloadTask tcDownloadTask : tcDownloadTasks)
				isDownloaded &= tcDownloadTask.isDownloaded();
		
		return isDownloaded;
	}
	
	public boolean isDownloading() {
		boolean isDownloading = false;
		
		if (tcDownloadTasks != null)
			for (TCDownloadTask tcDownloadTask : tcDownloadTasks)
				isDownloading |= tcDownloadTask.isDownloading;
		
		return isDownloading;
	}
	
	public boolean isPaused() {
		return isPaused;
	}
	
	public boolean isUnzipping() {
		return isUnzipping;
	}
	
	public boolean isWaiting() {
		// The Cache directory acts as the queue marker. addIn creates it, and stop,
		// resetDownloadData and doUnzip delete it.
		return !isPaused && TCUtil.isDirExist(localDataRoot + CACHE_DIR);
	}
	
	public boolean hasUpdate() {
		boolean ret = false;
		
		if (tcDownloadTasks != null)
			for (TCDownloadTask downloadTask : tcDownloadTasks)
				ret |= downloadTask.hasUpdate();
		
		return ret;
	}
	
	public long getDownloadedSize() {
		long downloadedSize = 0;
		
		if (tcDownloadTasks != null)
			for (TCDownloadTask tcDownloadTask : tcDownloadTasks)
				downloadedSize += tcDownloadTask.downloadedSize;
		
		return downloadedSize;
	}
	
	public long getTotalSize() {
		long totalSize = 0;
		long upgradeSize = 0;
		
		if (tcDownloadTasks != null)
			for (TCDownloadTask tcDownloadTask : tcDownloadTasks) {
				// For example, tasks of 10, 20 and 30 where only the 20 is pending give 20; with
				// none pending the result is 60.
				if (!tcDownloadTask.isDownloaded() || tcDownloadTask.hasUpdate())
					upgradeSize += tcDownloadTask.totalSize;
				
				totalSize += tcDownloadTask.totalSize;
			}
		
		// size still to download if any, otherwise the size of all tasks
		return upgradeSize != 0 ? upgradeSize : totalSize;
	}
	
	public void start() {
		isPaused = false;
		
		// If a task is already running or unzipping, only the paused flag changes.
		if (!isDownloading() && !isUnzipping) {
			addIn();		
			tcDownloadService.makeLimitedTaskDowning();
		}
	}
	
	private void addIn() {
		TCUtil.mkDir(localDataRoot + CACHE_DIR);
	}
	
	void startDownloadTasks() {
		// Called by the service when it grants a slot; the guard keeps a second task from starting
		// while one runs.
		if (!isDownloading() && !isUnzipping && tcDownloadTasks != null)
			doDownloadTasks();
	}
	
	@Override
	public void onTCDownloadDone(boolean ret) {
		// A failed task pauses the whole group and lets the service reuse its slot.
		if (ret)
			doDownloadTasks();
		else
			setAllDone();
	}
	
	// starts the next task that needs downloading; once none is left and some wait for unzipping, reports completion
	private void doDownloadTasks() {
		boolean _isUnzipping = false;
		boolean isContinue = true;
		
		for (TCDownloadTask downloadTask : tcDownloadTasks) {
			// Any running task ends the scan, so at most one task downloads at a time.
			if (downloadTask.isDownloading) {
				isContinue = false;
				break ;
			} else {
				if (!downloadTask.isDownloaded() || downloadTask.hasUpdate()) {
					// A pending task that already awaits unzipping is skipped, not downloaded
					// again.
					if (!downloadTask.isWaiting4Unzip) {
						downloadTask.startDownloadTask();
						
						isContinue = false;
						break ;
					}
				}
				
				if (downloadTask.isWaiting4Unzip)
					_isUnzipping = true;
			}
		}
		
		// For example, tasks [awaiting unzip, downloaded] give true. Tasks [awaiting unzip,
		// pending] start the second task and give false.
		isUnzipping = isContinue && _isUnzipping;
		
		if (isUnzipping && onTCDownloadDoneListener != null)
			onTCDownloadDoneListener.onTCDownloadDone(true);
	}
	
	public void doUnzip(final TCStatusListener tcStatusListener) {		
		// The background loop iterates over its own copy, so release() clearing the task list does
		// not disturb it.
		final ArrayList<TCDownloadTask> unzipTasks = new ArrayList<TCDownloadTask>(tcDownloadTasks);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				for (TCDownloadTask downloadTask : unzipTasks)
					if (downloadTask.isWaiting4Unzip) {
						downloadTask.unzip();
						downloadTask.initTCDownloadTask();
					}
				
				// Removing the cache makes isWaiting false, so the service will not queue the
				// group again.
				TCUtil.deleteDir(localDataRoot + CACHE_DIR);
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// Records the size only once, replacing any old file.
				if (firstSize == 0) {
					firstSize = getTotalSize();
					
					TCUtil.deleteFile(localDataRoot + FIRST_SIZE);
					TCUtil.inputStream2File(new ByteArrayInputStream(String.valueOf(firstSize).getBytes()), localDataRoot + FIRST_SIZE);
				}
				
				isUnzipping = false;
				// Pausing here frees this group's slot for the service to fill.
				setAllDone();
				
				if (tcStatusListener != null)
					tcStatusListener.onTCStatus(true, null);
			}
		}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
	}
	
	public void resetDownloadData() {
		// Resets every task and drops the cache, so the group is no longer waiting.
		for (TCDownloadTask downloadTask : tcDownloadTasks) {
			downloadTask.stopDownloadTask();
			downloadTask.resetDownloaddata();
		}
		
		TCUtil.deleteDir(localDataRoot + CACHE_DIR);
		isUnzipping = false;
		setAllDone();
	}
	
	public void setAllDone() {
		isPaused = true;
		if (tcDownloadService != null)
			tcDownloadService.makeLimitedTaskDowning();
	}
	
	public void delete() {
		if (tcDownloadTasks != null)
			for (TCDownloadTask downloadTask : tcDownloadTasks) 
				downloadTask.stopDownloadTask();
		
		// Removes everything under the root; tasks are then reinitialized to match the emptied
		// disk.
		TCUtil.deleteDir(localDataRoot);
		updateLocalData();
		isPaused = true;
	}
	
	public void updateLocalData() {
		if (tcDownloadTasks != null)
			for (TCDownloadTask downloadTask : tcDownloadTasks)
				downloadTask.initTCDownloadTask();
	}
	
	public void stop() {
		if (tcDownloadTasks != null) {
			for (TCDownloadTask downloadTask : tcDownloadTasks)
				downloadTask.stopDownloadTask();
			TCUtil.deleteDir(localDataRoot + CACHE_DIR);
		}
		
		isPaused = true;
		tcDownloadService.makeLimitedTaskDowning();
	}
	
	public void release() {
		if (tcDownloadTasks != null) {
			for (TCDownloadTask downloadTask : tcDownloadTasks) 
				downloadTask.release();
			
			// This is the same list passed to init, so the caller's list is emptied too.
			tcDownloadTasks.clear();
		}
		
		// After this, start and stop must not be called, since they use the service.
		tcDownloadService = null;
		isPaused = true;
	}
	
	/**
	 * Returns the largest getUpgradeTo among tasks, or 0 when there are none.
	 */
	protected int getLatestTime() {
		int latestTime = 0;
		
		for (TCDownloadTask downloadTask : tcDownloadTasks) 
			if (downloadTask.getUpgradeTo() > latestTime)
				latestTime = downloadTask.getUpgradeTo();
		
		return latestTime;
	}
}
