/*
 * Hands out ascending integers from one static counter, starting at 2.
 */
package com.talsafen.offlinelib.phrasebook;

public class UniqueID {

	private static int uniqueId = 1;
	
	public static int get() {
		return ++uniqueId;
	}
}
