// Stand-in for the GDT ad SDK: a banner ad view; there is no ad here, so loading answers
// onNoAD on the main thread and the view stays empty.
package com.qq.e.ads.banner2;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.qq.e.comm.util.AdError;

public class UnifiedBannerView extends FrameLayout {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final UnifiedBannerADListener listener;

	public UnifiedBannerView(Activity activity, String appId, String posId, UnifiedBannerADListener listener) {
		super(activity);
		this.listener = listener;
	}

	public void loadAD() {
		handler.post(() -> listener.onNoAD(new AdError(1, "no ad")));
	}

	public void setRefresh(int seconds) {
	}

	public void destroy() {
		handler.removeCallbacksAndMessages(null);
	}
}
