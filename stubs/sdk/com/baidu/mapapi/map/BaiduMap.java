// Stand-in for the Baidu Map SDK: the map of a MapView; it draws nothing, so the status,
// location and marker listener it is given go nowhere.
package com.baidu.mapapi.map;

public class BaiduMap {
	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private OnMapLoadedCallback loadedCallback;
	private Projection projection;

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
	}

	public Projection getProjection() {
		return projection;
	}

	public void animateMapStatus(MapStatusUpdate update) {
	}

	public void setMyLocationEnabled(boolean enabled) {
	}

	public void setMyLocationData(MyLocationData data) {
	}
}
