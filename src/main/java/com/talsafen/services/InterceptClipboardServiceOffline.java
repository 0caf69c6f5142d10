/*
 * Offline variant of the clipboard service. After the base setup it installs a
 * ClipboardTranslatorOffline when no translator was set, and its static start and stop target this
 * class instead of the base service. Both classes share one static translator, so start here also
 * replaces the translator the base service uses.
 */
package com.talsafen.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

public class InterceptClipboardServiceOffline extends InterceptClipboardService {
	@SuppressLint("NewApi")
	@Override
	public void onCreate() {
		super.onCreate();
		if (getTranslator() == null)
		{
			setTranslator(new ClipboardTranslatorOffline());
		}
	}

    public static void start(Context context, SvcTranslate translator) {
        log("start");
        try {
        	setTranslator(translator);
            if (isSupport() && checkSettings(context)) {
                Intent svc = new Intent(context,
                		InterceptClipboardServiceOffline.class);
                context.startService(svc);
            }
        } catch (Exception e) {
            log(e);
        }
    }
	
    public static void stop(Context context) {
        log("stop");
        try {
            Intent svc = new Intent(context, InterceptClipboardServiceOffline.class);
            context.stopService(svc);
        } catch (Exception e) {
            log(e);
        }
    }
}
