// Stand-in for the Baidu Map SDK: initialisation, nothing to load here.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
	public static void initialize(Context context) {
	}
}
