// Stand-in for the Play licensing library's preference obfuscator (renamed "j"): keeps values in SharedPreferences obfuscated by an h.
package com.google.android.vending.licensing;

import android.content.SharedPreferences;

public class j
{
	private final SharedPreferences mPreferences;
	private final h mObfuscator;
	private SharedPreferences.Editor mEditor;

	public j(SharedPreferences preferences, h obfuscator)
	{
		mPreferences = preferences;
		mObfuscator = obfuscator;
	}

	// put; kept until a() commits
	public void a(String key, String value)
	{
		if (mEditor == null)
			mEditor = mPreferences.edit();
		mEditor.putString(key, mObfuscator.a(value, key));
	}

	// get; def when the value is missing or cannot be restored
	public String b(String key, String def)
	{
		String value = mPreferences.getString(key, null);
		if (value == null)
			return def;
		try {
			return mObfuscator.b(value, key);
		} catch (Exception e) {
			return def;
		}
	}

	// commit
	public void a()
	{
		if (mEditor != null) {
			mEditor.commit();
			mEditor = null;
		}
	}
}
