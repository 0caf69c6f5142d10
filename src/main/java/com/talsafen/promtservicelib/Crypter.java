/*
 * Encrypts strings to bytes and decrypts them back with AES in CFB8 mode, using the key and IV
 * fields. CFB8 needs no padding, so the ciphertext has exactly as many bytes as the UTF-8 input.
 * The cipher is re-initialised on each call with the same IV, so every call starts from the same
 * state, and equal strings always give equal bytes.
 */
package com.talsafen.promtservicelib;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypter {

	byte[] key = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0 };
	private byte[] iv = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12,
			13, 14, 15 };

	private Cipher cipher;
	private SecretKeySpec keySpec;

	public Crypter() {
		try {

			// Key and cipher are built once; each encrypt or decrypt call re-initialises the
			// shared cipher, so concurrent calls on one instance would interfere.
			keySpec = new SecretKeySpec(key, "AES");
			cipher = Cipher.getInstance("AES/CFB8/NoPadding");
		} catch (Exception ex) {
		}
	}

	public String decrypt(byte[] message)
			throws UnsupportedEncodingException,
			InvalidAlgorithmParameterException, InvalidKeyException,
			BadPaddingException, IllegalBlockSizeException {

		cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
		byte[] PlainText = cipher.doFinal(message);
		// Decodes as UTF-8 to mirror encrypt, so decrypt(encrypt(s)) returns s.
		return new String(PlainText, "UTF8");
	}

	public byte[] encrypt(String message)
			throws UnsupportedEncodingException,
			InvalidAlgorithmParameterException, InvalidKeyException,
			BadPaddingException, IllegalBlockSizeException {

		cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(message.getBytes("UTF8"));
		return encrypted;
	}
}
