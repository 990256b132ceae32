/*
 * Lays children out left to right and wraps them onto new rows when a row is full, with
 * VIEW_MARGIN pixels around them. It then sizes itself, and an optional ScrollView, from the
 * number of rows. initViewSize must run before measuring, because the measured width comes from
 * the screen width it stores. Adding the first child schedules a short delayed add and remove of a
 * throwaway TextView to force another layout.
 */
package com.tc.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

public class MyViewGroup extends ViewGroup {
	public static final int VIEW_MARGIN = 10;
	private int rowCount = 0;
	private int maxLine = 0;// 最多显示几行
	private int scrollViewHeight = 0;
	private int viewWidth = 0;// 视图的宽度
	private ScrollView mScrollView;

	public void initViewSize(Activity activity) {
		// 获取屏幕的宽度
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		viewWidth = dm.widthPixels - VIEW_MARGIN;
	}
	
	public void setMaxLine(int maxLine) {
		this.maxLine = maxLine;
	}

	public int getScrollViewHeight() {
		return scrollViewHeight;
	}
	
	@Override
	public void addView(View child) {
		super.addView(child);
		if (getChildCount() == 1) {// 添加第一个子视图后延迟重新布局
			reLayoutHandler.sendEmptyMessageDelayed(0, 10);
		}
	}
	
	public void setScrollView(ScrollView scrollView) {
		mScrollView = scrollView;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int childCount = getChildCount();
		int currentWidth = 0;
		int maxHeight = 0;
		rowCount = 0;
		
		for (int i = 0; i < childCount; i++) {
			final View childAt = getChildAt(i);
			// A zero spec is UNSPECIFIED, so each child reports its natural size.
			childAt.measure(0, 0);
			final int chilidWidth = childAt.getMeasuredWidth();
			final int childHeight = childAt.getMeasuredHeight();
			if (childHeight>maxHeight)
			{
				maxHeight = childHeight;
			}
			currentWidth+=(chilidWidth+VIEW_MARGIN);

			// Example: with viewWidth 470 and children 100 wide, the running width goes 110, 220,
			// 330, 440, then 550, which starts a second row at 110.
			if (currentWidth>viewWidth)
			{
				rowCount++;
				currentWidth=0+chilidWidth+VIEW_MARGIN;
			}
		}
		// Every row is given the tallest child's height; two rows with a tallest child of 40 give
		// 2*(40+10)+10 = 110.
		setMeasuredDimension(viewWidth, (rowCount+1)*(maxHeight+VIEW_MARGIN)+VIEW_MARGIN);
	}
	
	private Handler reLayoutHandler = new Handler(){// 通过添加并移除一个子视图触发重新布局
		public void handleMessage(Message msg) {
			TextView view = new TextView(MyViewGroup.this.getContext());
			view.setText("TouchChina");
			addView(view);
			removeView(view);
		}
	};
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childL = 0;
		int childT = 0;
		int rowTop = VIEW_MARGIN + VIEW_MARGIN;
		int rowHeight = 0;
		
		int childCount = getChildCount();
		int maxHeight = 0;
		int linePos = 0;

		for (int i = 0; i < childCount; i++) {
			final View child = getChildAt(i);
			final int width = child.getMeasuredWidth();
			final int height = child.getMeasuredHeight();
			if (height>maxHeight)
			{
				maxHeight = height;
			}
			childL += (width + VIEW_MARGIN);
			// Wrapping here uses the width the parent actually assigned, not the viewWidth used in
			// onMeasure.
			if (childL>r-l)
			{
				linePos++;//换行
				childL = width + VIEW_MARGIN;
				rowTop += (rowHeight + VIEW_MARGIN);
				rowHeight = 0;
			}
			if (height>rowHeight)
			{
				rowHeight = height;
			}
			// In the first row, a child height of 40 gives a top of 20 and a bottom of 60.
			childT = rowTop + rowHeight;
			System.out.println("row="+linePos+", "+(childL - width) + " " + rowTop+" "+childL +" "+(rowTop + height));
			child.layout(childL - width, rowTop, childL, rowTop + height);
		}
		
		// childT holds the bottom of the last row, which becomes this view's layout height on the
		// next pass.
		int myHeight = childT;
		getLayoutParams().height = myHeight;// 设置高度
		
		if (maxLine>0)// 有最大行
		{
			// linePos counts wraps from zero, so reaching maxLine means more rows than allowed.
			// The ScrollView is then capped: maxLine 2 with a tallest child of 40 gives
			// 2*(40+10)+10 = 110.
			if (linePos>=maxLine)// 行数大于或等于最大值，需要滚动
			{
				scrollViewHeight = maxLine*(maxHeight+VIEW_MARGIN)+VIEW_MARGIN;
			}
			else
			{
				scrollViewHeight = myHeight;
			}
		}
		else
		{
			scrollViewHeight = myHeight;
		}
		
		if (mScrollView != null) {
			// Scrolling to this view's height keeps the last row in view.
			mScrollView.scrollTo(0, getHeight());
			LayoutParams lp = mScrollView.getLayoutParams();
			lp.height = scrollViewHeight;
		}
		
	}

	public MyViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyViewGroup(Context context) {
		super(context);
	}
}
