/*
 * URL-form-encodes text as UTF-8; for example, a space becomes + and & becomes %26.
 */
package lanrira.android;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Form encoding of the user name and password in UTF-8.
 */
public class Escape {

	public static String EncodeUtf8(String str) {
		try {
			return URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return str;
		}
	}
}
