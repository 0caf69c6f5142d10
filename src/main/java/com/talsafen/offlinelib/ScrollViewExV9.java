package com.talsafen.offlinelib;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The scroll view of the main screen's layout for API 10 and below. It reports scrolling the same
 * way as ScrollViewEx (ScrollViewExV9.OnScrollChanged is ScrollViewEx.OnScrollChanged).
 */
public class ScrollViewExV9 extends ScrollViewEx {
    public ScrollViewExV9(Context context) {
        super(context);
    }

    public ScrollViewExV9(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollViewExV9(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
