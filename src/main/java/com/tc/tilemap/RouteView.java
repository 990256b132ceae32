/*
 * Shows a single bitmap larger than the view and lets the user pan it by dragging or flinging.
 * Both gestures change the shared offsets leftX/leftY, which are the bitmap's top-left corner in
 * view pixels, and checkLocation keeps them within range so the bitmap covers the view. Touches go
 * through a GestureDetector. A fling starts a Scroller whose steps are driven by messages that the
 * handler re-posts to itself until the scroll ends. setKeyPoiPosition computes a starting offset
 * on a Timer thread and asks the handler to redraw on the handler's own thread.
 */
package com.tc.tilemap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.Timer;
import java.util.TimerTask;

public class RouteView extends View implements OnGestureListener {
    /**
     * Fling velocity is divided by this before it reaches the scroller, so a 3000 px/s fling
     * starts the scroller at 2000 px/s.
     */
    private static final float DAMPING_FACTOR = 1.5f;//阻力系数，越大阻力越大
    
    private Bitmap bitmap;
    private Paint paint = new Paint();
    /**
     * Offset of the bitmap's left edge in view pixels, kept between getWidth() minus the bitmap
     * width and 0. For a 1200 px bitmap in a 480 px view that range is -720..0.
     */
    private int leftX;
    private int leftY;
    private GestureDetector gestureDetector;
    private Scroller scroller;
    
    public RouteView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        gestureDetector = new GestureDetector(context,this);
        scroller = new Scroller(context);
    }
    
    public RouteView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context,this);
        scroller = new Scroller(context);
    }
    
    public RouteView(final Context context) {
        super(context);
        gestureDetector = new GestureDetector(context,this);
        scroller = new Scroller(context);
    }
    
    public void setBitmap(Bitmap bitmap){
    	this.bitmap = bitmap;
    	invalidate();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        // Until a bitmap is set, nothing is painted, not even the grey background.
        if (bitmap != null) {
            canvas.drawColor(Color.LTGRAY);
            canvas.drawBitmap(bitmap, leftX, leftY, paint);
        }
        super.onDraw(canvas);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A new touch drops any pending fling step, so the handler loop stops and the finger takes
        // over.
        handler.removeMessages(0);
        scroller.forceFinished(scroller.isFinished());
        gestureDetector.onTouchEvent(event);
        return true;
    }
    
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }
    
    @Override
    public boolean onFling(MotionEvent start, MotionEvent finish, float velocityX,
            float velocityY) {
        if (bitmap == null) {
            return false;
        }
        // The fling bounds match checkLocation: the minimum offset is view size minus bitmap size
        // and the maximum is 0.
        scroller.fling(leftX, leftY, (int) (velocityX / DAMPING_FACTOR), (int) (velocityY / DAMPING_FACTOR), this
                .getWidth()
                - bitmap.getWidth(), 0, this.getHeight()
                - bitmap.getHeight(), 0);
        // Starts the animation loop handled in case 0 of the handler.
        handler.sendEmptyMessage(0);
        return true;
    }
    
    @Override
    public void onLongPress(MotionEvent e) {}
    
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        // distanceX is the previous finger position minus the current one, so subtracting it moves
        // the bitmap along with the finger.
        leftX = (int) (leftX - distanceX);
        leftY = (int) (leftY - distanceY);
        checkLocation();
        invalidate();
        return true;
    }
    
    @Override
    public void onShowPress(MotionEvent e) {}
    
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }
    
    private void checkLocation() {
        if (bitmap == null) {
            return;
        }
        // When the bitmap is narrower than the view, this lower bound is positive and the next
        // check still forces leftX to 0. For example, with a 480 px view and a 300 px bitmap,
        // leftX is first raised to 180 and then reset to 0.
        if (leftX < this.getWidth() - bitmap.getWidth()) {
            leftX = this.getWidth() - bitmap.getWidth();
        }
        if (leftX > 0) {
            leftX = 0;
        }
        if (leftY < this.getHeight() - bitmap.getHeight()) {
            leftY = this.getHeight() - bitmap.getHeight();
        }
        if (leftY > 0) {
            leftY = 0;
        }
    }
    
    //默认定位点坐标(以及底图的比例需要做处理)
    public void setKeyPoiPosition(final int x,final int y) {
    	//注意：屏幕是从左上角开始的,y轴向下
    	//在setContentView执行完后延迟执行
    	Timer timer = new Timer();
    	// Runs 100 ms later on the Timer's own thread, by which time layout should have given the
    	// view a size. If the view still has no size, nothing happens.
    	timer.schedule(new TimerTask(){
    		public void run(){
    			//避免在获取不到数据参数而在相除时出错(如/0)
    			if(RouteView.this.getWidth()>0&&RouteView.this.getHeight()>0){
    		    	// Integer division rounds the point down to a whole multiple of the view
    		    	// width. With x=1000 and width 480, leftX becomes -2*480 = -960, so the point
    		    	// lies 40 px into the view.
    		    	leftX = -x/RouteView.this.getWidth()*RouteView.this.getWidth();
    		    	leftY = -y/RouteView.this.getHeight()*RouteView.this.getHeight();
    		    	//定位点在屏幕上的坐标
    		    	int locationX = x+leftX;
    		    	int locationY = y+leftY;
    		    	// Then shifts the offset by half a view toward the point. With locationX 40,
    		    	// which is not past 240, leftX becomes -720 and the point ends up 280 px from
    		    	// the left edge.
    		    	if(locationX>RouteView.this.getWidth()/2)
    		    		leftX -=RouteView.this.getWidth()/2;
    		    	else
    		    		leftX +=RouteView.this.getWidth()/2;
    		    	if(locationY>RouteView.this.getHeight()/2)
    		    		leftY -=RouteView.this.getHeight()/2;
    		    	else
    		    		leftY +=RouteView.this.getHeight()/2;
    		    	
    		    	// Near the bitmap's edges, clamping can undo the half-view shift.
    		    	checkLocation();
    		    	//invalidate只能在主线程中调用，通过handler刷新
    		    	handler.sendEmptyMessage(1);
    			}
    		}
    	}, 100);
    }
    
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the view. This is what lets the Timer thread request redraws through it.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            int action = msg.what;
            switch(action) {
                case 0:
                    // Each message advances the fling one step and copies the scroller's position
                    // into the offsets. The message re-posts itself until the scroller finishes or
                    // a touch removes it.
                    scroller.computeScrollOffset();
                    leftX = scroller.getCurrX();
                    leftY = scroller.getCurrY();
                    
                    if (0 != leftX || 0 != leftY) {
                        invalidate();
                    }
                    if (!scroller.isFinished()) {
                        handler.sendEmptyMessage(0);
                    }
                break;
                // Sent from setKeyPoiPosition; it only redraws, using offsets that were already
                // computed.
                case 1:	//设置出发地对准中心点
                	invalidate();
                	handler.removeMessages(1);
                break;
            }
        }
    };
}
