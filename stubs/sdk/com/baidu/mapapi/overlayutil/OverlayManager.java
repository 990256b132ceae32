// Stand-in for Baidu's overlayutil helpers: a route overlay keeps the route line it is given
// and zooms the map to the span from its start to its end.
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.RouteLine;
import com.baidu.mapapi.search.core.RouteStep;

import java.util.List;

public abstract class OverlayManager implements BaiduMap.OnMarkerClickListener {
	protected final BaiduMap baiduMap;
	protected RouteLine<?> data;
	protected boolean added;

	protected OverlayManager(BaiduMap baiduMap) {
		this.baiduMap = baiduMap;
	}

	public void addToMap() {
		added = data != null;
	}

	public void zoomToSpan() {
		if (!added || data.getAllStep().isEmpty()) return;
		List<? extends RouteStep> steps = data.getAllStep();
		LatLng a = steps.get(0).getEntrance().getLocation(), b = steps.get(steps.size() - 1).getExit().getLocation();
		double span = Math.max(Math.abs(a.latitude - b.latitude), Math.abs(a.longitude - b.longitude));
		float zoom = (float) Math.min(19, Math.log(360 / Math.max(span, 1e-5)) / Math.log(2));
		baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(new LatLng((a.latitude + b.latitude) / 2, (a.longitude + b.longitude) / 2), zoom));
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		return false;
	}
}
