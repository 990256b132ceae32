/*
 * Shows a full-screen welcome pager, trying immersive mode first and falling back to plain full
 * screen. The adapter serves entries of the views array, adding each page to the container when it
 * is instantiated and removing it when it is destroyed. Back presses are swallowed, so the back
 * key cannot leave this screen.
 */
package com.tc.cm.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.tc.TCActivity;

public class CMWelcomeActivity extends TCActivity {
	public static final String KEY_NEED_GOTO_DOWNLOAD_LIST = "KEY_NEED_GOTO_DOWNLOAD_LIST";
	
	private View[] views;
	
	private View shareCheckBox;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (!getTCActionBar().enableImmersiveMode(false))
			setActivityFullScreen();
		
		// The page count follows views.length, here fixed at two.
		views = new View[2];
		
		ViewPager viewPager = new ViewPager(this);
		viewPager.setAdapter(new PagerAdapter() {

			@Override
			public int getCount() {
				return views.length;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(views[position], new ViewGroup.LayoutParams(-1, -1));
				// The view itself is returned as the page key, so isViewFromObject can match by
				// identity.
				return views[position];
			}

			@Override
			public boolean isViewFromObject(View v, Object item) {
				return v == item;
			}
			
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView(views[position]);
			}
		});
		
		setContentView(viewPager, new ViewGroup.LayoutParams(-1, -1));		
	}
	
	@Override
	public void onBackPressed() {
		// Back is ignored on the welcome screen
	}
}
