/*
 * Passes each scroll change to at most one listener, giving only the new and old vertical offsets;
 * setScrollChanged replaces any earlier listener, and null stops the reports.
 */
package com.talsafen.offlinelib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports its vertical scroll position on every change.
 */
public class ScrollViewEx extends ScrollView {
    public interface OnScrollChanged {
        void onScrollY(int y, int oldy);
    }

    /**
     * Null by default, so scrolling goes unreported until setScrollChanged is called.
     */
    private OnScrollChanged mScrollChanged = null;

    public ScrollViewEx(Context context) {
        super(context);
    }

    public ScrollViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollViewEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollChanged(OnScrollChanged scrollChanged) {
        mScrollChanged = scrollChanged;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The base call runs first, so the listener hears of the scroll after ScrollView has
        // handled it.
        super.onScrollChanged(l, t, oldl, oldt);
        if (mScrollChanged != null)
            mScrollChanged.onScrollY(t, oldt);
    }
}
