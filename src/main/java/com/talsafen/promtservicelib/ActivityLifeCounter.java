/*
 * Counts started-but-not-stopped activities; the app counts as backgrounded when none remain, and
 * the count never drops below zero.
 */
package com.talsafen.promtservicelib;

public class ActivityLifeCounter {

	private static int sessionDepth = 0;

	public static void onStart() {
		sessionDepth++;
	}

	public static void onStop() {
		if (sessionDepth > 0)
			sessionDepth--;
	}

	public static boolean isAppInBackground() {
		return (sessionDepth == 0);
	}
}
