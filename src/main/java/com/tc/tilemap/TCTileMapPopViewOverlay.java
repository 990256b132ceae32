/*
 * Shows a View as a bubble anchored to a map point inside a TCTileMapView and keeps it placed as
 * the map moves. onAdd2TCTileMapView adds the view to the map view; this must happen before
 * showPopView or refresh, because both cast the view's layout params to
 * AbsoluteLayout.LayoutParams. refresh converts the anchor to screen coordinates and adds the
 * offset. showPopView stores the anchor, zooms in until the bubble fits, and centres the map.
 * After onRemoveFromTCTileMapView the view reference is dropped, so the overlay cannot be shown or
 * refreshed again.
 */
package com.tc.tilemap;

import android.graphics.Point;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AbsoluteLayout;

import com.tc.TCUtil;

public abstract class TCTileMapPopViewOverlay extends TCTileMapBaseViewOverlay {
	/**
	 * Marks offsets and sizes that were not given.
	 */
	private final static int INVALID_OFFSET = 0xFFFF; //65535
	
	private View popView;//显示的泡泡
	private int x;//地点x
	private int y;//地点y(若要显示的y值中心为此x，y值，要向下偏移泡泡高度的一半)
	private Animation showAnimation;//显示泡泡时的动画
	private Animation dismissAnimation;//放下泡泡时的动画
	private int offsetX;//实际显示时的x偏移量
	private int offsetY;//实际显示时的y偏移量
	
	private Object tag;
	
	private int width;
	private int height;
	
	public TCTileMapPopViewOverlay(View popView) {
		this.popView = popView;
		this.offsetX = INVALID_OFFSET;
	    this.offsetY = INVALID_OFFSET;
	    // If width and height are left at the marker value, the view keeps its own layout size
	    // when it is added.
	    this.width = INVALID_OFFSET;//初始化也设为INVALID_OFFSET
	    this.height = INVALID_OFFSET;
	}
	
	public TCTileMapPopViewOverlay(View popView, int width, int height) {
		this.popView = popView;
		this.offsetX = INVALID_OFFSET;
	    this.offsetY = INVALID_OFFSET;
	    this.width = width;
	    this.height = height;
	}
	
	public void setOffset(int offsetX, int offsetY){
		this.offsetX = offsetX;
	    this.offsetY = offsetY;
	}
	
	public void setShowAnimation(Animation showAnimation) {
		this.showAnimation = showAnimation;
	}
	
	public void setDismissAnimation(Animation dismissAnimation) {
		this.dismissAnimation = dismissAnimation;
	}

	public void showPopView(TCTileMapView mapView, final int x,
			final int y) {
		this.x = x;
        this.y = y;
        
        popView.setVisibility(View.VISIBLE);
        // Places the bubble before the zoom loop reads its layout position.
        refresh(mapView);
        
        if (showAnimation != null) {
        	popView.startAnimation(showAnimation);
        }
        
        // 地图缩放居中显示完整气泡
        int mapHeight = mapView.getHeight(); //所在地图的高度
        int mapWidth = mapView.getWidth(); //所在地图的宽度
        int popViewHeight = popView.getMeasuredHeight(); //泡泡的绘制高度
        int popViewWidth = popView.getMeasuredWidth(); //泡泡的绘制宽度
        
        //地图中心和泡泡中心的差
        int deltaX = mapWidth/2 - popViewWidth/2;
        // deltaX and deltaY are the screen position the bubble's top-left would need in order to
        // be centred in the map view. For a 480 px wide view and a 200 px bubble, deltaX is 140.
        int deltaY = mapHeight/2 - popViewHeight/2;
        int offsetX = 0;
        int offsetY = 0;
        boolean inRange = false;
        do {
	        AbsoluteLayout.LayoutParams layoutParam = (AbsoluteLayout.LayoutParams) popView.getLayoutParams();
	        //左上角坐标在屏幕中
	        offsetX = 0 - (deltaX - layoutParam.x);
	        offsetY = 0 - (deltaY - layoutParam.y);
	        Point point = mapView.screen2Map(offsetX, offsetY);
	        // The shifted top-left, in map units, must leave room for a full screen inside the
	        // map. If it does not, the loop zooms in and retries, stopping at zoom level 0.
	        inRange = (point.x >= 0 && point.y >= 0 && point.x < mapView.getMapWidth() - mapView.screenDistance2Map(mapWidth)
	        		&& point.y < mapView.getMapHeight() - mapView.screenDistance2Map(mapHeight));
	        if (!inRange) {
	        	mapView.zoomIn();
	        }
        } while (!inRange && mapView.getCurrentZoomLevel() > 0);
        
        // Centring the map half the bubble height above the anchor places the anchor that far
        // below the screen centre.
        mapView.setCenter(x, y - mapView.screenDistance2Map(getHeight()/2), false);
	}

	public void hidePopView() {
		//隐藏泡泡
	    popView.setVisibility(View.GONE);
	    
        //增加掉落动画
        if (dismissAnimation != null) {
        	popView.startAnimation(dismissAnimation);
        }
	}
	
	public Object getTag() {
		return this.tag;
	}
	
	public void setTag(Object tag) {
		this.tag = tag;
	}
	
	/**
	 * TCTileMapPopLayer 加入时调用，一般回调用mapView的addView加入泡泡
	 */
	@Override
	public void onAdd2TCTileMapView(TCTileMapView mapView) {
		mapView.addView(popView);
		// Zero, negative or marker sizes leave the layout params as they are.
		if (width != INVALID_OFFSET && width > 0) {
			popView.getLayoutParams().width = width;
		}
		if (height != INVALID_OFFSET && height > 0) {
			popView.getLayoutParams().height = height;
		}
		popView.requestLayout();
	}

	/**
	 * TCTileMapPopLayer 被托管mapView刷新时调用，一般处理地图移动、坐标偏移量、缩放所带来的影响等
	 */
	@Override
	public void refresh(TCTileMapView mapView) {
		if (popView.getVisibility() != View.GONE) {
            Point pointScreen = mapView.map2Screen(x, y);
            AbsoluteLayout.LayoutParams layoutParam = (AbsoluteLayout.LayoutParams) popView.getLayoutParams();
            // Only offsetX is checked. The view is measured first so that initOffset can read its
            // size.
            if(INVALID_OFFSET == offsetX){
            	TCUtil.measureView(popView);	//先测量泡泡，再初始化偏移量
            	initOffset();
            }
            layoutParam.x = pointScreen.x + offsetX;
            layoutParam.y = pointScreen.y + offsetY;
            popView.requestLayout();
        }
	}
	
	public int getWidth() {
		TCUtil.measureView(popView);
		return popView.getMeasuredWidth();
	}
	
	public int getHeight() {
		TCUtil.measureView(popView);
		return popView.getMeasuredHeight();
	}
	
	public int getVisibility() {
		return popView.getVisibility();
	}

	/**
	 * 初始化XY偏移量（默认无偏移量）
	 */
	protected abstract void initOffset();

	@Override
	public void onRemoveFromTCTileMapView(TCTileMapView mapView) {
		mapView.removeView(popView);
		// Any later call that touches popView, including refresh or showPopView, would fail from
		// here on.
		popView = null;
		System.gc(); // 执行垃圾回收
        System.runFinalization();
	}
}
