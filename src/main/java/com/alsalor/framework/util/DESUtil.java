/*
 * Encrypts UTF-8 text with DES in ECB mode with PKCS5 padding and carries the ciphertext as
 * single-line Base64. decrypt rebuilds the key from the same string and reverses each step.
 */
package com.alsalor.framework.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

/**
 * DES（8字节密钥），密文以Base64文本保存
 */
public class DESUtil {
	private static final String TRANSFORMATION = "DES/ECB/PKCS5Padding";

	private final SecretKeySpec key;

	public DESUtil(String key) {
		// The key bytes come from the platform default charset, while the text uses UTF-8.
		this.key = new SecretKeySpec(key.getBytes(), "DES");
	}

	/**
	 * Checked crypto exceptions propagate without a throws clause.
	 */
	@SneakyThrows
	public String encryptStr(String text) {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
	}

	@SneakyThrows
	public static String decrypt(String key, String text) {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, new DESUtil(key).key);
		return new String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), "UTF-8");
	}
}
