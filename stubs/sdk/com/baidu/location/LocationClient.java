// Stand-in for the Baidu location SDK: reports the fix given by the system properties
// baidu.location.latitude / .longitude (bd09ll), .city, .address, .radius; without them, no fix.
// Each requestLocation of a started client answers once on the main thread.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	public LocationClient(Context context) {
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	/**
	 * Starting delivers no fix here, unlike the SDK, which locates on start; only requestLocation
	 * answers.
	 */
	public void start() {
		started = true;
	}

	public void stop() {
		started = false;
		handler.removeCallbacksAndMessages(null);
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (!listeners.contains(listener)) listeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public int requestLocation() {
		if (!started) return 1;
		handler.post(() -> {
			BDLocation location = fix();
			for (BDLocationListener listener : new ArrayList<>(listeners)) listener.onReceiveLocation(location);
		});
		return 0;
	}

	private BDLocation fix() {
		String lat = System.getProperty("baidu.location.latitude"), lng = System.getProperty("baidu.location.longitude");
		if (lat == null || lng == null) return new BDLocation(Double.MIN_VALUE, Double.MIN_VALUE, 0, null, null);
		// Only needAddress of the option is read; mode, coordinate type and scan span change
		// nothing.
		boolean address = option.needAddress;
		return new BDLocation(Double.parseDouble(lat), Double.parseDouble(lng), Float.parseFloat(System.getProperty("baidu.location.radius", "30")),
				address ? System.getProperty("baidu.location.city") : null, address ? System.getProperty("baidu.location.address") : null);
	}
}
