package com.qm.browser.utils;

import android.content.Context;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The app's HTTP client for its servers: POSTs a request object as JSON and returns the answer.
 * It blocks, so callers run it on worker threads.
 */
public class ApiRequest {
	/**
	 * Connect timeout of 15 s. The read timeout of 30 s applies to each blocking read, not to the
	 * whole response.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	private final String url;

	private ApiRequest(String url) {
		this.url = url;
	}

	public static ApiRequest create(String url) {
		return new ApiRequest(url);
	}

	/**
	 * Sends the request object's fields as a JSON object and returns the response body: as it is
	 * for String.class, otherwise read by Gson into the type. Through the system proxy when
	 * NetworkUtils says so. Every failure (no URL, I/O, an HTTP status other than 200, a body
	 * that doesn't fit the type) becomes a RemoteServiceException.
	 */
	public <T> T parse(Object request, Class<T> type, Context ctx) throws RemoteServiceException {
		if (url == null || url.equals("")) {
			throw new RemoteServiceException("no server address");
		}
		HttpURLConnection conn = null;
		try {
			URL target = new URL(url);
			// Mode 1 means a mobile network with a system proxy host set. The request then goes
			// through that host and port.
			if (NetworkUtils.getNetworkType(ctx) == 1) {
				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
						android.net.Proxy.getDefaultHost(), android.net.Proxy.getDefaultPort()));
				conn = (HttpURLConnection) target.openConnection(proxy);
			} else {
				conn = (HttpURLConnection) target.openConnection();
			}
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			// Gson serializes the request object's fields. A null request is sent as the JSON
			// literal null.
			byte[] body = new Gson().toJson(request).getBytes(StandardCharsets.UTF_8);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body);
			}
			// This call sends the body written above and waits for the status line.
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new RemoteServiceException("HTTP " + status + " from " + url);
			}
			String text;
			try (InputStream in = conn.getInputStream()) {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				byte[] chunk = new byte[4096];
				int n;
				while ((n = in.read(chunk)) > 0) {
					buffer.write(chunk, 0, n);
				}
				text = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
			}
			// String.class gets the raw text. For other types, Gson returns null for an empty
			// body.
			return type == String.class ? type.cast(text) : new Gson().fromJson(text, type);
		} catch (RemoteServiceException e) {
			throw e;
		} catch (Exception e) {
			throw new RemoteServiceException("request to " + url + " failed", e);
		} finally {
			// Runs on every path, including thrown ones, so no connection stays open.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
