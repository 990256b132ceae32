/*
 * Callback that reports an init state and the object that reached it.
 */
package com.tc;

public interface TCStatusListener {
	void onTCStatus(boolean inited, Object object);
}
