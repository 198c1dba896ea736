/*
 * Encrypts and decrypts strings with Triple DES in CBC mode with PKCS5 padding, using a constant
 * key and IV, so text encoded in one run decodes in any later one. Ciphertext travels as Base64.
 * Both directions return null on any failure instead of throwing.
 */
package lanrira.android;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Reversible 3DES of the passwords kept in the preferences, as Base64 text.
 */
public class Des3 {
	private final static String secretKey = "lanrira.android.rjsslvpn";
	private final static String iv = "01234567";

	/**
	 * Builds a fresh Cipher for every call, so no cipher state is shared between calls or threads.
	 */
	private static Cipher cipher(int mode) throws Exception {
		DESedeKeySpec spec = new DESedeKeySpec(secretKey.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		cipher.init(mode, SecretKeyFactory.getInstance("desede").generateSecret(spec),
				new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
		return cipher;
	}

	public static String encode(String plainText) {
		try {
			return java.util.Base64.getEncoder().encodeToString(
					cipher(Cipher.ENCRYPT_MODE).doFinal(plainText.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			return null;
		}
	}

	public static String decode(String encryptText) {
		try {
			return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(encryptText)),
					StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}
}
