/*
 * Shows a temporary popup at the bottom of an activity's window announcing new language packs or
 * updates, and skips it when the same content was already announced and opened. show() filters the
 * request, then on the UI thread adds the popup to the decor view's root, slides it in and
 * schedules close(true) after DELAY_CLOSING. A tap closes the popup, opens ContentActivity and
 * saves a pipe-joined snapshot of the current content list in SharedPreferences, which
 * isNotificationRepeat later compares against. Static fields track the single popup shown and a
 * cancel flag that close() sets and the next show() call consumes.
 */
package com.talsafen.content;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talsafen.content.engine.LanguagePackHelper;
import com.talsafen.content.engine.LanguagePackInfo;
import com.talsafen.content.engine.OfflineDictionaryInfo;
import com.talsafen.content.engine.OfflineDirectionInfo;
import com.talsafen.promtservicelib.phrasebook.PhraseBookInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PopupNotification
{
    private static final String LOG_TAG = PopupNotification.class.getSimpleName();
    public static final String PREF_NAME = PopupNotification.class.getSimpleName();
    /**
     * Key of the saved, pipe-joined content snapshot.
     */
    public static final String PREF_LIST_INFO = "listInfo";
    public static final String PREF_LIST_DIRECTIONS = "listDirections";
    public static final String PREF_DIRECT_VERSION = "ver_";
    /**
     * Milliseconds a popup stays before closing itself, i.e. 10 s.
     */
    public static final long DELAY_CLOSING = 10000;

    /**
     * Set by every close(), including the timed one. The next show() call only clears it and
     * returns, so one announcement after each close is swallowed.
     */
    private static boolean cancel = false;
    /**
     * Window root and frame of the popup shown last. Only one popup is tracked at a time.
     */
    private static ViewGroup rootView = null;
    private static FrameLayout frame = null;

    public static void show(final Activity activity, LanguagePackHelper.EContentResult state)
    {
        final LanguagePackHelper.EContentResult param = state;

        try {
            // Checked first, so the flag is consumed even when the activity is null or the result
            // is None.
            if (cancel) {
                cancel = false;
                return ;
            }
            // Nothing is shown for a missing activity or a window that is not active.
            if (activity == null || !activity.getWindow().isActive()) {
                return ;
            }
            if (param == null
                    || param == LanguagePackHelper.EContentResult.None)
            {
                return ;
            }

            // the same content was already announced and opened by the user
            if (isNotificationRepeat(activity)) {
                return ;
            }

            Log.d(LOG_TAG, "show(" + param + ")");

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A popup still shown gives way to the new one, which the static fields
                        // track from here on.
                        if (frame != null && frame.getParent() != null)
                            ((ViewGroup) frame.getParent()).removeView(frame);
                        rootView = (ViewGroup) activity.getWindow().getDecorView().getRootView();
                        frame = new FrameLayout(activity);
                        final FrameLayout shownFrame = frame;

                        final View popup = View.inflate(activity, R.layout.popup_notify, null);

                        TextView labelInfo = (TextView) popup.findViewById(R.id.labelInfo);
                        // Tapping closes without animation, opens ContentActivity and records the
                        // current content so the same set is not announced again.
                        labelInfo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                close(false);
                                ContentActivity.start(activity);
                                saveNotification(activity);
                            }
                        });
                        // popup_updates is the default for any result other than the two new-pack
                        // cases. The string passes through Html.fromHtml, so it may carry markup.
                        int textResId = R.string.popup_updates;
                        switch (param) {
                            case NewLangPacks:
                                textResId = R.string.popup_new_lang_packs;
                                break;
                            case NewLangPacksAndUpdates:
                                textResId = R.string.popup_new_lang_pack_and_updates;
                                break;
                        }
                        labelInfo.setText(Html.fromHtml(activity.getString(textResId)));

                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                        // Layout margins are in pixels, so this gap of 100 above the bottom edge
                        // is not density-scaled.
                        lp.bottomMargin = 100;

                        frame.addView(popup);
                        rootView.addView(frame, lp);
                        startAnimation(frame, true);

                        // Each popup gets its own timer thread. The task hops back to the UI
                        // thread and closes only its own popup, if that is still the one shown.
                        Timer timerClose = new Timer(PopupNotification.class.getName());
                        timerClose.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                try {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (frame == shownFrame)
                                                close(true);
                                        }
                                    });
                                } catch (Exception e) {
                                }
                            }
                        }, DELAY_CLOSING);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Removes the tracked popup if it is still attached and visible; a requested animation starts
     * just before removal. It sets cancel in every case, even when nothing was shown, and swallows
     * any exception.
     */
    public static void close(boolean animation) {
        try {
            cancel = true;
            if (rootView != null && frame != null) {
                int index = rootView.indexOfChild(frame);
                if (index != -1 && frame.getVisibility() == View.VISIBLE) {
                    Log.d(LOG_TAG, "close()");
                    if (animation)
                        startAnimation(frame, false);
                    rootView.removeView(frame);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Slides v vertically by its own height: from one height below up into place when showing, and
     * from its place down by one height when hiding. The slide takes 500 ms, and fillAfter keeps
     * the end position.
     */
    public static void startAnimation(View v, boolean isShow) {
        float pos1 = isShow ? 1 : 0;
        float pos2 = isShow ? 0 : 1;
        try {
            Animation animTrans = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, pos1, Animation.RELATIVE_TO_SELF, pos2);
            animTrans.setDuration(500);
            animTrans.setFillAfter(true);
            v.startAnimation(animTrans);
        } catch (Exception e) {
        }
    }

    /**
     * Builds the content fingerprint compared with the saved snapshot. For each direction of every
     * pack it adds "dt:<dir>_<version>", then "pb:<pb>_<version>" when a phrasebook object exists
     * and "ed:<dir>" when a dictionary exists, plus "ed:<version>" for the helper's dictionary
     * info. A direction printing as A with version 2 and no pb or ed gives just "dt:A_2". An
     * exception stops the walk but keeps the entries collected so far.
     */
    private static List<String> getCurrentListInfo()
    {
        List<String> listInfo = new ArrayList<String>();
        try
        {
            List<LanguagePackInfo> langList = LanguagePackHelper.getLangPacksList();
            if (langList != null) {
                for (LanguagePackInfo lang : langList) {
                    for (OfflineDirectionInfo dir : lang.getOfflineDirs()) {
                        String dt = String.format("dt:%s_%s", dir.toString(),
                                    dir.getVersion());
                        listInfo.add(dt);
                        PhraseBookInfo pb = dir.getPhraseBook();
                        if (pb != null) {
                            String p = String.format("pb:%s_%s", pb.toString(),
                                    pb.getVersion());
                            listInfo.add(p);
                        }
                        if (dir.hasDictionary()) {
                            String ed = String.format("ed:%s", dir.toString());
                            listInfo.add(ed);
                        }
                    }
                }
            }
            OfflineDictionaryInfo ed = LanguagePackHelper.getDictionaryInfo();
            if (ed != null) {
                String s = String.format("ed:%s", ed.getVersionAndURL().getVersion());
                listInfo.add(s);
            }
        } catch (Exception e) {
        }
        // An empty list is returned as null, which callers treat as "nothing to compare".
        return !listInfo.isEmpty() ? listInfo : null;
    }

    /**
     * Stores the current list joined with "|", replacing any earlier snapshot. When there is
     * nothing to store, the old snapshot stays. commit() writes synchronously.
     */
    private static void saveNotification(Context context)
    {
        try
        {
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

            List<String> listInfo = getCurrentListInfo();
            if (listInfo != null) {
                String info = TextUtils.join("|", listInfo);
                pref.edit().putString(PREF_LIST_INFO, info).commit();
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Returns false when no snapshot is saved or when an exception occurs, so in those cases the
     * popup is shown.
     */
    private static boolean isNotificationRepeat(Context context)
    {
        try
        {
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

            String listInfo = pref.getString(PREF_LIST_INFO, null);
            if (TextUtils.isEmpty(listInfo))
                return false;

            List<String> listSearch = new ArrayList<String>();
            // TextUtils.split takes a regular expression, so the pipe separator must be escaped.
            listSearch.addAll(Arrays.asList(TextUtils.split(listInfo, "\\|")));
            if (listSearch.isEmpty())
                return false;

            // With no current content to compare, the popup counts as a repeat and is skipped.
            List<String> listCurrent = getCurrentListInfo();
            if (listCurrent == null)
                return true;
            if (listCurrent.isEmpty())
                return true;

            // A repeat means every current entry appears in the snapshot; a longer current list is
            // never a repeat. With saved a|b|c, current [a, c] gives true, [a, d] gives false, and
            // [a, b, c, d] gives false by size.
            if (listCurrent.size() <= listSearch.size()) {
                for (String item : listCurrent) {
                    boolean state = false;
                    for (String s : listSearch) {
                        if (s.equals(item)) {
                            state = true;
                            break;
                        }
                    }
                    if (!state)
                        return false;
                }
                return true;
            }
        }
        catch (Exception e)
        {
        }
        return false;
    }
}
