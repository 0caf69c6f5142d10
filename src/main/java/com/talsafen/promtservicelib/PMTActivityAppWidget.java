/*
 * A home-screen widget with a text button that opens the app's default activity and, when speech
 * recognition is available, a voice button. A voice click sends a broadcast back to this provider,
 * which then starts the recognizer with the stored input language. The recognizer's results go to
 * the app's activity through a PendingIntent.
 */
package com.talsafen.promtservicelib;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.RemoteViews;

public class PMTActivityAppWidget extends AppWidgetProvider {
	/**
	 * This suffix is appended to the package name to form the broadcast action, so each package
	 * using this provider gets its own action.
	 */
	private static final String ACTION_CLICK_VOICE_BUTTON = ".action.CLICK_VOICE_BUTTON";
	
	private void onClickVoiceButton(Context context){
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.setPackage(context.getPackageName());
		
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, i, 0);
		SharedPreferences settings = context.getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);
		int langID = settings.getInt("PREF_IN_LANG", Slid.Auto.Id());		
		// The app name is the fallback label, used unless a language entry matches the stored id.
		String srcLanguageName = context.getString(R.string.app_name);		
		try{
			// Each item of R.array.Langs refers to a string array whose item 0 is a numeric id and
			// item 1 a display name, and a later match overrides an earlier one. Any resource or
			// number error is ignored, leaving the fallback label.
			TypedArray langs = context.getResources().obtainTypedArray(R.array.Langs);				
			int langArr = 0;
			for (int l = 0; l < langs.length(); l++){				
				langArr = langs.getResourceId(l, 0);
				if (langArr > 0){	
					String[] lang = context.getResources().getStringArray(langArr);
					if (lang != null && Integer.parseInt(lang[0]) == langID){
						srcLanguageName = lang[1];
					}
				}
			}
			langs.recycle();
		}catch(Exception e){}
		
		Intent intent = PMTUtils.getInputVoiceIntent(srcLanguageName, langID);
		// NEW_TASK is needed because the activity is started from a receiver context rather than
		// from an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Asks the recognizer to send its results to the app's activity instead of returning them
		// to a caller.
		intent.putExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT, resultPendingIntent);
		context.startActivity(intent);
	}
	private RemoteViews getRemoteViews(Context context){
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.setPackage(context.getPackageName());
		
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, i, 0);
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_pmt_main);
		if (PMTUtils.isRecognizeFeatureExist(context)){
            // Voice clicks come back to this provider as a broadcast, so the recognizer intent is
            // built at click time with the current stored language.
            Intent voiceIntent = new Intent(context.getPackageName().concat(ACTION_CLICK_VOICE_BUTTON));
            PendingIntent pendingVoiceIntent = PendingIntent.getBroadcast(context, 0, voiceIntent, 0);
            views.setOnClickPendingIntent(R.id.ibSpeakWidget, pendingVoiceIntent);
        }
        else{
        	views.setViewVisibility(R.id.ibSpeakWidget, View.INVISIBLE);
        }
		views.setOnClickPendingIntent(R.id.ibTextWidget, resultPendingIntent);
		return views;
	}
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		try{
			RemoteViews views = getRemoteViews(context);
			// One RemoteViews, built once per update, is applied to every widget instance.
			for(int i = 0; i < appWidgetIds.length; i++){
				appWidgetManager.updateAppWidget(appWidgetIds[i], views);
			}
		}
		catch (Exception e) {
			//swallow not critical exception if failed to update widget
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		// The superclass call above has already handled standard widget broadcasts; only the voice
		// action is handled here.
		if (intent.getAction().equals(context.getPackageName().concat(ACTION_CLICK_VOICE_BUTTON))) {
			onClickVoiceButton(context);
        }
	}
	

}
