/*
 * Abstract service that holds download groups keyed by integer and schedules them. It allows at
 * most three groups to download or unzip at once. Groups call makeLimitedTaskDowning whenever they
 * start, stop, pause or finish, so freed slots pass to waiting groups. Destroying the service
 * stops scheduling and releases every group.
 */
package com.tc.download;

import com.tc.TCService;

import java.util.HashMap;
import java.util.Map;

public abstract class TCDownloadService extends TCService {
	/**
	 * Filled outside this class; every group in it is counted when scheduling.
	 */
	public HashMap<Integer, TCDownloadData> downloadDataHashMap;

	private boolean isRunning;
	private static final int DOWNLOAD_NUM_LIMITED = 3;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		isRunning = true;
	}
	
	// keeps at most DOWNLOAD_NUM_LIMITED downloads or unzips running at a time
	protected void makeLimitedTaskDowning() {
		// After onDestroy, scheduling requests from groups are ignored.
		if (!isRunning)
			return ;
		
		int count = 0;
		
		for (Map.Entry<Integer, TCDownloadData> entry : downloadDataHashMap.entrySet())
			if (entry.getValue().isDownloading() || entry.getValue().isUnzipping())
				count++;
		
		// For example, with two groups busy, at most one waiting group is started below.
		if (count >= DOWNLOAD_NUM_LIMITED)
			return ;
		
		for (Map.Entry<Integer, TCDownloadData> entry : downloadDataHashMap.entrySet())
			if (!entry.getValue().isDownloading() && !entry.getValue().isUnzipping() && !entry.getValue().isPaused())
				if (entry.getValue().isWaiting()) {
					entry.getValue().startDownloadTasks();
					
					if (++count == DOWNLOAD_NUM_LIMITED)
						break ;
				}
	}
	
	private void clearTCDownloadDatas() {
		for (Map.Entry<Integer, TCDownloadData> entry : downloadDataHashMap.entrySet()) {
			entry.getValue().release();
			entry.setValue(null);
		}
		
		downloadDataHashMap.clear();
	}
	
	@Override
	public void onDestroy() {
		// Cleared before releasing groups so that any scheduling call arriving during teardown
		// returns at once.
		isRunning = false;
		clearTCDownloadDatas();
		
		System.out.println("===========download_serveice destroyed");
		
		super.onDestroy();
	}
}
