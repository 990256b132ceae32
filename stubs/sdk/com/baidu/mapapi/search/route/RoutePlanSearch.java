// Stand-in for the Baidu search SDK: route planning. Walking answers one route line, transit
// answers "not found". Answers come on the main thread.
package com.baidu.mapapi.search.route;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

public class RoutePlanSearch {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetRoutePlanResultListener listener;

	public static RoutePlanSearch newInstance() {
		return new RoutePlanSearch();
	}

	public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
		this.listener = listener;
	}

	public boolean walkingSearch(WalkingRoutePlanOption option) {
		WalkingRouteResult result = new WalkingRouteResult(Collections.singletonList(new WalkingRouteLine()));
		handler.post(() -> {
			if (listener != null) listener.onGetWalkingRouteResult(result);
		});
		return true;
	}

	public boolean transitSearch(TransitRoutePlanOption option) {
		handler.post(() -> {
			if (listener != null) listener.onGetTransitRouteResult(new TransitRouteResult());
		});
		return true;
	}

	public void destroy() {
		listener = null;
		handler.removeCallbacksAndMessages(null);
	}
}
