// Stand-in for the Play licensing library's obfuscator interface (renamed "h"): turns values kept in preferences into text and back.
package com.google.android.vending.licensing;

import java.security.GeneralSecurityException;

public interface h
{
	// obfuscates original, binding it to key (the preference name)
	String a(String original, String key);

	// restores what a(original, key) gave; throws if obfuscated is not such a value for this key
	String b(String obfuscated, String key) throws GeneralSecurityException;
}
