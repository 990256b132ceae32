/*
 * Adapter that casts the raw binder to TCServiceBinder and passes it to subclasses through a typed
 * overload. Binding to any other service makes the cast throw.
 */
package com.tc;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.tc.TCService.TCServiceBinder;

public abstract class TCServiceConnection implements ServiceConnection {

	private TCServiceBinder tcServiceBinder;

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		tcServiceBinder = (TCServiceBinder) service;
		onServiceConnected(name, tcServiceBinder);
	}

	public abstract void onServiceConnected(ComponentName name, TCServiceBinder tcServiceBinder);
}
