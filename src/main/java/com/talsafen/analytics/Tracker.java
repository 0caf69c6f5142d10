/*
 * Turns app usage into category/action/label/value events and passes them to an ITracker back end
 * on a background thread. init picks TrackerV1 or TrackerV3 by version number and creates a
 * single-thread executor. Each event method builds a TrackEvent, may attach template and language
 * custom variables, and queues it through execute; the event's run then calls the shared tracker's
 * send. setOnlineMode changes the tracker's dispatch period, and close releases both the tracker
 * and the executor. Events recorded before init or after close are dropped silently.
 */
package com.talsafen.analytics;

import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Tracker
{
	/**
	 * Category, action and label constants are sent verbatim as event fields, so changing a value
	 * changes how the event is reported.
	 */
	private static final String CATEGORY_INIT = "Init";
	private static final String CATEGORY_SCREEN = "Screen";
	private static final String CATEGORY_TRANSLATE = "Translate";
	private static final String CATEGORY_LINGUISTIC = "Linguistic";
	private static final String CATEGORY_SERVICE = "Service";
	private static final String CATEGORY_PRONOUNCE = "Pronounce";
	private static final String CATEGORY_SOCIAL = "Social";
	private static final String CATEGORY_SETTINGS = "Settings";
	private static final String CATEGORY_FEEDBACK = "Feedback";
	private static final String CATEGORY_SYSTEM = "System";
	private static final String CATEGORY_LINK = "Link";

	private static final String ACTION_WORD 			= "Word";
	private static final String ACTION_TEXT 			= "Text";
	private static final String ACTION_SITE 			= "Site";
	private static final String ACTION_BUFFER 			= "Buffer";
	private static final String ACTION_VOICE 			= "Voice";
	private static final String ACTION_EXTERNAL 		= "External";
	private static final String ACTION_FORVO 			= "Forvo";
	private static final String ACTION_LANGUAGE 		= "Language";
	private static final String ACTION_TEMPLATE 		= "Template";
	private static final String ACTION_DICTIONARY 		= "Dictionary";
	private static final String ACTION_SEND 			= "Send";
	private static final String ACTION_OPEN 			= "Open";
	private static final String ACTION_REMINDER 		= "Reminder";
	private static final String ACTION_LANG_CHANGE_TRANSLATE		= "LangChangeTranslate";
	private static final String ACTION_TEMPLATE_CHANGE_TRANSLATE	= "TemplateChangeTranslate";
	private static final String ACTION_SAVINGS_TRAFFIC_ON_ROAMING	= "SavingsTrafficOnRoaming";
	private static final String ACTION_GET_PAID_VERSION 			= "GetPaidVersion";
	private static final String ACTION_ROAMING 			= "Roaming";
	private static final String ACTION_SCREEN 			= "Screen";
	private static final String ACTION_SETTINGS 		= "Settings";
	private static final String ACTION_ABOUT 			= "About";
	
	private static final String LABEL_SRC_CHANGE 	= "SrcChange";
	private static final String LABEL_TRG_CHANGE 	= "TrgChange";
	private static final String LABEL_REVERT 		= "Revert";
	private static final String LABEL_AUTO 			= "Auto";
	private static final String LABEL_CHANGE 		= "Change";
	private static final String LABEL_CLEAN 		= "Clean";
	private static final String LABEL_AUTO_INSERT	= "AutoInsert";
	private static final String LABEL_BUTTON_COPY	= "ButtonCopy";
	private static final String LABEL_GRAB			= "Grab";
	private static final String LABEL_FULL_OPEN		= "FullOpen";
	private static final String LABEL_INPUT			= "Input";
	private static final String LABEL_SMS			= "SMS";
	private static final String LABEL_SEND_TO		= "SendTo";
	private static final String LABEL_HOME			= "Home";
	private static final String LABEL_ABOUT			= "About";
	private static final String LABEL_EMAIL			= "Email";
	private static final String LABEL_APPSTORE		= "AppStore";
	private static final String LABEL_POSTPONE		= "Postpone";
	private static final String LABEL_NO_THANKS		= "NoThanks";
	private static final String LABEL_SET			= "Set";
	private static final String LABEL_UNSET			= "Unset";
	private static final String LABEL_DECLINATION	= "Declination";
	private static final String LABEL_SAMPLES		= "Samples";

	private static final int    GA_DISPATCH_PERIOD = 60;// 60 sec
	private static final String VALUE_OFFLINE = "Offline";

	/**
	 * Version numbers accepted by init; any other value creates no tracker, and every later send
	 * then fails silently inside TrackEvent.run.
	 */
	public static final int     GA_VERSION_V1 = 1;
	public static final int     GA_VERSION_V3 = 3;

	private static ITracker tracker = null;// обеспечивает отправку данных на сервер Google Analytics
	private static ExecutorService executor = null;// обеспечивает отправку данных в отдельном потоке
	
	public static enum Screen
	{
		Translator,
		Phrasebook,
		History,
		Offline,
		Settings,
		TranslateSms,
		HelpFeedback,
		Feedback,
		About,
		SendTo,
		FullScreen,
		Notification,
		Dialog
	};
	/**
	 * Last screen passed to eventShowScreen, empty until the first one; reads and writes go
	 * through activeScreenLock.
	 */
	private static String activeScreen = "";
	private static Object activeScreenLock = new Object();
	
	/**
	 * Ordinals serve as custom-variable slot indexes: Null takes slot 0, so Template is 1, SrcLang
	 * 2, TrgLang 3, UserLang 4 and Reserved 5; reordering the constants changes the slots sent.
	 */
	private static enum ECustomVar
	{
		Null,
		Template,
		SrcLang,
		TrgLang,
		UserLang,
		Reserved// 5 - зарезервированный для дальнейших нужд
	};
	
	// ========================================================================

	private static class TrackEvent implements Runnable
	{
		/**
		 * One queued event. Its fields are fixed at construction, and only listCustomVar grows
		 * before the event is handed to the executor.
		 */
		private String category = "";
		private String action = "";
		private String label = "";
		private int value = 1;
		
		private ArrayList<CustomVar> listCustomVar = new ArrayList<CustomVar>();
		
		public TrackEvent(String category, String action, String label, int value)
		{
			this.category = category;
			this.action = action;
			this.label = label;
			this.value = value;
		}
		
		/**
		 * Appends, so custom variables reach the tracker in the order they were added; the same
		 * index added twice is sent twice.
		 */
		public void setCustomVar(int index, String name, String value, int scope)
		{
			listCustomVar.add(new CustomVar(index, name, value, scope));
		}
		
		@Override
		public void run()
		{
			// Runs on the executor thread and reads the static tracker at that moment. Any
			// exception, including a null tracker after close, is swallowed and the event is lost.
			try
			{
				tracker.send(category, action, label, value, listCustomVar);
			} catch (Exception e) {}
		}
	}

	// ========================================================================
	
	public static void init(int apiVersion, Context context)
	{
		// One catch covers everything, so a failure while building the tracker leaves it null and
		// also skips creating the executor.
		try
		{
			if (PMTUtils.isDeveloperMode(context))
			{
				// StrictMode exists only from API level 9, hence the guard.
				if (Build.VERSION.SDK_INT >= 9)
				{
					// В версии для разработчика снимаем ограничения StrictMode для главного потока.
					StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
					StrictMode.setThreadPolicy(policy);
				}
			}
			
			// Only the first successful init creates a tracker; later calls keep it, even with a
			// different apiVersion, until close clears it.
			if (tracker == null)
			{
				switch (apiVersion)
				{				
                    case GA_VERSION_V1: 
                        // Version 1 needs the tracking id from the ga_trackingId string resource;
                        // version 3 takes only the context.
                        tracker = new TrackerV1(context.getString(R.string.ga_trackingId), context);
                        break;
                        
                    case GA_VERSION_V3: 
                        tracker = new TrackerV3(context);
                        break;
				}
			}
			
			// With a single thread, events are sent one at a time in the order they were queued.
			if (executor == null) executor = Executors.newSingleThreadExecutor();
		}
		catch (Exception e) {}
	}
	
	// ========================================================================
	
	private static boolean onlineMode = false;
	
	/**
	 * onlineMode starts false, so a first call with false returns at once and leaves the dispatch
	 * period untouched. Online passes the 60 second period; offline passes -1. The flag is stored
	 * before the tracker call, so if that call throws, the flag has still changed and the same
	 * value is skipped next time.
	 */
	public static void setOnlineMode(boolean onlineMode)
	{
		if (Tracker.onlineMode == onlineMode) return;
		
		try
		{
			Tracker.onlineMode = onlineMode;
			tracker.setDispatchPeriod(Tracker.onlineMode ? GA_DISPATCH_PERIOD : -1);
		} catch (Exception e) {}
	}
	
	/**
	 * Closes the tracker, then lets the executor finish its queued tasks without taking new ones.
	 * Both fields are nulled even if closing throws, so a later init builds them again.
	 */
	public static void close()
	{
		try
		{
			if (tracker != null) tracker.close();
				
			if (executor != null) executor.shutdown();
		} catch (Exception e) {}

		tracker = null;
		executor = null;
	}
	
	/**
	 * A null executor, before init or after close, throws here and the catch drops the event. The
	 * isShutdown check skips tasks once shutdown has begun.
	 */
	private static void execute(Runnable task)
	{
		try
		{
			if (!executor.isShutdown()) executor.execute(task);
		} catch (Exception e){}
	}
	
	/**
	 * Adds the four standard custom variables at slots 1 to 4, each with scope 3; null values are
	 * passed on unchanged.
	 */
	private static void setStandartEvent(TrackEvent event, String template, String srcLang, String trgLang, String userLang)
	{
		if (event != null)
		{
			event.setCustomVar(ECustomVar.Template.ordinal(), ECustomVar.Template.name(), template, 3);
			event.setCustomVar(ECustomVar.SrcLang.ordinal(), ECustomVar.SrcLang.name(), srcLang, 3);
			event.setCustomVar(ECustomVar.TrgLang.ordinal(), ECustomVar.TrgLang.name(), trgLang, 3);
			event.setCustomVar(ECustomVar.UserLang.ordinal(), ECustomVar.UserLang.name(), userLang, 3);
		}
	}
	
	// ========================================================================
	
	public static void eventInitApp(String label, String command)
	{
		// The caller's label becomes the event action and command becomes the event label, with
		// value 1.
		execute(new TrackEvent(CATEGORY_INIT, label, command, 1));
	}
	
	public static String getActiveScreen()
	{
		synchronized(activeScreenLock)
		{
			return activeScreen;
		}
	}
	
	public static void eventShowScreen(String screen)
	{
		// Action "&cd" marks a screen event: both ITracker implementations check for it and treat
		// the label as a screen name instead of sending an ordinary event.
		execute(new TrackEvent("&ec", "&cd", screen, 1));
		synchronized(activeScreenLock)
		{
			activeScreen = screen;
		}
	}
	
	public static void eventTranslateWord(String word, String template, String srcLang, String trgLang, String userLang, boolean offline)
	{
		// Value is the word's length, e.g. "hello" gives 5. word must be non-null, because
		// length() runs on the caller's thread outside any catch.
		TrackEvent event = new TrackEvent(CATEGORY_TRANSLATE, ACTION_WORD, word, word.length());
		setStandartEvent(event, template, srcLang, trgLang, userLang);
		
		// Offline translations add Reserved at slot 5 with value "Offline"; online ones send only
		// slots 1 to 4.
		if (offline) event.setCustomVar(ECustomVar.Reserved.ordinal(), ECustomVar.Reserved.name(), VALUE_OFFLINE, 3);
		execute(event);
	}
	
	public static void eventTranslateText(String text, String template, String srcLang, String trgLang, String userLang, boolean offline)
	{
		// The text itself is not sent: the label is empty and value is its length, so a
		// 120-character text gives 120. A null text throws to the caller.
		TrackEvent event = new TrackEvent(CATEGORY_TRANSLATE, ACTION_TEXT, "", text.length());
		setStandartEvent(event, template, srcLang, trgLang, userLang);

		if (offline) event.setCustomVar(ECustomVar.Reserved.ordinal(), ECustomVar.Reserved.name(), VALUE_OFFLINE, 3);
		execute(event);
	}
	
	public static void eventTranslateSite(String site, String template, String srcLang, String trgLang, String userLang)
	{
		// The site string becomes the label, value is fixed at 1, and no offline variable is
		// added.
		TrackEvent event = new TrackEvent(CATEGORY_TRANSLATE, ACTION_SITE, site, 1);
		setStandartEvent(event, template, srcLang, trgLang, userLang);
		execute(event);
	}
	
	public static void eventSrcLangChange(String template, String srcLang, String trgLang, String userLang)
	{
		// The four language events share category Linguistic and action Language and differ only
		// in label: SrcChange, TrgChange, Revert or Auto.
		TrackEvent event = new TrackEvent(CATEGORY_LINGUISTIC, ACTION_LANGUAGE, LABEL_SRC_CHANGE, 1);
		setStandartEvent(event, template, srcLang, trgLang, userLang);
		execute(event);
	}
	
	public static void eventTrgLangChange(String template, String srcLang, String trgLang, String userLang)
	{
		TrackEvent event = new TrackEvent(CATEGORY_LINGUISTIC, ACTION_LANGUAGE, LABEL_TRG_CHANGE, 1);
		setStandartEvent(event, template, srcLang, trgLang, userLang);
		execute(event);
	}
	
	public static void eventLangRevert(String template, String srcLang, String trgLang, String userLang)
	{
		TrackEvent event = new TrackEvent(CATEGORY_LINGUISTIC, ACTION_LANGUAGE, LABEL_REVERT, 1);
		setStandartEvent(event, template, srcLang, trgLang, userLang);
		execute(event);
	}
	
	public static void eventLangAuto(String template, String srcLang, String trgLang, String userLang)
	{
		TrackEvent event = new TrackEvent(CATEGORY_LINGUISTIC, ACTION_LANGUAGE, LABEL_AUTO, 1);
		setStandartEvent(event, template, srcLang, trgLang, userLang);
		execute(event);
	}
	
	public static void eventTemplateChange(String template, String srcLang, String trgLang, String userLang)
	{
		// Template changes use action Template with label Change, plus the same four custom
		// variables.
		TrackEvent event = new TrackEvent(CATEGORY_LINGUISTIC, ACTION_TEMPLATE, LABEL_CHANGE, 1);
		setStandartEvent(event, template, srcLang, trgLang, userLang);
		execute(event);
	}
	
	public static void eventClearText()
	{
		execute(new TrackEvent(CATEGORY_SERVICE, ACTION_TEXT, LABEL_CLEAN, 1));
	}
	
	public static void eventBufferInsert(int beforeLen, String template, String srcLang, String trgLang, String userLang)
	{
		TrackEvent event = new TrackEvent(CATEGORY_SERVICE, ACTION_BUFFER, LABEL_AUTO_INSERT, beforeLen);
		setStandartEvent(event, template, srcLang, trgLang, userLang);
		execute(event);
	}
	
	public static void eventSendTranslation(String type, int textLen)
	{
		// The caller's type string becomes the label under category Social, and value is the text
		// length.
		execute(new TrackEvent(CATEGORY_SOCIAL, ACTION_SEND, type, textLen));
	}
	
	public static void eventVoiceInput(int textLen)
	{
		execute(new TrackEvent(CATEGORY_SERVICE, ACTION_VOICE, LABEL_INPUT, textLen));
	}
	
	public static void eventExternalSendTo(int textLen)
	{
		// SendTo and SMS share action External and differ only by label; both carry the text
		// length as value.
		execute(new TrackEvent(CATEGORY_SERVICE, ACTION_EXTERNAL, LABEL_SEND_TO, textLen));
	}
	
	public static void eventTranslateSMS(int textLen)
	{
		execute(new TrackEvent(CATEGORY_SERVICE, ACTION_EXTERNAL, LABEL_SMS, textLen));
	}
	
	public static void eventSpeakText(int textLen)
	{
		execute(new TrackEvent(CATEGORY_PRONOUNCE, ACTION_TEXT, "", textLen));
	}
	
	public static void eventSpeakForvo(String text)
	{
		// Unlike eventSpeakText, this sends the spoken text itself as the label, with its length
		// as value; a null text throws to the caller.
		execute(new TrackEvent(CATEGORY_PRONOUNCE, ACTION_FORVO, text, text.length()));
	}
	
	public static void eventPrefAutoPasteClipboard(boolean val)
	{
		// Settings toggles report Set for true and Unset for false, each with value 1.
		execute(new TrackEvent(CATEGORY_SETTINGS, ACTION_BUFFER, val ? LABEL_SET : LABEL_UNSET, 1));
	}
	
	public static void eventPrefAutoTrLangChanged(boolean val)
	{
		execute(new TrackEvent(CATEGORY_SETTINGS, ACTION_LANG_CHANGE_TRANSLATE, val ? LABEL_SET : LABEL_UNSET, 1));
	}
	
	public static void eventPrefAutoTrTplChanged(boolean val)
	{
		execute(new TrackEvent(CATEGORY_SETTINGS, ACTION_TEMPLATE_CHANGE_TRANSLATE, val ? LABEL_SET : LABEL_UNSET, 1));
	}
	
	public static void eventPrefBuyFullVer()
	{
		execute(new TrackEvent(CATEGORY_SETTINGS, ACTION_GET_PAID_VERSION, "", 1));
	}
	
	public static void eventPrefMinimizeTrafficOnRoaming(boolean val)
	{
		execute(new TrackEvent(CATEGORY_SETTINGS, ACTION_SAVINGS_TRAFFIC_ON_ROAMING, val ? LABEL_SET : LABEL_UNSET, 1));
	}
	
	public static void eventRoaming(boolean isRoaming)
	{
		execute(new TrackEvent(CATEGORY_SYSTEM, ACTION_ROAMING, (isRoaming ? LABEL_SET : LABEL_UNSET), 1));
	}
	
	public static void eventCopyButtonToBuffer(int textLen)
	{
		// The three Buffer events differ only by label (ButtonCopy, Grab or FullOpen), and each is
		// valued by text length.
		execute(new TrackEvent(CATEGORY_SERVICE, ACTION_BUFFER, LABEL_BUTTON_COPY, textLen));
	}
	
	public static void eventInterceptClipboard(int textLen)
	{
		execute(new TrackEvent(CATEGORY_SERVICE, ACTION_BUFFER, LABEL_GRAB, textLen));
	}
	
	public static void eventOpenAppOfNotify(int textLen)
	{
		execute(new TrackEvent(CATEGORY_SERVICE, ACTION_BUFFER, LABEL_FULL_OPEN, textLen));
	}
	
	/**
	 * Both open events use category Settings and action Open; Home marks feedback and About marks
	 * the about screen.
	 */
	public static void eventShowFeedback()
	{
		execute(new TrackEvent(CATEGORY_SETTINGS, ACTION_OPEN, LABEL_HOME, 1));
	}
	
	public static void eventShowAbout()
	{
		execute(new TrackEvent(CATEGORY_SETTINGS, ACTION_OPEN, LABEL_ABOUT, 1));
	}
	
	public static void eventFeedbackSendEmail()
	{
		execute(new TrackEvent(CATEGORY_FEEDBACK, ACTION_SETTINGS, LABEL_EMAIL, 1));
	}
	
	public static void eventFeedbackAppstore()
	{
		execute(new TrackEvent(CATEGORY_FEEDBACK, ACTION_SETTINGS, LABEL_APPSTORE, 1));
	}
	
	public static void eventFeedbackRiminderOpen()
	{
		// The label here is the ACTION_OPEN string "Open"; the other reminder events use AppStore,
		// NoThanks or Postpone.
		execute(new TrackEvent(CATEGORY_FEEDBACK, ACTION_REMINDER, ACTION_OPEN, 1));
	}
	
	public static void eventFeedbackRiminderAppstore()
	{
		execute(new TrackEvent(CATEGORY_FEEDBACK, ACTION_REMINDER, LABEL_APPSTORE, 1));
	}
	
	public static void eventFeedbackRiminderNoThanks()
	{
		execute(new TrackEvent(CATEGORY_FEEDBACK, ACTION_REMINDER, LABEL_NO_THANKS, 1));
	}
	
	public static void eventFeedbackRiminderPostpone()
	{
		execute(new TrackEvent(CATEGORY_FEEDBACK, ACTION_REMINDER, LABEL_POSTPONE, 1));
	}
	
	public static void eventShowDeclination()
	{
		execute(new TrackEvent(CATEGORY_LINK, ACTION_DICTIONARY, LABEL_DECLINATION, 1));
	}
	
	public static void eventShowSamples()
	{
		execute(new TrackEvent(CATEGORY_LINK, ACTION_DICTIONARY, LABEL_SAMPLES, 1));
	}
}
