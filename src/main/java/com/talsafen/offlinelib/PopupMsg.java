/*
 * Shows one message at a time as a view that slides up from the bottom of an activity's window. It
 * closes when tapped or by itself after DELAY_CLOSING milliseconds. All state is static, so the
 * popup is shared across activities: show builds the frame and records it in rootView and frame,
 * and close detaches it and resets isShowing and cancel. show does its view work in a runnable
 * posted to the UI thread, and the auto-close timer posts back there too.
 */
package com.talsafen.offlinelib;

import android.app.Activity;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class PopupMsg {
    /**
     * 10000 ms, so the popup closes itself after ten seconds.
     */
    public static final long DELAY_CLOSING = 10000;
    private static ViewGroup rootView=null;
    private static FrameLayout frame=null;
    /**
     * close sets this flag and clears it again in its finally block, so show sees it true only
     * while a close is in progress; show then clears it and shows nothing.
     */
    private static boolean cancel=false;
    private static boolean isShowing=false;

    public static void show(final Activity activity, final int label, final View.OnClickListener onClick) {
        try {
            if (cancel) {
                cancel = false;
                return;
            }
            // The early isShowing check avoids posting a runnable when a popup is already up.
            if(activity == null || !activity.getWindow().isActive() || isShowing) return;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // This is checked and set on the UI thread, so a second show call that
                        // arrives before this runnable runs stops here.
                        if (isShowing) return;
                        isShowing = true;
                        rootView = (ViewGroup)activity.getWindow().getDecorView().getRootView();
                        frame = new FrameLayout(activity);

                        View view = View.inflate(activity, R.layout.popup_notify, null);

                        TextView labelView = (TextView)view.findViewById(R.id.labelInfo);

                        // A tap closes the popup without animation before the caller's listener
                        // runs.
                        labelView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PopupMsg.close(false);
                                if (onClick != null) {
                                    onClick.onClick(v);
                                }
                            }
                        });

                        // The label is a string resource read as HTML, so any markup in it is
                        // rendered.
                        labelView.setText(Html.fromHtml(activity.getString(label)));

                        FrameLayout.LayoutParams lpT = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT);
                        lpT.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                        // Layout margins are in pixels, so the popup sits 250 px above the bottom
                        // edge.
                        lpT.bottomMargin = 250;

                        frame.addView(view);
                        rootView.addView(frame, lpT);

                        startAnimation(frame, true);
                        // Captured so the timer closes only this popup. If it was closed and
                        // another one shown within the delay, frame points to the new one and the
                        // timer does nothing.
                        final FrameLayout shownFrame = frame;

                        new Timer(PopupMsg.class.getName()).schedule(new TimerTask() {
                            @Override
                            public void run() {
                                try {
                                    // A TimerTask runs on the timer's own thread, so the close is
                                    // posted back to the UI thread, where views may be changed.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (frame == shownFrame) PopupMsg.close(true);
                                        }
                                    });

                                } catch (Exception ex) {
                                }
                            }
                        }, DELAY_CLOSING);
                    }catch(Exception e){
                        e.printStackTrace();
                    }

                }
            });
        } catch (Exception ex) {
        }
    }

    public static void close(boolean bAnimated) {
        try {
            cancel = true;
            // There is nothing to remove if show has never attached a frame; the finally block
            // still resets both flags.
            if (rootView == null) return;
            if (frame == null) return;
            if (rootView.indexOfChild(frame) != -1) {
                if(frame.getVisibility() == View.VISIBLE) {
                    if (bAnimated)
                        startAnimation(frame, false);
                    rootView.removeView(frame);
                }else return;
            }
        } catch (Exception ex) {
        } finally {
            isShowing = false;
            cancel = false;
        }
    }

    /**
     * With flag true the view slides in from one own-height below its place (Y offset 1 to 0);
     * with false it slides down by its own height (0 to 1). fillAfter keeps the view at the end
     * position.
     */
    public static void startAnimation(View v, boolean flag) {
        float fStart = 0;
        float fToY = 0;

        if (flag == false) {
            fToY = 1;
        } else {
            fStart = 1;
        }

        try {
            Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, fStart, Animation.RELATIVE_TO_SELF, fToY);
            animation.setDuration(500);
            animation.setFillAfter(true);
            v.startAnimation(animation);
        } catch (Exception e) {
        }
    }
}
