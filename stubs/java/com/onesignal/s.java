// Stand-in for the push library's notification payload (renamed "s"): the raw JSON of one message.
package com.onesignal;

public class s
{
	// raw payload (JSON: "title", "alert", "custom")
	public String t;

	s(String rawPayload)
	{
		t = rawPayload;
	}
}
