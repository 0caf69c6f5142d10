/*
 * Offline translator back end. isOffline reports true to analytics, and the connector is an
 * OfflineConnector built from the app id and key string resources on the first translate call.
 */
package com.talsafen.services;

import android.content.Context;

import com.talsafen.offlinelib.OfflineConnector;
import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.IPromtConnector;
import com.talsafen.promtservicelib.PromtServiceException;

public class ClipboardTranslatorOffline extends ClipboardTranslator  {
	@Override
	public boolean isOffline() {
		return true;
	}

	@Override
	public IPromtConnector createConnector(Context appContext)  throws PromtServiceException 
	{
		return new OfflineConnector(appContext, appContext.getString(R.string.app_id), appContext.getString(R.string.app_key));
	}	
}
