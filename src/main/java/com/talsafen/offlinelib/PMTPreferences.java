/*
 * Settings screen that shows the app's options from an XML preference resource and writes each
 * change into the private shared preferences file named PMT_FREE_SHARED_PREF_NAME. onCreate loads
 * that file, inflates the preference tree and attaches change and click listeners. onStart copies
 * stored values back into the checkboxes and list on every start. onPreferenceChange persists each
 * edit, reports some of them to Tracker, and starts or stops the offline clipboard service. The
 * same file name is opened by PMTProjActivity, so both screens read and write one store.
 */
package com.talsafen.offlinelib;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.MenuItem;
import android.widget.Toast;

import com.talsafen.analytics.Tracker;
import com.talsafen.promtservicelib.DataLocationManager;
import com.talsafen.promtservicelib.phrasebook.PhraseBookHelper;
import com.talsafen.push.PromtPush;
import com.talsafen.services.ClipboardTranslator;
import com.talsafen.services.ClipboardTranslatorOffline;
import com.talsafen.services.InterceptClipboardService;
import com.talsafen.services.InterceptClipboardServiceOffline;

public class PMTPreferences extends PMTAppCompatPreferencesActivity implements Preference.OnPreferenceChangeListener {
    public static final String PREF_AUTO_TR_ENTER = "PREF_AUTO_TR_ENTER";
    public static final String PREF_AUTO_TR_LANG_CHANGED = "PREF_AUTO_TR_LANG_CHANGED";
    public static final String PREF_AUTO_TR_TPL_CHANGED = "PREF_AUTO_TR_TPL_CHANGED";
    public static final String PREF_TPL = "PREF_TPL";
    public static final String PREF_MINIMIZE_TRAFFIC = "PREF_SAVINGS_TRAFFIC";
    public static final String PREF_DIALOG_SPEAK_TRANSLATION = "PREF_DIALOG_SPEAK_TRANSLATION";
    public static final String PREF_INTERCEPT_CLIPBOARD = "PREF_INTERCEPT_CLIPBOARD";
    public static final String PREF_NOT_USE_OFFLINE_DICTIONARY = "PREF_NOT_USE_OFFLINE_DICTIONARY";
    public static final String PREF_DATA_LOCATION = "PREF_DATA_LOCATION";
    public static final String PREF_PUSH = "PREF_PUSH";
    public static final String PREF_PUSH_SALES = "PREF_PUSH_SALES";
    public static final String PREF_PUSH_NEWS = "PREF_PUSH_NEWS";
    static final String PREF_OFFLINE_DICTIONARY_SETTINGS = "PREF_OFFLINE_DICTIONARY_SETTINGS";
    static final String PREF_PHRASE_BOOK = "PREF_PHRASE_BOOK";
    static final String PREF_PHRASE_BOOK_UPDATE = "PREF_PHRASE_BOOK_UPDATE";
    /**
     * Handle to the PMT_FREE_SHARED_PREF_NAME store, assigned in onCreate, so it is null until
     * then; every read and write in this class goes through it rather than through the preference
     * framework's default file.
     */
    SharedPreferences pref;

    /**
     * Exposes the store opened in onCreate; callers before onCreate receive null.
     */
    protected SharedPreferences getPreferences() {
        return pref;
    }

    @SuppressLint("NewApi")
    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Mode 0 is Context.MODE_PRIVATE; the application context is used so the handle does not
        // depend on this activity's lifetime.
        pref = getApplicationContext().getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", 0);

        addPreferencesFromResource(R.xml.common_preferences);

        // No null check here or for the three auto-translate entries below, so the XML resource
        // must declare these keys or onCreate throws a NullPointerException.
        Preference prefAutoPaste2 = (Preference) findPreference("PREF_AUTO_PASTE_CLIPBOARD2");
        prefAutoPaste2.setOnPreferenceChangeListener(this);

        // ------- Paste from clipboards -------
        Preference prefInterceptClipboard = (Preference) findPreference("PREF_INTERCEPT_CLIPBOARD");
        // The intercept entry is optional in the XML; when it exists its checkbox starts from the
        // stored value, defaulting to true.
        if (prefInterceptClipboard != null) {
            ((CheckBoxPreference) prefInterceptClipboard).setChecked(pref.getBoolean("PREF_INTERCEPT_CLIPBOARD", true));
            // When the service is unsupported the checkbox is disabled and given a failure
            // summary, and no listener is attached, so its stored value cannot change from this
            // screen.
            if (!InterceptClipboardService.isSupport()) {
                prefInterceptClipboard.setSummary(R.string.pref_intercept_clipboard_fail);
                prefInterceptClipboard.setEnabled(false);
            } else
                prefInterceptClipboard.setOnPreferenceChangeListener(this);
        }
        //-------------------------------------

        Preference prefAutoTrLangChanged = (Preference) findPreference("PREF_AUTO_TR_LANG_CHANGED");
        prefAutoTrLangChanged.setOnPreferenceChangeListener(this);
        Preference prefAutoTrTplChanged = (Preference) findPreference("PREF_AUTO_TR_TPL_CHANGED");
        prefAutoTrTplChanged.setOnPreferenceChangeListener(this);
        Preference prefAutoTrEnter = (Preference) findPreference("PREF_AUTO_TR_ENTER");
        prefAutoTrEnter.setOnPreferenceChangeListener(this);

        // Phrase Book settings
        Preference prefPhraseBookUpdate = (Preference) findPreference(PREF_PHRASE_BOOK_UPDATE);
        if (prefPhraseBookUpdate != null) {
            ((CheckBoxPreference) prefPhraseBookUpdate).setChecked(PhraseBookHelper.isShowUpdate(this));
            // This setting is kept by PhraseBookHelper rather than in pref, so it gets its own
            // listener instead of the shared onPreferenceChange; returning true lets the checkbox
            // show the new state.
            prefPhraseBookUpdate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    PhraseBookHelper.setShowUpdate(PMTPreferences.this, (boolean) newValue);
                    return true;
                }
            });
        }

        if (findPreference(PREF_PHRASE_BOOK) != null) {
            findPreference(PREF_PHRASE_BOOK).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // A RuntimeException while opening the phrase book settings is only printed,
                    // so a failure leaves the user on this screen instead of crashing it.
                    try {
                        PhraseBookHelper.showPhraseBookSettings(PMTPreferences.this, 0);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            });
        }

        // Both push channel checkboxes take their initial state from PromtPush rather than pref,
        // and their changes are routed through onPreferenceChange.
        if (findPreference(PREF_PUSH_NEWS) != null) {
            CheckBoxPreference cbNews = (CheckBoxPreference) findPreference(PREF_PUSH_NEWS);
            cbNews.setChecked(PromtPush.getNewsChannelEnabled(this));
            cbNews.setOnPreferenceChangeListener(this);
        }
        if (findPreference(PREF_PUSH_SALES) != null) {
            CheckBoxPreference cbSales = (CheckBoxPreference) findPreference(PREF_PUSH_SALES);
            cbSales.setChecked(PromtPush.getSalesChannelEnabled(this));
            cbSales.setOnPreferenceChangeListener(this);
        }

        if (findPreference(PREF_NOT_USE_OFFLINE_DICTIONARY) != null) {
            findPreference(PREF_NOT_USE_OFFLINE_DICTIONARY).setOnPreferenceChangeListener(this);
        }

        if (findPreference(PREF_DATA_LOCATION) != null) {
            final LocationDialogPreferences locationPref = (LocationDialogPreferences) findPreference(PREF_DATA_LOCATION);
            locationPref.setApplication((PMTApplication) getApplication());
            // The summary reflects where DataLocationManager currently says data lives, external
            // or internal, and is independent of any value the preference itself holds.
            locationPref.setSummary(getResources().getString(DataLocationManager.getDataLocation(this) == DataLocationManager.DataLocation.LocationExternal ? R.string.copy_data_external : R.string.copy_data_internal));
            findPreference(PREF_DATA_LOCATION).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pref, Object newValue) {
                    locationPref.setSummary(DataLocationManager.getDataLocation(PMTPreferences.this) == DataLocationManager.DataLocation.LocationExternal ? getResources().getString(R.string.copy_data_external) : getResources().getString(R.string.copy_data_internal));
                    // Returning false rejects the framework's own save of the new value; only the
                    // summary is refreshed, from whatever location DataLocationManager reports at
                    // that moment.
                    return false;
                }
            });
        }

        if (findPreference(PREF_DIALOG_SPEAK_TRANSLATION) != null) {
            CheckBoxPreference cb = (CheckBoxPreference) findPreference(PREF_DIALOG_SPEAK_TRANSLATION);
            cb.setOnPreferenceChangeListener(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloads stored values on every start, so changes written elsewhere show when the user
        // comes back to this screen.
        getPrefs();

        // Static flag on TranslatorFragment, switched off whenever settings become visible.
        TranslatorFragment.enableClipboardCopy = false;
    }

    protected void StartClipboardService() {
        // Starts the offline interception service with a translator from getClipboardTranslator,
        // which subclasses may override.
        InterceptClipboardServiceOffline.start(this, getClipboardTranslator());
    }

    protected void StopClipboardService() {
        InterceptClipboardServiceOffline.stop(this);
    }

    /**
     * Shared listener for most entries. Each edit is written with commit, which blocks until it is
     * on disk, and true is returned so the widget keeps the new value. Keys are matched
     * case-insensitively across two separate if-chains, so at most one branch of each chain runs
     * for a key.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        try {
            String pref_key = preference.getKey();
            if (pref_key.equalsIgnoreCase("PREF_AUTO_PASTE_CLIPBOARD2")) {
                String value = (String) newValue;
                pref.edit().putString("PREF_AUTO_PASTE_CLIPBOARD2", value).commit();
                // Tracker is told the feature is on unless the selected list value is the string
                // "3"; for example "2" reports true.
                Tracker.eventPrefAutoPasteClipboard(!value.equals("3"));
            } else if (pref_key.equalsIgnoreCase("PREF_INTERCEPT_CLIPBOARD")) {
                // The cast to Boolean throws a ClassCastException for a non-boolean value, which
                // the catch below turns into a toast and a rejected change.
                boolean value = (Boolean) newValue;
                pref.edit().putBoolean("PREF_INTERCEPT_CLIPBOARD", value).commit();
                if (value) {
                    // The service is started only when a clipboard translator is available;
                    // turning the option off always stops it.
                    if (getClipboardTranslator() != null)
                        StartClipboardService();
                } else
                    StopClipboardService();
            } else if (pref_key.equalsIgnoreCase("PREF_AUTO_TR_LANG_CHANGED")) {
                pref.edit().putBoolean("PREF_AUTO_TR_LANG_CHANGED", (Boolean) newValue).commit();

                Tracker.eventPrefAutoTrLangChanged((Boolean) newValue);

            } else if (pref_key.equalsIgnoreCase("PREF_AUTO_TR_TPL_CHANGED")) {
                pref.edit().putBoolean("PREF_AUTO_TR_TPL_CHANGED", (Boolean) newValue).commit();

                Tracker.eventPrefAutoTrTplChanged((Boolean) newValue);

            } else if (pref_key.equalsIgnoreCase(PREF_NOT_USE_OFFLINE_DICTIONARY)) {
                pref.edit().putBoolean(PREF_NOT_USE_OFFLINE_DICTIONARY, (Boolean) newValue).commit();
            }

            // Second chain, independent of the first; push channel keys go to PromtPush instead of
            // pref.
            if (pref_key.equalsIgnoreCase(PREF_DIALOG_SPEAK_TRANSLATION)) {
                pref.edit().putBoolean(PREF_DIALOG_SPEAK_TRANSLATION, (Boolean) newValue).commit();
            } else if (preference.getKey().equalsIgnoreCase("PREF_AUTO_TR_ENTER")) {
                pref.edit().putBoolean("PREF_AUTO_TR_ENTER", (Boolean) newValue).commit();

            } else if (pref_key.equalsIgnoreCase(PREF_PUSH_NEWS)) {
                PromtPush.setNewsChannel(this, (Boolean) newValue, true);
            } else if (pref_key.equalsIgnoreCase(PREF_PUSH_SALES)) {
                PromtPush.setSalesChannel(this, (Boolean) newValue, true);
            } else if (pref_key.equalsIgnoreCase(PREF_DATA_LOCATION)) {
            }

            return true;
        } catch (RuntimeException t) {
            Toast.makeText(getApplicationContext(), t.getMessage(), Toast.LENGTH_LONG).show();
        }
        return false;
    }

    /**
     * Subclasses can supply another translator; this one returns a new offline translator each
     * call.
     */
    protected ClipboardTranslator getClipboardTranslator() {
        return new ClipboardTranslatorOffline();
    }

    /**
     * Defaults applied here when a key is missing: auto paste "2", language-change auto translate
     * false, template-change auto translate true, skip offline dictionary true, clipboard
     * interception true, speak translation true.
     */
    private void getPrefs() {
        try {
            // Several lookups are not null-checked, so a missing entry throws inside the try; the
            // empty catch then skips every later line and the rest of the refresh is silently
            // lost.
            Preference pref_tplValue = (ListPreference) findPreference("PREF_AUTO_PASTE_CLIPBOARD2");
            ((ListPreference) pref_tplValue).setValue(pref.getString("PREF_AUTO_PASTE_CLIPBOARD2", "2"));

            final CheckBoxPreference pref_autoTrLangChanged = (CheckBoxPreference) findPreference("PREF_AUTO_TR_LANG_CHANGED");
            pref_autoTrLangChanged.setChecked(pref.getBoolean("PREF_AUTO_TR_LANG_CHANGED", false));

            final CheckBoxPreference pref_autoTrTplChanged = (CheckBoxPreference) findPreference("PREF_AUTO_TR_TPL_CHANGED");
            pref_autoTrTplChanged.setChecked(pref.getBoolean("PREF_AUTO_TR_TPL_CHANGED", true));


            final CheckBoxPreference pref_notUseDictionary = (CheckBoxPreference) findPreference("PREF_NOT_USE_OFFLINE_DICTIONARY");
            if (pref_notUseDictionary != null)
                pref_notUseDictionary.setChecked(pref.getBoolean("PREF_NOT_USE_OFFLINE_DICTIONARY", true));

            final CheckBoxPreference pref_interceptClipboard = (CheckBoxPreference) findPreference(PREF_INTERCEPT_CLIPBOARD);
            if (pref_interceptClipboard != null)
                pref_interceptClipboard.setChecked(pref.getBoolean(PREF_INTERCEPT_CLIPBOARD, true));

            final CheckBoxPreference pref_dialog_speak_translation = (CheckBoxPreference) findPreference(PREF_DIALOG_SPEAK_TRANSLATION);
            pref_dialog_speak_translation.setChecked(pref.getBoolean(PREF_DIALOG_SPEAK_TRANSLATION, true));
        } catch (RuntimeException t) {
        }
    }

    /**
     * The action bar home item closes the screen; any other item, or an exception while reading
     * the id, falls through to the superclass.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        try {
            switch (item.getItemId()) {
                case android.R.id.home:
                    finish();
                    return true;
            }
        } catch (Exception e) {
        }
        return super.onMenuItemSelected(featureId, item);
    }
}
