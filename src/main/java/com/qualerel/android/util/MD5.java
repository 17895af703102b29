/*
 * Computes a file's MD5 digest by streaming it through MessageDigest in 8192-byte chunks, and
 * writes a digest as lowercase hex.
 */
package com.qualerel.android.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 checksums of local files, compared with the server's dc:md5 before an upload.
 */
public class MD5 {
	public static byte[] getHash(File file) throws IOException {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// A missing MD5 provider reaches callers as the same checked type as a read failure.
			throw new IOException(e);
		}
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				digest.update(buffer, 0, read);
			}
		} finally {
			// Runs even when a read throws, so the stream is never left open.
			in.close();
		}
		return digest.digest();
	}

	public static String asHex(byte[] hash) {
		StringBuilder sb = new StringBuilder(hash.length * 2);
		for (byte b : hash) {
			// Writes the high nibble, then the low one; the masks drop sign bits, so byte -85
			// gives "ab", and a 16-byte digest gives 32 characters.
			sb.append(Character.forDigit((b >> 4) & 0xf, 16));
			sb.append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}
}
