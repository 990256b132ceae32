package com.tc.net.httpclient;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.tc.TCApplication;
import com.tc.net.TCNetUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 异步GET（经TCNetUtil，UA为TCApplication.userAgent），结果整段读入后在主线程交给handler；按url可取消
 */
public class TCHttpClient {
	private final List<Request> requests = new ArrayList<Request>();

	public TCHttpClient(String appName, int appVersionCode) {
	}

	/**
	 * 唯一调用者传""（不另设UA）
	 */
	public void setUserAgent(String userAgent) {
	}

	public void get(String url, TCHttpResponseHandler<InputStream> handler) {
		Request request = new Request(url, handler);
		requests.add(request);
		request.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
	}

	/**
	 * 取消该url的所有请求，其handler不再回调
	 */
	public void cancalRequestByUrl(String url) {
		for (int i = requests.size() - 1; i >= 0; i--) {
			Request request = requests.get(i);
			if (TextUtils.equals(request.url, url)) {
				request.cancel(true);
				requests.remove(i);
			}
		}
	}

	private class Request extends AsyncTask<Void, Void, InputStream> {
		private final String url;
		private final TCHttpResponseHandler<InputStream> handler;

		Request(String url, TCHttpResponseHandler<InputStream> handler) {
			this.url = url;
			this.handler = handler;
		}

		@Override
		protected InputStream doInBackground(Void... params) {
			return TCNetUtil.httpGet2InputStream(url, null, false);
		}

		@Override
		protected void onPostExecute(InputStream result) {
			requests.remove(this);
			if (result != null) {
				handler.onSuccess(result);
			}
		}

		@Override
		protected void onCancelled() {
			requests.remove(this);
		}
	}
}
