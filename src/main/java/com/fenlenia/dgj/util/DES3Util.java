package com.fenlenia.dgj.util;

import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The DES3 (DESede) exchange with the server: the key string's bytes fitted to 24, the cipher text in Base64.
 */
public class DES3Util {

	private static Cipher cipher(int mode, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key.getBytes("utf-8"), 24), "DESede"));
		return cipher;
	}

	/** Encrypts data with the key and returns it in Base64. */
	public static String desCrypto(byte[] data, String key) throws Exception {
		return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(data));
	}

	/** Decrypts the Base64 text with the key. */
	public static String decrypt1(String text, String key) throws Exception {
		return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(text.trim())), "utf-8");
	}
}
