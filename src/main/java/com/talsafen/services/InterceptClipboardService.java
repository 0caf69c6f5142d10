/*
 * Watches the clipboard from a started service and shows a notification with the translation of
 * each new clip. Where a system clipboard listener is used, it triggers the work; otherwise a
 * low-priority thread polls once a second and hands the reads to a Handler, and a screen on/off
 * receiver stops and restarts it. Each detected clip goes to runNewNotification, which filters it,
 * reads the direction and template from shared preferences, asks the static SvcTranslate for a
 * result up to twice, logs analytics and posts the notification. The translator must be set
 * through start or setTranslator before clips arrive.
 */
package com.talsafen.services;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.talsafen.analytics.Tracker;
import com.talsafen.offlinelib.PMTApplication;
import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.PMTNetUtils;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.Pair;
import com.talsafen.promtservicelib.PromtServiceException;
import com.talsafen.promtservicelib.Slid;

public class InterceptClipboardService extends Service {
    private static final String ACTION_CLOSE_NOTIFY = ".ACTION_CLOSE_NOTIFY";
    private static final String LOG_TAG = InterceptClipboardService.class
            .getSimpleName();
    /**
     * Brands compared case-insensitively with Build.BRAND, only on API 18, to choose between the
     * listener and polling.
     */
    private static final String[] SUPPORTED_BRANDS_API18 = {"sony",};
    /**
     * Poll interval in milliseconds for the polling thread.
     */
    private static final long TIME_CHECK_CLIPBOARD = 1000;

    /**
     * Static, so a translator set by start is already in place when the service is created, and
     * the base and offline services share it; it is read and written only under _lock.
     */
    private static SvcTranslate _translator = null;
    private static final Object _lock = new Object();

    // ******* Logs ************
    protected static void log(Exception e) {
        if (e != null) {
            log(e.toString());
        } else {
            Log.d(LOG_TAG, "log(): e = null");
        }
    }

    protected static void log(String msg) {
        if (msg != null) {
            Log.d(LOG_TAG, msg);
        } else {
            Log.d(LOG_TAG, "log(): msg = null");
        }
    }

    /**
     * A single notification id, so each new notification replaces the previous one and
     * removeNotify cancels whichever one is shown.
     */
    private final int NOTIFY_ID = 1024 * 4;
    /**
     * Set by onDestroy and by screen-off to end the poll loop; runProcessClipboardChanged starts
     * nothing while it is true.
     */
    private volatile boolean stopProcess = false;
    /**
     * The current poller thread. An older poller ends when a newer one replaces it.
     */
    private volatile Thread pollThread = null;

    // ******* Base ************
    public InterceptClipboardService() {
        super();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Delegates to the static translator; getTranslator returns null until one is set, so a call
     * before start or setTranslator throws a NullPointerException.
     */
    protected ClipboardTranslateResult translate(Context appContext, String dirPrefix, String text,
                                                 String tpl) throws PromtServiceException {
        return getTranslator().translate(appContext, dirPrefix, text, tpl);
    }

    protected int getActiveDirId() {
        return getTranslator().getActiveDirId();
    }

    /**
     * Runs one translate-and-notify job on its own minimum-priority thread, so the listener or
     * poller that calls it never waits on translation; several jobs can run at once if clips
     * change quickly.
     */
    private void runNewNotification(final String original) {
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    log("getClipboardText() = " + original);

                    PMTApplication application = (PMTApplication) getApplication();
                    // Does nothing while the application reports that its data location is
                    // changing.
                    if (application.isDataLocationChanging()) {
                        return;
                    }
                    // Empty text, URLs and lone numbers produce no notification.
                    if (original == null || original.equalsIgnoreCase("")) return;

                    // не переводить url
                    if (PMTNetUtils.isURL(original)) return;
                    // Don't translate line with only number
                    if (PMTUtils.isNumber(original)) return;

                    // The template defaults to General unless PREF_TPL holds a value.
                    String tpl = "General";
                    int inLang = 0;
                    int outLang = 0;

                    String dirStr = null;
                    try {
                        SharedPreferences pref = getSharedPreferences(
                                "PMT_FREE_SHARED_PREF_NAME",
                                Context.MODE_PRIVATE);
                        String _tpl = pref.getString(
                                "PREF_TPL", null);
                        if (_tpl != null) {
                            tpl = _tpl;
                        }

                        // dirStr is built only when the stored input id is zero or more and the
                        // output id is above zero; with the defaults of -1 and 0 it stays null,
                        // and null is passed as the direction prefix.
                        inLang = pref.getInt("PREF_IN_LANG", -1);
                        outLang =

                                pref.getInt("PREF_OUT_LANG", 0);
                        if (inLang >= 0 && outLang > 0) {
                            dirStr = Slid.PrefixFromDirId(Slid.MakeDirId(Slid.FromId(inLang), Slid.FromId(outLang)));
                        }
                    } catch (Exception e1) {
                        // A failure while reading preferences is only logged; translation still
                        // runs with the values set before the failure.
                        log(e1);
                    }

                    // track screen
                    String active_screen = Tracker.getActiveScreen();
                    // The current screen is remembered before switching to the Notification
                    // screen. After a successful translation it is restored, or set to null when
                    // it was empty.
                    Tracker.init(3,
                            InterceptClipboardService.this
                                    .getApplicationContext());
                    Tracker.eventShowScreen(Tracker.Screen.Notification.name());

                    // At most two attempts. A null or empty translation moves on to the next
                    // attempt, and a non-empty one posts the notification and returns. An
                    // exception from translate ends the job in the outer catch, and two misses
                    // leave only a log line.
                    for (int i = 0; i < 2; i++) {
                        ClipboardTranslateResult result = translate(InterceptClipboardService.this
                                        .getApplicationContext(),
                                dirStr,
                                original, tpl);
                        String translation = result.translation;
                        if (translation != null) {
                            if (!translation.equalsIgnoreCase("")) {
                                // Any earlier notification is cancelled before tracking and
                                // posting the new one.
                                removeNotify();
                                // track
                                try {

                                    // l1 and l2 come from the prefix the translator reports after
                                    // translating. The combined pair string uses the ids from
                                    // preferences, so the two can differ.
                                    String l1 = PMTUtils
                                            .getLangMarker(Slid.GetSource(result.prefix).Id());
                                    String l2 = PMTUtils
                                            .getLangMarker(Slid.GetTarget(result.prefix).Id());
                                    Tracker.eventInterceptClipboard(translation.length());

                                    // Word results and text results go to separate Tracker events;
                                    // the offline flag comes from the current translator.
                                    if (!result.isWord)
                                        Tracker.eventTranslateText(
                                                translation,
                                                tpl,
                                                l1,
                                                l2,
                                                String.format(
                                                        "%s-%s",
                                                        PMTUtils
                                                                .getLangMarker(Slid.FromId(inLang).Id()),
                                                        PMTUtils
                                                                .getLangMarker(Slid.FromId(outLang).Id())
                                                ),
                                                getTranslator().isOffline()
                                        );
                                    else
                                        Tracker.eventTranslateWord(
                                                translation,
                                                tpl,
                                                l1,
                                                l2,
                                                String.format(
                                                        "%s-%s",
                                                        PMTUtils
                                                                .getLangMarker(Slid.FromId(inLang).Id()),
                                                        PMTUtils
                                                                .getLangMarker(Slid.FromId(outLang).Id())
                                                ),
                                                getTranslator().isOffline()
                                        );


                                    if (active_screen != null
                                            && !active_screen.isEmpty()) {
                                        Tracker.eventShowScreen(active_screen);

                                    } else {
                                        Tracker.eventShowScreen(null);
                                    }
                                } catch (Exception e) {
                                    log(e);
                                }
                                log("createNotify()");
                                // Only a non-empty translation reaches this call; createNotify
                                // also checks both strings for null.
                                createNotify(
                                        InterceptClipboardService.this
                                                .getApplicationContext(),
                                        original, translation);
                                return;
                            } else {
                                log("Error. Recreate class Translator");
                            }
                        }
                    }
                    log("Error unknown");
                } catch (Exception e) {
                    log(e);
                }
            }
        });
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * Starts a polling thread. The Handler is built on the thread calling this method (onCreate or
     * the screen receiver), so the clipboard read in its callback runs there, while the loop only
     * sends messages and compares strings.
     */
    private void runProcessClipboardChanged() {
        if (!stopProcess) {
            log("runProcessClipboardChanged()");

            // The callback stores the clip text in newText. When the flag returned with it is
            // true, oldText is set to the same value, so the poller sees no change and shows
            // nothing. Otherwise oldText keeps the previous clip and the poller reports the
            // difference. A null text leaves both fields as they were.
            Handler.Callback callback = new Handler.Callback() {

                @Override
                public boolean handleMessage(Message msg) {
                    try {
                        Pair clipboard = PMTUtils
                                .getClipboardTextPro(
                                        InterceptClipboardService.this
                                                .getApplicationContext(), true);
                        String clipboardText = (String) clipboard.left;
                        if (clipboardText != null) {
                            newText = clipboardText;
                            if ((Boolean) clipboard.right) {
                                oldText = newText;
                            } else {
                                return true;
                            }
                        }
                    } catch (Exception e) {
                        log(e);
                    }
                    return false;
                }
            };

            // Seeds newText with the current clip (an empty string for null); the loop copies it
            // into oldText first, so text already present is not translated.
            newText = PMTUtils
                    .getClipboardText(getApplicationContext(), true);
            if (newText == null)
                newText = "";
            final Handler handler = new Handler(callback);
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    oldText = newText;
                    // The loop ends when stopProcess is set or this thread is no longer
                    // pollThread, so a restart after screen-on retires an older loop at its next
                    // check.
                    while (!stopProcess && pollThread == Thread.currentThread()) {
                        try {
                            // sendEmptyMessage only queues the read, and the callback may not have
                            // run yet. The comparison below can therefore use newText from an
                            // earlier callback, so a change may be noticed one tick later.
                            boolean b = handler.sendEmptyMessage(0);
                            if (b) {
                                if (newText != null) {
                                    if (oldText != null
                                            && !oldText.toString().equals(
                                            newText.toString())) {
                                        log("runNewNotification()");
                                        // A changed clip starts a translation job with that text.
                                        runNewNotification(newText);
                                    }
                                    // oldText catches up after every queued tick, so the same
                                    // value is not reported twice in a row.
                                    oldText = new String(newText.toString());
                                }
                            }
                        } catch (Exception e) {
                            log(e);
                        }

                        try {
                            Thread.sleep(TIME_CHECK_CLIPBOARD);
                        } catch (InterruptedException e) {
                            // An interrupt is only logged. Only stopProcess or a newer poller ends
                            // the loop.
                            log(e);
                        }
                    }
                }
            });
            t.setPriority(Thread.MIN_PRIORITY);
            // Assigned before start, so the new loop passes its ownership check on its first pass
            // and any older loop fails its check.
            pollThread = t;
            t.start();
        }
    }

    /**
     * Returns true only when Build.BRAND matches a listed brand, ignoring case; any exception
     * gives false.
     */
    private boolean isSupportBrandApi18() {
        boolean result = false;
        try {
            String brand = Build.BRAND.toString();
            if (brand != null && brand.length() > 0) {
                for (String br : SUPPORTED_BRANDS_API18) {
                    if (brand.equalsIgnoreCase(br)) {
                        result = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    // ******* Base ************

    @Override
    @SuppressLint("NewApi")
    public void onCreate() {
        super.onCreate();
        log("onCreate()");
        try {
            boolean checkApi11plus = false;
            // On API 18 the listener is used only for the listed brands, and other devices on that
            // level poll. On every other level PMTUtils.isAPI11plus decides.
            if (Build.VERSION.SDK_INT == 18) { // for case {sony}
                checkApi11plus = isSupportBrandApi18();
            } else {
                checkApi11plus = PMTUtils.isAPI11plus();
            }

            // On the listener path the system pushes changes. On the polling path the poll thread
            // runs, plus a screen receiver that stops polling when the screen goes off.
            if (checkApi11plus) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipboardListener = new ClipboardListener();
                clipboard.addPrimaryClipChangedListener(clipboardListener);
            } else {
                runProcessClipboardChanged();
                initReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_SCREEN_ON);
                filter.addAction(Intent.ACTION_SCREEN_OFF);
                registerReceiver(powerScreenReceiver, filter);
            }
        } catch (Exception e) {
            log(e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("onStartCommand(" + intent + ", " + flags + ", " + startId + ")");
        if (intent != null) {
            try {
                String action = intent.getAction();
                // Matches the close action built in createNotify, which is the package name
                // followed by ACTION_CLOSE_NOTIFY, hence contains rather than equals.
                if (action != null && action.contains(ACTION_CLOSE_NOTIFY)) {
                    removeNotify();
                }
            } catch (Exception e) {
                log(e);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @SuppressLint("NewApi")
    @Override
    public void onDestroy() {
        super.onDestroy();
        log("onDestroy()");
        // Ends the poll loop at its next check. The listener and receiver are removed only if they
        // exist, since onCreate sets up just one of the two paths.
        this.stopProcess = true;
        try {
            if (clipboardListener != null) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipboard.removePrimaryClipChangedListener(clipboardListener);
            }
            if (powerScreenReceiver != null) {
                unregisterReceiver(powerScreenReceiver);
            }
        } catch (Exception e) {
            log(e);
        }
    }

    // ******* Static ************
    public static interface SvcTranslate {
        /**
         * Contract for translator back ends: translate returns the text and the direction prefix
         * it used, isOffline is passed to analytics, and getActiveDirId gives the current
         * direction id.
         */
        ClipboardTranslateResult translate(Context appContext, String dirPrefix, String text, String tpl) throws PromtServiceException;

        boolean isOffline();

        int getActiveDirId();
    }

    /**
     * Static and locked, so the translator can be replaced from any thread and is seen by every
     * service instance.
     */
    protected static void setTranslator(SvcTranslate translator) {
        synchronized (_lock) {
            _translator = translator;
        }
    }

    protected SvcTranslate getTranslator() {
        synchronized (_lock) {
            return _translator;
        }
    }

    /**
     * Stores the translator even when the service is not started. The service starts only if
     * isSupport and the PREF_INTERCEPT_CLIPBOARD setting (default true) allow it. Exceptions are
     * logged, not thrown.
     */
    public static void start(Context context, SvcTranslate translator) {
        log("start");
        try {
            setTranslator(translator);
            if (isSupport() && checkSettings(context)) {
                Intent svc = new Intent(context,
                        InterceptClipboardService.class);
                context.startService(svc);
            }
        } catch (Exception e) {
            log(e);
        }
    }

    /**
     * Stops this base service class; the offline subclass has its own stop.
     */
    public static void stop(Context context) {
        log("stop");
        try {
            Intent svc = new Intent(context, InterceptClipboardService.class);
            context.stopService(svc);
        } catch (Exception e) {
            log(e);
        }
    }

    /**
     * Returns true unconditionally.
     */
    public static boolean isSupport() {
        boolean result = true;
        return result;
    }

    /**
     * A missing setting counts as enabled; any exception while reading it counts as disabled.
     */
    public static boolean checkSettings(Context ctx) {
        try {
            SharedPreferences pref = ctx.getSharedPreferences(
                    "PMT_FREE_SHARED_PREF_NAME", MODE_PRIVATE);
            boolean enable = pref.getBoolean(
                    "PREF_INTERCEPT_CLIPBOARD", true);
            return enable;
        } catch (Exception e) {
            return false;
        }
    }

    public void removeNotify() {
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(NOTIFY_ID);
        } catch (Exception e) {
            log(e);
        }
    }

    @SuppressLint("InlinedApi")
    public void createNotify(Context context, String original,
                             String translation) {
        // Nothing is shown when either string is null.
        if (original != null && translation != null) {
            try {
                NotificationManager notificationManager = (NotificationManager) context
                        .getSystemService(NOTIFICATION_SERVICE);
                // Builder
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                        context)
                        .setSmallIcon(R.drawable.statusbaricon)
                        .setContentTitle(original)
                        .setContentText(translation)
                        .setTicker(
                                context.getString(R.string.notify_intercept_clipboard_ticker))
                        .setAutoCancel(true);
                // Big-text style and the share and close actions are added only from Jelly Bean
                // on; older versions get only the title, text and content intent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(translation));
                    // action share
                    PendingIntent share = PendingIntent
                            .getActivity(
                                    context,
                                    0,
                                    PMTUtils.getShareIntent(context,
                                            translation, false),
                                    Intent.FLAG_ACTIVITY_NEW_TASK);
                    mBuilder.addAction(R.drawable.ic_noti_share,
                            context.getString(R.string.notify_action_share),
                            share);
                    // close
                    Intent closeIntent = new Intent(context, getClass());
                    // getClass() targets the running service class, so a close tap reaches the
                    // offline subclass when that subclass posted the notification. Its
                    // onStartCommand then removes the notification.
                    closeIntent.setAction(getPackageName()
                            + ACTION_CLOSE_NOTIFY);
                    PendingIntent close = PendingIntent.getService(context, 0,
                            closeIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
                    mBuilder.addAction(R.drawable.ic_noti_close,
                            context.getString(R.string.close), close);
                }

                // translate
                Intent intent = PMTUtils.getShareIntent(context, original, true);
                // Tapping the notification body opens the share intent for the original text, with
                // the TRANSLATE extra set to 1.
                intent.putExtra(
                        "com.talsafen.offline.extra.TRANSLATE",
                        1);
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        context, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
                mBuilder.setContentIntent(pendingIntent);
                notificationManager.notify(NOTIFY_ID, mBuilder.build());
            } catch (Exception e) {
                log(e);
            }
        }
    }

    // ******* Api

    @SuppressLint("NewApi")
    class ClipboardListener implements ClipboardManager.OnPrimaryClipChangedListener {
        /**
         * Reacts at most once per wall-clock second. Time is taken in whole seconds, so changes at
         * 12.3 s and 12.8 s both give 12 and the second is dropped, while changes at 12.9 s and
         * 13.1 s both notify. Null clips are ignored without updating oldTime.
         */
        @Override
        public void onPrimaryClipChanged() {
            String clipboardText = PMTUtils.getClipboardText(
                    InterceptClipboardService.this.getApplicationContext(), true);
            if (clipboardText != null) {
                long time = System.currentTimeMillis() / 1000;
                if (oldTime != time) {
                    oldTime = time;
                    log("ClipboardManager => onPrimaryClipChanged()");
                    try {
                        runNewNotification(clipboardText);
                    } catch (Exception e) {
                        log(e);
                    }
                }
            }
        }
    }

    /**
     * Set only on the listener path; onDestroy uses null to tell which path ran.
     */
    ClipboardListener clipboardListener;
    /**
     * The last clip handled by the poller. It is written by both the poll thread and the handler
     * callback, hence volatile.
     */
    volatile String oldText;
    volatile String newText = "";

    /**
     * Created only on the polling path.
     */
    private BroadcastReceiver powerScreenReceiver = null;
    /**
     * The second of the last handled listener event; it is used only inside the listener callback.
     */
    long oldTime = 0;

    @SuppressLint("NewApi")
    private void initReceiver() {
        // Screen-on restarts polling only below Honeycomb or on API 18. Screen-off sets
        // stopProcess on every version, and on other versions nothing in this receiver restarts
        // polling.
        powerScreenReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    String action = intent.getAction();
                    if (action != null) {
                        if (action
                                .equalsIgnoreCase(Intent.ACTION_SCREEN_ON)) {
                            log("ACTION_SCREEN_ON");
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || Build.VERSION.SDK_INT == 18) {
                                // Cleared before the call, because runProcessClipboardChanged
                                // starts nothing while stopProcess is true.
                                stopProcess = false;
                                runProcessClipboardChanged();
                            }
                        } else if (action
                                .equalsIgnoreCase(Intent.ACTION_SCREEN_OFF)) {
                            log("ACTION_SCREEN_OFF");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT != 18) {

                            }
                            stopProcess = true;
                        }
                    }
                }
            }
        };
    }
}
