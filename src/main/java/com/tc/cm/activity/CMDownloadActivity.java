/*
 * Lists downloadable city metro data packages in two tabs, mainland and overseas, and lets the
 * user download, cancel, update, delete or open a city. On creation it binds a CMService and a
 * CMDownloadService to the application context and shows the mainland tab at once; its list stays
 * empty until the download service connects, which fills every created adapter and starts a
 * handler loop that redraws the visible list every 500 ms so progress moves. Opening a downloaded
 * city records it as the current metro id in CMData, then checks in the background that CMData can
 * load it, and either finishes back to the main page or starts CMMainActivity. finish stops the
 * loop and unbinds whichever services have connected.
 */
package com.tc.cm.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tc.TCApplication;
import com.tc.TCService.TCServiceBinder;
import com.tc.TCServiceConnection;
import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.cm.CMActivity;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.CMData.Metro;
import com.tc.cm.CMDownloadData;
import com.tc.cm.CMDownloadService;
import com.tc.cm.CMOperationsNotice;
import com.tc.cm.CMProgressDialog;
import com.tc.cm.CMService;
import com.tc.cm.R;
import com.tc.cm.fragment.CMMainFragment;
import com.tc.view.TCProgressBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map.Entry;

public class CMDownloadActivity extends CMActivity implements TCStatusListener, OnClickListener{
	/**
	 * Intent extra. When true, the screen was opened over the main page: it shows close and
	 * check-update actions, back closes only once a city is chosen, and entering a city just
	 * finishes. When false, back offers to quit the app and entering a city starts CMMainActivity.
	 */
	public static final String KEY_IS_FROM_MAINPAGE = "KEY_IS_FROM_MAINPAGE";

	private CMDownloadService cmDownloadService;
	private CMService cmService;
	private Metro metro;
	//是内地？
	private View download_title_mainland;
	/**
	 * Two tab headers; their selected state marks the visible tab and makes a repeated tap do
	 * nothing.
	 */
	private View download_title_oversea;
	private ListView tc_simple_listview;
	/**
	 * The adapter shown in the list view. The item listeners index its cmDownloadDatas by
	 * position, so it must always match the list view's adapter.
	 */
	private CMDownloadAdapter downloadAdapter;
	/**
	 * Created lazily on the first tap of each tab and reused afterwards, so refreshAdapters can
	 * rebuild a hidden tab as well.
	 */
	private CMDownloadAdapter mainlandAdapter;
	private CMDownloadAdapter overseaAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tc_simple_listview_layout);
		getTCActionBar().enableImmersiveMode(false);

		View midView = getLayoutInflater().inflate(R.layout.layout_download_title, null);
		download_title_mainland = midView.findViewById(R.id.download_title_mainland);
		download_title_mainland.setOnClickListener(this);
		download_title_oversea = midView.findViewById(R.id.download_title_oversea);
		download_title_oversea.setOnClickListener(this);
		getTCActionBar().setMidAction(midView);

		tc_simple_listview = (ListView) findViewById(R.id.tc_simple_listview);
		tc_simple_listview.setDivider(getResources().getDrawable(R.color.cm_divider_light));
		tc_simple_listview.setDividerHeight(dp2px(1));
		tc_simple_listview.setVerticalScrollBarEnabled(false); 
		tc_simple_listview.setBackgroundResource(R.color.cm_common_bg);

		metro = CMData.getInstance().getMetro();
		if (getIntent().getBooleanExtra(KEY_IS_FROM_MAINPAGE, false)) {
			// The close action refuses to leave while the current metro id is 0, which the code
			// treats as no city selected.
			getTCActionBar().setLeftAction(R.drawable.tc_action_bar_cross, -7, new OnClickListener() {
				public void onClick(View v) {
					if (CMData.getInstance().getCurrentMetroId() == 0) {
						Toast.makeText(cmDownloadService, R.string.cm_no_city_selected, Toast.LENGTH_SHORT).show();
					} else {
						finish();
					}
				}
			});
			// Hides the check-update button behind a spinner until onTCStatus reports that
			// updateList has finished.
			getTCActionBar().setRightAction(R.drawable.tc_action_bar_check_update, R.color.tc_action_bar_btn_bg_red, new OnClickListener() {
				public void onClick(View v) {
					getTCActionBar().tc_action_bar_right_btn.setVisibility(View.INVISIBLE);
					getTCActionBar().tc_action_bar_right_progressbar.setVisibility(View.VISIBLE);
					cmDownloadService.updateList(CMDownloadActivity.this);
				}
			});
		}

		//设置监听
		tc_simple_listview.setOnItemClickListener(new OnItemClickListener() {
			// Rows that are downloading or unzipping ignore taps. A downloaded row opens even when
			// an update exists, because isDownloaded is checked before hasUpdate is ever consulted
			// here. Any other row starts downloading and logs three tracking events.
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CMDownloadData cmDownloadData = downloadAdapter.cmDownloadDatas.get(position);
				if  (cmDownloadData.isDownloading() || cmDownloadData.isUnzipping()) {
				} else {
					if (cmDownloadData.isDownloaded()) {
						goIntoCity(cmDownloadData);
					} else {
						cmDownloadData.start();
						TCTrackAgent.onFlurryEvent("CityDownload", "CityName", cmDownloadData.name);
						TCTrackAgent.onGoogleAgentEvent((metro == null ? "" : metro.cityName) + "下载", cmDownloadData.name);
						TCTrackAgent.onGoogleAgentEvent("下载", cmDownloadData.name);
					}
				}
			};
		});
		tc_simple_listview.setOnItemLongClickListener(new OnItemLongClickListener() {
			// Only finished, not-unzipping packages can be deleted. Returning true consumes the
			// long press so the item-click listener does not also fire.
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				final CMDownloadData cmDownloadData = downloadAdapter.cmDownloadDatas.get(position);
				if (cmDownloadData.isDownloaded() && !cmDownloadData.isUnzipping()) {
					String msg = null;
					// Deleting the city in use gets a message that names it, so the user knows the
					// current city will be cleared.
					if (CMData.getInstance().getCurrentMetroId() == cmDownloadData.id) {
						msg = "您正在使用" + CMData.getInstance().getMetro().cityName + "，确定要删除吗？";
					} else {
						msg = getString(R.string.cm_r_u_sure2delete_data);
					}
					new AlertDialog.Builder(CMDownloadActivity.this).setMessage(msg)
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The state is checked again after confirmation, because unzipping may
							// have begun while the dialog was open.
							if (!cmDownloadData.isUnzipping()) {
								getCMProgressDialog().show();
								new AsyncTask<Void, Void, Void>() {
									protected Void doInBackground(Void... params) {
										// When the deleted city is the current one, its auto
										// notice is cancelled, the route is cleared and the
										// current id is reset to 0 before the files go, so nothing
										// keeps using the removed data.
										if (CMData.getInstance().getCurrentMetroId() == cmDownloadData.id) {
											cmService.cancelAutoNotice();
											((CMApplication)cmDownloadService.getApplication()).setRouteEmpty();
											CMData.getInstance().setCurrentMetroId(0);
										}
										cmDownloadData.delete();
										return null;
									}

									protected void onPostExecute(Void result)  {
										getCMProgressDialog().dismiss();
									};
								}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
							} else {
							}
						}
					}).show();
				}
				return true;
			}
		});

		// Both services are bound to the application context, so finish must unbind them through
		// that same context.
		getApplicationContext().bindService(new Intent(this, CMService.class), cmServiceConnection, BIND_AUTO_CREATE);
		getApplicationContext().bindService(new Intent(this, CMDownloadService.class), tcServiceConnection, BIND_AUTO_CREATE);
		TCTrackAgent.onGoogleAgentScreen("城市列表屏幕");	
		// Selecting the mainland tab here creates the first adapter and sets downloadAdapter
		// before any handler message can arrive.
		onClick(download_title_mainland);
	}

	public void finish() {
		super.finish();
		// Ends the 500 ms redraw loop, which would otherwise keep re-posting itself after the
		// activity is gone.
		handler.removeMessages(0);
		// Unbinds only a connection that has delivered its service.
		if (cmService != null) {
			getApplicationContext().unbindService(cmServiceConnection);
		}
		if (cmDownloadService != null) {
			getApplicationContext().unbindService(tcServiceConnection);
		}
		overridePendingTransition(R.anim.tc_activity_downup_close_enter, R.anim.tc_activity_downup_close_exit);
	};

	public void onBackPressed() {
		// Opened from the main page, back behaves like the close action. Otherwise no city exists
		// to return to, so the only way out is to quit the whole app after confirming.
		if (getIntent().getBooleanExtra(KEY_IS_FROM_MAINPAGE, false)) {
			if (CMData.getInstance().getCurrentMetroId() == 0) {
				Toast.makeText(cmDownloadService, R.string.cm_no_city_selected, Toast.LENGTH_SHORT).show();
			} else {
				finish();
			}
		} else {
			new AlertDialog.Builder(this).setTitle(R.string.cm_no_city_selected).setMessage("直接退出程序？")
			.setNegativeButton(android.R.string.cancel, null)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					exit();
				}
			}).show();
		}
	}

	private TCServiceConnection tcServiceConnection = new TCServiceConnection() {
		public void onServiceConnected(ComponentName name, TCServiceBinder service) {
			// The adapters read downloadDataHashMap from this service, so they stay empty until it
			// is assigned.
			cmDownloadService = (CMDownloadService)service.getTCService();
			// Any refresh after updateList completes goes to every adapter created so far. The
			// immediate refresh below fills the lists from the data the service already holds.
			cmDownloadService.updateList(new TCStatusListener() {
				public void onTCStatus(boolean isSuccess, Object data) {
					refreshAdapters();
				}
			});
			refreshAdapters();
			// Starts the self-repeating redraw loop. It runs once per connection of the download
			// service.
			handler.sendEmptyMessage(0);
		};

		public void onServiceDisconnected(ComponentName name) {
		};
	};
	private TCServiceConnection cmServiceConnection = new TCServiceConnection() {
		public void onServiceConnected(ComponentName name, TCServiceBinder service) {
			// goIntoCity and the delete task use this service to check and cancel the auto notice.
			cmService = (CMService)service.getTCService();
		};

		public void onServiceDisconnected(ComponentName name) {
		};
	};
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			// Only the visible adapter is redrawn, so progress percentages and bars in its rows
			// refresh twice per second while downloads run.
			downloadAdapter.notifyDataSetChanged();
			sendEmptyMessageDelayed(0, 500);
		};
	};

	/**
	 * Holds one tab's packages, sorted by orderIndex. Its boolean picks the isMainland value kept:
	 * true keeps mainland entries, false keeps the rest.
	 */
	private class CMDownloadAdapter extends BaseAdapter {
		private boolean isMainlandOrOversea;
		private List<CMDownloadData> cmDownloadDatas;
		private OnClickListener rightBtnOnClickListener;
		
		private final int cancelBg = Color.parseColor("#DDE8ED");
		private final int updateBg = Color.parseColor("#6DBA08");
		private final int downloadBg = Color.parseColor("#2492DD");
		private final int normalColor = Color.parseColor("#8C9FB3");
		private final int doneColor = CMDownloadActivity.this.getResources().getColor(R.color.cm_blue);

		public CMDownloadAdapter(boolean isMainlandOrOversea) {
			this.isMainlandOrOversea = isMainlandOrOversea;
			cmDownloadDatas = new ArrayList<CMDownloadData>();
			// One listener is shared by every row's right-hand button. The row's item comes from
			// the button's tag, which getView sets on each bind.
			rightBtnOnClickListener = new OnClickListener() {
				public void onClick(View v) {
					final CMDownloadData cmDownloadData = (CMDownloadData)v.getTag();
					// A running download can be cancelled after confirmation. Waiting or unzipping
					// items ignore the button. Otherwise hasUpdate is tested before isDownloaded,
					// so an outdated city offers an update here rather than opening.
					if (cmDownloadData.isDownloading()) {
						new AlertDialog.Builder(CMDownloadActivity.this).setMessage(R.string.cm_r_u_sure2cancel_download)
						.setNegativeButton(android.R.string.cancel, null)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (!cmDownloadData.isUnzipping()) {
									cmDownloadData.stop();
								} else {
								}
							}
						}).show();
					} else if (cmDownloadData.isWaiting() || cmDownloadData.isUnzipping()) {
					} else {
						if (cmDownloadData.hasUpdate()) {
							AlertDialog.Builder builder = new AlertDialog.Builder(CMDownloadActivity.this);
							// With no publish note, a one-line prompt is shown. Otherwise the note
							// is split into blocks at blank lines. Each block's first line becomes
							// a heading followed by the update-content label, and each later line
							// is numbered. For example, "v2\nA\nB" becomes the heading v2, then
							// "1、A" and "2、B", each followed by a blank line, with one more
							// newline closing the block.
							if (TextUtils.isEmpty(cmDownloadData.publishNote)) {
								builder.setMessage(cmDownloadData.name + "有新的数据，是否更新？");
							} else {
								builder.setTitle(cmDownloadData.name + "数据更新");
								StringBuilder stringBuilder = new StringBuilder();
								for (String ss : cmDownloadData.publishNote.split("\n\n")) {
									String[] split = ss.split("\n");
									for (int i = 0; i < split.length; i++) {
										if (i == 0) {
											stringBuilder.append(split[i] + "更新内容：" + "\n\n");
										} else {
											stringBuilder.append(i + "、" + split[i] + "\n\n");
										}
									}
									stringBuilder.append('\n');
								}
								builder.setMessage(stringBuilder);
							}
							builder.setNegativeButton(android.R.string.cancel, null);
							builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									cmDownloadData.start();
								}
							}).show();
						} else if (!cmDownloadData.isDownloaded()) {
							cmDownloadData.start();
							TCTrackAgent.onFlurryEvent("CityDownload", "CityName", cmDownloadData.name);
							TCTrackAgent.onGoogleAgentEvent((metro == null ? "" : metro.cityName) + "下载", cmDownloadData.name);
							TCTrackAgent.onGoogleAgentEvent("下载", cmDownloadData.name);
						} else if (cmDownloadData.isDownloaded()) {
							goIntoCity(cmDownloadData);
						}
					}
				}
			};		
			// Fills the list at construction. Before the download service has connected this
			// leaves it empty.
			onCMDownloadServiceRefresh();
		}

		public void onCMDownloadServiceRefresh() {
			// The list is cleared first, so a refresh replaces every entry and never accumulates
			// duplicates.
			cmDownloadDatas.clear();
			if (cmDownloadService != null) {
				// The double cast through the raw Map type lets the service field be iterated as
				// Integer-to-CMDownloadData entries. The cast is unchecked.
				for (Entry<Integer, CMDownloadData> cmDownloadData : ((java.util.Map<Integer, CMDownloadData>) (java.util.Map) cmDownloadService.downloadDataHashMap).entrySet()) {
					if (cmDownloadData.getValue().isMainland) {
						if (isMainlandOrOversea) {
							cmDownloadDatas.add(cmDownloadData.getValue());
						}
					} else {
						if (!isMainlandOrOversea) {
							cmDownloadDatas.add(cmDownloadData.getValue());
						}
					}
				}

				// Ascending orderIndex. Collections.sort is stable, so equal indexes keep the
				// map's iteration order.
				Collections.sort(cmDownloadDatas, new Comparator<CMDownloadData>() {
					public int compare(CMDownloadData lhs, CMDownloadData rhs) {
						if (lhs.orderIndex > rhs.orderIndex)
							return 1;
						else if (lhs.orderIndex < rhs.orderIndex)
							return -1;
						return 0;
					}
				});
			}
		}

		public int getCount() {
			return cmDownloadDatas.size();
		}
		/**
		 * The item listeners read cmDownloadDatas directly by position, so getItem and getItemId
		 * are never relied on.
		 */
		public Object getItem(int position) {
			return null;
		}
		public long getItemId(int position) {
			return 0;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are recycled. A new row is inflated and gets a ViewHolder, while a reused row
			// brings its holder back from its tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(CMDownloadActivity.this).inflate(R.layout.layout_download_item, null);
				holder = new ViewHolder(convertView);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			final CMDownloadData cmDownloadData = cmDownloadDatas.get(position);
			// Every optional part is reset to its default before the state branch, because a
			// recycled row may still show another item's state.
			holder.cm_download_name.setText(cmDownloadData.name + " ");
			holder.cm_download_name.setMaxEms(10);
			holder.cm_download_size_date.setVisibility(View.GONE);
			holder.cm_download_done_date_arrow.setVisibility(View.GONE);
			holder.cm_download_downloading_area.setVisibility(View.GONE);
			holder.cm_download_right_text.setBackgroundColor(Color.TRANSPARENT);
			holder.cm_download_right_text.setTag(cmDownloadData);

			if (cmDownloadData.isDownloading() || cmDownloadData.isUnzipping()) {
				// Shrinks the name's width so the progress area fits beside it.
				holder.cm_download_name.setMaxEms(2);
				if (cmDownloadData.isUnzipping()) {
					holder.cm_download_right_text.setText(R.string.cm_unzipping);
					holder.cm_download_right_text.setTextColor(normalColor);
				} else {
					holder.cm_download_right_text.setText(R.string.cm_cancel);
					holder.cm_download_right_text.setTextColor(normalColor);
					holder.cm_download_right_text.setBackgroundColor(cancelBg);
				}
				// A total size of 0 gives 0% instead of dividing by zero. For example, 512 of 2048
				// gives 512*100/2048 = 25, shown as "25%" with the bar at 25.
				float percentDownloaded = cmDownloadData.getTotalSize() == 0 ? 0 : (cmDownloadData.getDownloadedSize() * 100 / cmDownloadData.getTotalSize());
				holder.cm_download_percent.setText((int)percentDownloaded + "%");
				holder.cm_download_percent_info.setText(TCUtil.getFileSize(cmDownloadData.getDownloadedSize()) + "/" + TCUtil.getFileSize(cmDownloadData.getTotalSize()));
				holder.cm_download_progressbar.setProgress(percentDownloaded);
				holder.cm_download_downloading_area.setVisibility(View.VISIBLE);
			} else if (cmDownloadData.isWaiting()) {
				holder.cm_download_right_text.setText(R.string.cm_waiting);
				holder.cm_download_right_text.setTextColor(normalColor);
			} else if (cmDownloadData.isDownloaded()) {
				// A downloaded row shows the date of its current data version. A row not yet
				// downloaded shows its size and the date of the version it would get.
				holder.cm_download_done_date.setText(cmDownloadService.getFormattedDate(cmDownloadData.getCurrent()));
				holder.cm_download_done_date_arrow.setVisibility(View.VISIBLE);
				if (cmDownloadData.hasUpdate()) {
					holder.cm_download_right_text.setText(R.string.cm_has_update);
					holder.cm_download_right_text.setTextColor(Color.WHITE);
					holder.cm_download_right_text.setBackgroundColor(updateBg);
				} else {
					holder.cm_download_right_text.setText(R.string.cm_downloaded_open);
					holder.cm_download_right_text.setTextColor(doneColor);
					holder.cm_download_right_text.setBackgroundColor(Color.TRANSPARENT);
				}
			} else {
				holder.cm_download_size.setText(TCUtil.getFileSize(cmDownloadData.getTotalSize()));
				holder.cm_download_date.setText(cmDownloadService.getFormattedDate(cmDownloadData.getUpgradeTo()));
				holder.cm_download_size_date.setVisibility(View.VISIBLE);
				holder.cm_download_right_text.setText(R.string.cm_download);
				holder.cm_download_right_text.setTextColor(Color.WHITE);
				holder.cm_download_right_text.setBackgroundColor(downloadBg);
			}

			return convertView;
		}

		/**
		 * Looks up a row's child views once, and attaches the shared button listener once per
		 * inflated row. It stores itself as the row's tag for reuse.
		 */
		private class ViewHolder {
			TextView cm_download_name;
			TextView cm_download_right_text;
			LinearLayout cm_download_size_date;
			TextView cm_download_size;
			TextView cm_download_date;
			View cm_download_done_date_arrow;
			TextView cm_download_done_date;
			LinearLayout cm_download_downloading_area;
			TextView cm_download_percent;
			TextView cm_download_percent_info;
			TCProgressBar cm_download_progressbar;

			public ViewHolder(View convertView) {
				cm_download_name = (TextView)convertView.findViewById(R.id.cm_download_name);
				cm_download_right_text = (TextView)convertView.findViewById(R.id.cm_download_right_text);
				cm_download_right_text.setOnClickListener(rightBtnOnClickListener);
				cm_download_size_date = (LinearLayout)convertView.findViewById(R.id.cm_download_size_date);
				cm_download_size = (TextView)convertView.findViewById(R.id.cm_download_size);
				cm_download_date = (TextView)convertView.findViewById(R.id.cm_download_date);
				cm_download_done_date_arrow = convertView.findViewById(R.id.cm_download_done_date_arrow);
				cm_download_done_date = (TextView)convertView.findViewById(R.id.cm_download_done_date);
				cm_download_downloading_area = (LinearLayout)convertView.findViewById(R.id.cm_download_downloading_area);
				cm_download_percent = (TextView)convertView.findViewById(R.id.cm_download_percent);
				cm_download_percent_info = (TextView)convertView.findViewById(R.id.cm_download_percent_info);
				cm_download_progressbar = (TCProgressBar)convertView.findViewById(R.id.cm_download_progressbar);
				convertView.setTag(this);
			}
		}
	}

	/**
	 * With an auto notice route active, switching to a different city requires confirmation. That
	 * path cancels the notice, then sets the push tag, the operations-notice city and the current
	 * id. Choosing the same city just loads it. Without a route, the tag and the notice are
	 * updated only when the city actually changes, but the current id is always set before
	 * loading.
	 */
	private void goIntoCity(final CMDownloadData cmDownloadData) {
		final Metro metro = CMData.getInstance().getMetro();
		if (cmService.autoNoticeRoute != null) {
			if (metro.metroAppId != cmDownloadData.id) {
				new AlertDialog.Builder(CMDownloadActivity.this).setTitle("警告")
				.setMessage("当前城市已设置报站，结束它？")
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						cmService.cancelAutoNotice();
						CMApplication.setBPushTag(cmDownloadService, cmDownloadData.id);
						CMOperationsNotice.getInstance().setCurrentMetroId(cmDownloadData.id);
						CMOperationsNotice.getInstance().refresh(null);
						CMData.getInstance().setCurrentMetroId(cmDownloadData.id);
						((CMApplication)cmDownloadService.getApplication()).setRouteEmpty();
						gointoMetro();
					}
				}).show();
			} else {
				gointoMetro();
			}
		} else {
			if (metro == null || metro.metroAppId != cmDownloadData.id) {
				((CMApplication)cmDownloadService.getApplication()).setRouteEmpty();
				CMApplication.setBPushTag(cmDownloadService, cmDownloadData.id);
				CMOperationsNotice.getInstance().setCurrentMetroId(cmDownloadData.id);
				CMOperationsNotice.getInstance().refresh(null);
			}
			CMData.getInstance().setCurrentMetroId(cmDownloadData.id);
			gointoMetro();
		}
		TCTrackAgent.onFlurryEvent("CityDownloadStarted", "CityName", cmDownloadData.name);
	}

	private void gointoMetro() {
		// Shows a loading dialog. In the background it asks CMData for the metro of the current
		// id, treating null as outdated or damaged data.
		new AsyncTask<Void, Void, Boolean>() {
			protected void onPreExecute() {
				CMProgressDialog cmProgressDialog = getCMProgressDialog();
				cmProgressDialog.setMessage("加载城市中...");
				cmProgressDialog.show();
			};
			protected Boolean doInBackground(Void... params) {
				Metro metro = CMData.getInstance().getMetro();
				return (metro == null);
			};
			protected void onPostExecute(Boolean result) {
				getCMProgressDialog().dismiss();
				// On failure the screen stays open, so the user can update or re-download the
				// package.
				if (result) {
					Toast.makeText(cmDownloadService, "数据版本过低或数据损坏，请点击更新或重新下载", Toast.LENGTH_LONG).show();
				} else {
					if (getIntent().getBooleanExtra(KEY_IS_FROM_MAINPAGE, false)) {
						// Marks the main fragment for reload so it picks up the newly selected
						// city when this screen closes.
						CMMainFragment.needReLoad = true;
						finish();
					} else {
						startActivity(new Intent(getApplicationContext(), CMMainActivity.class));
						overridePendingTransition(0, 0);
						finish();
					}
				}
			};
		}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
	}


	@Override
	public void onTCStatus(boolean isSuccess, Object data) {
		getTCActionBar().tc_action_bar_right_btn.setVisibility(View.VISIBLE);
		getTCActionBar().tc_action_bar_right_progressbar.setVisibility(View.GONE);
		refreshAdapters();
	}

	private void refreshAdapters() {
		// Both existing adapters are rebuilt, but only the visible one is notified; the other is
		// redrawn when its tab is next attached.
		if (mainlandAdapter != null) mainlandAdapter.onCMDownloadServiceRefresh();
		if (overseaAdapter != null) overseaAdapter.onCMDownloadServiceRefresh();
		if (downloadAdapter != null) downloadAdapter.notifyDataSetChanged();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.download_title_mainland:
			// A tap on the tab already shown is ignored, so its adapter is not reattached or
			// rebuilt.
			if (!download_title_mainland.isSelected()) {
				download_title_mainland.setSelected(true);
				download_title_oversea.setSelected(false);
				if (mainlandAdapter == null) mainlandAdapter = new CMDownloadAdapter(true);
				downloadAdapter = mainlandAdapter;
				tc_simple_listview.setAdapter(downloadAdapter);
			}
			break;
		case R.id.download_title_oversea:
			if (!download_title_oversea.isSelected()) {
				download_title_oversea.setSelected(true);
				download_title_mainland.setSelected(false);	
				if (overseaAdapter == null) overseaAdapter = new CMDownloadAdapter(false);
				downloadAdapter = overseaAdapter;
				tc_simple_listview.setAdapter(downloadAdapter);
			}
			break;
		}
	}
}
