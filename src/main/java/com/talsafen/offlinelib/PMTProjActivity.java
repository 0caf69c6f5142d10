/*
 * Main offline translator activity that configures the shared base activity: the drawer menu
 * contents, titles matching each drawer page, the private preferences store, and checks for data
 * storage, phrase book and OCR content. After a license check licenseAllow sets static feature
 * flags on helper classes, runs Init and registers a receiver for content install and uninstall
 * broadcasts; onDestroy unregisters it. The receiver re-registers push channels and rebuilds the
 * translator and dialog pages whenever language content changes. Title text is used as state:
 * updateTitle sets it and getActiveCommandId reads it back to find the current drawer entry.
 */
package com.talsafen.offlinelib;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.talsafen.content.ContentActivity;
import com.talsafen.content.engine.LanguagePackHelper;
import com.talsafen.content.services.ContentInstallerService;
import com.talsafen.offlinelib.tutorial.TutorialActivity;
import com.talsafen.promtservicelib.DataLocationManager;
import com.talsafen.promtservicelib.IPromtConnector;
import com.talsafen.promtservicelib.PMTActivityHelper;
import com.talsafen.promtservicelib.PMTNetUtils;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.PromtServiceException;
import com.talsafen.promtservicelib.phrasebook.PhraseBookHelper;
import com.talsafen.services.ClipboardTranslator;
import com.talsafen.services.ClipboardTranslatorOffline;

import java.util.ArrayList;

public class PMTProjActivity extends PMTProjActivityBase {
    public static final String PREF_INSTALL_ALL_DIALOG = "PREF_INSTALL_ALL_DIALOG";
    /**
     * Same PMT_FREE_SHARED_PREF_NAME file that PMTPreferences writes; assigned in onCreate, so it
     * is null before then.
     */
    public SharedPreferences prefsUser;
    /**
     * Assigned only in licenseAllow, so it stays null if that never runs, and onDestroy then skips
     * unregistering.
     */
    MyBroadcastReceiver myReceiver = null;

    /**
     * Builds the drawer in display order; the list always has nine entries, with the eighth chosen
     * by HelpFragment.isHelpAvailable: HELP_FEEDBACK when help exists, otherwise FEEDBACK.
     */
    @Override
    protected DRAWER_MENU_CMD[] createMenuItems() {
        ArrayList<DRAWER_MENU_CMD> a = new ArrayList<DRAWER_MENU_CMD>();
        a.add(DRAWER_MENU_CMD.TRANSLATOR);
        a.add(DRAWER_MENU_CMD.DIALOG);
        a.add(DRAWER_MENU_CMD.PHRASEBOOK);
        a.add(DRAWER_MENU_CMD.HISTORY);
        a.add(DRAWER_MENU_CMD.SPACE);
        a.add(DRAWER_MENU_CMD.PURCHASE);
        a.add(DRAWER_MENU_CMD.SETTINGS);
        if (HelpFragment.isHelpAvailable(this))
            a.add(DRAWER_MENU_CMD.HELP_FEEDBACK);
        else
            a.add(DRAWER_MENU_CMD.FEEDBACK);
        a.add(DRAWER_MENU_CMD.ABOUT);
        return a.toArray(new DRAWER_MENU_CMD[a.size()]);
    }

    /**
     * Needs prefsUser from onCreate. On the first call the flag is 0, so it is set to 1 and update
     * checking is turned off, which keeps checkUpdates from running; later calls skip this block.
     * The connector comes from the application object.
     */
    @Override
    public IPromtConnector createConnector() throws PromtServiceException {
        if (prefsUser.getInt(PREF_INSTALL_ALL_DIALOG, 0) == 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
            prefsUser.edit().putInt(PREF_INSTALL_ALL_DIALOG, 1).commit();
            setNeedUpdate(false);
        }
        return ((PMTApplication) getApplication()).getConnector(this);
    }

    /**
     * True only when data is set to external storage and no external SD card is present, the
     * opposite sense of the overload below.
     */
    @Override
    public boolean checkDataLocation() {
        return DataLocationManager.getDataLocation(this) == DataLocationManager.DataLocation.LocationExternal && !DataLocationManager.isExternalSDCardExist(this);
    }

    /**
     * Returns false and shows a blocking dialog when external storage is selected but absent;
     * otherwise returns true and shows nothing.
     */
    @Override
    public boolean checkDataLocation(final DialogInterface.OnClickListener listener) {
        if (DataLocationManager.getDataLocation(this) == DataLocationManager.DataLocation.LocationExternal && !DataLocationManager.isExternalSDCardExist(this)) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.external_storage_unavailable)
                    .setCancelable(false).setPositiveButton(R.string.retry, null)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            finish();
                        }
                    });
            final AlertDialog dlg = builder.create();
            // The positive button's click handler is attached in onShow because the button exists
            // only once the dialog is shown; a handler set this way replaces the dialog's
            // automatic dismiss.
            dlg.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Retry relaunches the package's launch activity with CLEAR_TOP after
                            // finishing this one, so the whole storage check runs again from
                            // scratch.
                            Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            finish();
                            startActivity(mStartActivity);
                        }
                    });
                }
            });
            dlg.show();
            return false;
        }
        return true;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Exceptions from unregistering, such as a receiver that was never registered, are ignored
        // so destruction always completes.
        try {
            if (myReceiver != null)
                unregisterReceiver(myReceiver);
        } catch (Exception exc) {

        }
    }

    @Override
    protected boolean isDeveloperVersion() {
        return false;
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Mode 0 is Context.MODE_PRIVATE.
        prefsUser = getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", 0);
        PMTUtils.getExternalFilesDir2(this);

    }

    @Override
    protected void onStartPreferences() {
        // The request code lets the base class recognise the result when the settings screen
        // closes.
        startActivityForResult(new Intent(this, PMTPreferences.class), START_PREFERENCE_REQUEST_CODE);
    }

    @SuppressLint("NewApi")
    @Override
    public void invalidateOptionsMenu() {
        // Calls through to the framework only on API 11 and above.
        if (PMTUtils.isAPI11plus())
            super.invalidateOptionsMenu();
    }

    @Override
    protected DRAWER_MENU_CMD getActiveCommandId() {
        // Works out the active page by comparing the current title with known resource strings,
        // the same ones updateTitle sets. For example, after updateTitle(HISTORY) the title equals
        // history_title and HISTORY is returned; any unmatched title, including the feedback and
        // help titles, yields TRANSLATOR.
        String title = getTitle().toString();
        return title.compareTo(getResources().getText(R.string.app_name_big).toString()) == 0 ? DRAWER_MENU_CMD.TRANSLATOR :
                title.compareTo(getResources().getText(R.string.phrase_book_title).toString()) == 0 ? DRAWER_MENU_CMD.PHRASEBOOK :
                        title.compareTo(getResources().getText(R.string.history_title).toString()) == 0 ? DRAWER_MENU_CMD.HISTORY :
                                title.compareTo(getResources().getText(R.string.dialog_translator_title).toString()) == 0 ? DRAWER_MENU_CMD.DIALOG :
                                        DRAWER_MENU_CMD.TRANSLATOR;
    }

    @Override
    protected void updateTitle(DRAWER_MENU_CMD cmd) {
        // SPACE, PURCHASE, SETTINGS and ABOUT match no case, so the title and subtitle are left as
        // they were.
        switch (cmd) {
            case TRANSLATOR:
                setTitle(R.string.app_name_big);
                setSubtitle(0);
                break;
            case PHRASEBOOK:
                setTitle(R.string.phrase_book_title);
                setSubtitle(0);
                break;
            case HISTORY:
                setTitle(R.string.history_title);
                setSubtitle(0);
                break;
            case FEEDBACK:
                setTitle(R.string.feedback_title);
                setSubtitle(0);
                break;
            case HELP_FEEDBACK:
                setTitle(R.string.help_title);
                setSubtitle(0);
                break;
            case DIALOG:
                setTitle(R.string.dialog_translator_title);
                setSubtitle(0);
                break;
        }
    }

    @Override
    protected void setSubtitle(int res) {
        // A resource id of 0 clears the subtitle by setting an empty string rather than loading a
        // resource.
        String title = (res != 0) ? getString(res) : "";
        getSupportActionBar().setSubtitle(title);
    }

    @Override
    public boolean isDirAutoDetectSupported() {
        return false;
    }

    /**
     * Sets static switches on shared helper classes before Init, so initialization sees them. The
     * receiver is registered only after Init, so install and uninstall broadcasts that rebuild
     * pages are handled only once initialization has run.
     */
    protected void licenseAllow(final Bundle savedInstanceState) {
        PMTActivityHelper.SHARETEXT_ENABLE = true;
        PMTActivityHelper.SHARETEXT_NOICON = true;
        PMTActivityHelper.CLIPBOARD_ENABLE = false;
        PMTActivityHelper.LINK_ED_VISIBLE = false;
        PMTActivityHelper.SPEAKER_ENABLE = false;
        PMTActivityHelper.SHOW_RESULT_HEADER = false;
        PMTNetUtils.OPEN_URL_DEFAULT_BROWSER = false;
        PhraseBookHelper.setIsFreeVersion(false);
        PhraseBookHelper.setShowInstallDialog(false);

        Init(savedInstanceState);
        try {
            IntentFilter intentFilter = new IntentFilter();

            intentFilter.addAction(ContentInstallerService.ACTION_INSTALLED);
            intentFilter.addAction(ContentInstallerService.ACTION_UNINSTALLED);
            myReceiver = new MyBroadcastReceiver();
            registerReceiver(myReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void checkUpdates() {
        // The flag is cleared by the first createConnector call, so on that run no language pack
        // check is started.
        if (this.getNeeedUpdate()) {
            LanguagePackHelper.startCheckNewLangPack(this, false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected boolean isNeedInitDlg() {
        return OfflineConnector.isNeedInitDlg(this);
    }

    @Override
    public int getMaxHisoryItems() {
        // Upper bound on history entries, used by the base class.
        return 1000;
    }

    @Override
    protected boolean checkPhraseBook() {
        // With no phrase book installed, the content screen is opened for the current source and
        // target language ids and false is returned so the caller does not proceed.
        if (!PhraseBookHelper.hasInstalledPhraseBook(this)) {
            ContentActivity.start(this, getTransSourceLID().Id(), getTransTargetLID().Id());
            return false;
        }
        return true;
    }

    @Override
    public ClipboardTranslator createClipboardTranslator() {
        return new ClipboardTranslatorOffline();
    }

    @Override
    public void installOcrDataActivity() {
        // Confirming opens the content screen for the current language pair; the confirm action
        // sits on the negative button and cancel on the neutral one.
        new AlertDialog.Builder(this).setMessage(R.string.ocr_install_data_msg).setCancelable(true).setNeutralButton(R.string.cancel, null).setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                ContentActivity.start(PMTProjActivity.this, getTransSourceLID().Id(), getTransTargetLID().Id());
            }
        }).show();
    }

    @Override
    protected void startTutorial() {
        // The tutorial is launched for a result with the permission-check request code, and only
        // when TutorialActivity reports it is still needed.
        if (TutorialActivity.isNeedTutorial(this)) {
            Intent intent = new Intent(this, TutorialActivity.class);
            startActivityForResult(intent, TutorialActivity.TUTORIAL_CHECK_PERMISSION);
        }
    }

    /**
     * Listens for content installer actions; null intents, null actions and other actions are
     * ignored.
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {
        public MyBroadcastReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction;
            if (intent != null) {
                intentAction = intent.getAction();
                if (intentAction != null) {
                    if (intentAction.equals(ContentInstallerService.ACTION_INSTALLED)
                            || intentAction.equals(ContentInstallerService.ACTION_UNINSTALLED)) {
                        // After language content is added or removed, push channel registration is
                        // refreshed and the translator and dialog pages are rebuilt so they
                        // reflect the installed packs.
                        LanguagePackHelper.registerPushChannels(context);
                        InitTranslatorPage();
                        updateDialogPage();
                    }
                }

            }
        }
    }

    public class SdCardRemovedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
