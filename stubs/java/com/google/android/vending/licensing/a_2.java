// Stand-in for the Play licensing library's AES obfuscator (renamed "a_2"): AES/CBC with a key and IV derived (PBKDF2) from the salt, package name and device id.
package com.google.android.vending.licensing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class a_2 implements h
{
	private static final String CIPHER = "AES/CBC/PKCS5Padding";
	// binds a value to its preference name, so a value copied under another name is refused
	private static final String SEPARATOR = "\n";

	private final SecretKeySpec mKey;
	private final IvParameterSpec mIv;

	public a_2(byte[] salt, String packageName, String deviceId)
	{
		try {
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			PBEKeySpec spec = new PBEKeySpec((packageName + deviceId).toCharArray(), salt, 1024, 256);
			byte[] bytes = factory.generateSecret(spec).getEncoded();
			mKey = new SecretKeySpec(Arrays.copyOfRange(bytes, 0, 16), "AES");
			mIv = new IvParameterSpec(Arrays.copyOfRange(bytes, 16, 32));
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String a(String original, String key)
	{
		if (original == null)
			return null;
		try {
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, mKey, mIv);
			byte[] data = cipher.doFinal((key + SEPARATOR + original).getBytes(StandardCharsets.UTF_8));
			return Base64.encodeToString(data, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String b(String obfuscated, String key) throws GeneralSecurityException
	{
		if (obfuscated == null)
			return null;
		byte[] data;
		try {
			data = Base64.decode(obfuscated, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new GeneralSecurityException("not base64: " + e.getMessage());
		}
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.DECRYPT_MODE, mKey, mIv);
		String text = new String(cipher.doFinal(data), StandardCharsets.UTF_8);
		String header = key + SEPARATOR;
		if (!text.startsWith(header))
			throw new GeneralSecurityException("value belongs to another key");
		return text.substring(header.length());
	}
}
