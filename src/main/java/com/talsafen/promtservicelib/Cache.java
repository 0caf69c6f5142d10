/*
 * Keeps at most ten translation results, evicting the oldest inserted entry when an eleventh is
 * added.
 */
package com.talsafen.promtservicelib;

import java.util.LinkedHashMap;
import java.util.Map;

class Cache extends LinkedHashMap<String, TranslateTextResult> {

	private static final int CACHE_SIZE = 10;

	@Override
	protected boolean removeEldestEntry(Map.Entry eldest) {
		return size() > CACHE_SIZE;
	}
}
