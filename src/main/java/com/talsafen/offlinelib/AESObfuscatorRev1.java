package com.talsafen.offlinelib;

import android.util.Base64;

import com.google.android.vending.licensing.h;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Preference obfuscator of the first revision, kept to read licence values stored by older
 * versions. AES/CBC with a 256-bit key derived (PBKDF2) from the package name and the device id
 * with the given salt; the IV is the MD5 of the salt. A value is stored as the Base64 of the
 * encrypted "key + value", so that it only unobfuscates for the preference it was written for.
 */
public class AESObfuscatorRev1 implements h
{
	private static final String UTF8 = "UTF-8";
	private static final String CIPHER = "AES/CBC/PKCS5Padding";

	private final SecretKey mKey;
	private final byte[] mIv;

	public AESObfuscatorRev1(byte[] salt, String pkg, String deviceId)
	{
		try
		{
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			PBEKeySpec spec = new PBEKeySpec((pkg + deviceId).toCharArray(), salt, 1024, 256);
			mKey = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
			mIv = MessageDigest.getInstance("MD5").digest(salt);
		}
		catch (GeneralSecurityException e)
		{
			throw new RuntimeException("Invalid environment", e);
		}
	}

	@Override
	public String a(String original, String key)
	{
		if (original == null)
			return null;
		try
		{
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(mIv));
			return Base64.encodeToString(cipher.doFinal((key + original).getBytes(UTF8)), Base64.NO_WRAP);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException("Invalid environment", e);
		}
		catch (GeneralSecurityException e)
		{
			throw new RuntimeException("Invalid environment", e);
		}
	}

	@Override
	public String b(String obfuscated, String key) throws GeneralSecurityException
	{
		if (obfuscated == null)
			return null;
		try
		{
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(mIv));
			String result = new String(cipher.doFinal(Base64.decode(obfuscated, Base64.DEFAULT)), UTF8);
			if (!result.startsWith(key))
				throw new GeneralSecurityException("Value of another key: " + key);
			return result.substring(key.length());
		}
		catch (IllegalArgumentException e)
		{
			throw new GeneralSecurityException("Not Base64: " + obfuscated, e);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException("Invalid environment", e);
		}
	}
}
