/*
 * Extends ListView so that an adapter implementing SectionIndexer gets a TCListViewIndexScroller
 * drawn over the list and fed its touches, while other adapters keep plain ListView behaviour.
 * setAdapter creates or drops the scroller, and onSizeChanged, draw and onTouchEvent forward size,
 * painting and touches to it whenever it exists. Interception is first offered to a
 * TCSelfTouchEventClass holding registered views. With auto-hide on, a GestureDetector sees the
 * touches the scroller did not consume and shows the scroller on a fling.
 */
package com.tc.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * 修改{@code ListView} 是为了让 {@code SectionIndexer} 适配器出现索引滚动条，快速定位功能。
 * <p>
 * 当 {@code ListView} 设置一个没有实现 {@link SectionIndexer} 的适配器时，
 * 将会保留原有的默认功能。
 * <BR> 触摸事件先交给索引滚动条及自处理触摸事件的控件处理，再调用父类的事件。
 */
public class TCListView extends ListView {

    private TCListViewIndexScroller indexScroller;
    /**
     * Created with the list, so views and a controller can be registered before any adapter is
     * set.
     */
    private TCSelfTouchEventClass   tcSelfTouchEventClass = new TCSelfTouchEventClass();

    public TCListView(Context context) {
        this(context, null, 0);
    }

    public TCListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TCListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 控件范围内触摸事件由自己的 View TouchEvent 处理事件, 而不会控制已经移动的事件处理
     * 
     * @param view
     */
    public void addTCSelfTouchEventView(View view) {
        tcSelfTouchEventClass.addTCSelfTouchEventView(view);
    }

    /**
     * 设置控件显示/隐藏的事件拦截
     * 
     * @param controller
     */
    public void setTCSelfTouchEventController(TCSelfTouchEventClass.TCSelfTouchEventController controller) {
        tcSelfTouchEventClass.setTCSelfTouchEventController(controller);
    }

    private GestureDetector indexScrollerGestureDetector;
    private boolean         isIndexScrollerAutoHide;                    // 是否需要隐藏滚动边界

    /**
     * Turning the flag on builds the fling detector once, and it is kept even if the flag is later
     * turned off; an existing scroller then gets the current view size and the new flag.
     */
    public void setTCIndexScrollerAutoHide(boolean autoHide) {
        isIndexScrollerAutoHide = autoHide;
        if (isIndexScrollerAutoHide && indexScrollerGestureDetector == null) {
            indexScrollerGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    if (indexScroller != null) {
                        indexScroller.show();
                    }
                    return super.onFling(e1, e2, velocityX, velocityY);
                }
            });
        }
        if (indexScroller != null) {
            indexScroller.onSizeChanged(getWidth(), getHeight(), 0, 0);
            indexScroller.setTCIndexScrollerAutoHide(isIndexScrollerAutoHide);
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // One scroller is reused across indexed adapters; a non-indexed adapter hides it and drops
        // it, so draw and touch calls skip it afterwards.
        if (adapter instanceof SectionIndexer) {
            if (indexScroller == null)
                indexScroller = new TCListViewIndexScroller(getContext(), this);
            indexScroller.setAdapter(adapter);
            setTCIndexScrollerAutoHide(isIndexScrollerAutoHide);
        } else {
            if (indexScroller != null) {
                indexScroller.hide();
                indexScroller = null;
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (indexScroller != null)
            indexScroller.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (indexScroller != null)
            indexScroller.draw(canvas);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When a registered view claims the event, returning false keeps the list from stealing
        // the gesture from that view.
        if (tcSelfTouchEventClass.onInterceptTouchEvent(ev))
            return false;
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (indexScroller != null) {
            // A touch the scroller consumes reaches neither the fling detector nor the list's own
            // scrolling.
            if (indexScroller.onTouchEvent(ev)) {
                return true; // 是否被滚动边界操作
            }
        }
        if (isIndexScrollerAutoHide)
            indexScrollerGestureDetector.onTouchEvent(ev);
        return super.onTouchEvent(ev);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Only IndexOutOfBoundsException is caught: that frame's child drawing is abandoned and a
        // line goes to standard error.
        try {
            super.dispatchDraw(canvas); // 主要出现在快速搜索的时候调用处理稍微有点
                                        // 慢，导致抛出异常
        } catch (IndexOutOfBoundsException e) { // 捕获异常，打印出来
            System.err.println("FFFFFFFFFFFFFFFFFFFUCKing ListView dispatchDraw IndexOutOfBoundsException !!!!!!!!!");
        }
    }
}
