/*
 * Holds a list of views and a controller that decide together whether the owning scroll view must
 * leave a touch event alone. Each view is stored once; a check asks the controller about every
 * view in order, then once with no view, and the first true answer wins.
 */
package com.tc.view;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class TCSelfTouchEventClass {
	private ArrayList<View> selfTouchEventViews = new ArrayList<View>();//自处理触屏事件的视图数组
	private TCSelfTouchEventController selfTouchEventController;
	
	//自处理触屏事件视图接口
	public static interface TCSelfTouchEventController{
		public boolean isHandleTouchEvent(View view, MotionEvent ev);
		public boolean isHandleTouchEvent(MotionEvent ev);
	}
	
	TCSelfTouchEventClass(){
	}
	
	void setTCSelfTouchEventController(TCSelfTouchEventController tcSelfTouchEventController){
		selfTouchEventController = tcSelfTouchEventController;
	}

	void addTCSelfTouchEventView(View view) {
		if (!selfTouchEventViews.contains(view)) {
			selfTouchEventViews.add(view);
		}
	}
	
	boolean onInterceptTouchEvent(MotionEvent ev){
		//决定ScrollView是否可以处理事件，不处理返回true，处理返回false
		if (selfTouchEventController != null) {
			// With no controller set this loop is skipped and the result is false, so the scroll
			// view intercepts as usual.
			for (View view : selfTouchEventViews) {
				if (selfTouchEventController.isHandleTouchEvent(view, ev)) {
					return true;
				}
			}

			if (selfTouchEventController.isHandleTouchEvent(ev)) {
				return true;
			}
		}
		return false;
	}
}
