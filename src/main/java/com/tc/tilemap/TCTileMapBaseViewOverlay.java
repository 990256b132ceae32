package com.tc.tilemap;

/**
 * 被TCTileMapView托管的Layer基类。<br>
 * 通过继承{@link com.tc.tilemap.TCTileMapBaseViewOverlay}或者它的子类来自定义自己的用于覆盖在TCTileMapView表面上的内容
 */
public abstract class TCTileMapBaseViewOverlay extends TCTileMapBaseOverlay{
	 /** 
     * 将自身加入TCTileMapView时被调用（被TCTileMapView托管的同时也会被TCTileMap托管）
     * 
     * @param view 被加入的TCTileMapView对象
     */
    protected abstract void onAdd2TCTileMapView(TCTileMapView view);
    /** 
     * 将自身从TCTileMapView移除时被调用
     * 
     * @param view 被移除的TCTileMapView对象
     */
    protected abstract void onRemoveFromTCTileMapView(TCTileMapView view);
    /** 
     * TCTileMapView被TCTileMap通知刷新内容时被调用。（刷新TCTileMap时会回调用）
     * 
     */
    protected abstract void refresh(TCTileMapView view);
}
