package com.tc.net.httpclient;

/**
 * TCHttpClient的结果回调，在主线程调用
 */
public abstract class TCHttpResponseHandler<T> {
	public abstract void onSuccess(T result);
}
