/*
 * Callbacks for direction changes, right-to-left layout and service data updates.
 */
package com.talsafen.promtservicelib;

public interface IPromtServiceListener {

	void onChangeDirection();

	void setRTLGravity(boolean isRTL);

	void onChangedServiceData();

	PMTActivityHelper getHelper();

}
