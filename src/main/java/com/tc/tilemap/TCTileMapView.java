/*
 * Wraps a TCTileMap in an absolute layout that stacks three layers in add order: the map, a hidden
 * touch highlight view, and a full-size layer that receives child views added from outside. Many
 * public methods pass straight through to the map. Draw overlays are handed to the map, while view
 * overlays are kept in a list here and refreshed when the map moves or zooms. This view passes
 * itself to the map's init as its TCTileMapListener. In the callbacks it repositions the highlight
 * and forwards events to an optional TCTileMapViewListener.
 */
package com.tc.tilemap;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;

import java.util.ArrayList;
import java.util.Iterator;

public class TCTileMapView extends AbsoluteLayout implements TCTileMap.TCTileMapListener {
	private TCTileMap tcTileMap;
	/**
	 * Created lazily when the first view overlay is added and null until then, so every reader
	 * checks for null first.
	 */
	private ArrayList<TCTileMapBaseViewOverlay> tcTileMapViewOverlays;
	private TCTileMapViewListener tcMapViewListener;
	private View touchHighlightArea;// 触碰出高亮的地方
	/**
	 * Kept in map coordinates so updateTouchAreaLayout can turn them into screen positions again
	 * after every map move.
	 */
	private int touchAreaX, touchAreaY;// 触碰区域的位置，真实地图上的点坐标
	private AbsoluteLayout overlayLayout;// 地图上的绝对布局层

	public TCTileMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		tcTileMap = new TCTileMap(context);
		touchHighlightArea = new View(context);
		overlayLayout = new AbsoluteLayout(context);

		// Add order sets drawing order: the map at the bottom, the highlight above it, the overlay
		// layer on top. The two-argument addView used here is not overridden, so these children go
		// straight into this layout.
		addView(tcTileMap, new AbsoluteLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0, 0));// 添加地图
		// This one-argument call goes through the overridden addView; since the calling frame is
		// this class it reaches super and gets AbsoluteLayout default params, which
		// updateTouchAreaLayout later casts and edits.
		addView(touchHighlightArea);
		touchHighlightArea.setVisibility(View.GONE);// 不要显示区域
		addView(overlayLayout, new AbsoluteLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0, 0));// 添加自定义层布局
	}

	public TCTileMapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TCTileMapView(Context context) {
		this(context, null);
	}

	/**
	 * Must run before the map is used. The cache directory and download URL are handed on in the
	 * reverse of this method's parameter order, and this view is passed as the map's listener.
	 */
	public void init(int screenWith, int screenHeight, String downLoadUrl, String sdCardCacheDir, boolean highQualityTile, boolean takeOver,
			int tempPathLevel) {
		tcTileMap.init(screenWith, screenHeight, sdCardCacheDir, downLoadUrl, highQualityTile, takeOver, tempPathLevel, this);
	}

	public int getMapWidth() {
		return tcTileMap.getMapWidth();
	}

	public int getMapHeight() {
		return tcTileMap.getMapHeight();
	}

	/**
	 * 设置操作监听接口
	 * 
	 * @param listener
	 */
	public void setTCTileMapViewListener(TCTileMapViewListener listener) {
		tcMapViewListener = listener;
	}

	/**
	 * 删除所有的叠加层
	 */
	public void removeAllOverlays() {
		//删除自定义层的叠加层
		if (tcTileMapViewOverlays!=null)
		{
			// Removes through the iterator so the list can shrink during the walk; each overlay's
			// callback runs after it is already out of the list.
			Iterator<TCTileMapBaseViewOverlay> iter = tcTileMapViewOverlays.iterator();
			while (iter.hasNext()) { 
				TCTileMapBaseViewOverlay overlay = iter.next();
				iter.remove();
				overlay.onRemoveFromTCTileMapView(this);
			} 
		}

		//删除画图层的叠加层
		tcTileMap.removeAllOverlays();
	}

	/**
	 * 删除地图视图的所有的内容
	 */
	public void release(){
		// Overlays are detached before the map is released, so their removal callbacks run while
		// the map has not yet been released.
		removeAllOverlays();
		tcTileMap.release();
	}

	public void zoomIn() {
		tcTileMap.zoomIn();
	}

	public void zoomIn(int zoomCenterX, int zoomCenterY) {
		tcTileMap.zoomIn(zoomCenterX, zoomCenterY);
	}

	public void zoomOut() {
		tcTileMap.zoomOut();
	}

	public void zoomOut(int zoomCenterX, int zoomCenterY) {
		tcTileMap.zoomOut(zoomCenterX, zoomCenterY);
	}

	public void zoomTo(int mapLevel) {
		tcTileMap.zoomTo(mapLevel);
	}

	public int getCurrentZoomLevel() {
		return tcTileMap.getCurrentZoomLevel();
	}

	public float getCurrentScale(){
		return tcTileMap.getCurrentScale();
	}

	public int getMaxZoomLevel() {
		return tcTileMap.getMaxZoomLevel();
	}

	public int mapDistance2Screen(int x) {
		return tcTileMap.mapDistance2Screen(x);
	}

	public int screenDistance2Map(int x) {
		return tcTileMap.screenDistance2Map(x);
	}

	public Point screen2Map(int screenX, int screenY) {
		return tcTileMap.screen2Map(screenX, screenY);
	}

	public Point map2Screen(int gps2MapX, int gps2MapY) {
		return tcTileMap.map2Screen(gps2MapX, gps2MapY);
	}

	/**
	 * 把对应的地图点移动到屏幕中间
	 */
	public void setCenter(int x, int y, boolean animation) {
		tcTileMap.setCenter(x, y, animation);
	}

	/**
	 * 缩放到某个地图范围
	 * 
	 * @param upNorth 上北，默认为纬度
	 * @param leftWest 左西，默认为经度
	 * @param downSouth 下南，默认为纬度
	 * @param rightEast 右东，默认为经度
	 */
	public void setSpan(int upNorth, int leftWest, int downSouth, int rightEast) {
		tcTileMap.setSpan(upNorth, leftWest, downSouth, rightEast);
	}

	/**
	 * 判断地图点是否出现在屏幕中
	 */
	public boolean isMapPointInScreen(int x, int y) {
		return tcTileMap.isMapPointInScreen(x, y);
	}

	/**
	 * 让地图上的信息都高亮
	 */
	public void highlightOverlays() {
		tcTileMap.highlightOverlays();
	}

	/**
	 * 让地图上的信息恢复本来的色彩
	 */
	public void disHighlightOverlays() {
		tcTileMap.disHighlightOverlays();
	}

	/**
	 * 地图上的颜色是否高亮
	 */
	public boolean isMapHighlightOverlays() {
		return tcTileMap.isMapHighlightOverlays();
	}

	/**
	 * 用户触摸地图失效
	 */
	public void disableTouch() {
		tcTileMap.disableTouch();
	}

	/**
	 * 恢复用户操作
	 */
	public void enableTouch() {
		tcTileMap.enableTouch();
	}

	/**
	 * 判断是否允许用户触摸
	 */
	public boolean isDisableTouch() {
		return tcTileMap.isDisableTouch();
	}

	/**
	 * 增加自定义叠加层
	 * 
	 * @param tcTileMapOverlay
	 */
	public void addTCTileMapOverlay(TCTileMapBaseOverlay tcTileMapOverlay) {
		// Draw overlays go to the map and view overlays are tracked here; an overlay of any other
		// type is ignored.
		if (tcTileMapOverlay instanceof TCTileMapBaseDrawOverlay) {// 画图层的叠加层
			tcTileMap.addTCTileMapDrawOverlay((TCTileMapBaseDrawOverlay) tcTileMapOverlay);
		} else if (tcTileMapOverlay instanceof TCTileMapBaseViewOverlay) {// 自定义View层的叠加层
			if (tcTileMapViewOverlays == null) {
				tcTileMapViewOverlays = new ArrayList<TCTileMapBaseViewOverlay>();
			}
			// contains uses equals, so adding the same overlay twice keeps one entry and fires
			// onAdd2TCTileMapView once.
			if (!tcTileMapViewOverlays.contains(tcTileMapOverlay)) {
				tcTileMapViewOverlays.add((TCTileMapBaseViewOverlay) tcTileMapOverlay);
				((TCTileMapBaseViewOverlay) tcTileMapOverlay).onAdd2TCTileMapView(this);
			}
		}
		
	}

	/**
	 * 删除自定义叠加层
	 * 
	 * @param tcTileMapOverlay
	 */
	public void removeTCTileMapOverlay(TCTileMapBaseOverlay tcTileMapOverlay) {
		if (tcTileMapOverlay instanceof TCTileMapBaseDrawOverlay) {// 画图层的叠加层
			tcTileMap.removeTCTileMapDrawOverlay((TCTileMapBaseDrawOverlay) tcTileMapOverlay);
		} else {// 自定义View层的叠加层
			// Anything that is not a draw overlay is handled as a view overlay here, and the
			// removal callback runs whether or not the overlay was in the list.
			if (tcTileMapViewOverlays!=null)
			{
				tcTileMapViewOverlays.remove((TCTileMapBaseViewOverlay) tcTileMapOverlay);
				((TCTileMapBaseViewOverlay) tcTileMapOverlay).onRemoveFromTCTileMapView(this);
			}
			
		}
	}
	
	/**
	 * Child views added from outside go into the overlay layer so they draw above the map and
	 * highlight; only calls made from this class's own code reach this layout directly.
	 */
	@Override
	public void addView(View child) {
		if (isCalledBySelf()) {
			super.addView(child);
		} else {
			overlayLayout.addView(child);
		}
	}
	
	@Override
	public void removeView(View view) {
		if (isCalledBySelf()) {
			super.removeView(view);
		} else {
			overlayLayout.removeView(view);
		}
	}
	
	// 判断调用者是否为本类自身
	private boolean isCalledBySelf() {
		// Frame 0 is this method and frame 1 is addView or removeView, so frame 2 is the code that
		// called them; its class name is compared with the runtime class of this view.
		StackTraceElement[] stacks = new Throwable().getStackTrace();
		String stackClassName = stacks[2].getClassName();
		String thisClassName = this.getClass().getName();
		if (thisClassName.equals(stackClassName)) {
			return true;
		}
		return false;
	}
	
	/**
	 * 设置触碰区域的背景色
	 * 
	 * @param resId
	 */
	public void setTouchHighlightAreaBackground(int resId) {
		touchHighlightArea.setBackgroundResource(resId);
	}

	/**
	 * 显示触碰区域的背景色
	 */
	public void showTouchHighlightAreaBackground() {
		touchHighlightArea.setVisibility(View.VISIBLE);
	}

	/**
	 * 取消触碰区域的背景色
	 */
	public void dismissTouchHighlightAreaBackground() {
		touchHighlightArea.setVisibility(View.GONE);
	}

	/**
	 * 更新触碰区域的位置
	 * 
	 * @param x
	 *            覆盖区域真实地图点的x
	 * @param y
	 *            覆盖区域真实地图点的y
	 * @param width
	 *            覆盖区域的宽度，0和下面三个值表示不处理本次变量
	 * @param height
	 *            覆盖区域的高度，0、LayoutParams.WRAP_CONTENT或LayoutParams.MATCH_PARENT表示不处理本次变量
	 */
	public void updateTouchAreaLayout(int x, int y, int width, int height) {
		touchAreaX = x;
		touchAreaY = y;
		updateTouchAreaLayout(width, height);
	}

	private void updateTouchAreaLayout(int width, int height) {
		// The highlight received AbsoluteLayout params when it was added, so x and y here are
		// direct pixel offsets inside this view.
		TCTileMapView.LayoutParams layoutParams = (TCTileMapView.LayoutParams) touchHighlightArea.getLayoutParams();
		// The stored map point is converted on every call, which keeps the highlight pinned to the
		// same map spot after the map moves.
		Point point = map2Screen(touchAreaX, touchAreaY);
		layoutParams.x = point.x;
		layoutParams.y = point.y;

		// Zero and the WRAP_CONTENT and MATCH_PARENT constants mean keep the current size. For
		// example, onMapMove passes 0 and 0, so only the position changes.
		if (width != 0 && width != LayoutParams.WRAP_CONTENT && width != LayoutParams.MATCH_PARENT && width != LayoutParams.MATCH_PARENT) {
			layoutParams.width = width;
		}
		if (height != 0 && height != LayoutParams.WRAP_CONTENT && height != LayoutParams.MATCH_PARENT && height != LayoutParams.MATCH_PARENT) {
			layoutParams.height = height;
		}
		// Editing fields of the existing params does not relayout by itself, so this request is
		// what makes the new position show.
		touchHighlightArea.requestLayout();
	}

	@Override
	public void onMapLoaded() {
		if (tcMapViewListener != null) {
			tcMapViewListener.onMapLoaded();
		}
	}

	@Override
	public void onMapMove() {
		if (tcTileMapViewOverlays!=null)
		{
			// Each view overlay gets refresh(this) so it can recompute its place from the new map
			// position.
			Iterator<TCTileMapBaseViewOverlay> iter = tcTileMapViewOverlays.iterator();
			while (iter.hasNext()) { 
				TCTileMapBaseViewOverlay overlay = iter.next();
				overlay.refresh(this);
			} 
		}
		// Only a visible highlight is moved with the map; a hidden one is left where it was.
		if (touchHighlightArea.getVisibility() == View.VISIBLE) {
			updateTouchAreaLayout(0, 0);
		}

		if (tcMapViewListener != null) {
			tcMapViewListener.onMapMove();
		}
	}

	@Override
	public void onMapZoom() {
		// A zoom refreshes view overlays like a move does, but it does not reposition the touch
		// highlight.
		if (tcTileMapViewOverlays!=null)
		{
			Iterator<TCTileMapBaseViewOverlay> iter = tcTileMapViewOverlays.iterator();
			while (iter.hasNext()) { 
				TCTileMapBaseViewOverlay overlay = iter.next();
				overlay.refresh(this);
			} 
		}
		if (tcMapViewListener != null) {
			tcMapViewListener.onZoom();
		}
	}

	@Override
	public void onMapPointSingleTouchDown(int x, int y) {
		if (tcMapViewListener != null) {
			tcMapViewListener.onSingleTouchDown(x, y);
		}
	}

	@Override
	public void onMapPointSingleTouchUp(int x, int y) {
		// Lifting a single finger hides the highlight; this event is not forwarded to the
		// listener.
		dismissTouchHighlightAreaBackground();

	}

	@Override
	public void onMapPointTwoPointTouch(MotionEvent event) {
		// A two-finger touch also hides the highlight and is not forwarded.
		dismissTouchHighlightAreaBackground();
	}

	@Override
	public void onMapPointClick(int x, int y) {
		if (tcMapViewListener != null) {
			tcMapViewListener.onClick(x, y);
		}

	}

	@Override
	public void onMapPointDoubleClick(int x, int y) {
		if (tcMapViewListener != null) {
			tcMapViewListener.onDoubleClick(x, y);
		}
	}

	/**
	 * 地图操作的监听接口
	 */
	public interface TCTileMapViewListener {
		/**
		 * 当地图加载完毕的时候，onMapLoaded执行
		 */
		public void onMapLoaded();

		/**
		 * 缩放
		 */
		public void onZoom();

		/**
		 * 移动
		 */
		public void onMapMove();

		/**
		 * 按下地图
		 */
		public void onSingleTouchDown(int x, int y);

		/**
		 * 单击地图
		 */
		public void onClick(int x, int y);

		/**
		 * 双击地图
		 */
		public void onDoubleClick(int x, int y);
	}
}
