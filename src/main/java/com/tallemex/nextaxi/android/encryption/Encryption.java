/*
 * Encrypts and decrypts strings with AES in CBC mode under a key and IV that getCipher derives
 * from the PIN alone, and carries the ciphertext as hex text. Each call builds a new Cipher, so
 * nothing is kept between calls. fromHex undoes toHex, so decrypt reads exactly the bytes encrypt
 * produced.
 */
package com.tallemex.nextaxi.android.encryption;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the stored card numbers with a key made from the user's PIN.
 *
 * The key is the SHA-256 of the PIN (AES-256), and the IV is the first 16 bytes of the SHA-256 of
 * that key. The same PIN and text therefore always give the same output, which lets a saved card
 * be found again by comparing stored text. The output is lower-case hex, so it never holds the
 * ',' and '|' that separate the fields and records of the card store.
 */
public class Encryption {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	public static String encrypt(String pin, String text) throws Exception {
		byte[] encrypted = getCipher(Cipher.ENCRYPT_MODE, pin).doFinal(text.getBytes("UTF-8"));
		return toHex(encrypted);
	}

	/**
	 * A wrong PIN almost always fails on the padding and throws; text that is not hex throws too.
	 */
	public static String decrypt(String pin, String text) throws Exception {
		byte[] decrypted = getCipher(Cipher.DECRYPT_MODE, pin).doFinal(fromHex(text));
		return new String(decrypted, "UTF-8");
	}

	private static Cipher getCipher(int mode, String pin) throws Exception {
		MessageDigest sha = MessageDigest.getInstance("SHA-256");
		byte[] key = sha.digest(pin.getBytes("UTF-8"));
		// CBC needs an IV as long as the AES block, 16 bytes. The second SHA-256 digest is 32
		// bytes, so only its first 16 are copied.
		byte[] iv = new byte[16];
		System.arraycopy(sha.digest(key), 0, iv, 0, iv.length);

		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher;
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Two lower-case digits per byte, high half first. The & 0xF masks the sign that >>
			// carries, so the byte -1 becomes "ff" and not a negative digit.
			sb.append(Character.forDigit((b >> 4) & 0xF, 16));
			sb.append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}

	private static byte[] fromHex(String hex) {
		// length / 2 rounds down, so an odd-length string's last character is never read; 5
		// characters decode as 2 bytes.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}
}
