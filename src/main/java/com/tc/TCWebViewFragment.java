package com.tc;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.util.EncodingUtils;

public class TCWebViewFragment extends TCFragment {
	private WebView tc_webview;
	private View tc_webview_loading;
	private View tc_webview_bad_net;
	private View tc_webview_bad_net_refresh;
	private Handler uiThreadHandler;
	private Handler timeoutHandler;
	private Handler errorHandler;

	/**
	 * Set true when any resource load or the pageRendered URL is seen. Cleared when a new page
	 * starts or a failure is shown.
	 */
	private boolean hasLoadResource;
	/**
	 * When false, page starts only reset the flags and never show the loading overlay. Defaults to
	 * false.
	 */
	private boolean loadingViewEnable;

	/**
	 * URL of the last failed load, kept for 10 s. A restart of that same URL does not reset the
	 * state, so the failure panel stays up instead of switching to loading.
	 */
	private String errorUrl;
	/**
	 * True once some path has set the visible view. onPageFinished shows the page only while this
	 * is false, so a failure panel set during loading outlives the finish callback.
	 */
	private boolean tcHandled;
	/**
	 * Default WebView user agent, captured before the app prefix is added.
	 */
	private String originUA;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.tc_webview_fragment_layout, null);
		tc_webview = (WebView) v.findViewById(R.id.tc_webview);
		WebSettings webSettings = tc_webview.getSettings();
		originUA = webSettings.getUserAgentString();
		// The new string is TCApplication.userAgent, a space, then the default string.
		webSettings.setUserAgentString(TCApplication.userAgent + " " + originUA);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		tc_webview.setWebViewClient(new TCWebViewClient(this));
		// Exposes pageRendered and showTimoutPage to page scripts under the name
		// androidJavascriptBridge.
		tc_webview.addJavascriptInterface(new TCJavascriptInterface(this), "androidJavascriptBridge");
		tc_webview.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
					long contentLength) {
				// Hands downloads to another app by URL, then steps back one history entry if
				// possible, leaving the page that started the download.
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					// No app can open this URL.
				}
				if (tc_webview.canGoBack()) {
					tc_webview.goBack();
				}
			}
		});

		tc_webview_bad_net = v.findViewById(R.id.tc_webview_bad_net);
		tc_webview_bad_net_refresh = v.findViewById(R.id.tc_webview_bad_net_refresh);

		tc_webview_bad_net_refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Refresh acts only when the network is up. Clearing errorUrl first lets
				// onPageStarted treat the reload as a new load.
				if (TCUtil.isNetAvailable(getActivity())) {
					errorUrl = null;
					reload();
				}
			}
		});
		tc_webview_bad_net_refresh.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Dims the button background while it is pressed. Returning false lets the click
				// listener still get the event.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.getBackground().setAlpha(200);
				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					v.getBackground().setAlpha(255);
				}
				return false;
			}
		});
		tc_webview_loading = v.findViewById(R.id.tc_webview_loading);
		// Starts by showing the WebView, then switches to the failure panel if there is no network
		// when the view is created.
		hasLoadResource = false;
		showLoadSuccessView();
		if (!TCUtil.isNetAvailable(getActivity())) {
			showLoadFailedView();
		}
		uiThreadHandler = new Handler();
		// Its only message, sent 10 s after an error, forgets the failed URL so a later load of it
		// is treated normally.
		errorHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				errorUrl = null;
			}
		};
		return v;
	}

	@Override
	public void onDestroyView() {
		// Drops pending messages and posted runnables first so none of them touch the WebView
		// after it is destroyed. The WebView is also removed from its parent before destroy().
		errorHandler.removeCallbacksAndMessages(null);
		uiThreadHandler.removeCallbacksAndMessages(null);
		if (tc_webview.getParent() instanceof ViewGroup) {
			((ViewGroup) tc_webview.getParent()).removeView(tc_webview);
		}
		tc_webview.destroy();
		super.onDestroyView();
	}

	/**
	 * Only sets whether onPageStarted shows the overlay. It does not change what is visible now.
	 */
	public void showLoadingView(boolean showLoadingView) {
		this.loadingViewEnable = showLoadingView;
	}

	public void showLoadingView() {
		// Resets both flags so that the next onPageFinished switches to the page.
		hasLoadResource = false;
		tcHandled = false;
		tc_webview_loading.setVisibility(View.VISIBLE);
		tc_webview_bad_net.setVisibility(View.GONE);
	}

	public void showLoadSuccessView() {
		// Marks the state as set so onPageFinished does not repeat it.
		tcHandled = true;
		tc_webview.setVisibility(View.VISIBLE);
		tc_webview_loading.setVisibility(View.GONE);
		tc_webview_bad_net.setVisibility(View.GONE);
	}

	public void showLoadFailedView() {
		// Stops loading and clears hasLoadResource. Setting tcHandled keeps onPageFinished from
		// replacing this panel with the page.
		tc_webview.stopLoading();
		hasLoadResource = false;
		tcHandled = true;
		tc_webview_bad_net.setVisibility(View.VISIBLE);
		tc_webview.setVisibility(View.GONE);
		tc_webview_loading.setVisibility(View.GONE);
	}

	public boolean hasLoadResource() {
		return hasLoadResource;
	}

	/**
	 * Clears the cache, including disk files, and switches this WebView to loading from the
	 * network only.
	 */
	public void setNoCacheMode() {
		if (null != tc_webview) {
			tc_webview.clearCache(true);
			tc_webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		}
	}

	public void clearCache() {
		if (null != tc_webview) {
			tc_webview.clearCache(true);
		}
	}

	public void addJavascriptInterface(TCJavascriptInterface object, String name) {
		if (null != tc_webview) {
			tc_webview.addJavascriptInterface(object, name);
		}
	}

	public String getTitle() {
		if (null != tc_webview) {
			return tc_webview.getTitle();
		}
		return null;
	}

	/**
	 * With drawingCache set, copies the visible view through the drawing cache and returns null if
	 * the cache cannot be built. Otherwise capturePicture records the whole content, so the bitmap
	 * is the size of the content, not of the view.
	 */
	public Bitmap getViewShot(boolean drawingCache) {
		if (null != tc_webview) {
			if (drawingCache) {
				tc_webview.buildDrawingCache();
				Bitmap drawingCache_ = tc_webview.getDrawingCache();
				if (null == drawingCache_) {
					return null;
				}
				// Copies the cache bitmap so the result stays usable after destroyDrawingCache.
				Bitmap result = Bitmap.createBitmap(drawingCache_);
				tc_webview.destroyDrawingCache();
				return result;
			} else {
				Picture captureImage = tc_webview.capturePicture();
				// Content with zero width or height makes createBitmap throw.
				Bitmap result = Bitmap.createBitmap(captureImage.getWidth(), captureImage.getHeight(),
						Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(result);
				captureImage.draw(canvas);
				return result;
			}
		}
		return null;
	}

	public boolean canGoBack() {
		if (null != tc_webview) {
			return tc_webview.canGoBack();
		}
		return false;
	}

	public void goBack() {
		if (null != tc_webview) {
			tc_webview.goBack();
		}
	}

	public void setTCWebViewClient(TCWebViewClient client) {
		if (null != tc_webview) {
			tc_webview.setWebViewClient(client);
		}
	}

	public void setWebChromeClient(WebChromeClient chromeClient) {
		if (null != tc_webview) {
			tc_webview.setWebChromeClient(chromeClient);
		}
	}

	public void setDownloadListener(DownloadListener downloadListener) {
		if (null != tc_webview) {
			tc_webview.setDownloadListener(downloadListener);
		}
	}

	/**
	 * Unlike the other wrappers this has no null check, so it must not be called before
	 * onCreateView.
	 */
	public void stopLoading() {
		tc_webview.stopLoading();
	}

	public String getUserAgentString() {
		if (null != tc_webview) {
			return tc_webview.getSettings().getUserAgentString();
		}
		return null;
	}

	public void setUserAgentString(String userAgentString) {
		if (null != tc_webview) {
			tc_webview.getSettings().setUserAgentString(userAgentString);
		}
	}

	public void clearHistory() {
		if (null != tc_webview) {
			// Clearing is posted to run 1000 ms later on the WebView's thread rather than at once.
			tc_webview.postDelayed(new Runnable() {
				@Override
				public void run() {
					tc_webview.clearHistory();
				}
			}, 1000);
		}
	}

	/**
	 * Bridge methods run off the UI thread, so both post their view changes through the fragment's
	 * handler. That handler is null before onCreateView.
	 */
	public static class TCJavascriptInterface {
		private TCWebViewFragment tcWebViewFragment;

		public TCJavascriptInterface(TCWebViewFragment tcWebViewFragment) {
			super();
			this.tcWebViewFragment = tcWebViewFragment;
		}

		@JavascriptInterface
		public void pageRendered() {
			tcWebViewFragment.getUIThreadHandler().post(new Runnable() {
				@Override
				public void run() {
					tcWebViewFragment.showLoadSuccessView();
				}
			});
		}

		@JavascriptInterface
		public void showTimoutPage() {
			tcWebViewFragment.getUIThreadHandler().post(new Runnable() {
				@Override
				public void run() {
					tcWebViewFragment.showLoadFailedView();
				}
			});
		}
	}

	private static final int TIME_OUT = 10 * 1000;

	public void loadUrl(String url) {
		if (null != tc_webview) {
			tc_webview.loadUrl(url);
		}
	}

	/**
	 * Builds key=value pairs joined by '&', URL-encodes each part as UTF-8, and drops the trailing
	 * '&'. For example, {a: "x y", b: 1} gives "a=x+y&b=1", in the map's own order. Null keys or
	 * values become the text "null". A null or empty map posts with no body.
	 */
	public void postUrl(String url, Map<String, Object> parameters) {
		if (null != tc_webview) {
			StringBuilder sb = new StringBuilder();
			if (null != parameters && !parameters.isEmpty()) {
				for (java.util.Map.Entry<String, Object> p : parameters.entrySet()) {
					try {
						sb.append(URLEncoder.encode(String.valueOf(p.getKey()), "UTF-8")).append("=")
								.append(URLEncoder.encode(String.valueOf(p.getValue()), "UTF-8")).append("&");
					} catch (UnsupportedEncodingException e) {
						// Every Java platform must support UTF-8, so this is not expected to run.
						throw new RuntimeException(e);
					}
				}
				String s = sb.subSequence(0, sb.length() - 1).toString();
				tc_webview.postUrl(url, EncodingUtils.getBytes(s, "base64"));
			} else {
				tc_webview.postUrl(url, null);
			}
		}
	}

	public void reload() {
		if (null != tc_webview) {
			// Loads the current URL again, so it goes through onPageStarted and the loading state
			// like any new load.
			tc_webview.loadUrl(tc_webview.getUrl());
		}
	}

	public static class TCWebViewClient extends WebViewClient {
		private TCWebViewFragment tcWebViewFragment;

		public TCWebViewClient(TCWebViewFragment tcWebViewFragment) {
			super();
			this.tcWebViewFragment = tcWebViewFragment;
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			handler.cancel();
		}

		@Override
		public void onFormResubmission(WebView view, Message dontResend, Message resend) {
			// Resubmits form data without asking whenever the WebView requests it.
			resend.sendToTarget();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Both branches ignore a restart of the last failed URL. For example, after page P
			// fails, reloading P within 10 s keeps the failure panel. Any other URL resets the
			// flags, and the overlay appears only when loading views are enabled.
			if (tcWebViewFragment.loadingViewEnable) {
				if (!url.equals(tcWebViewFragment.errorUrl)) {
					tcWebViewFragment.showLoadingView();
				}
			} else {
				if (!url.equals(tcWebViewFragment.errorUrl)) {
					tcWebViewFragment.hasLoadResource = false;
					tcWebViewFragment.tcHandled = false;
				}
			}

			super.onPageStarted(view, url, favicon);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.equals("app://showPage/timeout")) {
				tcWebViewFragment.showLoadFailedView();
				return true;
			} else if (url.equals("app://notify/pageRendered")) {
				tcWebViewFragment.hasLoadResource = true;
				tcWebViewFragment.showLoadSuccessView();
				return true;
			} else {
				return super.shouldOverrideUrlLoading(view, url);
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			// Any subresource load marks the page as having loaded something, even if the page
			// fails later.
			tcWebViewFragment.hasLoadResource = true;
			super.onLoadResource(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Shows the failure panel, then remembers the failed URL for 10 s. Removing message 0
			// first restarts that timer on repeated errors.
			tcWebViewFragment.showLoadFailedView();
			tcWebViewFragment.errorUrl = failingUrl;
			tcWebViewFragment.errorHandler.removeMessages(0);
			tcWebViewFragment.errorHandler.sendEmptyMessageDelayed(0, 10000);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Shows the page only if nothing has set the state since the last start, so a failure
			// panel is not overridden.
			if (!tcWebViewFragment.tcHandled) {
				tcWebViewFragment.showLoadSuccessView();
			}
			super.onPageFinished(view, url);
		}
	}

	public Handler getUIThreadHandler() {
		return uiThreadHandler;
	}

	/**
	 * Back goes through web history first. Returns false at the first page so the caller can
	 * leave. Must be called only after onCreateView.
	 */
	public boolean handleKeyEvent(int keyCode) {
		if (keyCode == KeyEvent.KEYCODE_BACK && tc_webview.canGoBack()) {
			tc_webview.goBack();
			return true;
		}
		return false;
	}

	public void scrollToTop() {
		if (null != tc_webview) {
			tc_webview.scrollTo(0, 0);
		}
	}

	public boolean isScrollTop() {
		// Treats a missing WebView as being at the top.
		return null == tc_webview || tc_webview.getScrollY() == 0;
	}
}
