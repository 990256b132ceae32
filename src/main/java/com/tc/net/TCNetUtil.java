/*
 * Blocking HTTP helpers built on Apache HttpClient. Every public request method funnels into
 * execute, which turns the parameter map into a GET query, a URL-encoded form or a multipart body.
 * It runs the request on a freshly built client and returns the response bytes only for a 2xx
 * reply that has a body. Each call builds its own client and connection pool and shuts it down
 * afterwards, so nothing is shared between requests. HTTPS goes through a custom socket factory
 * that uses the platform TLS stack with host-name checking, and toMd5 supplies the hex digests
 * used for request signing.
 */
package com.tc.net;

import com.tc.TCApplication;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * 阻塞的HTTP工具，只在后台线程调用。失败或非2xx返回null。
 */
public class TCNetUtil {
	private static final int TIMEOUT = 20 * 1000;
	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
	private static final Charset UTF_8 = Charset.forName("UTF-8");

	public static String toMd5(String text) {
		// Hashes the UTF-8 bytes and renders them as 32 lower-case hex characters.
		return toMd5(text.getBytes(UTF_8), HEX_DIGITS);
	}

	public static String toMd5(byte[] data, char[] hexDigits) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(data);
			char[] chars = new char[digest.length * 2];
			for (int i = 0; i < digest.length; i++) {
				// The byte is sign-extended to an int, so the mask after the shift keeps just the
				// high nibble: byte 0xA5 gives indexes 10 and 5, "a5". A table of uppercase digits
				// gives uppercase output.
				chars[i * 2] = hexDigits[(digest[i] >>> 4) & 15];
				chars[i * 2 + 1] = hexDigits[digest[i] & 15];
			}
			return new String(chars);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * https走JVM默认的SSLSocketFactory并校验主机名。不用httpclient的SSLConnectionSocketFactory：
	 * 它的静态初始化与Android自带的旧版org.apache.http.conn.ssl类冲突（NoSuchFieldError）。
	 */
	private static final LayeredConnectionSocketFactory SSL_SOCKET_FACTORY = new LayeredConnectionSocketFactory() {
		@Override
		public Socket createSocket(HttpContext context) throws IOException {
			// Returns an unconnected plain socket; TLS is layered on only after the TCP connect.
			return new Socket();
		}

		@Override
		public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
				InetSocketAddress localAddress, HttpContext context) throws IOException {
			Socket plain = socket != null ? socket : createSocket(context);
			if (localAddress != null) {
				plain.bind(localAddress);
			}
			plain.connect(remoteAddress, connectTimeout);
			// The host name, not the resolved address, is passed on so the certificate can be
			// matched against it.
			return createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(), context);
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
			// With autoClose set to true, closing the TLS socket also closes the wrapped plain
			// socket.
			SSLSocket sslSocket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
			SSLParameters parameters = sslSocket.getSSLParameters();
			// The HTTPS identification algorithm makes the handshake reject certificates whose
			// names do not match the target.
			parameters.setEndpointIdentificationAlgorithm("HTTPS");
			sslSocket.setSSLParameters(parameters);
			// Handshaking here makes certificate or name failures throw during connect rather than
			// on the first read.
			sslSocket.startHandshake();
			return sslSocket;
		}
	};

	/**
	 * 带超时的HttpClient（http与https均可）
	 */
	public static HttpClient getHttpClient(boolean https) {
		// Allows 20 seconds each for connecting, leasing a pooled connection and waiting for data.
		RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT).setConnectionRequestTimeout(TIMEOUT)
				.setSocketTimeout(TIMEOUT).build();
		Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory> create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory()).register("https", SSL_SOCKET_FACTORY).build();
		// useSystemProperties lets JVM settings such as proxy properties apply.
		HttpClientBuilder builder = HttpClientBuilder.create().useSystemProperties().setDefaultRequestConfig(config)
				.setConnectionManager(new PoolingHttpClientConnectionManager(registry));
		if (TCApplication.userAgent != null) {
			builder.setUserAgent(TCApplication.userAgent);
		}
		return builder.build();
	}

	public static InputStream httpGet2InputStream(String url, Map<String, ?> params, boolean flag) {
		byte[] body = execute(url, params, false, false);
		// The body is fully buffered, so the returned stream is in memory and holds no connection.
		return body == null ? null : new ByteArrayInputStream(body);
	}

	public static String httpGet2String(String url, Map<String, ?> params, boolean flag) {
		byte[] body = execute(url, params, false, false);
		return body == null ? null : new String(body, UTF_8);
	}

	public static InputStream httpPost2InputStream(String url, Map<String, ?> params, boolean isMultipart) {
		byte[] body = execute(url, params, true, isMultipart);
		return body == null ? null : new ByteArrayInputStream(body);
	}

	/**
	 * 表单POST；isMultipart为true时用multipart/form-data，值可为ContentBody（如FileBody）
	 */
	public static String httpPost2String(String url, Map<String, ?> params, boolean isMultipart) {
		byte[] body = execute(url, params, true, isMultipart);
		return body == null ? null : new String(body, UTF_8);
	}

	private static byte[] execute(String url, Map<String, ?> params, boolean isPost, boolean isMultipart) {
		HttpClient httpClient = null;
		try {
			if (params == null) {
				// A null params becomes an empty map, so the loops below need no null check.
				params = Collections.emptyMap();
			}
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			for (Map.Entry<String, ?> entry : params.entrySet()) {
				// String.valueOf turns a null value into the text "null".
				pairs.add(new BasicNameValuePair(entry.getKey(), String.valueOf(entry.getValue())));
			}
			HttpUriRequest request;
			if (!isPost) {
				request = new HttpGet(pairs.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(pairs, UTF_8));
			} else if (isMultipart) {
				MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, UTF_8);
				for (Map.Entry<String, ?> entry : params.entrySet()) {
					Object value = entry.getValue();
					// ContentBody values such as FileBody are added as they are; everything else
					// is sent as UTF-8 text/plain.
					entity.addPart(entry.getKey(), value instanceof ContentBody ? (ContentBody) value
							: new StringBody(String.valueOf(value), ContentType.create("text/plain", UTF_8)));
				}
				HttpPost post = new HttpPost(url);
				post.setEntity(entity);
				request = post;
			} else {
				HttpPost post = new HttpPost(url);
				post.setEntity(new UrlEncodedFormEntity(pairs, UTF_8));
				request = post;
			}
			httpClient = getHttpClient(url.startsWith("https://"));
			HttpResponse response = httpClient.execute(request);
			int code = response.getStatusLine().getStatusCode();
			// A non-2xx code or a missing body falls through to null, as does any exception.
			if (code >= 200 && code < 300 && response.getEntity() != null) {
				return EntityUtils.toByteArray(response.getEntity());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (httpClient != null) {
				// Shutting down the manager closes the pool built for this one request.
				httpClient.getConnectionManager().shutdown();
			}
		}
		return null;
	}
}
