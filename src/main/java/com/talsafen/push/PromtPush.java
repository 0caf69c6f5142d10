/*
 * Keeps a set of channel names as tags through the v library and turns pushed messages into in-app
 * actions, storing its flags in the SharedPreferences file push_settings_1. initialize first moves
 * older stored flags and then installs a callback for opened notifications. That callback
 * normalizes the payload with parseMessage and hands the result to handleAction, which opens the
 * market, starts an activity or sends broadcasts. Channel edits read the current tags with
 * getChannels, which blocks for up to a second, and then rebuild the whole set through
 * _registersChannels. The news and sales switches are stored flags that are re-applied on every
 * rebuild.
 */
package com.talsafen.push;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.onesignal.q;
import com.onesignal.v;
import com.talsafen.promtservicelib.ActivityLifeCounter;
import com.talsafen.promtservicelib.Dialogs;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromtPush {
    private static final String SINGLE_LOCATION_UPDATE_ACTION = "com.talsafen.push.PromtPush.SINGLE_LOCATION_UPDATE_ACTION";
    /**
     * For example, this gives "com.talsafen.push.PromtPush_push_action".
     */
    public static final String BROADCAST_PUSH_ACTION = PromtPush.class.getName() + "_push_action";
    /**
     * Broadcast action sent by handleAction right after the BROADCAST_PUSH_ACTION broadcast,
     * carrying the same extras.
     */
    public static final String PUSH_CLOSE_CHILDS = "close_childs";
    /**
     * Bundle key under which handleAction stores the action object's JSON text; getActionId and
     * getActionUrl read its "type" and "value".
     */
    public static final String PUSH_ACTION_DATA = "action";

    /**
     * Each constant carries the suffix that getChannelId appends; Unknown and Purchage have an
     * empty id, so their channel ids have only two parts.
     */
    public enum ComponentType {
        Unknown(""),
        Purchage(""),
        Translator("main"),
        PhraseBook("pb"),
        OfflineDict("dict");

        private String _id = "";

        ComponentType(String id) {
            _id = id;
        }

        public String getId() {
            return _id;
        }
    }

    /**
     * Keys in push_settings_1; the two CHANNEL_ values double as the tag names sent for the
     * built-in news and sales channels.
     */
    private static final String FIRST_DLG_SETIING = "firstdlg";
    private static final String CHANNEL_SALES = "subscribe_sales";
    private static final String CHANNEL_NEWS = "subscribe_news";
    private static final String COUNTRY_SETIING = "country";
    private static final String COUNTRY_DATE_SETIING = "country_date";
    private static final String CHANNELS_SETIING = "channels_hash";
    /**
     * Despite the name, setRegistration stores here a time five days in the future, in
     * milliseconds, and isNeedRegistration compares against it.
     */
    private static final String NEXT_REG_SETTING = "lastreg";
    private static final String PUSH_SETTINGS = "push_settings";
    /**
     * Set once by initialize; it is a broadcast PendingIntent for SINGLE_LOCATION_UPDATE_ACTION,
     * built with FLAG_UPDATE_CURRENT so a repeat call refreshes its extras rather than adding a
     * second one.
     */
    private static PendingIntent singleUpatePI = null;

    /**
     * Prefixes chosen by getChannelId: purchased == true yields "installed", false yields
     * "in-app".
     */
    private static final String TYPE_INTERNAL = "installed";
    private static final String TYPE_PURCHAGED = "in-app";

    public static void trackAppOpened(Intent intent) {
    }

    /**
     * Call once at startup, before any other method here; any exception during setup is swallowed,
     * so a failure leaves the callback and singleUpatePI unset without telling the caller.
     */
    public static void initialize(final Context context) {
        try {
            // Runs before anything reads push_settings_1, so flags moved from the older file are
            // in place first.
            tryConvertPreferences(context);

            v.a_2 builder = v.a(context);
            builder.a(new v.e() {
                @Override
                public void notificationOpened(q result) {
                    // The launch activity class becomes the managedActivity for handleAction; if
                    // it cannot be found it stays null, and a "screen" action received while the
                    // app is in the background then does nothing.
                    Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                    Class activity = null;
                    try {
                        activity = Class.forName(launcher.getComponent().getClassName());
                    }
                    catch (Exception e)
                    {

                    }
                    String data = result.a.d.t;
                    // parseMessage returns null when the payload is not JSON, and then the raw
                    // string is passed on; in that case handleAction finds no "action" object and
                    // returns without acting.
                    JSONObject extDatas = parseMessage(context, data);
                    handleAction(context, null, activity, extDatas != null ? extDatas.toString() : data);
                }
            });
            builder.a();

            singleUpatePI = PendingIntent.getBroadcast(context, 0, new Intent(SINGLE_LOCATION_UPDATE_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * The callback gets the tags currently held, removes every key that is in the new set, and
     * passes the names left over to v.a; for example, tags {news, old_x} against channels {news}
     * leave ["old_x"]. It then passes the full new set and records the registration time and hash.
     */
    private static void _registersChannels(final Context context, final JSONObject channels) {
        try {
            v.a(new v.b_2() {
                @Override
                public void tagsAvailable(JSONObject tags) {
                    if (tags != null) {
                        Iterator<String> iter = channels.keys();
                        while (iter.hasNext())
                        {
                            tags.remove(iter.next());
                        }

                        // org.json returns null from names() when no keys remain, so the call is
                        // skipped when every current tag is also in the new set.
                        if (null != tags.names())
                            v.a(tags.names().toString());
                    }
                    v.a(channels);
                    setRegistration(context, channels.toString());
                }
            });
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Builds the tag object from scratch with value 1 per name; because JSON keys are unique,
     * duplicate names in the array collapse to one tag.
     */
    private static void _registersChannels(final Context context, final String[] channels) {
        JSONObject newTags = new JSONObject();

        // Add internal channels
        try {
            // The news and sales tags come only from the stored switches (both default to true),
            // and the loop below skips those two names, so an array can neither add nor drop them.
            if (getNewsChannelEnabled(context))
                newTags.put(CHANNEL_NEWS, 1);
        }
        catch (Exception ex)
        {

        }

        try {
            if (getSalesChannelEnabled(context))
                newTags.put(CHANNEL_SALES, 1);
        }
        catch (Exception ex)
        {

        }

        // Add user channels
        for (int i = 0; i < channels.length; i++)
        {
            String ch = channels[i].toString();
            if (ch.compareTo(CHANNEL_NEWS) != 0 && ch.compareTo(CHANNEL_SALES) != 0)
            {
                if ("".isEmpty() || ch.indexOf("location_") != 0) {
                    try {
                        newTags.put(ch, 1);
                    }
                    catch (Exception e)
                    {

                    }
                }
            }
        }


        _registersChannels(context, newTags);
    }

    /**
     * Performs a GET with a 4-second read timeout, joins the body lines into one string, parses it
     * as a JSON object and returns the string under accessCode; any failure is logged and yields
     * "".
     */
    private static String getCountryCodeFromIP(URL url, String accessCode) {
        String result = "";
        HttpURLConnection urlConnection = null;

        try {
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            urlConnection.setReadTimeout(4000);

            BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());

            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder sb = new StringBuilder();

            String line = null;

            while ((line = reader.readLine()) != null)
                sb.append(line);

            JSONObject ipInfo = new JSONObject(sb.toString());
            if(ipInfo != null) {
                result = ipInfo.getString(accessCode);
            }
        } catch (Exception e) {
            Log.d("PromtPush",e.toString());
        } finally {
            urlConnection.disconnect();
        }

        return result;
    }

    /**
     * Asks the Geocoder for at most two addresses at the location and returns the first non-empty
     * country code, or "" when the lookup throws or finds nothing.
     */
    private static String getCountryName(Context context, Location location) {
        Geocoder geocoder = new Geocoder(context);
        List<Address> addresses = null;
        String country = "";

        try {
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 2);
        }
        catch (Exception e)
        {
        }

        if (null != addresses) {
            for (Address address : addresses) {
                if (!address.getCountryCode().isEmpty()) {
                    country = address.getCountryCode();
                    break;
                }
            }
        }

        return country;
    }

    private static void setLastCountry(Context context, Location location) {
        setLastCountry(context, getCountryName(context, location));
    }


    /**
     * Does nothing while ActivityLifeCounter reports the app in the background. Because
     * isNeedFirstDialog returns false, the call always goes straight to _registersChannels.
     */
    public static void registersChannels(final Context context, final String[] channels) {
        if (!ActivityLifeCounter.isAppInBackground()) {
            if (isNeedFirstDialog(context)) {
                if (context instanceof Activity) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // In the dialog path, registration waits until the dialog is
                            // dismissed, and only then is the flag cleared, so a dialog that is
                            // never dismissed shows again next time.
                            Dialogs.showPushSettingsDlg(context, new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    _registersChannels(context, channels);
                                    setNeedFirstDialog(context, false);
                                }
                            });
                        }
                    });
                }
            } else
                _registersChannels(context, channels);
        }
    }

    /**
     * The switch is saved first. If getChannels times out, the method returns with the tags
     * unchanged. Otherwise the rebuild re-reads the switch, so the sales tag stays when enabled is
     * true.
     */
    public static void setSalesChannel(Context context, boolean enabled, boolean eraseFromRegister) {
        setSalesChannel(context, enabled);
        if (eraseFromRegister) {
            // getChannels blocks this thread for up to one second while it waits for the tags
            // callback.
            ArrayList prevChannels = getChannels(context);
            if (prevChannels == null)
                return;
            removeChannel(context, CHANNEL_SALES, prevChannels);
            setChannels(context, prevChannels);
        }
    }

    public static void setSalesChannel(Context context, boolean enabled) {
        getPreferences(context).edit().putBoolean(CHANNEL_SALES, enabled).commit();
    }

    public static boolean getSalesChannelEnabled(Context context) {
        return getPreferences(context).getBoolean(CHANNEL_SALES, true);
    }

    public static void setNewsChannel(Context context, boolean enabled, boolean eraseFromRegister) {
        setNewsChannel(context, enabled);
        if (eraseFromRegister) {
            ArrayList prevChannels = getChannels(context);
            if (prevChannels == null)
                return;
            removeChannel(context, CHANNEL_NEWS, prevChannels);
            setChannels(context, prevChannels);
        }
    }

    /**
     * Removes every entry equal to name; decrementing i after a removal rechecks the element that
     * slid into that slot, so ["a","x","x"] with name "x" ends as ["a"].
     */
    private static void removeChannel(Context context, String name, ArrayList prevChannels) {
        for (int i = 0; i < prevChannels.size(); i++)
        {
            String channel = (String) prevChannels.get(i);
            if (channel.compareTo(name) == 0) {
                prevChannels.remove(i);
                i--;
            }
        }
    }

    /**
     * Removes only the first match when disabling and inserts at index 0 when enabling an absent
     * name; setChannels runs even when the list did not change, so the tags are rebuilt anyway.
     */
    private static void enableChannel(Context context, String name, boolean enabled) {
        int idx = -1;
        String channel = null;
        ArrayList subs = getChannels(context);
        if (subs == null)
            return;
        for (int i = 0; i < subs.size(); i++)
        {
            channel = (String) subs.get(i);
            if (channel.compareTo(name) == 0) {
                idx = i;
                break;
            }
        }

        if (!enabled && idx != -1)
            subs.remove(idx);
        else if (enabled && idx == -1)
            subs.add(0 , name);

        setChannels(context, subs);
    }

    public static void setNewsChannel(Context context, boolean enabled) {
        getPreferences(context).edit().putBoolean(CHANNEL_NEWS, enabled).commit();
    }

    public static boolean getNewsChannelEnabled(Context context) {
        return getPreferences(context).getBoolean(CHANNEL_NEWS, true);
    }

    /**
     * Only the hashCode of the channel string is compared with the stored one (0 when unset), so
     * two different strings with the same hash count as unchanged.
     */
    private static boolean isChangedChannels(Context context, String channels) {
        boolean result = true;
        if (getPreferences(context).getInt(CHANNELS_SETIING, 0) == channels.hashCode())
            result = false;
        return result;
    }

    private static String getLastCountry(Context context) {
        return getPreferences(context).getString(COUNTRY_SETIING, "");
    }

    private static long getLastCountryDate(Context context) {
        return getPreferences(context).getLong(COUNTRY_DATE_SETIING, 0);
    }

    /**
     * Uppercases the code and stamps the current time in milliseconds; the two values are written
     * in separate commits.
     */
    private static void setLastCountry(Context context, String country) {
        getPreferences(context).edit().putString(COUNTRY_SETIING, country.toUpperCase()).commit();
        getPreferences(context).edit().putLong(COUNTRY_DATE_SETIING, new Date().getTime()).commit();
    }

    /**
     * Blocks the calling thread for up to one second while waiting for the tags callback. If the
     * callback has not delivered tags by then, null is returned.
     */
    private static ArrayList getChannels(Context context) {
        CountDownLatch latch;
        try {
            latch = new CountDownLatch(1);
        }
        catch (Exception e) {
            return new ArrayList();
        }

        final CountDownLatch countDownLatch = latch;

        ArrayList channelsHash;
        try {

            channelsHash = new ArrayList();
            final ArrayList finalChannelsHash = channelsHash;
            v.a(new v.b_2() {
                @Override
                public void tagsAvailable(JSONObject tags) {
                    // A user without tags gets null: the list stays empty.
                    if (tags != null) {
                        Iterator<String> iter = tags.keys();
                        while (iter.hasNext())
                        {
                            // Runs on the callback's thread; countDown after filling the list
                            // makes these adds visible to the caller once await returns true.
                            finalChannelsHash.add(iter.next());
                        }
                    }

                    countDownLatch.countDown();
                }
            });
        }
        catch (Exception e)
        {
            return null;
        }

        // Wait briefly for the asynchronous tags callback
        try {
            // await returns false on timeout and does not throw. A timeout yields null.
            if (!countDownLatch.await(1000, TimeUnit.MILLISECONDS))
                return null;
        }
        catch (Exception e) {
            return null;
        }
        return channelsHash;
    }

    /**
     * Copies the names into a String[] and re-registers the full set; each element must be a
     * String.
     */
    private static void setChannels(Context context, ArrayList channels) {
        ArrayList basicK = new ArrayList(channels);
        final String[] data = (String[])basicK.toArray(new String[channels.size()]);
        _registersChannels(context, data);
    }

    private static void registerLastCountry(Context context, String country) {
        if (false) {
            try {
                if (null instanceof ArrayList) {
                    ArrayList curChannels = (ArrayList) null;
                    try {
                        for (int i = 0; i < curChannels.size(); i++) {
                            String channel = (String) curChannels.get(i);
                            if (channel.startsWith("location_")) {
                                curChannels.remove(i);
                                i--;
                            }
                        }
                        if (!country.isEmpty()) {
                            curChannels.add(String.format("location_%s", country.toUpperCase()));
                        }
                        setChannels(context, curChannels);
                    } catch (Exception e) {
                        Log.d("PromtPush", e.toString());
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    private static String getApplicationId(Context context) {
        return context.getResources().getString(R.string.push_app_id);
    }

    private static String getClientKey(Context context) {
        return context.getResources().getString(R.string.push_client_key);
    }

    private static boolean isNeedFirstDialog(Context context) {
            return false;
    }

    /**
     * Runs once per install: the "tryconvert" flag defaults to true and is set to false at the
     * end. Each known key found in push_settings_2.0.52 is copied into push_settings_1 and then
     * removed from the old file. Keys that are absent are skipped, so their defaults remain in
     * force.
     */
    private static void tryConvertPreferences(Context context) {
        if (getPreferences(context).getBoolean("tryconvert", true)) {
            SharedPreferences newPref = getPreferences(context);
            SharedPreferences prevVersionPref = getPreferences(context, "2.0.52");
            if (prevVersionPref.contains(FIRST_DLG_SETIING))
            {
                newPref.edit().putBoolean(FIRST_DLG_SETIING,prevVersionPref.getBoolean(FIRST_DLG_SETIING,true)).commit();
                prevVersionPref.edit().remove(FIRST_DLG_SETIING).commit();
            }

            if (prevVersionPref.contains(CHANNEL_SALES))
            {
                newPref.edit().putBoolean(CHANNEL_SALES,prevVersionPref.getBoolean(CHANNEL_SALES,true)).commit();
                prevVersionPref.edit().remove(CHANNEL_SALES).commit();
            }

            if (prevVersionPref.contains(CHANNEL_NEWS))
            {
                newPref.edit().putBoolean(CHANNEL_NEWS,prevVersionPref.getBoolean(CHANNEL_NEWS,true)).commit();
                prevVersionPref.edit().remove(CHANNEL_NEWS).commit();
            }

            if (prevVersionPref.contains(COUNTRY_SETIING))
            {
                newPref.edit().putString(COUNTRY_SETIING,prevVersionPref.getString(COUNTRY_SETIING,"")).commit();
                prevVersionPref.edit().remove(COUNTRY_SETIING).commit();
            }

            if (prevVersionPref.contains(COUNTRY_DATE_SETIING))
            {
                newPref.edit().putLong(COUNTRY_DATE_SETIING,prevVersionPref.getLong(COUNTRY_DATE_SETIING,0)).commit();
                prevVersionPref.edit().remove(COUNTRY_DATE_SETIING).commit();
            }

            if (prevVersionPref.contains(CHANNELS_SETIING))
            {
                newPref.edit().putInt(CHANNELS_SETIING,prevVersionPref.getInt(CHANNELS_SETIING,0)).commit();
                prevVersionPref.edit().remove(CHANNELS_SETIING).commit();
            }

            getPreferences(context).edit().putBoolean("tryconvert", false).commit();
        }
    }

    private static void setNeedFirstDialog(Context context, boolean need) {
        getPreferences(context).edit().putBoolean(FIRST_DLG_SETIING, need).commit();
    }

    /**
     * Names the file "push_settings_" plus the version, so the one-argument overload opens
     * push_settings_1.
     */
    private static SharedPreferences getPreferences(Context context, String version) {
        return context.getSharedPreferences(String.format("%s_%s", PUSH_SETTINGS, version), Context.MODE_PRIVATE);
    }
    private static SharedPreferences getPreferences(Context context) {
        return getPreferences(context, "1");
    }

    /**
     * Returns true when no time is stored or the stored time has passed. If the stored time is
     * still ahead, the gap is counted in whole days, rounded down, and any gap of 0 to 5 days
     * returns false; for example, 3.7 days ahead gives dayDiff 3.
     */
    private static boolean isNeedRegistration(Context context) {
        SharedPreferences pref = getPreferences(context);
        Calendar calendar = Calendar.getInstance();
        long timeReg = pref.getLong(NEXT_REG_SETTING, 0);

        boolean result = true;

        if (0 != timeReg) {
            Date nextReg = new Date(timeReg);

            if (!calendar.getTime().after(nextReg)) {
                long dayDiff = (nextReg.getTime() - calendar.getTime().getTime()) / (1000 * 24 * 60 * 60);
                if (dayDiff >= 0 && dayDiff <= 5)
                    result = false;
            }
        }

        return result;
    }

    /**
     * Stores now plus five days as the next registration time, together with the hash that
     * isChangedChannels later compares.
     */
    private static void setRegistration(Context context, String channels) {
        SharedPreferences pref = getPreferences(context);
        Calendar calendar = Calendar.getInstance();
        // add() carries over into the next month or year when needed.
        calendar.add(Calendar.DAY_OF_MONTH, 5);
        pref.edit().putLong(NEXT_REG_SETTING, calendar.getTime().getTime()).commit();
        pref.edit().putInt(CHANNELS_SETIING, channels.hashCode()).commit();
    }

    /**
     * Returns the package versionName, or "" if the lookup fails.
     */
    private static String getAppVersion(Context context)
    {
        String version = "";

        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), 0);
            version = info.versionName;
        } catch (Exception e) {

        }

        return version;
    }

    public static void addComponentChannel(String uniquePurchaseId, ComponentType componentType, boolean purchased) {
    }

    public static void removeComponentChannel(String uniquePurchaseId, ComponentType componentType, boolean purchased) {
    }

    /**
     * Example: ("42", Translator, true) gives "installed_42_main", ("42", Translator, false) gives
     * "in-app_42_main", and ("42", Purchage, false) gives "in-app_42".
     */
    public static String getChannelId(String userId, ComponentType componentType, boolean purchased) {
        if (!componentType.getId().isEmpty())
            return String.format("%s_%s_%s", purchased ? TYPE_INTERNAL : TYPE_PURCHAGED,
                    userId,
                    componentType.getId());
        else
            return String.format("%s_%s", purchased ? TYPE_INTERNAL : TYPE_PURCHAGED,
                    userId);
    }

    /** Push action manager **/
    public static void handleAction(Context context, Intent intent, String jsonString) {
        handleAction(context, intent, null, jsonString);
    }

    /**
     * Expects a top-level "action" object with "type" and "value". If "action" is missing, the
     * null dereference is swallowed and the method returns before the intent is read. Type
     * matching ignores case, and "url" takes no action.
     */
    public static void handleAction(Context context, Intent intent, Class managedActivity, String jsonString) {
        try {
            JSONObject result = new JSONObject(jsonString);
            JSONObject action = result.optJSONObject("action");

            String actionType = action.optString("type");
            String actionValue = action.optString("value");

            if (actionType.compareToIgnoreCase("url") == 0) {
                // URL actions are not handled here
            }
            else if (actionType.compareToIgnoreCase("market") == 0) {
                final Context paramContext = context;
                final String paramUrl = actionValue;

                // The intent built from the value is started after 2000 ms on a Timer thread.
                // FLAG_ACTIVITY_NEW_TASK lets this work when the context is not an Activity.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Intent market = PMTUtils.getPlayMarketIntent(paramContext, paramUrl);
                        market.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        paramContext.startActivity(market);
                    }
                }, 2000);
            }
            else if (actionType.compareToIgnoreCase("screen") == 0) {
                // In the background the managed activity is started with the action JSON as an
                // extra. In the foreground the same extras go out as a broadcast, and then the
                // same intent is sent again with its action changed to PUSH_CLOSE_CHILDS.
                if (ActivityLifeCounter.isAppInBackground()) {
                    if (null != managedActivity) {
                        Intent activityIntent = new Intent(context , managedActivity);

                        Bundle data = new Bundle();
                        data.putString(PUSH_ACTION_DATA, action.toString());
                        activityIntent.putExtras(data);

                        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(activityIntent);
                    }
                }
                else {
                    Bundle data = new Bundle();
                    data.putString(PUSH_ACTION_DATA, action.toString());

                    Intent pushBroadcast = new Intent(BROADCAST_PUSH_ACTION);
                    pushBroadcast.putExtras(data);
                    context.sendBroadcast(pushBroadcast);

                    // Send close top context
                    pushBroadcast.setAction(PUSH_CLOSE_CHILDS);
                    context.sendBroadcast(pushBroadcast);
                }
            }

            if(intent != null) {
                // The map that is built here is dropped, and trackAppOpened does nothing with the
                // intent.
                getDimensionsFromIntent(intent);
                trackAppOpened(intent);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Returns null when the intent or the extra under the key in the code is absent, and an empty
     * map when that extra is not valid JSON. Otherwise both keys are put, since optString yields
     * "" rather than null for a missing name.
     */
    static Map<String, String> getDimensionsFromIntent(Intent intent) {
        String data = null;
        Map<String, String> result = new HashMap<String, String>();

        if(intent != null && intent.getExtras() != null)
            data = intent.getExtras().getString("com.parse.Data");

        if (data != null){
            try {
                JSONObject jo = new JSONObject(data);

                if (jo.optString("push_hash") != null)
                    result.put("push_hash", jo.optString("push_hash"));

                if (jo.optString("parsePushId") != null)
                    result.put("parsePushId", jo.optString("parsePushId"));
            } catch (JSONException e) {
            }
            return result;
        }
        return null;
    }

    /**
     * Expects the shape built by parseMessage. A missing "text" throws, and the exception is
     * swallowed, so no dialog is shown; without an "action" object the button reads OK.
     */
    public static void showPushMessageDlg(Context context, Intent intent, String jsonString) {
        try {
            final JSONObject json = new JSONObject(jsonString);

            String title = json.optString("title");
            final String message = json.getString("text");
            String btnText = "";

            if (null != json.optJSONObject("action")) {
                btnText = json.optJSONObject("action").getString("text");
            }

            final Intent pushIntent = intent;
            final Context pushContext = context;

            // A "text" that is present but empty shows no dialog. A missing title falls back to
            // the application label.
            if (!message.isEmpty()) {
                if (title.isEmpty())
                    title = context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View messageView = inflater.inflate(R.layout.push_msg_dlg,null);
                final TextView msgTxt = (TextView)messageView.findViewById(R.id.msg);
                msgTxt.setText(message);

                if (btnText.isEmpty())
                    btnText = context.getResources().getString(R.string.ok);

                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder
                        .setView(messageView)
                        .setTitle(title)
                        .setCancelable(false)
                        .setIcon(context.getApplicationInfo().icon)
                        .setPositiveButton(btnText, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The button passes the whole message JSON, so handleAction finds
                                // the "action" object that parseMessage nested there.
                                handleAction(pushContext, pushIntent, json.toString());
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                            builder.setInverseBackgroundForced(true);

                // The dialog is created and shown only when the context is an Activity, and then
                // on its UI thread; with any other context nothing appears.
                if (context instanceof Activity)
                {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog dialog = builder.create();
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.setCancelable(false);
                            dialog.show();
                        }
                    });
                }
            }

        }catch (Exception e)
        {

        }
    }

    /**
     * Reads "type" from the top level, so it works on the action object that handleAction puts
     * under PUSH_ACTION_DATA, not on the full message; returns "" on failure.
     */
    public static String getActionId(String jsonString) {
        String result = "";

        try {
            JSONObject json = new JSONObject(jsonString);
            result = json.getString("type");
        }catch (Exception e) {

        }

        return result;
    }

    /**
     * Same contract as getActionId, but for "value".
     */
    public static String getActionUrl(String jsonString) {
        String result = "";

        try {
            JSONObject json = new JSONObject(jsonString);
            result = json.getString("value");
        }catch (Exception e) {

        }

        return result;
    }

    public static void TestNotifyDlg(Context context)
    {
    }

    /**
     * Example: {"title":"Hi","alert":"Sale","custom":"{\"a\":{\"page\":\"phrasebook\"}}"} becomes
     * {"title":"Hi","text":"Sale","action":{"type":"screen","value":"Phrasebook","text":"OK"}}.
     * "custom" is read as a string and then parsed again, and "u" is checked only when "a" is
     * absent. Any exception returns null.
     */
    public static JSONObject parseMessage(Context context, String receivedData) {
        JSONObject result = null;

        try {
            JSONObject apsData = new JSONObject(receivedData);
            result = new JSONObject();
            result.put("title", apsData.optString("title"));
            result.put("text", apsData.optString("alert"));
            JSONObject customAction = null;
            if (apsData.has("custom")) {
                JSONObject custom = new JSONObject(apsData.getString("custom"));

                JSONObject actionObject = custom.optJSONObject("a");
                if (actionObject != null) {
                    customAction = new JSONObject();
                    if (actionObject.has("page")) {
                        String actionNavigate = "";

                        // A page name not listed leaves the value "", which no screen handler
                        // receives as a known name.
                        switch (actionObject.optString("page"))
                        {
                            case "translation":
                                actionNavigate = "Translator";
                                break;

                            case "phrasebook":
                                actionNavigate = "Phrasebook";
                                break;

                            case "history":
                                actionNavigate = "History";
                                break;

                            case "download":
                                actionNavigate = "Offline";
                                break;

                            case "settings":
                                actionNavigate = "Settings";
                                break;

                            case "help":
                                actionNavigate = "HelpFeedback";
                                break;
                            case "about":
                                actionNavigate = "About";
                                break;
                        }

                        customAction.put("type", "screen");
                        customAction.put("value", actionNavigate);
                    }
                    else if (actionObject.has("market")) {
                        customAction.put("type", "market");
                        customAction.put("value", actionObject.optString("market"));
                    }
                }
                else if (custom.has("u")) {
                    customAction = new JSONObject();
                    customAction.put("type", "url");
                    customAction.put("value", custom.optString("u"));
                }

                // "text" is put after the object is attached, which still shows in the result
                // because the result holds the same object. An "a" with neither "page" nor
                // "market" yields an action with only "text", which handleAction matches to no
                // type.
                if (customAction != null) {
                    result.put("action", customAction);
                    customAction.put("text", "OK");
                }
            }
        }
        catch (Exception e)
        {
            result = null;
        }

        return result;
    }

    /**
     * Returns the first entry in "message" whose "locale" equals the device country, ignoring
     * case, or else the last entry with an empty locale. Entries that fail to read are skipped,
     * and a missing or invalid array yields null. For example, for country "DE",
     * [{"locale":""},{"locale":"de"}] returns the second entry.
     */
    public static JSONObject parseMessageOld(Context context, String receivedData){
        JSONObject result = null;

        try {
            JSONObject data = new JSONObject(receivedData);
            JSONArray messages = data.getJSONArray("message");

            JSONObject foundedMsg = null;
            JSONObject defaultAction = null;

            for (int i = 0; i < messages.length(); i++)
            {
                JSONObject localMsg = null;
                try {
                    localMsg = messages.getJSONObject(i);
                    String localCode = localMsg.optString("locale");
                    if (localCode.isEmpty()) {
                        defaultAction = localMsg;
                    }

                    // When the device country is "", the first entry with an empty locale matches
                    // here and ends the loop.
                    if (localCode.compareToIgnoreCase(context.getResources().getConfiguration().locale.getCountry()) == 0) {
                        foundedMsg = localMsg;
                        break;
                    }
                }catch (Exception ex){
                    //Skip error
                }
            }

            if (foundedMsg != null)
                result = foundedMsg;
            else
                result = defaultAction;
        }catch (Exception e) {
        }

        return result;
    }
}
