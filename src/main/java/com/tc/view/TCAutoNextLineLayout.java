/*
 * Flows children into rows that wrap at the width given to onLayout, with a 15 pixel gap, and sets
 * its own layout height to the bottom of the last row. Children are measured at their natural
 * size. Adding the first child, and every wrap, schedules a delayed add and remove of a throwaway
 * TextView to force another layout pass.
 */
package com.tc.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TCAutoNextLineLayout extends ViewGroup{
	private static final int VIEW_MARGIN = 15;

	// 通过添加并移除一个子视图触发重新布局
	private Handler reLayoutHandler = new Handler(){
		public void handleMessage(Message msg) {
			TextView view = new TextView(TCAutoNextLineLayout.this.getContext());
			view.setText("TouchChina");
			addView(view);
			removeView(view);
		}
	};
	
	public TCAutoNextLineLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public TCAutoNextLineLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TCAutoNextLineLayout(Context context) {
		super(context);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		for (int i = 0; i < getChildCount(); ++i) {
			View child = getChildAt(i);
			child.measure(0, 0);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	public void addView(View child) {
		super.addView(child);
		if (getChildCount()==1)//添加第一个子视图后延迟重新布局
		{
			reLayoutHandler.sendEmptyMessageDelayed(0, 10);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
		int curWidth = 0;
		int curHeight = 0;//第一行起始高度
		int childL = 0;
		int childT = 0;
		int childR = 0;
		int childB = 0;
		int childCount = getChildCount();
		int rowMaxHeight = 0;
		
		for (int i=0; i<childCount; ++i)
		{
			View child = getChildAt(i);
			int width = child.getMeasuredWidth();
			int height = child.getMeasuredHeight();

			curWidth+=width+VIEW_MARGIN;

			// Example: with 300 pixels and children 100 wide, the running width goes 115, 230,
			// then 345, so the third child starts a new row at 115.
			if (curWidth>r-l)//大于控件宽度，换行
			{
				curWidth = width+VIEW_MARGIN;//换行新起点
				curHeight += height+VIEW_MARGIN;//换行后控件显示的新起点高
				rowMaxHeight = height;//换行时控件的高度，即为下一行的最大高度
				reLayoutHandler.sendEmptyMessageDelayed(0, 10);// 延迟重新布局
			}
			else
			{
				// curHeight is the bottom of the current row; a taller child pushes it down by the
				// difference, and each child is bottom-aligned to it.
				if (rowMaxHeight < height) {
					curHeight = curHeight-rowMaxHeight+height;
					rowMaxHeight = height;
				}
			}
			
			childL = curWidth-width;
			childT = curHeight-height;
			childR = curWidth;
			childB = curHeight;
			child.layout(childL, childT, childR, childB);
		}
		
		// Set without requesting layout, so the new height takes effect on a later pass, such as
		// the one the handler triggers.
		getLayoutParams().height = curHeight;//技巧，设置层的高度
	}
}
