/*
 * Slides an above container sideways over a behind container to reveal a side panel, leaving a
 * strip of the above view showing. showingIndex records middle, left or right and changes when an
 * animation starts; isDoingAnimation makes every show call a no-op until the running animation
 * ends. A left or right show fills the behind container, stores the edge width and rebuilds the
 * slide-out and matching return animations from the current width, so the width must already be
 * measured. At each animation end the container is laid out at its final place and the listener is
 * told; on return to the middle the behind content is dropped.
 */
package com.tc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

public class TCSlideView extends FrameLayout{
	
	public static final int IN_MIDDLE = 0;
	public static final int IN_LEFT = 1;
	public static final int IN_RIGHT = 2;
	public static final int ANIMATION_DURATION = 250;
	
	private View aboveView;
	private View behindView;
	
	private FrameLayout aboveContainer;
	private FrameLayout behindContainer;
	
	private int showingIndex;
	private boolean isDoingAnimation;
	
	private int leftEdgeWidth;
	private int rightEdgeWidth;
	
	/**
	 * Sits over the above view while a side panel is open; a tap on it slides back to the middle.
	 */
	private View aboveContrlLayer;
	
	private TranslateAnimation fixAnimation; 
	private TranslateAnimation showLeftAnimation;
	private TranslateAnimation showRightAnimation;
	private TranslateAnimation showMidFromLeftAnimation;
	private TranslateAnimation showMidFromRightAnimation;
	
	private TCSlideViewListener slideViewListener;
	
	public static interface TCSlideViewListener{
		public void onLeftShow(View aboveView, View behindView);
		public void onRightShow(View aboveView, View behindView);
		public void onMidShowFromLeft(View aboveView);
		public void onMidShowFromRight(View aboveView);
	}
	
	public TCSlideView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public TCSlideView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public TCSlideView(Context context) {
		super(context);
		init();
	}
	
	private void init(){
		showingIndex = IN_MIDDLE;
		isDoingAnimation = false;
		
		// A zero-offset animation started after each slide to replace the filled-after transform,
		// since the container has by then been laid out at its end position and would otherwise be
		// shifted twice.
		fixAnimation = new TranslateAnimation(0, 0, 0, 0);
		
		aboveContainer = new FrameLayout(getContext());
		behindContainer = new FrameLayout(getContext());
		
		aboveContrlLayer = new View(getContext());
		aboveContrlLayer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showMid(aboveView);
			}
		});
		
		// The behind container is added first so the above container draws over it.
		addView(behindContainer);
		addView(aboveContainer);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// In the middle the default full-size layout stands; the side states override it.
		super.onLayout(changed, l, t, r, b);
		
		if(showingIndex == IN_LEFT){
			// Left panel: with width 1080 and leftEdgeWidth 200 the behind container spans 0 to
			// 880 and the above one 880 to 1960, leaving a 200-pixel strip of it visible.
			behindContainer.measure(MeasureSpec.makeMeasureSpec(getWidth() - leftEdgeWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
			behindContainer.layout(0, 0, getWidth() - leftEdgeWidth, getHeight());
			
			// While animating, the above container keeps its old frame because the running
			// translation is measured from it.
			if(!isDoingAnimation){
				aboveContainer.layout(getWidth() - leftEdgeWidth, 0, getWidth()*2-leftEdgeWidth, getHeight());
			}
			
		}else if(showingIndex == IN_RIGHT){
			behindContainer.measure(MeasureSpec.makeMeasureSpec(getWidth() - rightEdgeWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
			// The right panel mirrors it: with width 1080 and rightEdgeWidth 200 behind spans 200
			// to 1080 and above spans -880 to 200.
			behindContainer.layout(rightEdgeWidth, 0, getWidth(), getHeight());
			
			if(!isDoingAnimation){
				aboveContainer.layout(rightEdgeWidth - getWidth(), 0, rightEdgeWidth, getHeight());
			}
		}
	}
	
	public void setTCSlideViewListener(TCSlideViewListener slideViewListener){
		this.slideViewListener = slideViewListener;
	}
	
	public int getCurrentShowingIndex(){
		return showingIndex;
	}
	
	public void showMid(View aboveView){
		if(isDoingAnimation){
			return;
		}
		
		// Content and control layer are rebuilt only for a new view; the layer is added last so it
		// lies on top, hidden until a side opens.
		if(this.aboveView != aboveView){
			aboveContainer.removeAllViews();
			this.aboveView = aboveView;
			aboveContainer.addView(this.aboveView);
			aboveContainer.addView(aboveContrlLayer);
			aboveContrlLayer.setVisibility(View.GONE);
		}
		
		// In the middle nothing animates; the return animations exist here because showingIndex
		// only becomes a side value through the matching show method.
		if(showingIndex == IN_LEFT){
			aboveContainer.startAnimation(showMidFromLeftAnimation);
			
		}else if(showingIndex == IN_RIGHT){
			aboveContainer.startAnimation(showMidFromRightAnimation);
			
		}
		
	}
	
	public void showLeftView(View behindView, int leftEdgeWidth){
		if(isDoingAnimation){
			return;
		}
		
		if(this.behindView != behindView ){
			behindContainer.removeAllViews();
			this.behindView = behindView;
			behindContainer.addView(this.behindView);
		}
		// When a side is already open no animation runs; only the content and width change, and
		// the next layout places the containers using the new width.
		this.leftEdgeWidth = leftEdgeWidth;
		initLeftAnimation();
		
		if(showingIndex != IN_MIDDLE){
			return;
		}
		aboveContainer.startAnimation(showLeftAnimation);
	}
	
	public void showRightView(View behindView, int rightEdgeWidth){
		
		if(isDoingAnimation){
			return;
		}
		
		if(this.behindView != behindView ){
			behindContainer.removeAllViews();
			this.behindView = behindView;
			behindContainer.addView(this.behindView);
		}
		this.rightEdgeWidth = rightEdgeWidth;
		
		initRightAnimation();
		
		if(showingIndex != IN_MIDDLE){
			return;
		}
		aboveContainer.startAnimation(showRightAnimation);
	}
		
	private void initLeftAnimation(){
		// Moves from the resting middle position right by width minus edge, e.g. from 0 to 880 for
		// width 1080 and edge 200.
		showLeftAnimation = new TranslateAnimation(0, getWidth() - leftEdgeWidth, 0, 0);
		showLeftAnimation.setDuration(ANIMATION_DURATION);
		showLeftAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		showLeftAnimation.setFillAfter(true);
		showLeftAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				isDoingAnimation = true;
				// Set at the start so that layouts during the slide already size the behind
				// container for the left panel.
				showingIndex = IN_LEFT;
				aboveContrlLayer.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				aboveContainer.layout(getWidth() - leftEdgeWidth, 0, getWidth()*2-leftEdgeWidth, getHeight());
				aboveContainer.startAnimation(fixAnimation);
				
				isDoingAnimation = false;
				
				if(slideViewListener != null){
					slideViewListener.onLeftShow(aboveView, behindView);
				}
			}
		});
		
		//初始化showMidFromLeftAnimation
		showMidFromLeftAnimation = new TranslateAnimation(0, leftEdgeWidth - getWidth(), 0, 0);
		// The return offset leftEdgeWidth minus width is relative to the left-panel frame, e.g.
		// -880 brings the container from 880 back to 0.
		showMidFromLeftAnimation.setDuration(ANIMATION_DURATION);
		showMidFromLeftAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		showMidFromLeftAnimation.setFillAfter(true);
		showMidFromLeftAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				isDoingAnimation = true;
				showingIndex = IN_MIDDLE;
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				aboveContainer.layout(0, 0, getWidth(), getHeight());
				aboveContainer.startAnimation(fixAnimation);
				
				isDoingAnimation = false;
				aboveContrlLayer.setVisibility(View.GONE);
				
				// Emptying the behind container and nulling behindView means the next side show
				// always re-adds its content.
				behindContainer.removeAllViews();
				behindView = null;
				
				if(slideViewListener != null){
					slideViewListener.onMidShowFromLeft(aboveView);
				}
			}
		});
	}
	
	private void initRightAnimation(){
		// Slides left to rightEdgeWidth minus width, e.g. -880 for width 1080 and edge 200, so the
		// above view's right 200 pixels stay at the left edge.
		showRightAnimation = new TranslateAnimation(0, rightEdgeWidth - getWidth(), 0, 0);
		showRightAnimation.setDuration(ANIMATION_DURATION);
		showRightAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		showRightAnimation.setFillAfter(true);
		showRightAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				isDoingAnimation = true;
				showingIndex = IN_RIGHT;
				aboveContrlLayer.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				aboveContainer.layout(rightEdgeWidth - getWidth(), 0, rightEdgeWidth, getHeight());
				aboveContainer.startAnimation(fixAnimation);
				
				isDoingAnimation = false;
				
				if(slideViewListener != null){
					slideViewListener.onRightShow(aboveView, behindView);
				}
			}
		});
		
		showMidFromRightAnimation = new TranslateAnimation(0, getWidth() - rightEdgeWidth, 0, 0);
		showMidFromRightAnimation.setDuration(ANIMATION_DURATION);
		showMidFromRightAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		showMidFromRightAnimation.setFillAfter(true);
		showMidFromRightAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				isDoingAnimation = true;
				showingIndex = IN_MIDDLE;
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				aboveContainer.layout(0, 0, getWidth(), getHeight());
				aboveContainer.startAnimation(fixAnimation);
				
				isDoingAnimation = false;
				aboveContrlLayer.setVisibility(View.GONE);
				
				behindContainer.removeAllViews();
				behindView = null;
				
				if(slideViewListener != null){
					slideViewListener.onMidShowFromRight(aboveView);
				}
			}
		});
	}
	
}
