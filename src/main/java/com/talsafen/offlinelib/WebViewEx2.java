/*
 * WebView subclass that passes all three constructors and destroy() straight to WebView, adding no
 * behaviour of its own.
 */
package com.talsafen.offlinelib;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

class WebViewEx2 extends WebView {

    public WebViewEx2(Context context) {
        super(context);
    }

    public WebViewEx2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebViewEx2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void destroy() {
        super.destroy();
    }
}
