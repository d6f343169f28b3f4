/*
 * Turns a pass string into an AES key and encrypts text with it, returning the ciphertext as a
 * Base64 string. The constructor builds the key and the Cipher once. Each encrypt call
 * re-initialises that one shared Cipher before using it. generateKey picks a DES, triple-DES or
 * plain key spec by algorithm name.
 */
package com.daltedor.apper.utils;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherUtils {
	private String cipherPass = "";
	private String secretKeyHex = "";
	private Key key = null;
	private Cipher cipher = null;
	String transformation = "AES/ECB/PKCS5Padding";

	public CipherUtils(String passKey) throws InvalidKeyException,
			NumberFormatException, NoSuchAlgorithmException,
			InvalidKeySpecException, IllegalArgumentException,
			NoSuchPaddingException {
		this.cipherPass = passKey;
		// getBytes uses the platform default charset, so the key bytes for a non-ASCII pass depend
		// on the device setting.
		secretKeyHex = ByteUtility.toHexString(cipherPass.getBytes());
		// The key length is not checked here; SecretKeySpec takes any length, so a key AES cannot
		// use fails only when encrypt calls cipher.init, with InvalidKeyException.
		key = generateKey("AES", ByteUtility.toBytes(secretKeyHex, 16));
		cipher = Cipher.getInstance(transformation);
	}

	public String encrypt(String message) throws Exception {
		cipher.init(Cipher.ENCRYPT_MODE, key);
		// PKCS5 padding rounds the output up to the next multiple of 16 bytes, so a 5-byte message
		// gives 16 bytes and 24 Base64 characters.
		byte[] encryptedBytes = cipher.doFinal(message.getBytes("UTF-8"));
		return new String(Base64Coder.encode(encryptedBytes));

	}

	public Key generateKey(String algorithmName, byte[] secretKey)
			throws NoSuchAlgorithmException, InvalidKeyException,
			InvalidKeySpecException {

		// Matching is case-insensitive, so "desede" takes the triple-DES branch, but the caller's
		// own spelling is passed to SecretKeyFactory.getInstance.
		String normalizedAlgorithmName = algorithmName.toUpperCase();
		if ("DES".equals(normalizedAlgorithmName)) {
			// DESKeySpec uses the first 8 bytes and throws InvalidKeyException if fewer are given.
			DESKeySpec dks = new DESKeySpec(secretKey);
			SecretKeyFactory skf = SecretKeyFactory
					.getInstance(algorithmName);
			return skf.generateSecret(dks);
		} else if ("DESEDE".equals(normalizedAlgorithmName)
				|| "TRIPLEDES".equals(normalizedAlgorithmName)) {
			DESedeKeySpec dks = new DESedeKeySpec(secretKey);
			SecretKeyFactory skf = SecretKeyFactory
					.getInstance(algorithmName);
			return skf.generateSecret(dks);
		} else {

			// Any other name, such as "AES", wraps the bytes directly with no factory.
			return new SecretKeySpec(secretKey, algorithmName);
		}

	}
}
