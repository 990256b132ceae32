/*
 * Hosts fragments in a TCSlideView: one fragment fills the above container, another the behind
 * container that is revealed when the above one slides left or right. Side fragments are placed in
 * the behind container at once. A new middle fragment is held in tempMidFragment until the view is
 * back in the middle, either immediately or when the slide view reports that the return animation
 * has finished. That swap also removes the behind fragment. The slide view's callbacks are turned
 * into fragment callbacks for the listener, and onCreateView must run before the show and index
 * methods, since they use the slide view it creates.
 */
package com.tc.view;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tc.R;

public class TCSlideFragment extends Fragment implements TCSlideView.TCSlideViewListener{
	
	private TCSlideView tcSlideView;
	private TCSlideFragmentListener slideFragmentListener;
	
	private FrameLayout aboveView;
	private FrameLayout behindView;
	
	private Fragment aboveFragment;
	private Fragment behindFragment;
	private Fragment tempMidFragment;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		tcSlideView = new TCSlideView(getActivity());//创建在哪里就用哪里的getActivity
		// Inflated without a parent; they enter the hierarchy when passed to the slide view's show
		// methods.
		aboveView = (FrameLayout) inflater.inflate(R.layout.tc_slide_fragment_above_container, null);
		behindView = (FrameLayout) inflater.inflate(R.layout.tc_slide_fragment_behind_container, null);
		
		tcSlideView.setTCSlideViewListener(this);
		return tcSlideView;
	}
	
	public void setTCSlideFragmentListener(TCSlideFragmentListener slideFragmentListener){
		this.slideFragmentListener = slideFragmentListener;
	}
	
	public int getCurrentShowingIndex(){
		return tcSlideView.getCurrentShowingIndex();
	}
	
	public void showMidFragment(Fragment fragment){
		
		tempMidFragment = fragment ;
		// Already in the middle, no return animation will call back, so the swap happens now.
		if(tcSlideView.getCurrentShowingIndex() == TCSlideView.IN_MIDDLE){
			showAboveFragment();
		}
		tcSlideView.showMid(aboveView);
	}
	
	public void showLeftFragment(Fragment fragment, int leftEdgeWidth){
		// The fragment is replaced before the slide starts, and it stays replaced even if the
		// slide view ignores the call because it is animating.
		showBehindFragment(fragment);
		tcSlideView.showLeftView(behindView, leftEdgeWidth);
		
	}
	public void showRightFragment(Fragment fragment, int rightEdgeWidth){
		showBehindFragment(fragment);
		tcSlideView.showRightView(behindView, rightEdgeWidth);
	}
	
	private void showAboveFragment(){
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		
		// A pending fragment equal to the current one, or none, leaves the above container as it
		// is.
		if(aboveFragment != tempMidFragment && tempMidFragment != null){
			aboveFragment = tempMidFragment;
			fragmentTransaction.replace(R.id.tc_slide_fragment_above_container, aboveFragment);
		}
		
		if (behindFragment != null) {
			fragmentTransaction.remove(behindFragment);
		}
		fragmentTransaction.commitAllowingStateLoss();
		
		behindFragment = null;
		tempMidFragment = null;
	}
	
	private void showBehindFragment(Fragment fragment){
		
		behindFragment = fragment;
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.tc_slide_fragment_behind_container, behindFragment);
		fragmentTransaction.commitAllowingStateLoss();
	}
	
	//滑动视图监听器回调
	@Override
	public void onLeftShow(View aboveView, View behindView) {
		if(slideFragmentListener != null){
			slideFragmentListener.onLeftShow(aboveFragment, behindFragment);
		}
	}

	@Override
	public void onRightShow(View aboveView, View behindView) {
		if(slideFragmentListener != null){
			slideFragmentListener.onRightShow(aboveFragment, behindFragment);
		}
	}

	@Override
	public void onMidShowFromLeft(View aboveView) {
		Fragment tempAboveFragment = aboveFragment;
		// Read before showAboveFragment clears them, so the listener gets the previous above
		// fragment and the pending middle one, which may be null.
		Fragment tempBehindFragment = tempMidFragment;
		
		showAboveFragment();
		
		if(slideFragmentListener != null){
			slideFragmentListener.onMidShowFromLeft(tempAboveFragment, tempBehindFragment);
		}
	}

	@Override
	public void onMidShowFromRight(View aboveView) {
		Fragment tempAboveFragment = aboveFragment;
		Fragment tempBehindFragment = tempMidFragment;
		
		showAboveFragment();
		
		if(slideFragmentListener != null){
			slideFragmentListener.onMidShowFromRight(tempAboveFragment, tempBehindFragment);
		}
	}
	
	public static interface TCSlideFragmentListener{
		
		public void onLeftShow(Fragment aboveFragment, Fragment behindFragment);
		
		public void onRightShow(Fragment aboveFragment, Fragment behindFragment);
		
		public void onMidShowFromLeft(Fragment aboveFragment, Fragment behindFragment);
		
		public void onMidShowFromRight(Fragment aboveFragment, Fragment behindFragment);
	}

}
