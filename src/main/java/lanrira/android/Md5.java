/*
 * Returns the MD5 of the text's UTF-8 bytes as 32 lowercase hex characters. Each byte is masked to
 * 0–255 and padded to two digits, and the method returns null only if MD5 is unavailable.
 */
package lanrira.android;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hex MD5 digest, used for the device's hardware ID.
 */
public class Md5 {

	public static String MD5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}
}
