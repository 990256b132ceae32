/*
 * Describes one tappable map marker: a map point, a bitmap supplied by the subclass, an offset and
 * a visibility flag. getScreenRect turns the map point into screen coordinates through TCTileMap,
 * adds the offset and, when asked, stores the bitmap's bounds at that position. isInOverlayItem
 * later tests taps against that stored rectangle. Offsets start as a marker value and are filled
 * in by the subclass's initOffset on first read.
 */
package com.tc.tilemap;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

/**
 * 为了使被TCTileMap托管的Overlay可以响应点击事件，需要提供TCTileMapOverlayItem。<br>
 * 配合TCTileMapItemizedOverlay使用 
 */
public abstract class TCTileMapOverlayItem {
	/**
	 * Marks an offset that has not been set yet. A real offset of 65535 would be read as unset and
	 * would trigger initOffset.
	 */
	private final static int INVALID_OFFSET = 0xFFFF; //65535
	
	/**
	 * Stays null until getScreenRect is first called; until then, no tap hits the item.
	 */
	private Rect screenRect;
	private Point point;
	private boolean isVisible;
	
	private int offsetX;
    private int offsetY;

	/**
     * 构造方法
     * @param point 点的地图区域的位置
     */
	public TCTileMapOverlayItem(Point point) {
	    this.point = point;
	    this.offsetX = INVALID_OFFSET;
	    this.offsetY = INVALID_OFFSET;
	    this.isVisible = true;
    }
	/**
	 * 点的地图区域的位置
	 * @return point
	 */
    public Point getPoint() {
        return point;
    }
    /**
     * 获取TCTileMapOverlayItem的宽度
     * @return TCTileMapOverlayItem的宽度(没有绘制对象时返回0)
     */
    public int getWidth(){
    	Bitmap drawer = getDrawer();
    	if(null != drawer){
    		return drawer.getWidth();
    	}
    	return 0;
    }
    /**
     * 获取TCTileMapOverlayItem的高度
     * @return TCTileMapOverlayItem的高度(没有绘制对象时返回0)
     */
    public int getHeight(){
    	Bitmap drawer = getDrawer();
    	if(null != drawer){
    		return drawer.getHeight();
    	}
    	return 0;
    }
    /**
     * 设置X轴的偏移量
     * @param offsetX X轴的偏移量
     */
    public void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }
    /**
     * 设置Y轴的偏移量
     * @param offsetY Y轴的偏移量
     */
    public void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }
	/**
     * 设置是否显示
     */
    public void setVisible(boolean visible){
        this.isVisible = visible;
    }
    /**
     * 是否显示
     * @return 是否显示
     */
    public boolean isVisible(){
        return isVisible;
    }
	/**
     * 获取TCTileMapOverlayItem的绘制对象
     */
    protected abstract Bitmap getDrawer();
    /**
     * 初始化XY轴的偏移量(没有数据时调用)
     */
    protected abstract void initOffset();
    /**
     * 获得OverlayItem的实际显示屏幕范围（用于确定点击的Item位置等）
     * @param map 屏幕范围是相对于地图的，map为需要确定点击的Item的地图视图
     * @param updateRect 是否更新点击区域的Rect
     */
    Rect getScreenRect(TCTileMap map, boolean updateRect) {
        // Example: with the map point at screen (100,200), an offset of (-16,-32) and a 32x32
        // bitmap, the rect becomes (84,168)-(116,200), so the bitmap's bottom centre sits on the
        // point.
        Point pointScreen = map.map2Screen(this.point.x, this.point.y);
        pointScreen.x += getOffsetX();
        pointScreen.y += getOffsetY();
        
        if (null == screenRect) {
            screenRect = new Rect();
        }
        // 当显示时更新点击rect
        if (updateRect) {
            Bitmap bitmap = getDrawer();
            // Without a bitmap, the rect keeps its earlier bounds, or stays empty if it was just
            // created.
            if (null != bitmap) {
                screenRect.left = pointScreen.x;
                screenRect.top = pointScreen.y;
                screenRect.right = pointScreen.x + bitmap.getWidth();
                screenRect.bottom = pointScreen.y + bitmap.getHeight();
            }
        }
        return screenRect;
    }
    /**
     * 点击了某个OverlayItem
     * @return 是否有OverlayItem被点击
     */
    boolean isInOverlayItem(int x, int y){
    	// Rect.contains includes the left and top edges but excludes the right and bottom edges.
    	return (null == screenRect) ? false : screenRect.contains(x, y);
    }
    /**
     * 初始化XY偏移量，若为初始值，则进行初始化
     * @return X轴的偏移量
     */
    int getOffsetX() {
        // initOffset is expected to set both offsets. Any offset left at the marker value makes
        // the next read call initOffset again.
        if (INVALID_OFFSET == offsetX) {
            initOffset();
        }
        return offsetX;
    }
    /**
     * 初始化XY偏移量，若为初始值，则进行初始化
     * @return Y轴的偏移量
     */
    int getOffsetY() {
        if (INVALID_OFFSET == offsetY) {
            initOffset();
        }
        return offsetY;
    }
}
