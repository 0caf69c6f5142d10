/*
 * Connects translation HTML shown in a web view to app actions. The static builders emit anchors
 * whose javascript: URLs call functions such as speakText or showSamples, and getHTMLFunction
 * emits JS wrappers that forward those calls to the object exposed as jsObj. The instance's
 * @JavascriptInterface methods receive the calls and act through the helper callback: sharing,
 * clipboard, speech, opening dictionary pages in a browser and showing dialogs. Forvo
 * pronunciation goes through loadForvo, which resolves an audio URL on a worker thread, caches it
 * per word for 20 minutes in mHashMemory and plays it while the shared progress dialog is shown.
 */
package com.talsafen.promtservicelib;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.talsafen.analytics.Tracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

/**
 * Класс для обработки кода JavaScript вернувшегося в результате перевода
 * 
 */
public class PromtJavaScript
{
  /**
   * Icon edge lengths in pixels: the text size is used for full-text buttons, and the word size is
   * used when getSpeakTextHTML is called with bword set.
   */
  private static final String HTML_ICON_SIZE_TEXT = "40"; 
  private static final String HTML_ICON_SIZE_WORD = "30";
  public static final String JS_OBJ = "jsObj";
  
  private static final String JS_FUNC_SPEAKTEXT = "speakText";
  public static final String JS_FUNC_SPEAKTEXT_PARAM = "speakText(text, lang)";
  private static final String JS_FUNC_SPEAKFORVO = "speakForvo";
  public static final String JS_FUNC_SPEAKFORVO_PARAM = "speakForvo(text, locale)";
  private static final String JS_FUNC_COPYTOCLIPBOARD = "copyTextToClipboard";
  public static final String JS_FUNC_COPYTOCLIPBOARD_PARAM = "copyTextToClipboard(text)";
  private static final String JS_FUNC_SHARETEXT = "shareText";
  public static final String JS_FUNC_SHARETEXT_PARAM = "shareText(text)";
  private static final String JS_FUNC_DECLINATION = "showDeclination";
  public static final String JS_FUNC_DECLINATION_PARAM = "showDeclination(word, dirid, cform, psp, loc)";
  private static final String JS_FUNC_SAMPLES = "showSamples";
  public static final String JS_FUNC_SAMPLES_PARAM = "showSamples(word, dirid, loc)";
  
  public static final String JS_FUNC_SHOWDIALOGSETED = "showDialogSettingsED";
  public static final String JS_FUNC_SHOWDIALOGSETED_PARAM = "showDialogSettingsED()";
  
  public static final String JS_FUNC_SHOWPHRASEBOOKITEM = "showPhraseBookItem";
  public static final String JS_FUNC_SHOWPHRASEBOOKITEM_PARAM = "showPhraseBookItem(id, source, target)";
    
  private static final String JS_FUNC_SPEAKTEXT_ICON = "ic_speak_result.png";
  private static final String JS_FUNC_SHARETEXT_ICON = "ic_share_text.png";
  private static final String JS_FUNC_SPEAKFORVO_ICON = "ic_speak_forvo.png";
  private static final String JS_FUNC_COPYTOCLIPBOARD_ICON = "ic_copy_text.png";
  private static final String JS_FUNC_DECLINATION_ICON = "ic_declination.png";
  private static final String JS_FUNC_SAMPLES_ICON = "ic_samples.png";
  
  private IPromtActivityHelperCallback mHelper = null;
  private ProgressDialog mProgressDlg = null;
  
  /**
   * Forvo URL cache keyed by word, with each value stored as "formatted time|audio URL". Hashtable
   * is synchronized, and the cache is read and written from loadForvo worker threads.
   */
  private Hashtable<String, String> mHashMemory = new Hashtable<String, String>();


  /**
   * Конструктор класа PromtJavaScript
   * 
   * @param helper - класс запускаемой активити
   *  
   */
  public PromtJavaScript(IPromtActivityHelperCallback helper){
	super();
    mHelper = helper;
    }

  /**
   * Конструктор класса PromtJavaScript
   *
   * textToSpeech и callbackContext не используются,
   * контекст берется из helper
   *
   * @param textToSpeech не используется
   * @param callbackContext не используется
   * @param helper класс запускаемой активити
   *
   */
  @Deprecated
  public PromtJavaScript(TextToSpeech textToSpeech, Context callbackContext, IPromtActivityHelperCallback helper){
    this(helper);
  }

  /**
   * Метод возвращает соответствующее JS-объекту javascript содержимое
   * 
   * @param name - имя javascript-функции
   *  
   */
  public static String getHTMLFunction(String name)
  {
	// The name is expected to carry its parameter list, as the *_PARAM constants do. For example,
	// "speakText(text, lang)" yields "function speakText(text, lang) { if(null != jsObj)
	// {jsObj.speakText(text, lang);}}".
	return "function " + name + " { if(null != " + JS_OBJ + ") {" + JS_OBJ + "." + name + ";}}";
  }
  
  /**
   * Метод возвращает ссылку на функцию озвучки
   * 
   * @param text - произносимый текст
   * @param bword - использовать маленькую иконку
   * @param lang - язык произносимого текста
   */
  public static String getSpeakTextHTML(String text, String lang, boolean bword, boolean normalizeForJS)
  {
	// bword picks the 30 px icon instead of 40 px and appends a non-breaking space after the link.
	// Only the text is passed through normalizeForJS; lang is inserted as given.
	String iconPixelSize = bword ? HTML_ICON_SIZE_WORD : HTML_ICON_SIZE_TEXT; 
	String htmlLink = "<a href=\"javascript:" + JS_FUNC_SPEAKTEXT +
			"('" + (normalizeForJS ? BaseConnector.normalizeForJS(text) : text) + "','" + lang + "')\">" +
			"<img style=\"vertical-align:middle;\" src=\"file:///android_res/drawable/" + JS_FUNC_SPEAKTEXT_ICON + "\" width=\"" + iconPixelSize + "\" height=\"" + iconPixelSize + "\"/></a>" + 
			(bword ? "&#160;" : "");
			
	return htmlLink;
  }

  /**
   * Метод возвращает ссылку на функцию озвучки (Forvo)
   * 
   * @param text - произносимый текст
   * @param sourceLang - признак языка произносимого текста (исходный/целевой)
   */	
  public static String getSpeakForvoHTML(String text, boolean sourceLang)
  {
	String iconPixelSize = "25"; 	
	// The boolean is encoded as '1' or '0' in the JS call, and speakForvo turns it back into a
	// boolean by comparing the locale argument with "1".
	String htmlLink = "<a href=\"javascript:" + JS_FUNC_SPEAKFORVO +
			"('" + text + "','" + (sourceLang ? "1" : "0") + "')\">" +
			"<img style=\"vertical-align:middle;\" src=\"file:///android_res/drawable/" + JS_FUNC_SPEAKFORVO_ICON + "\" width=\"" + iconPixelSize + "\" height=\"" + iconPixelSize + "\"/></a>" + 
			"&#160;";
			
	return htmlLink;
  }  
 
  /**
   * Метод возвращает ссылку на функцию отправки текста
   * 
   * @param text - отправляемый текст
   */	
  public static String getShareTextHTML(String text)
  {
	String htmlLink = "<a href=\"javascript:"+ JS_FUNC_SHARETEXT + "('" + text +"')\">";
	// When the no-icon flag is set, the anchor is emitted empty.
	if (!PMTActivityHelper.SHARETEXT_NOICON)
	  htmlLink += "<img src=\"file:///android_res/drawable/" + JS_FUNC_SHARETEXT_ICON 
		+ "\" style=\"vertical-align:middle\" width=\"" + HTML_ICON_SIZE_TEXT + "\" height=\"" + HTML_ICON_SIZE_TEXT + "\"/>";
	htmlLink += "</a>";
	return htmlLink;
  }
  
  /**
   * Метод для формирования для функции склонения из dirid
   * в строку типа "ru-en"
   *
   * @param dirid
   */
  
  private static String getPrefixForTRRU(int dirid) {
    // Source and target are both derived from the same direction prefix. The result is the source
    // RFC prefix, a hyphen, then the target RFC prefix.
    Slid slidSource = Slid.GetSource(Slid.PrefixFromDirId(dirid));
    Slid slidTarget = Slid.GetTarget(Slid.PrefixFromDirId(dirid));
 
    return slidSource.RFCPrefix() + "-" + slidTarget.RFCPrefix();
  }
  
  /**
   * Метод возвращает ссылку на функцию склонения
   * 
   * @param text - отображаемый текст
   * @param word - слово, для которого функция вызывается
   * @param dirid - направление перевода
   * @param cform - общая грамматическая категория
   * @param psp - часть речи
   * @param loc - язык системы
   */
	  
  public static String getDeclinationHTML(String text, String word, int dirid, String cform, String psp, String loc)
  {
    // The direction is converted to the "source-target" string here, so showDeclination receives
    // it as its dirid argument. Text, word and the grammar fields are inserted into the markup
    // unescaped.
    String htmlLink = "<a style=\"font-size:75%;color:#0774B7;\" href=\"javascript:"+ JS_FUNC_DECLINATION +
    	"('" + word +"','" + getPrefixForTRRU(dirid) + "','"+ cform + "','" + psp + "','" + loc +"')\">" + text;
    
    htmlLink += "<img src=\"file:///android_res/drawable/" + JS_FUNC_DECLINATION_ICON 
	  + "\" style=\"margin-left:5; vertical-align:middle;\" width=\"18\" height=\"18\"/>";

    htmlLink += "</a>";
 
    return htmlLink;
  }  
  
  /**
   * Метод возвращает ссылку на функцию примеров
   * 
   * @param text - отображаемый текст (направление перевода на форматируемом языке)
   * @param btnText - текст на кнопке
   * @param word - слово, для которого функция вызывается
   * @param dirid - направление перевода
   * @param loc - язык системы
   */
	  
  public static String getSamplesHTML(String text, String btnText, String word, int dirid, String loc)
  {
    // The same javascript: URL is used both as the div's onclick and as the anchor href, so a tap
    // anywhere in the block opens the samples.
    String htmlLink = "javascript:"+ JS_FUNC_SAMPLES + 
    	"('" + word + "','" + getPrefixForTRRU(dirid) + "','" + loc + "')";
    String divSamples =   
      "<div " +
      "style=\"\" " + 
      "onclick=\"" + htmlLink + "\">" + 

      "<span style=\"\">" +
      
      "<a " +
      "style=\"font-size:85%;color:#0774B7;\" " +
      "href=\"" + htmlLink + "\">" +
      text +
      
      "</a><br><span style=\"font-size:60%;color:#999999;\">" +
      btnText +
      
      "</span>" +
      
      "</span>";
      
      divSamples += 
        "<img " +
        "src=\"file:///android_res/drawable/" + JS_FUNC_SAMPLES_ICON + "\" " + 
        "style=\"float:right;vertical-align:top;margin-top:-25px;\" " +
        "width=\"24\" " +
        "height=\"24\"/>" +
        "</div>";


      return divSamples;
  }
  
  /**
   * Метод возвращает ссылку на функцию копирования в буфер перевода
   */
  public static String getCopyClipboardHTML(String text)
  {
  String htmlLink = "<a href=\"javascript:"+ JS_FUNC_COPYTOCLIPBOARD +"('" + text +"')\">" +
  		"<img src=\"file:///android_res/drawable/" + JS_FUNC_COPYTOCLIPBOARD_ICON 
  	+ "\" style=\"vertical-align:middle\" width=\"" + HTML_ICON_SIZE_TEXT + "\" height=\"" + HTML_ICON_SIZE_TEXT + "\"/></a>";
  
  return htmlLink;
  }
  
  /**
   * Строковое представление JS-класса
   * Используется для вызова функций из HTML
   */
  @Override
  @JavascriptInterface
  public String toString()
  {
	// JS_OBJ is returned, which gives a string check on the bridged object the same name the
	// generated wrappers test for.
	return JS_OBJ;
  }
  
  @JavascriptInterface
  public void shareText(String text)
  {
    Context c = mHelper.getContext(); 

    // The share is recorded in analytics only when PMTUtils reports success, and any tracker
    // failure is ignored so it cannot reach the JS caller.
    if (PMTUtils.shareText(c, text)) {

		try {
			// Статистика
			com.talsafen.analytics.Tracker.eventSendTranslation("", text.length());
		} catch (Exception ex) {
		}
	}
  }  

  @JavascriptInterface
  public void showDeclination(String word, String dirid, String cform, String psp, String loc)
  {

    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.putExtra("com.android.browser.headers", new Bundle());
    // NEW_TASK lets startActivity launch from the helper's context even when that context is not
    // an Activity.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    
    StringBuilder data = new StringBuilder();
    
    // The host depends only on whether loc equals "ru", ignoring case.
    if (loc.equalsIgnoreCase("ru"))
      data.append("http://m.dict-one.example");
    else
      data.append("http://m.dict-two.example");
    
    // Only the word is URI-encoded. slc keeps loc when it is "ru" or "de" in any case, and
    // otherwise becomes "en"; for example, "fr" gives slc=en and "DE" gives slc=DE.
    data.append(String.format("/touch/fullword/?word=%s&dirCode=%s&position=2&psp=%s&phrase=close&wforms=open&mobileapp=true&cform=%s&slc=%s", Uri.encode(word), dirid, psp, cform, !loc.equalsIgnoreCase("ru") && !loc.equalsIgnoreCase("de") ? "en" : loc));
    
    intent.setData(Uri.parse(data.toString()));
    mHelper.getContext().startActivity(intent); 

    // Рейтинг
    com.talsafen.analytics.Tracker.eventShowDeclination();
    
  }
  
  @JavascriptInterface
  public void showSamples(String word, String dirid, String loc)
  {

    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.putExtra("com.android.browser.headers", new Bundle());
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    
    StringBuilder data = new StringBuilder();
    
    if (loc.equalsIgnoreCase("ru"))
      data.append("http://m.dict-one.example");
    else
      data.append("http://m.dict-two.example");
    
    // Unlike the declination URL, this one fixes position=0 and psp=0 and opens the samples
    // section.
    data.append(String.format("/touch/fullword/?word=%s&dirCode=%s&position=0&psp=0&sample=open&mobileapp=true&slc=%s", Uri.encode(word), dirid, !loc.equalsIgnoreCase("ru") && !loc.equalsIgnoreCase("de") ? "en" : loc));
    
    intent.setData(Uri.parse(data.toString()));
    mHelper.getContext().startActivity(intent); 

    // Рейтинг
    com.talsafen.analytics.Tracker.eventShowSamples();
    
  }
  

private DialogInterface.OnClickListener dlgShowSettingsListener = new DialogInterface.OnClickListener() {
  @Override
  public void onClick(DialogInterface dialog, int which) {
      // BUTTON_NEGATIVE hides the dictionary-settings link in results, and BUTTON_POSITIVE opens
      // the offline dictionary settings. Any other button does nothing, and exceptions from the
      // helper are swallowed.
      switch (which) {
          // Кнопка "Да"
          case DialogInterface.BUTTON_NEGATIVE:
          try {
        	//Не показываем больше ссылку на настройки словаря
        	  mHelper.setVisibleLinkEDToResult(false);
        	  } catch (Exception ex) {
          }
          break;
          case DialogInterface.BUTTON_POSITIVE:
              try {
            	//Показываем настройки офлайн переводчика
            	  mHelper.showOfflineDictionarySettings();
          
              } catch (Exception ex) {
              }
          break;
  }
}
};
  
  @JavascriptInterface
  public void showDialogSettingsED(){
    // Показать диалог настроек офлайн-словаря
    Dialogs.show(mHelper.getContext(), dlgShowSettingsListener, R.string.pref_offline_dict_title, R.string.dialog_pref_offline_dict,
        new int[] { R.string.yes, R.string.dialog_btn1_title});
  }

  @JavascriptInterface
  public void showPhraseBookItem(String id, String slid, String tlid){
      try {
        // A non-numeric id throws NumberFormatException from Integer.valueOf, which is caught and
        // printed, so nothing is shown.
        mHelper.showPhraseBookItem(Integer.valueOf(id), slid, tlid);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
  }


  /**
   * Произнести текст вызовом javascript-функции
   */
  @JavascriptInterface
  public void speakText(final String text, final String lang)
  {
    try {
    // In minimize-traffic mode, speech is deferred into the Runnable handed to the economy-traffic
    // dialog and runs only if that dialog invokes it. Otherwise it runs immediately. The outer
    // catch absorbs runtime errors from the mode check and the dialog.
    if (MainActivity.isMinimizeTrafficMode(mHelper.getContext())) {
      mHelper.alertEconomyTrafficDialogTwo(mHelper.getContext(), R.string.pb_off_speak_func_on_roaming_text,
          new Runnable() {

            @Override
            public void run() {
              try {
                // Speech is counted in analytics only after TTSEngine.speakText returns without
                // throwing.
                TTSEngine.speakText(mHelper.getContext(), text, lang, null, null);

                // Рейтинг
                Tracker.eventSpeakText(text.length());
                
              } catch (Exception ex) {
                ex.printStackTrace();
              }
            }

          });
    } else {
      try {
        TTSEngine.speakText(mHelper.getContext(), text, lang, null, null);

        // Рейтинг
        Tracker.eventSpeakText(text.length());
            
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    }
    catch (java.lang.RuntimeException ex) {
    }
  }

  /**
   * Произнести текст вызовом javascript-функции (Forvo)
   */
	  
  @JavascriptInterface
  public void speakForvo(final String word, final String locale) 
  {	    
    // Gated by the same traffic-mode dialog as speakText, with both paths converting the "1"/"0"
    // flag to the bsource boolean.
    if(MainActivity.isMinimizeTrafficMode(mHelper.getContext()))
       {
       mHelper.alertEconomyTrafficDialogTwo(mHelper.getContext(), R.string.pb_off_speak_func_on_roaming_text, new Runnable() {
    	
      @Override
      public void run() {
       loadForvo(word, locale.equalsIgnoreCase("1") ? true : false);
    	   
       }
       
       });
      } 
     else 
     {
        loadForvo(word, locale.equalsIgnoreCase("1") ? true : false);
     }
  }
  
  /**
   * Скопировать перевод в буфер обмена
   * @param textToCopy - копируемый текст
   */  
  
  @JavascriptInterface
  public void copyTextToClipboard(String textToCopy)
  {      
    // The analytics event and the confirmation toast happen only when the clipboard write reports
    // success.
    if (PMTUtils.setClipboardText(mHelper.getContext(), textToCopy)) {
      // Рейтинг
      Tracker.eventCopyButtonToBuffer(textToCopy.length());
      
      Toast.makeText(mHelper.getContext(), R.string.copy_text_alert, Toast.LENGTH_SHORT).show();
    }
  }
  
  /**
   * Скачать файл по URL во временный файл
   * @param mediaUrl
   * @throws IOException
   **/
  public void downloadAudioIncrement(String mediaUrl) throws IOException {
    // The stream is read in 16 KB chunks until read returns zero or less, and the data is written
    // to a new temporary file.
    URL url = new URL(mediaUrl);
    URLConnection cn = url.openConnection();
    cn.connect();
    InputStream stream = cn.getInputStream();
    if (stream == null)
      Log.e(getClass().getName(), "Unable to create InputStream for mediaUrl:" + mediaUrl);
    File temp = null;
    FileOutputStream out = null;
    // done is set only after the final flush, so the finally block deletes the partial temp file
    // whenever copying or flushing throws.
    boolean done = false;
    try {
    temp = File.createTempFile("downloadingMedia", ".dat");
    out = new FileOutputStream(temp);
    byte buf[] = new byte[16384];
    do {
      int numread = stream.read(buf);
      if (numread <= 0)
        break;
      out.write(buf, 0, numread);
    } while (true);

    out.flush();
    done = true;
    } finally {
      // The nested finally closes the output stream even if closing the input stream throws.
      try {
        if (stream != null)
          stream.close();
      } finally {
        if (out != null)
          out.close();
        if (!done && temp != null)
          temp.delete();
      }
    }
    return;
  }
  
  /**
   * Загружает аудио произношения и воспроизводит его
   * @param bsource
   */
  private void loadForvo(final String word, final boolean bsource) {

    // The dialog is stored in a field that the handler below cancels and clears, so a later call
    // overwrites the reference.
    mProgressDlg = ProgressDialog.show(mHelper.getContext(), null, mHelper.getContext().getString(R.string.pron_load), true);
    mProgressDlg.setCancelable(true);
    
    // The Handler is bound to the looper of the thread calling loadForvo. Message 0 comes from
    // playback completion and 1 from any failure; both close the progress dialog, and only 1 also
    // shows an error toast.
    final Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg != null) {
	              if (msg.what == 1) {
	                  Toast.makeText(mHelper.getContext(), R.string.err_unknown, Toast.LENGTH_SHORT).show();
	                }
				}  if (null != mProgressDlg) {
	                mProgressDlg.cancel();
	                mProgressDlg = null;
	            }

				return true;
		}
	});
      
    // The lookup, network access and MediaPlayer.prepare all block, so they run on this
    // minimum-priority worker thread rather than the caller's.
    Thread forvoThread = new Thread(new Runnable() {
		@Override
		public void run() {
	      try {
	    	String urlToPlay = null;
	    	long maxTimeMilsec = 0;
	    	String cash = mHashMemory.get(word);
	    	DateFormat dateFormat = DateFormat.getInstance();
	    	Calendar calendar = Calendar.getInstance();
	    	 
 	    	//20 минут
	    	if(null != cash){
	    	  // The cached time is the text before the first "|". Adding 1200000 ms, which is 20 ×
	    	  // 60 × 1000, gives the expiry.
	    	  Date temp = dateFormat.parse(cash.substring(0, cash.indexOf("|")));  
	    	  maxTimeMilsec = temp.getTime() + 1200000;
  	    	}

	    	// An entry is refetched when it is missing or older than 20 minutes. For example, one
	    	// cached 25 minutes ago fails the check and is replaced with the current time and a
	    	// fresh URL from the Forvo connector.
	    	if(null == cash ||  (calendar.getTime().getTime() > maxTimeMilsec)){
	    	  mHashMemory.remove(word);
              //Загружаем и кэшируем адрес аудио
	    	  cash = dateFormat.format(calendar.getTime()) + "|"  + mHelper.getForvoConnector().getForvo(word, bsource);
	    	  mHashMemory.put(word, cash);
	    	} 
	    	// Everything after the first "|" is the audio URL, which may itself contain further
	    	// "|" characters.
	    	urlToPlay = cash.substring(cash.indexOf("|") + 1);

            final MediaPlayer mp = new MediaPlayer();
            // On normal completion, the listener closes the progress dialog through message 0 and
            // releases the player.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    handler.sendEmptyMessage(0);
                    mediaPlayer.release();
                }
            });
            // prepare is synchronous. If any step fails, the player is released here and the
            // exception is rethrown to the outer catch, which sends message 1.
            try {
              mp.setDataSource(urlToPlay);
              mp.prepare();
              mp.start();
            } catch (Exception e) {
              mp.release();
              throw e;
            }
			// Рейтинг
			Tracker.eventSpeakForvo(word);
            } catch (Exception ex) {            
            ex.printStackTrace();
            handler.sendEmptyMessage(1);
            }
            
		}
	});
    
    forvoThread.setPriority(Thread.MIN_PRIORITY);
    forvoThread.start();    
  }
  
}
