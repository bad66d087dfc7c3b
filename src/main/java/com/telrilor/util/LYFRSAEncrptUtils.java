/*
 * Encrypts text with an RSA public key built from a hex exponent and modulus, splitting the UTF-8
 * bytes into blocks that each fit one RSA operation and joining the ciphertext blocks before
 * Base64 encoding.
 */
package com.telrilor.util;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;

/**
 * 来一份接口的RSA加密（RSA/ECB/PKCS1Padding，按块加密后Base64编码）
 */
public class LYFRSAEncrptUtils {

	/**
	 * 用十六进制的公钥指数keye和模数keyn加密text
	 */
	public static String encrypt(String text, String keye, String keyn) throws Exception {
		BigInteger modulus = new BigInteger(keyn, 16);
		PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, new BigInteger(keye, 16)));
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);

		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		// PKCS#1 v1.5 padding takes 11 bytes per block: a 1024-bit modulus gives 128-11=117, so
		// 300 bytes go as 117, 117 and 66, yielding 384 bytes of ciphertext.
		int blockSize = (modulus.bitLength() + 7) / 8 - 11;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int offset = 0; offset < data.length; offset += blockSize) {
			out.write(cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset)));
		}
		return Base64.encodeBase64String(out.toByteArray());
	}
}
