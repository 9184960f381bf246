/*
 * Digests a string's UTF-8 bytes or a file's bytes and turns the result into lower-case hex, two
 * digits per byte, so MD5 gives 32 characters and SHA-256 gives 64.
 */
package com.mobile.bizo.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hex digests, lower case.
 */
public class HashHelper {

	public static String calculateMD5(String text) {
		return toHex(digest("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
	}

	public static String calculateSHA256(String text) {
		return toHex(digest("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
	}

	public static String calculateMD5(File file) throws IOException {
		MessageDigest md = digest("MD5");
		// Read in 8192-byte blocks, so a large file is never held in memory whole.
		InputStream input = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = input.read(buffer)) != -1) {
				md.update(buffer, 0, count);
			}
		} finally {
			input.close();
		}
		return toHex(md.digest());
	}

	private static MessageDigest digest(String algorithm) {
		try {
			return MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			// Every Java and Android runtime must have MD5 and SHA-256
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder result = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Formatter prints a negative byte as unsigned, so -1 becomes "ff" and 10 becomes
			// "0a".
			result.append(String.format("%02x", b));
		}
		return result.toString();
	}
}
