/*
 * Service that hands bound clients a binder returning the service itself. For its whole lifetime
 * it keeps a Flurry session open when the application supplies a non-empty Flurry id.
 */
package com.tc;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

public class TCService extends Service {
	public TCApplication tcApplication;
	private TCServiceBinder tcServiceBinder;

	@Override
	public IBinder onBind(Intent intent) {
		return tcServiceBinder;
	}

	public class TCServiceBinder extends Binder {
		public TCService getTCService() {
			return TCService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		tcServiceBinder = new TCServiceBinder();
		// Requires the application class to be TCApplication.
		tcApplication = (TCApplication) getApplication();
		if (!TextUtils.isEmpty(tcApplication.getFlurryId())) {
			TCTrackAgent.onFlurryStartSession(this, tcApplication.getFlurryId());
		}
	}

	@Override
	public void onDestroy() {
		// Called whether or not a session was started in onCreate.
		TCTrackAgent.onFlurryEndSession(this);
		super.onDestroy();
	}

}
