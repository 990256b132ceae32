package com.tc.tilemap;

/**
 * 被TCTileMapView托管的Layer基类。<br>
 * 通过继承{@link com.tc.tilemap.TCTileMapBaseViewOverlay}或者它的子类来自定义自己的用于覆盖在TCTileMapView表面上的内容
 */
public abstract class TCTileMapBaseOverlay {
	
}
