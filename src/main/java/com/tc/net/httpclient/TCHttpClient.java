package com.tc.net.httpclient;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.tc.TCApplication;
import com.tc.net.TCNetUtil;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 异步GET，结果整段读入后在主线程交给handler；按url可取消
 */
public class TCHttpClient {
	private String userAgent;
	private final List<Request> requests = new ArrayList<Request>();

	public TCHttpClient(String appName, int appVersionCode) {
		userAgent = appName + "/" + appVersionCode;
	}

	/**
	 * @param userAgent 空字符串表示不设置自定义UA
	 */
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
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

	private class Request extends AsyncTask<Void, Void, byte[]> {
		private final String url;
		private final TCHttpResponseHandler<InputStream> handler;

		Request(String url, TCHttpResponseHandler<InputStream> handler) {
			this.url = url;
			this.handler = handler;
		}

		@Override
		protected byte[] doInBackground(Void... params) {
			HttpClient httpClient = TCNetUtil.getHttpClient(url != null && url.startsWith("https://"));
			try {
				HttpGet httpGet = new HttpGet(url);
				if (!TextUtils.isEmpty(userAgent)) {
					httpGet.setHeader("User-Agent", userAgent);
				}
				HttpResponse response = httpClient.execute(httpGet);
				int code = response.getStatusLine().getStatusCode();
				if (code >= 200 && code < 300 && response.getEntity() != null) {
					return EntityUtils.toByteArray(response.getEntity());
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
			return null;
		}

		@Override
		protected void onPostExecute(byte[] result) {
			requests.remove(this);
			if (result != null && handler != null) {
				handler.onSuccess(new ByteArrayInputStream(result));
			}
		}

		@Override
		protected void onCancelled() {
			requests.remove(this);
		}
	}
}
