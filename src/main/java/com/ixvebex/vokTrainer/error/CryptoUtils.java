/*
 * Static, stateless Base64 and key helpers built on java.util.Base64 and MessageDigest.
 */
package com.ixvebex.vokTrainer.error;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Helpers for the "csv.encoded" payloads of ProductStarterView.encryptPayload and decryptPayload.
 */
public class CryptoUtils {

	/**
	 * Decodes standard Base64 without line breaks.
	 */
	public static byte[] decodeBase64(String text) {
		// The basic decoder throws IllegalArgumentException on any character outside the Base64
		// alphabet, line breaks included.
		return Base64.getDecoder().decode(text);
	}

	/**
	 * Encodes to standard Base64 on one line, so the result can travel in an HTTP header.
	 */
	public static String encodeBase64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	/**
	 * The AES key is the SHA-256 digest of the raw key bytes (32 bytes, AES-256).
	 */
	public static byte[] deriveKey(byte[] rawKey) throws NoSuchAlgorithmException {
		// Input of any length yields exactly 32 bytes.
		return MessageDigest.getInstance("SHA-256").digest(rawKey);
	}

}
