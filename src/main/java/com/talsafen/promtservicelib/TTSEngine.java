/*
 * Wraps one process-wide TextToSpeech engine held in static fields. init builds it under a lock
 * and replaces any earlier engine; its asynchronous onInit routes utterance completion to
 * onSpeakCompleted. That method forwards the id to the Handler saved by the last speakText call
 * that passed both an id and a Handler. isLangAvailable caches answers per language marker.
 * destroy shuts the engine down and clears all this state, after which speakText and speakStop do
 * nothing until init runs again.
 */
package com.talsafen.promtservicelib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Locale;

public class TTSEngine {

	private static final String LOG_TAG = TTSEngine.class.getSimpleName();
	
	/**
	 * Set once onInit has run, whatever its status, so it means the callback arrived, not that the
	 * engine works.
	 */
	private static boolean mInitComplete = false;
	private static TextToSpeech mTTSEngine; 
	private static HashMap<String, Boolean> listLangsAvailable;
	private static Handler handlerSpeak;
	private static Object _lock = new Object();

	private static void log(String msg)
	{
	}
	
	public static void init(Activity act, final TextToSpeech.OnInitListener onInitComplete)
	{
		synchronized (_lock) 
		{
			log("init()");
			
			// An earlier engine is shut down before a new one is built; errors from that are
			// ignored.
			if(mTTSEngine != null)
			{
				try{destroy();}catch(Exception e){}
			}
			
			if(act == null)
				return;
			if (act.isFinishing() == true)
			{
				// A finishing Activity gets no new engine.
				destroy();;
				return;
			}
			try
			{
				mTTSEngine = new TextToSpeech(act, new TextToSpeech.OnInitListener() 
				{	
					@SuppressLint("NewApi")
					@Override
					public void onInit(int status) 
					{	
						log("onInit(" + status + ")");
						
						try
						{
							mInitComplete = true;
							
							if (status == TextToSpeech.SUCCESS) 
							{
								// UtteranceProgressListener needs API 15; older systems use the
								// completion listener. Errors and completions both end in
								// onSpeakCompleted, so the handler can't tell them apart.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
								{
									mTTSEngine.setOnUtteranceProgressListener(new UtteranceProgressListener() 
									{	
										@Override
										public void onStart(String utteranceId) 
										{
										}//UtteranceProgressListener
										
										@Override
										public void onError(String utteranceId)
										{
									    	onSpeakCompleted(utteranceId);
									    }//UtteranceProgressListener
										@Override
										public void onDone(String utteranceId) 
										{
									    	onSpeakCompleted(utteranceId);
									    }//UtteranceProgressListener										
									});
								}
								else
								{
									mTTSEngine.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() 
									{	
								        @Override	        
								        public void onUtteranceCompleted(String utteranceId) 
								        {				        	
								        	onSpeakCompleted(utteranceId);
								        }
								    });
								}
								
								// The caller's listener hears only SUCCESS from this branch;
								// exceptions here or while building the engine report ERROR
								// instead.
								if (onInitComplete != null)
									onInitComplete.onInit(status);
							}							
						}
						catch (Exception e)
						{
							destroy();
							
							if (onInitComplete != null)
								onInitComplete.onInit(TextToSpeech.ERROR);
						}
					}//onInit(int)
				});
			}
			catch(Exception e)
			{
				destroy();
				
				if (onInitComplete != null)
					onInitComplete.onInit(TextToSpeech.ERROR);
			}			
		}//lock
	}//init
	
	public static void init(Activity act)
	{	
		init(act, (TextToSpeech.OnInitListener)null);
	}
	
	public static boolean isInitComplete()
	{
		return mInitComplete;
	}
	
	public static void speakText(Context ctx, String text, String speech_lang_marker, String utteranceId, Handler onComplete)
	{				
		log("speakText(" + text + ", " + speech_lang_marker + ")");
		
		if(mTTSEngine == null)
			return;
		
		// Stopping first drops anything speaking or queued, so QUEUE_ADD below effectively starts
		// this text alone.
		mTTSEngine.stop();
		
		// With a null Context, both this check and the error toasts are skipped.
		if( ctx!=null && !PMTUtils.isTTSLanguageAvailable(mTTSEngine,speech_lang_marker) )
		{
			Toast toast = Toast.makeText(ctx, R.string.tts_err_lang_not_available, Toast.LENGTH_LONG);
			toast.show();
			return;
		}
		
		mTTSEngine.setLanguage(new Locale(speech_lang_marker));
		mTTSEngine.setSpeechRate((float) 0.8);
		
		int iRet = TextToSpeech.SUCCESS;
		
		HashMap<String, String> myHashAlarm = null;

		// An utterance id is sent only with a Handler; otherwise the handler stored earlier stays
		// in place.
		if(utteranceId != null && onComplete != null)
		{
			myHashAlarm = new HashMap<String, String>();
			myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
			TTSEngine.handlerSpeak = onComplete;
		}
		
		iRet = mTTSEngine.speak(text, TextToSpeech.QUEUE_ADD, myHashAlarm);
		
		if (iRet == TextToSpeech.ERROR && ctx != null)
        {
			Toast toast = Toast.makeText(ctx, R.string.tts_err_speak, Toast.LENGTH_LONG);
			toast.show();
        	return;
        }
	}//speakText
	
	public static void speakStop()
	{
		log("speakStop()");
		
		if(mTTSEngine == null)
			return;
		
		if(mTTSEngine.isSpeaking())
			mTTSEngine.stop();
	}//speakStop

	/**
	 * Runs on the engine's callback thread; sending a Message with the id as obj lets the handler
	 * process it on its own thread.
	 */
	private static void onSpeakCompleted(String utteranceId)
    {
    	log("onSpeakCompleted(" + utteranceId + ")");
    	if(TTSEngine.handlerSpeak != null)
    	{
	    	Message msg = new Message();
			msg.obj = utteranceId;
			TTSEngine.handlerSpeak.sendMessage(msg);
    	}
    }//onSpeakCompleted
    
	public static boolean isLangAvailable(int lang_id)
    {
    	return isLangAvailable(PMTUtils.getLangMarker(lang_id));
    }//isLangAvailable
	
	public static boolean isLangAvailable( String speech_lang_marker )
	{	
    	log("isLangAvailable(" + speech_lang_marker + ")");
    	
		if(mTTSEngine == null)
			return false;
		
		if(listLangsAvailable != null && listLangsAvailable.size() > 0 && listLangsAvailable.containsKey(speech_lang_marker))
		{
			return listLangsAvailable.get(speech_lang_marker);
		}
		else
		{
			boolean bIsLangAvailable = PMTUtils.isTTSLanguageAvailable(mTTSEngine,speech_lang_marker);
			
			if(listLangsAvailable == null)	
				listLangsAvailable = new HashMap<String, Boolean>();
			
			// Answers got before onInit has run are returned but not cached.
			if(mInitComplete)
				listLangsAvailable.put(speech_lang_marker, bIsLangAvailable);
			
			return bIsLangAvailable;
		}
	}//isLangAvailable

	public static void destroy()
	{	
		log("destroy()");
		
		if(mTTSEngine != null)
			mTTSEngine.shutdown();
		
		listLangsAvailable = null;
		handlerSpeak = null;
		
		mTTSEngine = null;
		mInitComplete = false;		
	}	
}//TTSEngine
