/*
 * Wraps one downloadable metro package as a single download task and decides what happens when
 * that task finishes. The constructor builds one TCDownloadTask and hands it to init. Whether a
 * copy is already downloaded decides the URL the task uses and the size the result is checked
 * against: the incremental package when a copy exists, the full one otherwise. A done-listener
 * then either unzips and refreshes metro data or resets the entry and reports failure.
 * CMDownloadService creates instances while parsing its list and later refreshes them through
 * update.
 */
package com.tc.cm;

import android.widget.Toast;

import com.tc.TCStatusListener;
import com.tc.download.TCDownloadData;
import com.tc.download.TCDownloadService;
import com.tc.download.TCDownloadTask;

import java.util.ArrayList;

public class CMDownloadData extends TCDownloadData {

	private CMDownloadService cmDownloadService;
	public int id;
	public String name;
	public int orderIndex;
	public String publishNote;
	public boolean mainPage;
	public int businessEntrance;
	public String areaCode;
	public boolean isMainland;
	private long filesize;
	private String fullDownload;
	private long incrementalFilesize;
	private String incrementalDownload;
	private TCDownloadTask tcDownloadTask;

	public CMDownloadData(int id, String name, int orderIndex,
			String publishNote, boolean mainPage, int businessEntrance,
			String areaCode, boolean isMainland, String path,
			TCDownloadService tcDownloadService, int upgradeTo, long filesize,
			String fullDownload, long incrementalFilesize,
			String incrementalDownload) {
		super(path, tcDownloadService);
		// The service given to the superclass is also kept under its concrete type, so a service
		// of any other type fails here with ClassCastException.
		cmDownloadService = (CMDownloadService) tcDownloadService;
		this.id = id;
		this.name = name;
		this.orderIndex = orderIndex;
		this.publishNote = publishNote;
		this.mainPage = mainPage;
		this.businessEntrance = businessEntrance;
		this.areaCode = areaCode;
		this.isMainland = isMainland;
		this.filesize = filesize;
		this.fullDownload = fullDownload;
		this.incrementalFilesize = incrementalFilesize;
		this.incrementalDownload = incrementalDownload;

		// The task downloads into path + "Cache/" for the target path. Its expected size is the
		// incremental size unless that is 0. For example, filesize 5000 with incrementalFilesize 0
		// gives 5000.
		tcDownloadTask = new TCDownloadTask(path + "Cache/", "", path, upgradeTo,
				incrementalFilesize == 0 ? filesize : incrementalFilesize) {

			@Override
			protected int onUpdateLatestTimeStamp() {
				// Asks the service to refetch and reload its list, with no listener to notify; the
				// returned 0 carries no data.
				cmDownloadService.updateList(null);
				return 0;
			}

			@Override
			protected String onDownload() {
				// An existing copy gets the incremental URL; a first download gets the full
				// package URL.
				if (CMDownloadData.this.isDownloaded()) {
					return CMDownloadData.this.incrementalDownload;
				} else {
					return CMDownloadData.this.fullDownload;
				}
			}

		};

		ArrayList<TCDownloadTask> list = new ArrayList<TCDownloadTask>();
		list.add(tcDownloadTask);

		init(list, new TCDownloadTask.OnTCDownloadDoneListener() {

			@Override
			public void onTCDownloadDone(boolean result) {
				
				// The branch depends on sizes, not on result. Success needs a nonzero total size,
				// and then either an editor-version application or a total equal to one of the two
				// listed sizes. For example, a downloaded entry whose incrementalFilesize is 0 has
				// getTotalSize 0 and goes to the failure branch.
				if ((CMDownloadData.this.getTotalSize() != 0)
						&& ((((CMApplication) cmDownloadService
						.getApplication()).isEditorVersion())
						|| (CMDownloadData.this.getTotalSize() == CMDownloadData.this.incrementalFilesize)
						|| (CMDownloadData.this.getTotalSize() == CMDownloadData.this.filesize)
						)) {
					
					cmDownloadService.tcApplication.showUnzippingNotification();
					
					doUnzip(new TCStatusListener() {
						
						@Override
						public void onTCStatus(boolean result, Object data) {
							
							cmDownloadService.tcApplication.showUnzipSuccessNotification();
							
							// Metro data is reloaded only when none is loaded yet or when the
							// loaded metro belongs to this package's id.
							if ((CMData.getInstance().getMetro() == null)
									|| ((CMData.getInstance().getMetro() != null) && (CMDownloadData.this.id == CMData
											.getInstance().getMetro().metroAppId))) {
								CMData.getInstance().refreshMetroData();
							}
						}
					});

				} else {
					// On failure the list is refreshed, the partial download state is reset and a
					// short toast names the package.
					cmDownloadService
							.updateList(null);
					CMDownloadData.this.resetDownloadData();
					Toast.makeText(cmDownloadService,
							CMDownloadData.this.name + "下载失败，请重试",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Overwrites all metadata. The task's upgrade target and expected size change only when the
	 * target differs and nothing is downloading or unzipping, so a running task keeps its values
	 * until a later reload.
	 */
	public void update(int id, String name, int orderIndex,
			String publishNote, boolean mainPage, int businessEntrance,
			String areaCode, boolean isMainland, int upgradeTo, long filesize,
			String fullDownload, long incrementalFilesize,
			String incrementalDownload) {
		this.id = id;
		this.name = name;
		this.orderIndex = orderIndex;
		this.publishNote = publishNote;
		this.mainPage = mainPage;
		this.businessEntrance = businessEntrance;
		this.areaCode = areaCode;
		this.isMainland = isMainland;
		this.filesize = filesize;
		this.fullDownload = fullDownload;
		this.incrementalFilesize = incrementalFilesize;
		this.incrementalDownload = incrementalDownload;

		if ((tcDownloadTask.getUpgradeTo() != upgradeTo)

		&& (!isDownloading()
				&& !isUnzipping()
				)
				)
				{
			tcDownloadTask.setUpgradeTo(upgradeTo);
			tcDownloadTask
					.setUpdateSize(incrementalFilesize == 0 ? filesize : incrementalFilesize);
		}
	}

	@Override
	public void onTCDownloadDone(boolean result) {
		super.onTCDownloadDone(result);
		if (!result) {
			// Runs after the superclass handling and adds a system notification naming both the
			// app and this package when the download failed.
			cmDownloadService.tcApplication.showANotification(
					R.drawable.tc_notification_failed, cmDownloadService
							.getString(R.string.tc_notification_download_failed,
									cmDownloadService
											.getString(R.string.cm_app_name),
									this.name));
		}
	}

	public int getCurrent() {
		// CMDownloadService sends this value to the server as the installed version of each
		// downloaded package.
		return tcDownloadTask.getCurrent();
	}
	
	public int getUpgradeTo() {
		return tcDownloadTask.getUpgradeTo();
	}

	@Override
	public long getTotalSize() {
		// A downloaded package is measured by its incremental size, anything else by its full
		// size.
		return isDownloaded() ? incrementalFilesize : filesize;
	}

}
