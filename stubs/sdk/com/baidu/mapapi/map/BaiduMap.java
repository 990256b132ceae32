// Stand-in for the Baidu Map SDK: the map of a MapView; keeps the status and location it is given.
package com.baidu.mapapi.map;

public class BaiduMap {
	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private OnMapLoadedCallback loadedCallback;
	private OnMarkerClickListener markerClickListener;
	private Projection projection;
	private MapStatusUpdate mapStatus;
	private boolean myLocationEnabled;
	private MyLocationData myLocationData;

	BaiduMap() {
	}

	void load() {
		if (projection != null) return;
		projection = new Projection();
		if (loadedCallback != null) loadedCallback.onMapLoaded();
	}

	public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		loadedCallback = callback;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public Projection getProjection() {
		return projection;
	}

	public void animateMapStatus(MapStatusUpdate update) {
		mapStatus = update;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void setMyLocationData(MyLocationData data) {
		myLocationData = data;
	}
}
