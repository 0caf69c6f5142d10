// Stand-in for the push library's entry point (renamed "v"): keeps the opened handler and the device's tags in memory; nothing is sent anywhere.
package com.onesignal;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class v
{
	public interface e
	{
		void notificationOpened(q result);
	}

	public interface b_2
	{
		void tagsAvailable(JSONObject tags);
	}

	public static class a_2
	{
		private e mOpenedHandler;

		// opened handler
		public a_2 a(e handler)
		{
			mOpenedHandler = handler;
			return this;
		}

		// init
		public void a()
		{
			synchronized (v.class) {
				sOpenedHandler = mOpenedHandler;
			}
		}
	}

	private static e sOpenedHandler;
	private static final JSONObject sTags = new JSONObject();

	public static a_2 a(Context context)
	{
		return new a_2();
	}

	// get tags: the handler gets its own copy
	public static void a(b_2 handler)
	{
		JSONObject copy = new JSONObject();
		synchronized (sTags) {
			Iterator<String> keys = sTags.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				try {
					copy.put(key, sTags.opt(key));
				} catch (JSONException e) {
				}
			}
		}
		handler.tagsAvailable(copy);
	}

	// delete tags: keys as a JSON array
	public static void a(String keys)
	{
		try {
			JSONArray array = new JSONArray(keys);
			synchronized (sTags) {
				for (int i = 0; i < array.length(); i++)
					sTags.remove(array.getString(i));
			}
		} catch (JSONException e) {
		}
	}

	// send tags
	public static void a(JSONObject tags)
	{
		synchronized (sTags) {
			Iterator<String> keys = tags.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				try {
					sTags.put(key, tags.opt(key));
				} catch (JSONException e) {
				}
			}
		}
	}

	// a shown notification was opened: the handler given at init hears of it
	static void notificationOpened(String rawPayload)
	{
		e handler;
		synchronized (v.class) {
			handler = sOpenedHandler;
		}
		if (handler != null)
			handler.notificationOpened(new q(new p(new s(rawPayload))));
	}
}
