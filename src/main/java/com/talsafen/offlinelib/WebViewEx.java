package com.talsafen.offlinelib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * WebViewEx2 with a no-scroll mode, for a web view that sits inside a scroll view and grows with
 * its content, and a second touch listener that sees every touch the view itself handles.
 */
public class WebViewEx extends WebViewEx2 {
    private boolean mNoScrollMode = false;
    private View.OnTouchListener mCustomOnTouchListener = null;

    public WebViewEx(Context context) {
        super(context);
    }

    public WebViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebViewEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * In no-scroll mode the view keeps its content at the origin and shows no scroll bars.
     */
    public void setNoScrollMode(boolean noScroll) {
        mNoScrollMode = noScroll;
        setVerticalScrollBarEnabled(!noScroll);
        setHorizontalScrollBarEnabled(!noScroll);
        if (noScroll)
            scrollTo(0, 0);
    }

    public void setCustomOnTouchListener(View.OnTouchListener listener) {
        mCustomOnTouchListener = listener;
    }

    @Override
    public void scrollTo(int x, int y) {
        if (mNoScrollMode)
            super.scrollTo(0, 0);
        else
            super.scrollTo(x, y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A listener that returns true consumes the event; otherwise the web view handles it.
        if (mCustomOnTouchListener != null && mCustomOnTouchListener.onTouch(this, event))
            return true;
        return super.onTouchEvent(event);
    }
}
