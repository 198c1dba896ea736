/*
 * Sends a single GET or POST over HttpURLConnection and returns the whole response body as UTF-8
 * text, for success and error statuses alike. Both public methods go through request. It validates
 * the address, sets timeouts, and adds the Cookie header only when the string is non-empty. For
 * POST it writes the body as JSON, then reads the reply fully into memory before disconnecting.
 */
package cn.com.prirarix.oa.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Plain HTTP(S) requests with the cookie string as the Cookie header; the body of the answer is
 * returned as UTF-8 text. The gateway's certificate and host name are checked by the platform, as in
 * UserLogin. A malformed address raises IllegalArgumentException, an unreachable one or an error status
 * without a body IOException.
 */
public class HttpUtils implements HttpUtilsIntercace {
	/**
	 * Milliseconds, used for both the connect and the read timeout, so a stalled server fails
	 * after about ten seconds in either phase.
	 */
	private static final int TIMEOUT = 10000;

	public String get(String url, String cookies) throws IOException {
		return request(url, "GET", null, cookies);
	}

	public String post(String url, String formData, String cookies) throws IOException {
		return request(url, "POST", formData, cookies);
	}

	private String request(String url, String method, String body, String cookies) throws IOException {
		URL u;
		try {
			u = new URL(url);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
		if (u.getHost().length() == 0) {
			throw new IllegalArgumentException("no host in " + url);
		}
		HttpURLConnection conn = (HttpURLConnection) u.openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setRequestMethod(method);
		if (cookies != null && cookies.length() > 0) {
			conn.setRequestProperty("Cookie", cookies);
		}
		try {
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			// A status of 400 or above reads the error stream, so an error page's body comes back
			// as text instead of an exception; only a missing body raises IOException.
			InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (in == null) {
				throw new IOException("HTTP " + conn.getResponseCode() + " without a body");
			}
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) != -1) {
				buf.write(b, 0, n);
			}
			in.close();
			return buf.toString("UTF-8");
		} finally {
			// Runs whether writing or reading succeeds or throws.
			conn.disconnect();
		}
	}
}
