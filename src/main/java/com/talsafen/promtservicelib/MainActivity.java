/*
 * Base activity that watches connectivity broadcasts and, on each connect, decides whether to
 * enter a traffic-saving mode while the device is roaming. onCreate registers a receiver that
 * calls changeNetwork. changeNetwork compares the current link with hasConnection and calls
 * networkConnected or onNetworkDisconnect. networkConnected either goes through the roaming dialog
 * or calls setEconomyTraffic directly, which reports online state to Tracker and, in saving mode,
 * broadcasts MINIMIZE_TRAFFIC_ACTION and stops phrase-book installs. The saved preference and the
 * current mode are static fields shared by every instance; static helpers also build the about
 * dialog and read or write the preference.
 */
package com.talsafen.promtservicelib;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.talsafen.analytics.Tracker;
import com.talsafen.promtservicelib.phrasebook.PhraseBookHelper;
import com.talsafen.promtservicelib.phrasebook.PhraseBookInstallerService;
import com.talsafen.test.EmulationRoaming;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {
    protected BroadcastReceiver mNetworkStateIntentReceiver;

    protected boolean isActivityVisible;

    /**
     * Cached copy of the traffic-saving preference, shared across activities; only the private
     * setter changes it, and both SharedPreferences helpers below go through that setter.
     */
    private static boolean prefMinimizeTraffic = false;
    public static final String MINIMIZE_TRAFFIC_ACTION = "com.talsafen.promtservicelib.MINIMIZE_TRAFFIC_ACTION";

    public static final int START_PREFERENCE_REQUEST_CODE = 259;

    public static boolean getPrefMinimizeTraffic() {
        return prefMinimizeTraffic;
    }

    private static void setPrefMinimizeTraffic(boolean isPref) {
        prefMinimizeTraffic = isPref;
    }

    /**
     * Last mode state, written by setEconomyTraffic and recomputed by isMinimizeTrafficMode.
     */
    private static boolean minimizeTrafficMode = false;

    /**
     * Recomputes the mode as preference AND roaming; if the roaming check throws, the exception is
     * swallowed and the previously stored value is returned unchanged.
     */
    public static boolean isMinimizeTrafficMode(Context context) {
        try {
            minimizeTrafficMode = getPrefMinimizeTraffic() && PMTNetUtils.isRoaming(context);
        } catch (Exception ex) {
        }
        return minimizeTrafficMode;
    }


    /**
     * Runs for each connectivity broadcast. The first call after onCreate always runs
     * networkConnected without checking the link and leaves hasConnection as seeded in onCreate.
     * Later calls act only on a change: for example, hasConnection true and now disconnected runs
     * onNetworkDisconnect, while a repeated disconnected broadcast does nothing.
     */
    public void changeNetwork() {
        if (isFirstConnection) {
            networkConnected();
            isFirstConnection = false;
        } else {
            boolean isNetworkConnected = PMTNetUtils.isNetworkConnected(this);
            if (isNetworkConnected && !hasConnection) {
                networkConnected();
            } else if (!isNetworkConnected && hasConnection) {
                onNetworkDisconnect();
            }
            // Recorded after acting, so the next broadcast compares against this state.
            hasConnection = isNetworkConnected;
        }
    }

    /**
     * True from onCreate until the first broadcast is handled; networkConnected_PMTProjActivity
     * also returns early while it is set.
     */
    protected boolean isFirstConnection;

    public boolean hasConnection = false;

    /**
     * When roaming, the dialog logic picks the mode; otherwise saving mode is turned off, which
     * then reports online or offline according to the actual link.
     */
    protected void networkConnected() {
        if (PMTNetUtils.isRoaming(this)) {
            onShowRoamingDialog();
        } else {
            setEconomyTraffic(false);
        }
    }

    /**
     * Stores the mode, then reports connectivity. Only with flag false and a live link does
     * onNetworkConnect run. With flag false and no link, or with flag true, onNetworkDisconnect
     * runs, so saving mode is reported to Tracker as offline. With flag true, onMinimizeTraffic
     * runs first.
     */
    protected void setEconomyTraffic(boolean flag) {
        minimizeTrafficMode = flag;
        if (!flag) {
            if (PMTNetUtils.isNetworkConnected(this)) {
                onNetworkConnect();
                return;
            }
        } else {
            onMinimizeTraffic();
        }

        onNetworkDisconnect();
    }

    /**
     * Tells other components to cut traffic through the broadcast, then stops any phrase-book
     * install that is running.
     */
    protected void onMinimizeTraffic() {
        sendBroadcast(new Intent(MINIMIZE_TRAFFIC_ACTION));
        stopUpdatePhraseBook(this);
    }

    /**
     * Static so it can be called without an activity; does nothing for a null context or when no
     * phrase-book install is in progress.
     */
    public static void stopUpdatePhraseBook(Context context) {
        if (context != null) {
            if (PhraseBookHelper.hasInstallingPhraseBook()) {
                context.sendBroadcast(new Intent(PhraseBookInstallerService.ACTION_STOP));
            }
        }
    }

    /**
     * Starts the server check only once, guarded by the helper's flag, and schedules
     * runShowUpdatePhraseBook 15 seconds later on the decor view so the check has time to load the
     * server list; exceptions are printed and otherwise ignored.
     */
    public void checkUpdatePhraseBook() {
        try {
            if (!PhraseBookHelper.isCheckUpdatePhraseBook()) {
                PhraseBookHelper.runCheckForNewPhraseBook(this, null);
                getWindow().getDecorView().postDelayed(runShowUpdatePhraseBook, 15000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the update message only if, at run time, saving mode is off, the server list is loaded
     * and the activity is not finishing; any exception is swallowed.
     */
    Runnable runShowUpdatePhraseBook = new Runnable() {
        @Override
        public void run() {
            try {
                if (!isMinimizeTrafficMode(MainActivity.this)) {
                    if (PhraseBookHelper.getServerPhraseBooks() != null) {
                        if (!isFinishing()) {
                            PhraseBookHelper.showUpdatePhraseBookMessage(MainActivity.this);
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With an action bar, sets the subtitle and the up arrow, which opens the about dialog in
        // onOptionsItemSelected. Without one, removes the title bar, which has to be requested
        // before content is set.
        if (PMTUtils.hasActionBar()) {
            try {
                final ActionBar actionBar = getActionBar();
                actionBar.setSubtitle(R.string.app_name_small);
                actionBar.setDisplayHomeAsUpEnabled(true);
            } catch (Exception e) {
            }
        } else {
            try {
                requestWindowFeature(Window.FEATURE_NO_TITLE);
            } catch (Exception e) {
            }
        }


        // State is seeded before registering. CONNECTIVITY_ACTION is a sticky broadcast, so
        // registration usually delivers it at once, and that first delivery goes through the
        // isFirstConnection branch.
        isFirstConnection = true;
        hasConnection = PMTNetUtils.isNetworkConnected(this);
        mNetworkStateIntentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    changeNetwork();
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkStateIntentReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        try {
            // Exceptions are swallowed, such as IllegalArgumentException if the receiver is not
            // registered.
            unregisterReceiver(mNetworkStateIntentReceiver);
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // isActivityVisible gates the roaming dialog, so the dialog is not shown while the
        // activity is paused.
        isActivityVisible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActivityVisible = false;
    }

    /**
     * Reports a roaming event to Tracker; with eventFlag true it also hides the roaming emulation.
     * Exceptions are swallowed.
     */
    public void onRoaming(boolean eventFlag) {
        try {
            Tracker.eventRoaming(true);

            if (eventFlag) {
                EmulationRoaming.hide();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * If the preference is on, saving mode is set at once. If the static Dialogs flag shows the
     * dialog was already opened, saving mode is turned off. Otherwise the dialog appears only
     * while the activity is visible; when it is not visible, nothing changes. Yes enables saving
     * mode and calls onClickYesRoamingDialog, No disables it, and the dialog cannot be cancelled,
     * so one of the two buttons decides.
     */
    protected void onShowRoamingDialog() {
        if (!getPrefMinimizeTraffic()) {
            if (!Dialogs.isShowRoamingDlg) {
                if (isActivityVisible) {
                    // Set before showing, so later connects skip the dialog and take the no-saving
                    // branch.
                    Dialogs.isShowRoamingDlg = true;
                    new AlertDialog.Builder(this).setMessage(R.string.roaming_alert2).setTitle(getApplicationInfo().labelRes)
                            .setIcon(getApplicationInfo().icon).setCancelable(false).setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    setEconomyTraffic(true);
                                    onClickYesRoamingDialog();
                                }
                            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            setEconomyTraffic(false);
                        }
                    }).show();
                }
            } else {
                setEconomyTraffic(false);
            }
        } else {
            setEconomyTraffic(true);
        }
    }

    /**
     * Subclass hook run after Yes has enabled saving mode; empty here.
     */
    public void onClickYesRoamingDialog() {
    }

    /**
     * Overridable; the base versions of both connect hooks only report online state to Tracker.
     */
    protected void onNetworkConnect() {
        Tracker.setOnlineMode(true);
    }

    protected void onNetworkDisconnect() {
        Tracker.setOnlineMode(false);
    }


    /**
     * Static, cancellable one-button notice that a function is off while roaming; exceptions from
     * building or showing the dialog are swallowed.
     */
    public static void alertEconomyTrafficDialog(Context context) {
        try {
            new AlertDialog.Builder(context).setMessage(R.string.pb_off_func_on_roaming_text).setTitle(context.getApplicationInfo().labelRes)
                    .setIcon(context.getApplicationInfo().icon).setCancelable(true).setPositiveButton(R.string.ok, null).show();
        } catch (Exception ex) {
        }
    }


    /**
     * Non-cancellable dialog with a caller-chosen message. The positive button opens preferences
     * through onStartPreferences, the neutral button just closes, and the negative button
     * (labelled yes) posts runOK to the UI thread.
     */
    public void alertEconomyTrafficDialogTwo(Context context, int message, final Runnable runOK) {
        try {
            new AlertDialog.Builder(context).setMessage(message).setTitle(context.getApplicationInfo().labelRes)
                    .setIcon(context.getApplicationInfo().icon).setCancelable(false).setPositiveButton(R.string.pref_dialog_title,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            onStartPreferences();
                        }
                    }).setNeutralButton(R.string.no, null).setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    runOnUiThread(runOK);
                }
            }).show();
        } catch (Exception ex) {
        }
    }

    /**
     * Subclass hook; empty here, so the preferences button only closes the dialog.
     */
    protected void onStartPreferences() {
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    /**
     * Builds the about dialog from the about layout. The version line comes from the package
     * versionName. License and privacy texts are rendered as HTML with clickable links and hidden
     * when empty. The contact line is formatted from app_send_message. The link row is filled only
     * when id_loc is en or ru; otherwise its views keep their layout visibility. A missing package
     * is ignored silently, other runtime errors are printed, and in either case no dialog appears.
     */
    public static void showAbout(Context context, DialogInterface.OnDismissListener onDismissListener) {
        try {

            try {

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v = inflater.inflate(R.layout.about, null);


                TextView tvVer = (TextView) v.findViewById(R.id.tvVer);
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                tvVer.setText(context.getString(R.string.app_ver_string) + " " + packageInfo.versionName);


                TextView tvLicense = (TextView) v.findViewById(R.id.tvLicense);
                String tmpLicenseMessage = context.getString(R.string.app_license_message);
                if (tmpLicenseMessage != null && !tmpLicenseMessage.isEmpty()) {
                    tvLicense.setMovementMethod(LinkMovementMethod.getInstance());
                    tvLicense.setText(Html.fromHtml(tmpLicenseMessage));
                    tvLicense.setVisibility(View.VISIBLE);
                } else {
                    tvLicense.setVisibility(View.GONE);
                }


                TextView tvPrivacyPolicy = (TextView) v.findViewById(R.id.tvPrivacyPolicy);
                String tmpPrivacyPolicyMessage = context.getString(R.string.app_privacy_policy_message);
                if (tmpPrivacyPolicyMessage != null && !tmpPrivacyPolicyMessage.isEmpty()) {
                    tvPrivacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
                    tvPrivacyPolicy.setText(Html.fromHtml(tmpPrivacyPolicyMessage));
                    tvPrivacyPolicy.setVisibility(View.VISIBLE);
                } else {
                    tvPrivacyPolicy.setVisibility(View.GONE);
                }

                TextView tvEmail = (TextView) v.findViewById(R.id.tvEmail);
                tvEmail.setMovementMethod(LinkMovementMethod.getInstance());

                // app_send_message is a format string that takes the app name and then the version
                // name.
                String reportemail = context.getString(R.string.app_name);
                tvEmail.setText(Html.fromHtml(String.format(context.getString(R.string.app_send_message), reportemail,
                        packageInfo.versionName)));

                String tmpPromtLinkCaption = context.getResources().getString(R.string.promt_link_caption);
                String tmpPromtLink = context.getResources().getString(R.string.promt_link);

                TextView tvPromtLinkCaption = (TextView) v.findViewById(R.id.tvPromtLinkCaption);
                TextView tvPromtLink = (TextView) v.findViewById(R.id.tvPromtLink);

                String keyLang = context.getResources().getString(R.string.id_loc);
                if (keyLang.equalsIgnoreCase("en") || keyLang.equalsIgnoreCase("ru")) {

                    if (tmpPromtLink != null && !tmpPromtLink.isEmpty() && tmpPromtLinkCaption != null && !tmpPromtLinkCaption.isEmpty()) {
                        tvPromtLink.setVisibility(View.VISIBLE);
                        tvPromtLinkCaption.setVisibility(View.VISIBLE);
                        tvPromtLink.setMovementMethod(LinkMovementMethod.getInstance());
                        tvPromtLink.setText(Html.fromHtml(tmpPromtLink));
                        tvPromtLinkCaption.setText(tmpPromtLinkCaption);
                    } else {
                        tvPromtLink.setVisibility(View.GONE);
                        tvPromtLinkCaption.setVisibility(View.GONE);
                    }
                }


                // The caller's dismiss listener runs however the dialog closes, whether by the OK
                // button or otherwise.
                new AlertDialog.Builder(context).setView(v).setTitle(R.string.about_title)
                        .setIcon(context.getApplicationInfo().icon).setOnDismissListener(onDismissListener).setPositiveButton(
                        R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).show();
            } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }


    /**
     * Same content as showAbout but without the link row or a dismiss listener, and built with the
     * framework AlertDialog instead of the support one.
     */
    public static void showAbout_oldgui(Context context) {
        try {

            try {

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v = inflater.inflate(R.layout.about, null);

                TextView tvVer = (TextView) v.findViewById(R.id.tvVer);
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                tvVer.setText(context.getString(R.string.app_ver_string) + " " + packageInfo.versionName);


                TextView tvLicense = (TextView) v.findViewById(R.id.tvLicense);

                String tmpLicenseMessage = context.getString(R.string.app_license_message);
                if (tmpLicenseMessage != null && !tmpLicenseMessage.isEmpty()) {
                    tvLicense.setMovementMethod(LinkMovementMethod.getInstance());
                    tvLicense.setText(Html.fromHtml(tmpLicenseMessage));
                    tvLicense.setVisibility(View.VISIBLE);
                } else {
                    tvLicense.setVisibility(View.GONE);
                }

                TextView tvPrivacyPolicy = (TextView) v.findViewById(R.id.tvPrivacyPolicy);
                String tmpPrivacyPolicyMessage = context.getString(R.string.app_privacy_policy_message);

                if (tmpPrivacyPolicyMessage != null && !tmpPrivacyPolicyMessage.isEmpty()) {
                    tvPrivacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
                    tvPrivacyPolicy.setText(Html.fromHtml(tmpPrivacyPolicyMessage));
                    tvPrivacyPolicy.setVisibility(View.VISIBLE);
                } else {
                    tvPrivacyPolicy.setVisibility(View.GONE);
                }


                TextView tvEmail = (TextView) v.findViewById(R.id.tvEmail);
                tvEmail.setMovementMethod(LinkMovementMethod.getInstance());

                String reportemail = context.getString(R.string.app_name);

                tvEmail.setText(Html.fromHtml(String.format(context.getString(R.string.app_send_message), reportemail,
                        packageInfo.versionName)));


                new android.app.AlertDialog.Builder(context).setView(v).setTitle(R.string.about_title).setIcon(
                        context.getApplicationInfo().icon).setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).show();
            } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * The home/up item opens the about dialog with a no-op dismiss listener and consumes the
     * event; other items go to the superclass. If showing fails, the exception is swallowed and
     * true is still returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        try {
            switch (item.getItemId()) {
                case android.R.id.home: {
                    showAbout(this, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });
                }
                break;

                default: {
                    return super.onOptionsItemSelected(item);
                }
            }
        } catch (Exception ex) {
        }
        return true;
    }

    public boolean isTablet() {
        return PMTUtils.isTablet(this);
    }

    /**
     * Reads orientation from the current configuration; landscape, square or undefined orientation
     * gives false.
     */
    public boolean isPortrait() {
        Resources resources = getResources();
        Configuration con = resources.getConfiguration();
        return (con.orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    /**
     * Compares three-letter ISO codes, so any Russian locale variant, such as ru_RU or ru_UA,
     * matches.
     */
    public boolean isLangRussian() {
        return Locale.getDefault().getISO3Language().equals(new Locale("ru").getISO3Language());
    }

    /**
     * Rebuilds the options menu only when an action bar is present.
     */
    protected void InvalidateOptionsMenu() {
        if (PMTUtils.hasActionBar()) {
            invalidateOptionsMenu();
        }
    }

    /**
     * Reads the preference from sp, defaulting to false when it is missing or the read throws, and
     * caches it in the static field before returning it; this refreshes what
     * getPrefMinimizeTraffic() returns.
     */
    public static boolean getPrefMinimizeTraffic(SharedPreferences sp, String key) {
        boolean bl = false;

        try {
            bl = sp.getBoolean(key, false);
        } catch (Exception ex) {
        }

        setPrefMinimizeTraffic(bl);

        return prefMinimizeTraffic;
    }

    /**
     * Updates the cache first, then writes synchronously with commit and logs the change. If the
     * write throws, the cache keeps the new value and the event is not logged.
     */
    public static void setPrefMinimizeTraffic(SharedPreferences sp, String key, boolean flag) {
        try {
            setPrefMinimizeTraffic(flag);
            sp.edit().putBoolean(key, flag).commit();
            Tracker.eventPrefMinimizeTrafficOnRoaming(flag);
        } catch (Exception ex) {
        }
    }

    /**
     * Resets debug roaming, then either reports roaming or sets debug roaming from
     * EmulationRoaming.ENABLE. On the first connection it stops there. Later, a timer runs after 5
     * seconds and re-initialises the app through activityHelper when connector is null.
     */
    public void networkConnected_PMTProjActivity(final IPromtConnector connector, final PMTActivityHelper activityHelper) {
        PMTNetUtils.setDebugRoaming(false);

        if (PMTNetUtils.isRoaming(this)) {
            onRoaming(true);
        } else {
            PMTNetUtils.setDebugRoaming(EmulationRoaming.ENABLE);
        }

        if (isFirstConnection) {
            return;
        }

        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                try {
                    if (connector == null) {
                        activityHelper.initApp(false, true);
                    }

                    // Cancelling inside the task ends the timer's background thread, which would
                    // otherwise stay alive after this one-shot run.
                    timer.cancel();
                    timer.purge();
                } catch (Exception ex) {
                }
            }
        }, 5000);
    }
}
