/*
 * Encrypts and decrypts text with Triple DES under a shared string key, carrying the ciphertext as
 * Base64; decrypt reverses encrypt only when it is given the same key.
 */
package com.telrilor.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * 来一份接口的3DES加解密（DESede/ECB/PKCS5Padding，密钥取key的前24字节，密文Base64编码）
 */
public class LYF3DESUtils {

	private static final String ALGORITHM = "DESede/ECB/PKCS5Padding";

	/**
	 * 加密，返回单行Base64
	 */
	public static String encrypt(String text, String key) throws Exception {
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.ENCRYPT_MODE, secretKey(key));
		return Base64.encodeBase64String(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * 解密Base64密文，失败时抛出RuntimeException
	 */
	public static String decrypt(String base64, String key) {
		try {
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, secretKey(key));
			return new String(cipher.doFinal(Base64.decodeBase64(base64)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new RuntimeException("LYF3DESUtils 解密失败：" + e.getMessage(), e);
		}
	}

	private static SecretKeySpec secretKey(String key) {
		// Uses bytes 0 to 23 of the key's UTF-8 form; a key shorter than 24 bytes makes
		// SecretKeySpec throw IllegalArgumentException, and any bytes past 24 are ignored.
		return new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), 0, 24, "DESede");
	}
}
