/*
 * Offline variant of the translation window. It lazily creates one offline clipboard translator,
 * which serves both the text translation and the clipboard intercept service, and it opens the
 * app's own launch activity with the selected text.
 */
package com.talsafen.offlinelib;

import android.content.Intent;

import com.talsafen.services.ClipboardTranslator;
import com.talsafen.services.ClipboardTranslatorOffline;
import com.talsafen.services.InterceptClipboardServiceOffline;

public class TextActivityOffline extends TextActivityBase {
    /**
     * Created on first request and reused afterwards, so the service and the translation share one
     * instance.
     */
    ClipboardTranslator _ct = null;
    @Override
    protected ClipboardTranslator getClipboardTranslator() {
        if (_ct == null) {
            _ct = new ClipboardTranslatorOffline();
        }
        return _ct;
    }

    @Override
    protected void startClipboardService() {
        InterceptClipboardServiceOffline.start(this, getClipboardTranslator());
    }

    @Override
    protected void stopClipboardService() {
        InterceptClipboardServiceOffline.stop(this);
    }

    @Override
    protected void runApplication(String text) {
        // Reuses the package's launch intent as a SEND of plain text with the translate extra set
        // to 1, then closes this window.
        String impPkgName = getPackageName();
        Intent run_intent = getPackageManager().getLaunchIntentForPackage(impPkgName);
        run_intent.setAction(Intent.ACTION_SEND).
                putExtra(Intent.EXTRA_TEXT, text).
                setType("text/plain");
        run_intent.putExtra("com.talsafen.offline.extra.TRANSLATE", 1);
        startActivity(run_intent);
        finish();
    }


}
