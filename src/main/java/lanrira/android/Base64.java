/*
 * Thin wrappers over java.util.Base64. Decoding uses the MIME decoder, which skips line breaks and
 * other non-alphabet characters; encoding uses the basic encoder, and text is UTF-8 both ways.
 */
package lanrira.android;

import java.nio.charset.StandardCharsets;

/**
 * Base64 of the gateway's parameters, and of the masked resource addresses (Urlrewrite).
 */
public class Base64 {

	public static byte[] decode(String str) {
		return java.util.Base64.getMimeDecoder().decode(str);
	}

	public static String lanrira_base64_encode(String str) {
		return java.util.Base64.getEncoder().encodeToString(str.getBytes(StandardCharsets.UTF_8));
	}

	public static String lanrira_base64_decode(String str) {
		return new String(decode(str), StandardCharsets.UTF_8);
	}
}
