/*
 * Two-method contract for HTTP-style GET and POST calls. Both pass a cookie string, return text
 * and may throw IOException.
 */
package cn.com.prirarix.oa.utils;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

public interface HttpUtilsIntercace {
	public String get(String url, String cookies)
			throws ClientProtocolException, IOException;

	public String post(String url, String formData, String cookies)
			throws ClientProtocolException, IOException;
}
