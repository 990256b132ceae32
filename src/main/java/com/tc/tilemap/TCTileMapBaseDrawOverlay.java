package com.tc.tilemap;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * 被TCTileMapView托管的绘制类，需要通过地图坐标和缩放级别来确定绘制位置。
 */
public abstract class TCTileMapBaseDrawOverlay extends TCTileMapBaseOverlay {
	 /**
     * 将自身加入TCTileMap时被调用（被TCTileMapView托管的同时也会被TCTileMap托管）
     * @param map 被加入的TCTileMap对象
     */
	protected abstract void onAdd2TCTileMap(TCTileMap map);
    /**
     * 将自身从TCTileMap移除时被调用
     * @param map 被移除的TCTileMap对象
     */
	protected abstract void onRemoveFromTCTileMap(TCTileMap map);
    /**
     * 实际的绘制函数(TCTileMap的draw被调用时会回调用)
     */
	protected abstract void draw(Canvas canvas);
	/**
     * TCTileMapView被触碰屏幕事物，一般被TCTileMapView的onTouchEvent回调用
     */
    abstract boolean onClick(MotionEvent event);
}
