/*
 * Common contract for analytics back ends that Tracker selects in init and calls.
 */
package com.talsafen.analytics;

import java.util.ArrayList;

public interface ITracker
{
	void setDispatchPeriod(int dispatchPeriod);
	void send(String category, String action, String label, long value, ArrayList<CustomVar> listCustomVar);
	void close();
}
