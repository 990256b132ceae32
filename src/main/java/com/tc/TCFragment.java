/*
 * Base fragment that tells an optional listener about its first start, keeps a reference to its
 * host activity between attach and detach, and passes activity results to the application's
 * getTCQQ() object when there is one. It also has helpers that build a TCActionBar, set the
 * background of a shared list layout, and start camera or gallery intents. Their results come back
 * through onActivityResult. The listener must be set before onStart runs, because the inited flag
 * stops any later call.
 */
package com.tc;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;

public class TCFragment extends Fragment {
	/**
	 * False from onCreate until the first onStart finishes, so the init listener fires at most
	 * once for each created instance.
	 */
	private boolean inited;
	/**
	 * Cached host, refreshed from getActivity() when possible and cleared in onDetach.
	 */
	private Activity mActivity;

	private TCStatusListener onInitListener;
	private TCActionBar tcActionbar;

	public void setOnInitListener(TCStatusListener onInitListener) {
		this.onInitListener = onInitListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		inited = false;
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The flag is set after this check, so a listener set after the first onStart is not
		// called for this instance.
		if (!inited && null != onInitListener) {
			onInitListener.onTCStatus(true, this);
		}
		inited = true;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mActivity = activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mActivity = null;
	}

	/**
	 * Prefers the live activity and refreshes the cache. After onDetach both are null and this
	 * returns null. A host that is not a TCActivity makes the cast throw ClassCastException.
	 */
	protected TCActivity getHostActivity() {
		if (getActivity() != null) {
			mActivity = getActivity();
		}
		return (TCActivity) mActivity;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		// Needs an attached host. Results go to getTCQQ() only when it returns non-null.
		if (null != getHostActivity().tcApplication.getTCQQ()) {
			getHostActivity().tcApplication.getTCQQ().onActivityResult(requestCode, resultCode, imageReturnedIntent);
		}
	}

	protected void initTCActionbarFromView(View v) {
		tcActionbar = new TCActionBar(this, v);
	}
	
	/**
	 * 快捷创建TCActionBar；可直接调用
	 * */
	public TCActionBar getTCActionBar(){
		// Creates the bar lazily with no view. A later call to initTCActionbarFromView replaces
		// it.
		if (null == tcActionbar){
			tcActionbar = new TCActionBar(this, null);
		}
		return tcActionbar;
	}

	/**
	 * The given view must contain tc_simple_listview_layout, or findViewById returns null and this
	 * throws.
	 */
	protected void setSimpleListviewlayoutBackgroundResource(View view, int resid) {
		view.findViewById(R.id.tc_simple_listview_layout).setBackgroundResource(resid);
	}

	protected void setSimpleListviewlayoutBackgroundColor(View view, int color) {
		view.findViewById(R.id.tc_simple_listview_layout).setBackgroundColor(color);
	}

	protected void getPicFromCamera(String fileName, int requestCode) {
		// Creates the parent directory first so the camera app can write the photo to fileName.
		// The result comes back to onActivityResult with requestCode.
		TCUtil.mkDir(new File(fileName).getParent());
		startActivityForResult(
				new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(fileName))), requestCode);
	}

	protected void getPicFromLib(int requestCode) {
		startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), requestCode);
	}
}
