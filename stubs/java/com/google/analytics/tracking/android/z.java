// Stand-in for the analytics library's logger (renamed "z").
package com.google.analytics.tracking.android;

public interface z
{
	enum a_2
	{
		VERBOSE, INFO, WARNING, ERROR
	}

	// set log level
	void a(a_2 level);
}
