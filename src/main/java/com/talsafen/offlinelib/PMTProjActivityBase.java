/*
 * Hosts the translator, dialog, phrasebook, history and help screens as fragments in one content
 * frame of a drawer-menu activity, and swaps them as drawer commands arrive. Commands come from
 * drawer clicks, the launch intent's action, a push "action" extra, or the push-action broadcast.
 * Each is turned into an index into the subclass's command array and dispatched by
 * onDrawerMenuItemClick(int, Intent), which either starts a fragment or opens another activity or
 * dialog. The class also watches connectivity through a broadcast receiver to drive roaming and
 * traffic-saving hooks, requests storage, camera and SMS permissions at runtime, and routes speech
 * and OCR results back to the translator fragment. Subclasses supply the connector, the menu
 * items, title updates and the hooks that are empty here.
 */
package com.talsafen.offlinelib;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import com.facebook.c;
import com.talsafen.analytics.Tracker;
import com.talsafen.content.ContentActivity;
import com.talsafen.drawermenu.DrawerMenuActivity;
import com.talsafen.drawermenu.MySimpleAdapter;
import com.talsafen.ocr.content.OcrContentManager;
import com.talsafen.offlinelib.dialog_translator.DialogTranslatorFragment;
import com.talsafen.offlinelib.phrasebook.PBFragment;
import com.talsafen.offlinelib.tutorial.TutorialActivity;
import com.talsafen.promtservicelib.ActivityLifeCounter;
import com.talsafen.promtservicelib.DataLocationManager;
import com.talsafen.promtservicelib.Dialogs;
import com.talsafen.promtservicelib.IPromtConnector;
import com.talsafen.promtservicelib.MainActivity;
import com.talsafen.promtservicelib.PMTActivityHelper;
import com.talsafen.promtservicelib.PMTNetUtils;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.Pair;
import com.talsafen.promtservicelib.PhraseBookItem;
import com.talsafen.promtservicelib.PromtServiceException;
import com.talsafen.promtservicelib.Slid;
import com.talsafen.promtservicelib.phrasebook.ShowTextActivity;
import com.talsafen.push.PromtParseReceiver;
import com.talsafen.push.PromtPush;
import com.talsafen.services.ClipboardTranslator;
import com.yandex.metrica.YandexMetrica;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Subclasses must implement the abstract hooks below. The fragment fields are cached, so each
 * screen's fragment is built once and reused each time its command is chosen.
 */
public abstract class PMTProjActivityBase extends DrawerMenuActivity
{
    /**
     * Cached fragments, created lazily in startFragment. The translator is only hidden when
     * another screen opens, while the other fragments are removed from the transaction. Several
     * methods call translatorFragment without a null check, so they expect the translator screen
     * to have been started.
     */
    private TranslatorFragment      translatorFragment = null;
    private HelpFragment            helpFragment = null;
    private PagedHistoryFragment    historyFragment = null;
    private PBFragment 		        phrasebookFragment = null;
    private DialogTranslatorFragment dialogFragment = null;
    /**
     * Drawer commands in display order. A command's position in this array is the item number used
     * by onDrawerMenuItemClick(int, Intent) and getCmdIndex. The field stays null until onCreate
     * fills it from createMenuItems().
     */
    private DRAWER_MENU_CMD         mCmdArrItems[] = null;
    /**
     * Intent actions checked in Init, so a launch can open the phrasebook or the dialog screen
     * directly.
     */
    protected static final String ACTION_VIEW_PHRASEBOOK = "com.talsafen.pmtappfree.action.VIEW_PHRASEBOOK";
    protected static final String ACTION_VIEW_DIALOG = "com.talsafen.pmtappfree.action.VIEW_DIALOG";

    /**
     * Request codes passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    static protected final int MY_PERMISSIONS_CAMERA = 10002;
    public static final int MY_PERMISSIONS_MIC_0 = 10010;
    public static final int MY_PERMISSIONS_MIC_1 = 10011;

    /**
     * The *_REQUEST_CODE values go to showNoPermissionDialog. They come back in onActivityResult
     * when the user returns from the app's system settings screen.
     */
    protected static final int MY_PERMISSIONS_READ_SMS = 10003;
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 10001;
    protected static final int CAMERA_PERMISSION_REQUEST_CODE = 10005;
    protected static final int SMS_PERMISSION_REQUEST_CODE = 10006;
    public static final int WES_PERMISSION_REQUEST_CODE = 10007;      // ExtWriteStorage
    public static final int MIC_PERMISSION_REQUEST_CODE = 10008;      // microphone

    /**
     * Connection state for changeNetwork. The first connectivity broadcast after onCreate is
     * always treated as a connect. After that, only changes measured against hasConnection are
     * reported.
     */
    private boolean isFirstConnection = true;
    private boolean hasConnection = false;
    /**
     * Static, so the value is shared by every instance of the activity. It is recomputed by
     * isMinimizeTrafficMode and overwritten by setEconomyTraffic.
     */
    private static boolean minimizeTrafficMode = false;

    /**
     * Stored traffic-saving preference. isMinimizeTrafficMode ANDs it with the roaming state.
     */
    private static boolean prefMinimizeTraffic = false;
    private boolean needUpdate = true;

    /**
     * Request code for the OCR camera activity started by runCameraActivity and matched in
     * onActivityResult.
     */
    private int ACTIVITY_OCR_RESULT = 0x9431;

    protected static final int START_FULLSCREEN_REQUEST_CODE = 0x121;
    protected static final int START_PREFERENCE_REQUEST_CODE = 0x103;
    /**
     * Values for buySaleApp's where argument. Each one selects which store URL resource is opened.
     */
    public static final int WHERE_CLICK_BANNER = 0;
    public static final int WHERE_AD_OFF = 1;

    /**
     * Voice recognition results that come back with RESULT_OK are handed to the translator's
     * speech result dialog.
     */
    protected static final int VOICE_RECOGNITION_REQUEST_CODE = 0x100;

    /**
     * Created lazily by setEnableRecognize and reset to null in onDestroy. isEnableRecognize reads
     * null as false.
     */
    private static AtomicBoolean enableRecognize = null;
    abstract protected boolean isDeveloperVersion();
    abstract public    IPromtConnector createConnector() throws PromtServiceException;
    abstract protected DRAWER_MENU_CMD[] createMenuItems();
    abstract protected DRAWER_MENU_CMD getActiveCommandId();
    abstract protected void updateTitle(DRAWER_MENU_CMD command);
    abstract protected void checkUpdates();
    abstract protected boolean checkPhraseBook();
    abstract public    ClipboardTranslator createClipboardTranslator();

    abstract public    boolean isDirAutoDetectSupported();
    abstract public    int getMaxHisoryItems();
    abstract protected void startTutorial();

    /**
     * Linear search by identity. Returns the first index holding cmd, or -1 when the current menu
     * lacks it. It needs mCmdArrItems, so it cannot be used before onCreate has run
     * createMenuItems().
     */
    protected int getCmdIndex(DRAWER_MENU_CMD cmd)
    {
        int retval = -1;
        for (int l = 0; l < mCmdArrItems.length; l++)
        {
            if (mCmdArrItems[l] == cmd)
            {
                retval = l;
                break;
            }
        }
        return retval;
    }

    /**
     * Returns the field itself, so callers see the same array that getCmdIndex searches.
     */
    protected DRAWER_MENU_CMD[] getCmdItems()
    {
        return mCmdArrItems;
    }

    /**
     * Sets up the drawer and the tracker, shows the current item, then applies the launch intent:
     * the phrasebook action, the dialog action (which also hides the ad), or a push "action" extra
     * whose command is "screen". Any exception is printed and swallowed, so a malformed extra does
     * not stop the activity from starting.
     */
    protected void Init(Bundle savedInstanceState)
    {
        try {
            initDrawerMenu(savedInstanceState);

            Tracker.init(3, this);

            // The current item is shown first. A phrasebook or dialog screen opened below is then
            // added over it with its own back-stack entry.
            onDrawerMenuItemClick(getCurrentItem(), getIntent());

            if (null != getIntent() && null != getIntent().getAction() && getIntent().getAction().equalsIgnoreCase(ACTION_VIEW_PHRASEBOOK)) {
                onDrawerMenuItemClick(DRAWER_MENU_CMD.PHRASEBOOK, getIntent());
                if (PMTUtils.isTablet(this)) {
                }
            } else if (null != getIntent() && null != getIntent().getAction() && getIntent().getAction().equalsIgnoreCase(ACTION_VIEW_DIALOG)) {
                onDrawerMenuItemClick(DRAWER_MENU_CMD.DIALOG, getIntent());
                if (PMTUtils.isTablet(this)) {
                }
                hideAd();
            } else if (null != getIntent().getExtras() && getIntent().getExtras().get("action") != null) {
                String strData = (String) getIntent().getExtras().getString("action");
                String strCommand = PromtPush.getActionId(strData);
                String strScreen = PromtPush.getActionUrl(strData);

                if (0 == strCommand.compareTo("screen")) {
                    DRAWER_MENU_CMD cmd = DRAWER_MENU_CMD.findCommand(strScreen);
                    // findCommand returns SPACE for a name it does not know, and SPACE is treated
                    // as "no command".
                    if (cmd != DRAWER_MENU_CMD.SPACE) {
                        // On tablets, the about, settings, purchase and feedback commands are
                        // preceded by showing the current item again.
                        if (PMTUtils.isTablet(this)) {
                            if (cmd == DRAWER_MENU_CMD.ABOUT || cmd == DRAWER_MENU_CMD.SETTINGS
                                    || cmd == DRAWER_MENU_CMD.PURCHASE || cmd == DRAWER_MENU_CMD.FEEDBACK) {
                                onDrawerMenuItemClick(getCurrentItem(), getIntent());
                            }
                        }
                        onDrawerMenuItemClick(cmd, getIntent());
                        if (PMTUtils.isTablet(this)) {
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Maps a command to its drawer index with fallbacks. FEEDBACK and HELP_FEEDBACK stand in for
     * each other, and PURCHASE falls back to OFFLINE. Example: the menu holds HELP_FEEDBACK at
     * index 4 and FEEDBACK is requested, so the first lookup gives -1, the second gives 4, and
     * item 4 is dispatched. If the index is still -1, the int overload indexes the array with -1.
     * That exception is caught and printed, and the superclass call still runs with -1.
     */
    public void        onDrawerMenuItemClick(DRAWER_MENU_CMD cmd, Intent intent )
    {
        int index = getCmdIndex(cmd);
        if (-1 == index && cmd == DRAWER_MENU_CMD.FEEDBACK)
            index = getCmdIndex(DRAWER_MENU_CMD.HELP_FEEDBACK);
        else
        if (-1 == index && cmd == DRAWER_MENU_CMD.HELP_FEEDBACK)
            index = getCmdIndex(DRAWER_MENU_CMD.FEEDBACK);
        else
        if (-1 == index && cmd == DRAWER_MENU_CMD.PURCHASE)
            index = getCmdIndex(DRAWER_MENU_CMD.OFFLINE);
        onDrawerMenuItemClick(index, intent);

    }

    /**
     * Order matters here. The tutorial starts first. Storage permission is requested here only
     * when the tutorial is not needed. mCmdArrItems is filled before anything can call
     * getCmdIndex. The connectivity and push-action receivers registered here are released in
     * onDestroy, whereas the push-message receiver follows onResume and onPause.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startTutorial();
        if(!TutorialActivity.isNeedTutorial(this)) {
            checkDynamicPermissions();
        }
        mCmdArrItems = createMenuItems();
        if ( getResources().getBoolean(R.bool.portrait_only))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        isFirstConnection = true;
        // Seeds hasConnection with the current state, so later connectivity broadcasts can detect
        // transitions.
        hasConnection = PMTNetUtils.isNetworkConnected(this);
        this.registerReceiver(this.mNetworkStateIntentReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        this.registerReceiver(this.broadcastPushActionReceiver, new IntentFilter(PromtPush.BROADCAST_PUSH_ACTION));
        PromtPush.trackAppOpened(getIntent());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the onStop call below, so the counter always gets matching start and stop
        // calls.
        ActivityLifeCounter.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityLifeCounter.onStop();
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes the drawer. Failing that, a visible phrasebook may consume it.
        // Otherwise the app returns to the translator or, if already there, finishes. Any
        // exception also finishes the activity.
        try
        {
            if (!closeDrawerMenu())
            {
                // The phrasebook is offered the press only when it exists, is not being removed
                // and is visible. back() returning true means it handled the press itself.
                if ((null == phrasebookFragment || phrasebookFragment.isRemoving() || !phrasebookFragment.isVisible())
                        || !(phrasebookFragment instanceof PBFragment) || !phrasebookFragment.back())
                {
                    int translator = getCmdIndex(DRAWER_MENU_CMD.TRANSLATOR);
                    if (getCurrentItem() != translator) {
                        onDrawerMenuItemClick(getCmdIndex(DRAWER_MENU_CMD.TRANSLATOR), null);
                    }
                    else {
                        finish();
                    }
                }
            }
        }
        catch (Exception e)
        {
            finish();
        }
    }

    private static void setPrefMinimizeTraffic(boolean minimizeTraffic) {
        prefMinimizeTraffic = minimizeTraffic;
    }

    public static boolean getPrefMinimizeTraffic() {
        return prefMinimizeTraffic;
    }

    /**
     * Recomputes the shared flag. It is true only when the preference is on and the device is
     * roaming: preference on and not roaming gives false. If the roaming check throws, the
     * previous value of the flag is returned unchanged.
     */
    public static boolean isMinimizeTrafficMode(Context context) {
        try
        {
            minimizeTrafficMode = getPrefMinimizeTraffic() && PMTNetUtils.isRoaming(context);
        }
        catch (Exception ex)
        {

        }
        return minimizeTrafficMode;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }

    /**
     * Builds the drawer adapter rows in command order. The SMS row is added only while connected
     * to a mobile network. A title id of 0 gives an empty title, 1 gives a "-" row, and any other
     * id is resolved as a string. Each row stores getCmdIndex(cmd), so clicks still map back
     * correctly when SMS is skipped. Example: [TRANSLATOR, SMS, HISTORY] with no mobile connection
     * gives rows carrying indices 0 and 2.
     */
    @Override
    protected ArrayList<HashMap<String, Object>> getArrayList()
    {
        ArrayList<HashMap<String, Object>> lst = new ArrayList<>();
        for(DRAWER_MENU_CMD cmd:getCmdItems())
            if(cmd!= DRAWER_MENU_CMD.SMS || PMTNetUtils.isConnectedToMobile(this))
            {
                String title = "";
                if(cmd.getResTitleId() != 0 && cmd.getResTitleId() != 1)
                    title = getString(cmd.getResTitleId());
                else if (cmd.getResTitleId() == 1)
                    title = "-";
                MySimpleAdapter.addArrayItem(lst, cmd.getResIconId(), title,
                        getCmdIndex(cmd), cmd.isSelected());
            }
        return lst;
    }

    /**
     * True only when the dialog fragment exists and is currently resumed.
     */
    protected boolean isDialogVisible()
    {
        if(dialogFragment==null)
            return false;
        return dialogFragment.isResumed();
    }

    /**
     * Null is tolerated. The visible hint is cleared before the remove is queued on the caller's
     * transaction, so the fragment is not treated as visible while the removal is pending.
     */
    private void removeFragment(FragmentManager fragmentManager, FragmentTransaction transaction, Fragment fragment)
    {
        if (fragment!= null ) {
            fragment.setUserVisibleHint(false);
            transaction.remove(fragment);
        }
    }

    @SuppressLint("NewApi")
    private void startFragment(DRAWER_MENU_CMD command, Intent intent)
    {
        ResoreActionBar();
        FragmentManager fragmentManager = getSupportFragmentManager();
        if(fragmentManager != null)
        {
            updateTitle(command);
            showAd();
            int contentId = getContentFrameId();

            // The command's tb_color resource colours both the action bar and the active drawer
            // item.
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(command.tb_color)));
            setActiveItemColor(command.tb_color);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarMain);
            if (toolbar!= null) {
                toolbar.setTitleTextColor(getResources().getColor(R.color.tb_title_color));
                // Clears any vertical offset, so the toolbar sits at its normal position on every
                // switch.
                ViewCompat.setTranslationY(toolbar, 0.0F);
            }
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            BaseFragment fragment = null;

            switch(command)
            {
                case TRANSLATOR:
                    setMenuItem(R.id.menu_mic);
                    if(translatorFragment!=null) {
                        translatorFragment.setMyArguments(intent);
                        translatorFragment.setUserVisibleHint(true);
                    }
                    removeFragment(fragmentManager, transaction, historyFragment);
                    removeFragment(fragmentManager, transaction, helpFragment);
                    removeFragment(fragmentManager, transaction, phrasebookFragment);
                    removeFragment(fragmentManager, transaction, dialogFragment);

                    // Each non-translator screen adds exactly one back-stack entry. This single
                    // synchronous pop undoes the most recent one before the current transaction is
                    // committed.
                    if(fragmentManager.getBackStackEntryCount()>0)
                        fragmentManager.popBackStackImmediate();
                    // The translator is created and added only once. Later switches only update
                    // its arguments and visible hint, which happens above.
                    if(translatorFragment==null) {
                        translatorFragment = TranslatorFragment.newInstance(this);
                        translatorFragment.setMyArguments(intent);
                        translatorFragment.setUserVisibleHint(true);
                        transaction.add(contentId, translatorFragment);
                    }
                    fragment = translatorFragment;
                    break;
                case DIALOG:
                {
                    // This entry is the one the TRANSLATOR case pops when the user returns to the
                    // translator.
                    transaction.addToBackStack(null);
                    if(translatorFragment!=null)
                    {
                        translatorFragment.setUserVisibleHint(false);
                        transaction.hide(translatorFragment);
                    }
                    removeFragment(fragmentManager, transaction, historyFragment);
                    removeFragment(fragmentManager, transaction, helpFragment);
                    removeFragment(fragmentManager, transaction, phrasebookFragment);
                    if( dialogFragment == null) {
                        dialogFragment = DialogTranslatorFragment.newInstance(this);
                    }
                    // The isAdded check keeps a cached fragment from being added a second time
                    // when it is still attached.
                    if (!dialogFragment.isAdded())
                        transaction.add(contentId, dialogFragment);
                    dialogFragment.setUserVisibleHint(true);
                    fragment = dialogFragment;
                }
                break;
                case PHRASEBOOK:
                {
                    transaction.addToBackStack(null);
                    if(translatorFragment!=null)
                    {
                        transaction.hide(translatorFragment);
                        translatorFragment.setUserVisibleHint(false);
                    }
                    removeFragment(fragmentManager, transaction, historyFragment);
                    removeFragment(fragmentManager, transaction, helpFragment);
                    removeFragment(fragmentManager, transaction, dialogFragment);
                    if(phrasebookFragment == null) {
                        phrasebookFragment = PBFragment.newInstance(this);
                    }
                    if (!phrasebookFragment.isAdded())
                        transaction.add(contentId, phrasebookFragment);
                    phrasebookFragment.setUserVisibleHint(true);
                    fragment = phrasebookFragment;
                }
                break;
                case HISTORY:
                    transaction.addToBackStack(null);
                    if(translatorFragment != null) {
                        transaction.hide(translatorFragment);
                        translatorFragment.setUserVisibleHint(false);
                    }
                    removeFragment(fragmentManager, transaction, helpFragment);
                    removeFragment(fragmentManager, transaction, phrasebookFragment);
                    removeFragment(fragmentManager, transaction, dialogFragment);
                    if( historyFragment == null)
                    {
                        historyFragment = new PagedHistoryFragment();
                    }
                    if (!historyFragment.isAdded())
                        transaction.add(contentId, historyFragment);
                    historyFragment.setUserVisibleHint(true);
                    fragment = historyFragment;
                    break;
                case HELP_FEEDBACK:
                case FEEDBACK:
                    transaction.addToBackStack(null);
                    if(translatorFragment!=null)
                    {
                        translatorFragment.setUserVisibleHint(false);
                        transaction.hide(translatorFragment);
                    }
                    removeFragment(fragmentManager, transaction, phrasebookFragment);
                    removeFragment(fragmentManager, transaction, dialogFragment);
                    removeFragment(fragmentManager, transaction, historyFragment);

                    if( helpFragment == null) {
                        helpFragment = new HelpFragment();
                    }
                    transaction.add(contentId, helpFragment);
                    helpFragment.setUserVisibleHint(true);
                    fragment = helpFragment;
                    break;

            }
            // The translator already received the intent above, so only the other screens get it
            // here.
            if(fragment!=null) {
                if(command!=DRAWER_MENU_CMD.TRANSLATOR)
                    fragment.setMyArguments(intent);
                transaction.show(fragment);
            }
            transaction.commit();
        }
    }

    /**
     * Returns at once on API 11 and above, so this custom action bar image is configured only on
     * older platforms. An id of 0 hides the image. The mic id wires the image to the translator's
     * voice input.
     */
    public void setMenuItem(int resId_menu) {
        if (PMTUtils.isAPI11plus())
            return;

        ImageView imageView = getActionBarItem0();
        if (null != imageView) {
            imageView.setVisibility( (0==resId_menu) ? View.GONE : View.VISIBLE );

            if (R.id.menu_mic == resId_menu) {
                imageView.setImageResource(R.drawable.ic_mic);
                imageView.setContentDescription(getString(R.string.speak_title));
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        translatorFragment.onInputVoice(v);
                    }
                });
            } else if (R.id.menu_clear == resId_menu) {
                imageView.setImageResource(R.drawable.ic_clear);
                imageView.setContentDescription(getString(R.string.clear));
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(historyFragment!=null)
                        {
                        }
                    }
                });
            }
        }
    }

    /**
     * Maps the subclass's active command to a tracker screen. Every command other than the four
     * listed is reported as Translator.
     */
    protected Tracker.Screen getActiveScreenId() {
        Tracker.Screen screenInfo;
        switch(getActiveCommandId())
        {
            case TRANSLATOR:
                screenInfo = Tracker.Screen.Translator;
                break;
            case DIALOG:
                screenInfo = Tracker.Screen.Dialog;
                break;
            case PHRASEBOOK:
                screenInfo = Tracker.Screen.Phrasebook;
                break;
            case HISTORY:
                screenInfo = Tracker.Screen.History;
                break;
            default:
                screenInfo = Tracker.Screen.Translator;
        }
        return screenInfo;
    }

    @Override
    public void onDrawerMenuItemClick(int item_num, Intent intent)
    {
        try {
            ShowBackButton(false);

            DRAWER_MENU_CMD command = getCmdItems()[item_num];
            Tracker.Screen screenInfo = getActiveScreenId();
            switch(command) {
                case TRANSLATOR:
                case DIALOG:
                case HISTORY:
                case PHRASEBOOK:
                    if(command==DRAWER_MENU_CMD.PHRASEBOOK && !checkPhraseBook())
                        return;
                    startFragment(command, intent);
                    // Opening the phrasebook releases the drawer hold. Moving to another fragment
                    // screen while getCurrentItem() still reports the phrasebook holds the drawer
                    // in landscape only, matching onConfigurationChanged.
                    if(command==DRAWER_MENU_CMD.PHRASEBOOK)
                        setHoldDrawerMenu(false);
                    else
                    if(getCurrentItem()==getCmdIndex(DRAWER_MENU_CMD.PHRASEBOOK))
                        setHoldDrawerMenu(!PMTUtils.isPortrait(this));

                    break;
                case HELP_FEEDBACK:
                case FEEDBACK:
                    Tracker.eventShowScreen(Tracker.Screen.Feedback.name());
                    startFragment(command, intent);
                    break;

                case SMS:
                    // Runs the SMS screen only when the permission is already granted. Otherwise a
                    // request is sent, and the grant is handled in onRequestPermissionsResult.
                    if(checkDynamicPermission(Manifest.permission.READ_SMS, MY_PERMISSIONS_READ_SMS))
                        runSmsActivity();
                    break;
                case ABOUT:
                    showAbout(screenInfo.name());
                    break;

                case PURCHASE:
                    if (!DataLocationManager.isInProcess())
                    {
                        Tracker.eventShowScreen(Tracker.Screen.Offline.name());
                        // The offline dictionary is closed before the content screen opens.
                        PMTApplication.closeOfflineDictionary();
                        ContentActivity.start(this);
                    }
                    else
                    {
                        return;
                    }
                    break;
                case SETTINGS:
                    Tracker.eventShowScreen(Tracker.Screen.Settings.name());
                    onStartPreferences();
                    break;

                case OFFLINE:
                    Tracker.eventShowScreen(Tracker.Screen.Offline.name());
                    onStartOfflineDlg();
                    break;
            }

        } catch (Exception e)
        {
            System.out.print(e);
        }
        super.onDrawerMenuItemClick(item_num, intent);
    }

    /**
     * Requires an existing translator fragment. A PromtServiceException from its initialisation is
     * printed, not propagated.
     */
    protected void InitTranslatorPage()
    {
        try
        {
            translatorFragment.onInitApp();
        }
        catch (PromtServiceException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when the dialog screen was never opened. Errors are printed.
     */
    protected void updateDialogPage()
    {
        try
        {
            if(dialogFragment!=null)
                dialogFragment.updateDirs();
        }
        catch ( Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDrawerMenuOpened(View view)
    {
        super.onDrawerMenuOpened(view);
        // Any exception is ignored, including one raised when the translator fragment does not
        // exist yet.
        try {
            translatorFragment.hideKeyboard();
        }catch(Exception e){}
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // After rotation, the drawer is held in landscape and released in portrait, unless the
        // phrasebook is visible.
        if(phrasebookFragment==null || !phrasebookFragment.isVisible())
            setHoldDrawerMenu(!PMTUtils.isPortrait(this));
    }

    /**
     * Registered in onResume and unregistered in onPause, so push messages are shown only while
     * the activity is in the foreground.
     */
    private void registerPushReceiver() {
        IntentFilter intFilt = new IntentFilter(PromtParseReceiver.BROADCAST_PUSH_MSG);
        this.registerReceiver(this.broadcastPushReceiver, intFilt);
    }

    private void unregisterPushReceiver() {
        this.unregisterReceiver(this.broadcastPushReceiver);
    }

    @Override
    protected void onPause() {
        try {
            // Manual metrics pause is reported only for non-developer builds that need metrics, on
            // SDK levels below 14. Any failure is ignored.
            if ( !((PMTApplication)this.getApplication()).isDeveloperVersion() && ((PMTApplication)this.getApplication()).isNeedAppMetrica() ) {
                if (android.os.Build.VERSION.SDK_INT < 14) {
                    YandexMetrica.onPauseActivity(this);
                }
            }
        }
        catch ( Exception e) {
        }

        super.onPause();
        unregisterPushReceiver();
        // While isPaused is true, screen commands from the push-action receiver are stored in
        // cmdOnActivate instead of being run.
        isPaused = true;
    }

    @Override
    protected void onResume() {
        // The push-message receiver is registered again here, and a screen command deferred while
        // paused is replayed once at the end, then cleared to SPACE.
        super.onResume();

        try {
            if ( !((PMTApplication)getApplication()).isDeveloperVersion() && ((PMTApplication)getApplication()).isNeedAppMetrica())
                if ( android.os.Build.VERSION.SDK_INT < 14 ) {
                    YandexMetrica.onResumeActivity(this);
                }
        }
        catch ( Exception e) {
        }

        if (getString(R.string.facebook_id) != null) {
            c.a(this, getString(R.string.facebook_id));
        }

        // isNeedRateDialog() is a hook that returns true by default, so the rate dialog is
        // attempted on every resume unless a subclass overrides it.
        if (isNeedRateDialog()) {
            Dialogs.tryShowRateDialog(PMTProjActivityBase.this);
        }
        findViewById(android.R.id.content).getRootView().requestLayout();

        // A visible phrasebook fragment gets its onResume called directly from here.
        if ( null != phrasebookFragment && phrasebookFragment.isVisible() ) {
            phrasebookFragment.onResume();
        }
        registerPushReceiver();
        isPaused = false;

        if ( cmdOnActivate != DRAWER_MENU_CMD.SPACE ) {
            onDrawerMenuItemClick(cmdOnActivate, getIntent());
            cmdOnActivate = DRAWER_MENU_CMD.SPACE;
        }
    }

    protected boolean isNeedRateDialog() {
        return true;
    }

    /**
     * Applies a language pair and optional text to the translator, as done for OCR results. The
     * spinner listener is disabled while the direction is changed and saved, then re-enabled. The
     * orientation listener comes back after 2000 ms on the Timer's thread. Empty source text still
     * switches the direction but leaves the text unchanged.
     */
    protected void translateText(String source, int fromLang, int toLang) {
        translatorFragment.setEnableSpinnersListener(false);
        translatorFragment.setEnabledOrientationListener(false);
        translatorFragment.getHelper().changeDirection(new Pair<>(fromLang, toLang));
        translatorFragment.saveBothLangToPref(fromLang, toLang);
        translatorFragment.setEnableSpinnersListener(true);
        if (!source.isEmpty()) {
            translatorFragment.onUpdateSourceText(source);
        }
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (null != translatorFragment) {
                    translatorFragment.setEnabledOrientationListener(true);
                }
            }
        }, 2000);
    }

    /**
     * Same direction change as translateText, without text or the orientation listener. It does
     * nothing when there is no translator fragment.
     */
    public void setActiveDirection(int fromLang, int toLang) {
        if (null != translatorFragment) {
            translatorFragment.setEnableSpinnersListener(false);
            if(translatorFragment.getHelper()!=null)
                translatorFragment.getHelper().changeDirection(new Pair<>(fromLang, toLang));
            translatorFragment.saveBothLangToPref(fromLang, toLang);
            translatorFragment.setEnableSpinnersListener(true);
        }
    }

    public void updateTemplates(int fromLang, int toLang)
    {
        translatorFragment.updateTemplates(fromLang, toLang);
    }

    public void onEditTextRemove(View view) {
        translatorFragment.onEditTextRemove(view);
    }

    public void onInputVoice(View view) {
        translatorFragment.onInputVoice(view);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        try {
            if (null != intent.getExtras() && intent.getExtras().get("action") != null) {
                String strData = (String) intent.getExtras().getString("action");
                String strCommand = PromtPush.getActionId(strData);
                String strScreen = PromtPush.getActionUrl(strData);

                if (0 == strCommand.compareTo("screen")) {
                    DRAWER_MENU_CMD cmd = DRAWER_MENU_CMD.findCommand(strScreen);
                    if (cmd != DRAWER_MENU_CMD.SPACE) {
                        onDrawerMenuItemClick(cmd, intent);
                    }
                }
            }
            if(translatorFragment.getExternalSendTo(intent)) {
                onDrawerMenuItemClick(getCmdIndex(DRAWER_MENU_CMD.TRANSLATOR), null);
                translatorFragment.updateActionBar(true);
            }
        }
        catch ( Exception ex) { }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK) {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (null != matches && matches.size() > 0) {
                try {
                    translatorFragment.showSpeechResultDlg(matches);
                } catch (Exception ex) {
                }
            }
        } else {
            // Returning from these activities reports the active screen to the tracker again.
            if(requestCode==2457 ||
                    requestCode==START_PREFERENCE_REQUEST_CODE ||
                    requestCode==111 ||
                    requestCode==START_FULLSCREEN_REQUEST_CODE) {
                Tracker.eventShowScreen(getActiveScreenId().name());
            } else if (ACTIVITY_OCR_RESULT == requestCode) {

                // The extra key is read through reflection from CameraActivity's static
                // OCR_TEXT_RESULT, so this class does not reference that type at compile time. If
                // the class or field is missing, or the result is not OK, the text stays empty.
                // translateText still applies the languages from the extras.
                if (null != data && null != data.getExtras() ) {
                    String text = "";
                    if (RESULT_OK == resultCode) {
                        try {

                            Class<?> clsCameraActivity = Class.forName("com.talsafen.ocr.CameraActivity");
                            Field fld = clsCameraActivity.getDeclaredField("OCR_TEXT_RESULT");
                            text = data.getExtras().getString( (String) fld.get(null) );
                        } catch (Exception ex) {
                        }
                    }
                    translateText( text, data.getExtras().getInt("PREF_IN_LANG"), data.getExtras().getInt("PREF_OUT_LANG") );
                }
            } else if (CAMERA_PERMISSION_REQUEST_CODE == requestCode) {
                // The user is returning from the app settings screen, so the action is re-run only
                // if the permission was granted there.
                if ( PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)) {
                    runCameraActivity();
                }
            } else if (SMS_PERMISSION_REQUEST_CODE == requestCode) {
                if ( PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS)) {
                    runSmsActivity();
                }
            } else if (WES_PERMISSION_REQUEST_CODE == requestCode) {
                // Still no storage permission after the settings screen, so the activity finishes.
                if ( PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    finish();
                }
            } else if (TutorialActivity.TUTORIAL_CHECK_PERMISSION == requestCode){
                // A failed tutorial permission check finishes the activity.
                if (resultCode == TutorialActivity.TUTORIAL_CHECK_PERMISSION_FAILED) {
                    finish();
                } else if (resultCode == TutorialActivity.TUTORIAL_CHECK_PERMISSION_RESULT) {
                    //manifest permissions are ok
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        translatorFragment = null;
        phrasebookFragment = null;
        historyFragment = null;
        enableRecognize = null;
        Tracker.close();
        if(mNetworkStateIntentReceiver != null)
            unregisterReceiver(mNetworkStateIntentReceiver);
        mNetworkStateIntentReceiver = null;
        if(broadcastPushActionReceiver != null)
            unregisterReceiver(broadcastPushActionReceiver);
        broadcastPushActionReceiver = null;
        super.onDestroy();
    }

    public static boolean isEnableRecognize() {
        // Null, meaning never set or cleared in onDestroy, reads as false.
        return null != enableRecognize ? enableRecognize.get() : false;
    }

    public static void setEnableRecognize(boolean enableRec) {
        if ( null == enableRecognize) {
            enableRecognize = new AtomicBoolean();
        }
        enableRecognize.set(enableRec);
    }

    /**
     * Posts to the UI thread, so callers on any thread can use it. The phrase's translation is
     * passed to ShowTextActivity under the "target" key.
     */
    public void onClickShowPhrase(final PhraseBookItem phrase) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("target", phrase.getTranslation());
                    Intent intent = new Intent(PMTProjActivityBase.this, ShowTextActivity.class);
                    intent.putExtras(bundle);

                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * isPaused is false between onResume and onPause and is read by broadcastPushActionReceiver.
     * cmdOnActivate holds a deferred screen command, and SPACE means none is pending.
     */
    boolean isPaused = false;
    DRAWER_MENU_CMD cmdOnActivate = DRAWER_MENU_CMD.SPACE;

    /**
     * Requests storage permission when it is not granted. The answer arrives in
     * onRequestPermissionsResult under MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE.
     */
    protected void checkDynamicPermissions() {
        ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE );
            } else {

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE );
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A cancelled request delivers empty arrays; nothing is shown for it.
        switch (requestCode) {
            case MY_PERMISSIONS_CAMERA:
                if ( grantResults.length > 0 && PackageManager.PERMISSION_GRANTED == grantResults[0] ) {
                    runCameraActivity();
                } else if (permissions.length > 0) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                        showNoPermissionDialog(this, getString(R.string.no_permission_camera),CAMERA_PERMISSION_REQUEST_CODE,null);
                    }
                }
                break;
            case MY_PERMISSIONS_READ_SMS:
                if ( grantResults.length > 0 && PackageManager.PERMISSION_GRANTED == grantResults[0] ) {
                    runSmsActivity();
                } else if (permissions.length > 0) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                        showNoPermissionDialog(this, getString(R.string.no_permission_sms),SMS_PERMISSION_REQUEST_CODE, null);
                    }
                }
                break;
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                if ( permissions.length > 0 && !(grantResults.length > 0 && PackageManager.PERMISSION_GRANTED == grantResults[0]) ) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                        showNoPermissionDialog(this, getString(R.string.no_permission_memory),WES_PERMISSION_REQUEST_CODE,new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(DialogInterface.BUTTON_NEGATIVE == which) {
                                    finish();
                                }
                            }
                        });
                    } else {
                        sendBroadcast(new Intent(TutorialActivity.ACTION_CLOSE));
                        finish();
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The positive button opens this app's system details screen for a result, under requestCode.
     * The optional listener is then called for whichever button was pressed. The two buttons are
     * yes and cancel.
     */
    public static void showNoPermissionDialog(final Activity activity, String message, final int requestCode, final DialogInterface.OnClickListener listener ) {
        Dialogs.show(activity,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (DialogInterface.BUTTON_POSITIVE == which) {
                            Intent i = new Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            i.setData(Uri.fromParts("package", activity.getPackageName(), null));
                            activity.startActivityForResult(i, requestCode);
                        }
                        if ( null != listener ) {
                            listener.onClick(dialog, which);
                        }
                    }
                }, activity.getString(R.string.app_name),
                message,
                false, new String[]{activity.getString(R.string.yes), activity.getString(R.string.cancel)});
    }

    /**
     * Both overrides delegate to the platform unchanged.
     */
    @Override
    public File getDatabasePath(String name) {
        return super.getDatabasePath(name);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        return super.openOrCreateDatabase(name, mode, factory);
    }

    public void alertEconomyTrafficDialogTwo(Context context, final int where, final Runnable runnableNoAd) {

    }

    /**
     * where selects the store URL resource. Any other value leaves the URL as an empty string
     * before it is parsed. The purchase event is tracked after the launch, and any exception is
     * swallowed.
     */
    static public void buySaleApp(Context context, int where) {
        try {
            String market_url = "";
            switch (where) {
                case WHERE_CLICK_BANNER:
                    market_url = context.getString(R.string.url_gp_promt_offline);
                    break;

                case WHERE_AD_OFF:
                    market_url = context.getString(R.string.url_gp_ad_off);
                    break;

                default:
                    break;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(market_url));
            PMTUtils.startOutActivity(context, intent);
            Tracker.eventPrefBuyFullVer();
        } catch (Exception e) {
        }
    }

    /**
     * The first broadcast always calls onNetworkConnect and leaves hasConnection as seeded in
     * onCreate. After that, only transitions trigger hooks. Example: hasConnection is true and a
     * broadcast finds no network, so onNetworkDisconnect runs and hasConnection becomes false. A
     * second disconnected broadcast then does nothing.
     */
    protected void changeNetwork() {
        if (isFirstConnection) {
            onNetworkConnect();
            isFirstConnection = false;
        } else {
            final boolean networkConnected = PMTNetUtils.isNetworkConnected(this);
            if (networkConnected && !hasConnection) {
                onNetworkConnect();
            } else if (!networkConnected && hasConnection) {
                onNetworkDisconnect();
            }
            hasConnection = networkConnected;
        }
    }

    /**
     * When roaming, the decision goes to the subclass dialog hook. Otherwise traffic saving is
     * switched off.
     */
    protected void onNetworkConnect() {
        if (PMTNetUtils.isRoaming(this)) {
            onShowRoamingDialog();
        } else {
            setEconomyTraffic(false);
        }
    }

    /**
     * Stores the shared mode and calls onMinimizeTraffic only when it is on. onNetworkDisconnect
     * is called in both cases.
     */
    protected void setEconomyTraffic(boolean minimizeTraffic) {
        minimizeTrafficMode = minimizeTraffic;
        if (minimizeTrafficMode) {
            onMinimizeTraffic();
        }
        onNetworkDisconnect();
    }

    /**
     * Empty hooks for subclasses to override.
     */
    protected void onShowRoamingDialog() {}
    protected void onMinimizeTraffic() {}
    protected void onNetworkDisconnect() {}
    protected void onStartPreferences() {}
    protected void onStartOfflineDlg() {}
    protected boolean isNeedInitDlg() { return false; }

    /**
     * Slid.Unknown is returned when no translator fragment exists.
     */
    protected Slid getTransTargetLID() {
        return null != translatorFragment ? Slid.FromId(translatorFragment.getTargetLangID()) : Slid.Unknown;
    }
    protected Slid getTransSourceLID() {
        return null != translatorFragment ? Slid.FromId(translatorFragment.getSourceLangID()) : Slid.Unknown;
    }

    public boolean isPhotoSupported() {
        return true;
    }

    /**
     * Reads the saved source language, which defaults to -1 when unset. An Auto source gets an
     * error dialog. Missing OCR data for that language starts the data installer. Otherwise the
     * camera opens once the camera permission is granted. Any exception is only logged.
     */
    public void showPhotoActivity() {
        try {
            SharedPreferences sharedPreferences = getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", 0);
            int pref_in_lang = sharedPreferences.getInt("PREF_IN_LANG", -1);
            sharedPreferences.getInt("PREF_OUT_LANG", 0);

            if (Slid.FromId(pref_in_lang) == Slid.Auto) {
                new AlertDialog.Builder(this)
                        .setMessage(R.string.ocr_auto_lang_err)
                        .setCancelable(true).setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).show();
            } else if ( !OcrContentManager.isInstalledOcrData(this, Slid.FromId(pref_in_lang).RFCPrefix()) ) {
                installOcrDataActivity();
            } else {
                if ( checkDynamicPermission(Manifest.permission.CAMERA, MY_PERMISSIONS_CAMERA) ) {
                    runCameraActivity();
                }
            }
        } catch (Exception ex) {
            Log.e(getClass().getSimpleName(), ex.toString());
        }
    }

    /**
     * Below Android M this returns true without checking. On M and above, it returns true when
     * granted. Otherwise it sends a request and returns false, and the caller's action must then
     * be resumed from onRequestPermissionsResult.
     */
    protected boolean checkDynamicPermission(String permission, int requestCode) {
        boolean bRes = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if ( PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, permission)) {
                bRes = true;
            } else {
                if ( ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
                }
                bRes = false;
            }
        }
        return bRes;
    }

    /**
     * The screen active before the SMS flow is captured, so a cancel can report it again. A click
     * in the flow switches back to the translator.
     */
    protected void runSmsActivity() {
        final Tracker.Screen screenInfo = getActiveScreenId();
        Tracker.eventShowScreen(Tracker.Screen.TranslateSms.name());

        PMTActivityHelper.smsClickHandler(this, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Tracker.eventShowScreen(screenInfo.name());
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onDrawerMenuItemClick(getCmdIndex(DRAWER_MENU_CMD.TRANSLATOR), null);
            }
        }, translatorFragment);
    }

    /**
     * Loads the camera activity by name. If the class is missing, nothing starts and the exception
     * is ignored. The saved language pair goes in as extras, and onActivityResult reads the same
     * extras back for translateText.
     */
    protected void runCameraActivity() {
            SharedPreferences sharedPreferences = getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", 0);
            int pref_in_lang = sharedPreferences.getInt("PREF_IN_LANG", -1);
            int pref_out_lang = sharedPreferences.getInt("PREF_OUT_LANG", 0);
            try {
                Class<?> clsCameraActivity = Class.forName("com.talsafen.ocr.CameraActivity");
                Intent intent = new Intent(this, clsCameraActivity);
                intent.putExtra("PREF_IN_LANG", pref_in_lang);
                intent.putExtra("PREF_OUT_LANG", pref_out_lang);
                startActivityForResult(intent, ACTIVITY_OCR_RESULT);
            } catch (Exception ex) { }
    }

    public void installOcrDataActivity() {
        OcrContentManager.installOcrDataActivity(this);
    }

    /**
     * These checks always pass here. Subclasses may override them.
     */
    public boolean checkNetworkConnection(DialogInterface.OnClickListener listener) {
        return true;
    }

    public boolean checkDataLocation() {
        return true;
    }

    public boolean checkDataLocation(DialogInterface.OnClickListener listener) {
        return true;
    }

    /**
     * needUpdate starts as true and is only changed through this setter.
     */
    protected void setNeedUpdate(boolean isUpdate){
        needUpdate = isUpdate;
    };

    protected boolean getNeeedUpdate() {
        return needUpdate;
    }

    public void onInitUI(){
    }

    public void onTranslate() {
    };


    protected BroadcastReceiver mNetworkStateIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only on the connectivity action it was registered for.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                changeNetwork();
            }
        }
    };

    public boolean isMWMode()
    {
        // Multi-window mode exists only from Android N, so earlier versions report false.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
            return this.isInMultiWindowMode();
        return false;
    }

    BroadcastReceiver broadcastPushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Shows the push message dialog only when the "Promt.PushData" extra is present.
            if (null != intent.getExtras() && intent.getExtras().get("Promt.PushData") != null) {
                java.lang.String strData = (java.lang.String)intent.getExtras().get("Promt.PushData");
                PromtPush.showPushMessageDlg(PMTProjActivityBase.this, intent, strData );
            }
        }
    };

    BroadcastReceiver broadcastPushActionReceiver = new BroadcastReceiver() {
        // Dispatches push actions case-insensitively: "url" opens a link, "market" opens a store
        // page, and "screen" switches screens. A screen switch that arrives while paused is stored
        // in cmdOnActivate and replayed by onResume.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (null != intent.getExtras()) {
                String strData = intent.getExtras().getString("action");
                String strCommand = PromtPush.getActionId(strData);
                String strScreen = PromtPush.getActionUrl(strData);

                if (0 == strCommand.compareToIgnoreCase("url")) {
                    PMTNetUtils.openURL(context, strScreen, true, "");
                } else if (0 == strCommand.compareToIgnoreCase("market")) {
                    PMTUtils.startOutActivity(context, PMTUtils.getPlayMarketIntent(context, strScreen));
                } else if (0 == strCommand.compareToIgnoreCase("screen")) {
                    DRAWER_MENU_CMD cmd = DRAWER_MENU_CMD.findCommand(strScreen);
                    if (cmd != DRAWER_MENU_CMD.SPACE) {
                        if ( !isPaused ) {
                            onDrawerMenuItemClick(cmd, intent);
                        } else {
                            cmdOnActivate = cmd;
                        }
                    }
                }
            }
        }
    };

    /**
     * Empty ad hooks. startFragment calls showAd on every switch, and Init calls hideAd for the
     * dialog action.
     */
    public void hideAd() {

    }
    public void showAd() {

    }

    /**
     * Reports the About screen, then reports the caller's screen again when the dialog is
     * dismissed.
     */
    public void showAbout(final String screenId) {
        Tracker.eventShowScreen(Tracker.Screen.About.name());
        MainActivity.showAbout(this, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Tracker.eventShowScreen(screenId);
            }
        });
    }

}
