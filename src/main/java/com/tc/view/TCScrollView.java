/*
 * A scroll view that lets chosen children keep their own touch gestures and reports two scroll
 * events. Interception is skipped whenever the shared TCSelfTouchEventClass says a registered view
 * or the controller wants the event. When a finger lifts after a drag, the view checks whether the
 * bottom is reached. It then starts a handler that samples the scroll position every 500 ms and
 * reports a stop once two samples match.
 */
package com.tc.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * 只可放一个视图进入的下拉视图控件
 * 
 */
public class TCScrollView extends ScrollView{
	
	private TCSelfTouchEventClass tcSelfTouchEventClass = new TCSelfTouchEventClass();
	private TCScrollListener tcScrollListener;
	private Handler scrollHandler;
	
	
	public TCScrollView(Context context){
		this(context, null);
	}
	
	public TCScrollView(Context context, AttributeSet attrs){
		this(context, attrs, 0);
	}
	
	public TCScrollView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		
		init();
	}
	
	private void init(){
		scrollHandler = new Handler() {
			// Kept across messages, so the first sample compares with the position at the last
			// stop, or with 0 at start.
			private int preY = 0;
			private int nowY ;
			@Override
			public void handleMessage(Message msg) {
				nowY = getScrollY();
				if (preY == nowY) {//滚动停止
					if (tcScrollListener != null) {
						tcScrollListener.onScrollStop();
					}
					removeMessages(0); // 移除消息
					return; // 结束
				}

				// 再次松开时，添加500毫秒消息，进行判断两次Y值是否相同，
				// 如可以的话则认为滚动已经停止了
				sendEmptyMessageDelayed(0, 500);
				preY = nowY;
		
			}
		};
	}
	
	public void addTCSelfTouchEventView(View view){
		tcSelfTouchEventClass.addTCSelfTouchEventView(view);
	}
	
	public void setTCSelfTouchEventController(TCSelfTouchEventClass.TCSelfTouchEventController tcSelfTouchEventController){
		tcSelfTouchEventClass.setTCSelfTouchEventController(tcSelfTouchEventController);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning false leaves the gesture to the child instead of scrolling.
		if(tcSelfTouchEventClass.onInterceptTouchEvent(ev)){
			return false;
		}else{
			return super.onInterceptTouchEvent(ev);
		}
	}
	
	public void setTCScrollListener(TCScrollListener tcScrollListener) {
		this.tcScrollListener = tcScrollListener;
		
		// The touch listener exists only after this call; calling again installs a new one with
		// its own moved flag.
		setOnTouchListener(new View.OnTouchListener() {
			private boolean moved = false;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					moved = true;
				}

				if (moved && event.getAction() == MotionEvent.ACTION_UP) {
					moved = false;
					// The bottom is reached when the visible window's lower edge meets the child's
					// height, e.g. scrollY 1200 plus height 800 against a 2000-pixel child.
					if (getScrollY() + getHeight() >= getChildAt(0).getMeasuredHeight() ) {
						if (TCScrollView.this.tcScrollListener != null) {
							TCScrollView.this.tcScrollListener.onScroll2Bottom();
						}
					}
					scrollHandler.sendEmptyMessage(0);
				}
				// False keeps ScrollView's own touch handling running.
				return false;
			}
		});
	}
	
	
	/**
	 * 滚动监听器
	 * 
	 */
	public static interface TCScrollListener {

		/** 滚动至底部时的回调 */
		void onScroll2Bottom();

		/** 滚动停止时的回调 */
		void onScrollStop();
		
	}

}
