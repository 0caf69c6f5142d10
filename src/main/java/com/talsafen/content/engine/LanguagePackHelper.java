/*
 * Keeps one static list of language packs and the offline dictionary description, builds that list
 * from a remote content index merged with the directions, phrasebooks, dictionaries and OCR data
 * already on the device, and runs purchase, download, cancel and delete actions on a pack picked
 * by its list position. checkNewLangPack fetches the index and gives each pack a state,
 * loadDetailsLangPack adds per-item file lists and billing results, and startAction routes a
 * pack's state to a dialog or worker thread. The static helper state is shared by all of these:
 * RunAction makes new checks return early, and SearchUpdate makes loadDetailsLangPack wait.
 * Results reach the UI as ContentInstallerService broadcasts.
 */
package com.talsafen.content.engine;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;

import com.talsafen.content.PopupNotification;
import com.talsafen.content.R;
import com.talsafen.content.engine.ILanguagePack.EContentState;
import com.talsafen.content.engine.ILanguagePack.ETask;
import com.talsafen.content.engine.InAppBilling.PurchaseDetails;
import com.talsafen.content.services.ContentInstallerService;
import com.talsafen.ocr.content.OcrContentManager;
import com.talsafen.ocr.content.OcrContentManager.OcrState;
import com.talsafen.ocr.content.OcrLanguageData;
import com.talsafen.ocr.content.OcrLanguageDataHandler;
import com.talsafen.promtservicelib.Dialogs;
import com.talsafen.promtservicelib.PMTNetUtils;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.phrasebook.PhraseBookConfigHandler;
import com.talsafen.promtservicelib.phrasebook.PhraseBookHelper;
import com.talsafen.promtservicelib.phrasebook.PhraseBookInfo;
import com.talsafen.promtservicelib.phrasebook.PhraseBookInfo.PhraseBookState;
import com.talsafen.push.PromtPush;
import com.talsafen.push.PromtPush.ComponentType;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeoutException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class LanguagePackHelper
{
  /**
   * Used both as the logcat tag and as the name of every worker thread started here, so those
   * threads can be picked out in a thread dump.
   */
  private static final String LOG_TAG = LanguagePackHelper.class.getCanonicalName();

  /**
   * A null message is replaced by a fixed placeholder text before it is logged.
   */
  private static void log(String aMsg)
  {
    if (aMsg != null)
      Log.d(LOG_TAG, aMsg);
    else
      Log.d(LOG_TAG, "log(): msg = null");
  }

  /**
   * Appends the exception's toString to the message, or a placeholder when the exception is null,
   * and hands the result to the one-argument log.
   */
  private static void log(String aMsg, Exception e)
  {
    if (e != null)
      log(aMsg + " Exception: " + e.toString());
    else
      log(aMsg + " Exception = null");
  }

  /**
   * Every remote fetch in this class, whether index, config.xml or dictionary config, goes through
   * PMTUtils.executeContentTry with this method.
   */
  private static final String HTTP_METHOD = "GET";
  /**
   * Shared pack list; it is null until the first check. checkNewLangPack replaces it as a whole
   * when the index parses, and the failure path of loadDetailsLangPack reloads it from
   * ContentStore. Every pos argument in this class is an index into this list, so reordering it
   * (the built-in pack is swapped to index 0) changes which pack a given pos names.
   */
  private static List<LanguagePackInfo> languagePacks = null;
  /**
   * Guards rebuilding of the pack list; getLangPacksList takes it only while reading the
   * reference, and callers then walk the returned list without holding it.
   */
  private static Object languagePacksLock = new Object();

  /**
   * Built from the dictionary URL found in the index. checkNewLangPack only replaces it when the
   * index names such a URL, so a value from an earlier run survives a failed or dictionary-less
   * fetch.
   */
  private static OfflineDictionaryInfo dictionaryInfo = null;

  /**
   * Summary of one check, merged step by step with getActualResult and handed to
   * PopupNotification.show.
   */
  public static enum EContentResult
  {
    None,
    NewLangPacks,
    HasUpdates,
    NewLangPacksAndUpdates,
    EContentResult
  }

  /**
   * Merges a newly found result into the running one. None takes whatever arrives; NewLangPacks
   * meeting HasUpdates (or the reverse) becomes NewLangPacksAndUpdates; every other pair keeps the
   * old value. Example: NewLangPacks then HasUpdates gives NewLangPacksAndUpdates, and HasUpdates
   * then None stays HasUpdates, because a None new result never leaves the switch with a new
   * value.
   */
  private static EContentResult getActualResult(EContentResult oldResult, EContentResult newResult)
  {
    if (oldResult != newResult)
      switch (oldResult)
      {
        case None:
          return newResult;
      
        case NewLangPacks:
        case HasUpdates:
          if (newResult == EContentResult.HasUpdates || newResult == EContentResult.NewLangPacks)
            return EContentResult.NewLangPacksAndUpdates;
          break;
          
        default:
          break;
      }
    return oldResult;
  }

  public static enum EHelperState
  {
    None,
    Done,
    SearchUpdate,
    RunAction,
    Error  
  }

  /**
   * Read and written by the UI thread and by the worker threads started in this class; it is a
   * plain static field.
   */
  private static EHelperState helperState = EHelperState.None;

  /**
   * One factory is shared by all callers, so configuration and parser creation are done under its
   * lock, since SAXParserFactory is not guaranteed to be thread-safe. Each call still gets a new
   * parser.
   */
  private static final SAXParserFactory parserFactory = SAXParserFactory.newInstance();

  /**
   * Any parser configuration failure is wrapped in a RuntimeException, so callers see it as an
   * unchecked error instead of a declared one.
   */
  private static SAXParser getParser()
  {
    try
    {
      synchronized (parserFactory)
      {
        parserFactory.setNamespaceAware(true);
        return parserFactory.newSAXParser();
      }
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  public static boolean isHelperStateNone()
  {
    return (helperState == EHelperState.None);
  }

  public static boolean isHelperStateError()
  {
    return (helperState == EHelperState.Error);
  }

  public static boolean isHelperStateDone()
  {
    return (helperState == EHelperState.Done);
  }

  public static boolean isHelperStateSearchUpdate()
  {
    return (helperState == EHelperState.SearchUpdate);
  }

  public static boolean isHelperStateRunAction()
  {
    return (helperState == EHelperState.RunAction);
  }

  /**
   * Logs only on a real change, so repeated calls with the same state are silent.
   */
  public static void setHelperState(EHelperState state)
  {
    if (helperState != state)
    {
      log("setHelperState(" + state + ")");
      helperState = state;
    }
  }

  public static OfflineDictionaryInfo getDictionaryInfo()
  {
    return dictionaryInfo;
  }
  
  /**
   * Returns at once while a download or delete action holds RunAction. The state is set to
   * SearchUpdate on the caller's thread before the worker starts, so a loadDetailsLangPack that
   * begins right after already waits. With force false the worker runs at most one full check per
   * day unless the stored content version differs from 3.
   */
  public static void startCheckNewLangPack(final Activity activity, final boolean force)
  {
    if (isHelperStateRunAction())
      return;
    
    log("startCheckNewLangPack()");

    setHelperState(EHelperState.SearchUpdate);

    final Thread checkNewLangPackThread = new Thread(new Runnable()
    {
      // Current wall-clock time in milliseconds, compared against the stored time of the last
      // check.
      private long getNowTime()
      {
        Time now = new Time();
        
        now.setToNow();
        
        return now.toMillis(true);
      }
      
      // 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in an int.
      private long getOneDayTime()
      {
        return 1000 * 60 * 60 * 24;
      }
      
      // Returns 0 when no check was ever stored, so the first run always passes the one-day test.
      private long getCheckUpdateTime(Context context)
      {
        SharedPreferences settings = context.getSharedPreferences("PromtContent", Context.MODE_PRIVATE);
      
        return settings.getLong("PREF_LAST_CHECK_UPDATE", 0);
      }

      private void putCheckUpdateTime(Context context)
      {
        SharedPreferences settings = context.getSharedPreferences("PromtContent", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        
        editor.putLong("PREF_LAST_CHECK_UPDATE", getNowTime());
      
        editor.commit();
      }
      
      // Reads 1 when the key is missing, which differs from the 3 that run() looks for and so
      // forces one check.
      private int getContentVersion(Context context)
      {
        SharedPreferences settings = context.getSharedPreferences("PromtContent", Context.MODE_PRIVATE);
      
        return settings.getInt("PREF_VERSION_CONTENT", 1);
      }

      // Writes 3, the value run() compares against; a device holding any other value gets one
      // extra check within the day.
      private void putContentVersion(Context context)
      {
        SharedPreferences settings = context.getSharedPreferences("PromtContent", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        
        editor.putInt("PREF_VERSION_CONTENT", 3);
      
        editor.commit();
      }
      
      @Override
      public void run()
      {
        // Throttle: less than a day since the last check and a stored version of 3 means no check,
        // and the state goes back to None. A different version is set to 3 and the check goes
        // ahead. Example: last check 10 h ago with version 3 skips; 25 h ago checks and stores a
        // new time. If reading or writing preferences throws, the worker ends here.
        if (!force)
        {
          try
          {
            long nowTime = getNowTime();
            long lastTime = getCheckUpdateTime(activity);
            
            if ((nowTime - lastTime) < getOneDayTime())
            {
              if (getContentVersion(activity) == 3)
              {
                setHelperState(EHelperState.None);
                return;
              }
              putContentVersion(activity);
            }
            
            putCheckUpdateTime(activity);
          }
          catch(Exception e)
          {
            log("putCheckUpdateTime()", e);
            return;
          }
        }
        
        // Stays None if checkNewLangPack throws, so the popup below is still shown, but with None.
        EContentResult result = EContentResult.None;
        
        try
        {
          result = checkNewLangPack(activity);
          
          // Cleared before the wait for window focus, so callers blocked in loadDetailsLangPack
          // resume without waiting for the popup.
          setHelperState(EHelperState.None);

          // Wait until the activity gets focus; skip the notification if it is closing
          while (true)
          {
            // Polls every 500 ms until the activity has focus, then waits 5 more seconds before
            // showing the popup. If the activity is finishing, or asking it throws, the worker
            // ends without any popup.
            if (activity.hasWindowFocus())
            {
              Thread.sleep(5000);
              break;
            }

            try
            {
              if (activity.isFinishing())
                return;
            }
            catch (Exception e)
            {
              return;
            }

            Thread.sleep(500);
          }
        }
        catch (InterruptedException e)
        {
          // Do nothing.
        }
        catch (Exception e)
        {
          // Do nothing.
        }

        // Also reached after a swallowed exception in the check or the wait, with whatever result
        // had been reached by then.
        PopupNotification.show(activity, result);
      }
    }, LOG_TAG);

    // The check runs at the lowest thread priority so it competes less with the UI.
    checkNewLangPackThread.setPriority(Thread.MIN_PRIORITY);
    checkNewLangPackThread.start();
  }

  /**
   * Synchronized on the class, so two callers never run it at once. It first busy-waits in 200 ms
   * steps while a startCheckNewLangPack worker holds SearchUpdate, ignoring interrupts. It reloads
   * the list when forced or when none exists, then fetches a config.xml for each direction,
   * phrasebook and OCR item, and optionally reads purchases. Any failure falls back to stored
   * data, sets Error and rethrows.
   */
  public static synchronized void loadDetailsLangPack(Context context, boolean installedOnly, boolean force, boolean billing) throws InAppBillingException, IOException, TimeoutException, SAXException
  {
    log("loadDetailsLangPack(" + installedOnly + ", " + force + ", " + billing + ")");
    
    while (isHelperStateSearchUpdate())
    {
      try
      {
        Thread.sleep(200);
      }
      catch(InterruptedException e)
      {
        // Do nothing. Wait for unlock.
      }
    }

    synchronized (languagePacksLock)
    {
      // Marks a check in progress unless an action is running, in which case RunAction is kept so
      // the action is not disturbed.
      if (!isHelperStateRunAction())
        setHelperState(EHelperState.SearchUpdate);

      // checkNewLangPack handles its own failures: it sets Error and still builds a list from
      // installed directions. It returns without touching the list while an action runs, so the
      // list can still be null after this call.
      if ((force == true) || (getLangPacksList() == null))
      {
        checkNewLangPack(context);
      }

      try
      {
        // The network test comes after the list rebuild, so an offline call still rebuilds the
        // list from installed directions before failing into the fallback below.
        if (!PMTNetUtils.isNetworkConnected(context))
        {
          throw new UnknownHostException();
        }

        for (LanguagePackInfo info : getLangPacksList())
        {
          // Only packs whose state is exactly Internal pass this filter; Installed packs are
          // skipped as well.
          if (installedOnly && (info.getState() != EContentState.Internal))
            continue;

          for (OfflineDirectionInfo offlineDir : info.getOfflineDirs())
          {
            OfflineDirectionConfigHandler configHandler = new OfflineDirectionConfigHandler(offlineDir);
            
            // Each config URL is the item's URL plus "/config.xml". A file list is stored only
            // when the handler reports success, so a failed parse leaves the previous list in
            // place.
            PMTUtils.executeContentTry(offlineDir.getUrl() + "/config.xml", HTTP_METHOD, getParser(), configHandler);
            
            if (configHandler.isOk())
            {
              log("Load OFFLINE-DIR [" + offlineDir.toString() + "] files");
              offlineDir.setFiles(configHandler.getFiles());
            }
            
            PhraseBookInfo phraseBook = offlineDir.getPhraseBook();
            
            if (phraseBook != null)
            {
              PhraseBookConfigHandler pbConfigHandler = new PhraseBookConfigHandler(phraseBook);
              
              PMTUtils.executeContentTry(phraseBook.getUrl() + "/config.xml", HTTP_METHOD, getParser(), pbConfigHandler);
              
              if (pbConfigHandler.isOk())
              {
                log("Load PHRASEBOOK [" + phraseBook.toString() + "] files");
                phraseBook.setFiles(pbConfigHandler.getFiles());
              }
            }
            
            OcrLanguageData ocrData = offlineDir.getOcrData();
            
            if (ocrData != null)
            {
              OcrLanguageDataHandler ocrConfigHandler = new OcrLanguageDataHandler(ocrData);
              
              PMTUtils.executeContentTry(ocrData.getUrl() + "/config.xml", HTTP_METHOD, getParser(), ocrConfigHandler);
              
              if (ocrConfigHandler.isOk())
              {
                log("Load OCR [" + ocrData.toString() + "] files");
                ocrData.setFiles(ocrConfigHandler.getFiles());
              }
            }
          }
                      
          // Recomputes phrasebook and OCR state now that the file lists are attached. Both helpers
          // return early when the pack's states are already decided: readPhrasebook when its state
          // is not None, readOcr when neither OCR state is None.
          readPhrasebook(context, info);
          readOcr(context, info);
        }

        // Polls checkAllPurchases every 500 ms until billing answers. The elapsed time is taken
        // after each failed poll, so the TimeoutException comes on the first poll that follows
        // 20,000 ms of waiting, about 20.5 s in the worst case.
        if (billing)
        {
          InAppBilling.init(context);
          
          long start = System.currentTimeMillis();
          long now = start;
          
          while (!checkAllPurchases(context))
          {
            if (now - start > 20000)
            {
              throw new TimeoutException();
            }

            now = System.currentTimeMillis();

            try
            {
              Thread.sleep(500);
            }
            catch (InterruptedException e)
            {
              e.printStackTrace();
            }
          }
          
          log("Load BILLING info");
          
          // The list and dictionary info are stored only after purchase results are attached, so
          // the stored copy carries purchase states.
          ContentStore.writeLanguagePacks(context, getLangPacksList(), dictionaryInfo);
        }
      }
      catch(Exception e)
      {
        // While an action runs, the in-memory list and helper state are left alone. Otherwise the
        // list and dictionary info are reloaded from ContentStore, with the current values passed
        // in, and Error is set.
        if (!isHelperStateRunAction())
        {
          languagePacks = ContentStore.readLanguagePacks(context, getLangPacksList());
          dictionaryInfo = ContentStore.readDictionaryInfo(context, dictionaryInfo);
          setHelperState(EHelperState.Error);
        }
        
        // Rethrows the original exception, so callers see the same network, billing, timeout or
        // parse failure.
        throw e;
      }
      finally
      {
        // Pack descriptions are refreshed whenever billing was requested, even after a failure.
        if (billing)
        {
          OfflineDirectionsController.updateLangPackDescr(context, getLangPacksList());
        }

        // Done is set only when neither Error nor RunAction holds. An Error left here makes the
        // next confirmed startDownloading ask the service to reload details.
        if (!isHelperStateError() && !isHelperStateRunAction())
        {
          setHelperState(EHelperState.Done);
        }
      }
    }
  }

  /**
   * Looks only at the overall state of each pack: HasUpdates if any pack has it, None otherwise,
   * including when no list exists yet.
   */
  public static EContentResult checkNeedDirectionsUpdate(Context context)
  {
    if (getLangPacksList() != null)
    {
      for (LanguagePackInfo info : getLangPacksList())
      {
        if (info.getState() == EContentState.HasUpdates)
        {
          return EContentResult.HasUpdates;
        }
      }
    }
    
    return EContentResult.None;
  }
  
  /**
   * Compares the current list with the copy stored by ContentStore, matching packs by code, to
   * flag phrasebooks and dictionaries that became available for Installed or Internal packs.
   * Earlier new-flags are carried over first. A component counts as new when its state moved away
   * from None, or, for a NotInstalled component, when a matching direction (same toString) gains a
   * phrasebook or dictionary it lacked before. Each hit merges HasUpdates into the result. With no
   * stored or no current list the result is returned unchanged.
   */
  private static EContentResult searchUpdates(Context context, EContentResult oldResult)
  {
    log("searchUpdates(" + oldResult + ")");
    
    if (getLangPacksList() != null)
    {
      List<LanguagePackInfo> oldLangPacks = ContentStore.readLanguagePacks(context, null);
  
      if (oldLangPacks != null)
      {
        for (LanguagePackInfo info : getLangPacksList())
        {
          if ((info.getState() == EContentState.Installed) || (info.getState() == EContentState.Internal))
          {
            for (LanguagePackInfo oldInfo : oldLangPacks)
            {
              if (info.getCode().equals(oldInfo.getCode()))
              {
                info.setNewPhrasebook(oldInfo.hasNewPhrasebook());
                info.setNewDictionary(oldInfo.hasNewDictionary());
                
                EContentState pbState = info.getPhrasebookState();
                EContentState oldPbState = oldInfo.getPhrasebookState();
                EContentState edState = info.getDictionaryState();
                EContentState oldEdState = oldInfo.getDictionaryState();
                
                if ((pbState != EContentState.None) && (oldPbState == EContentState.None))
                {
                  info.setNewPhrasebook(true);
                  oldResult = getActualResult(oldResult, EContentResult.HasUpdates);
                }
  
                if ((edState != EContentState.None) && (oldEdState == EContentState.None))
                {
                  info.setNewDictionary(true);
                  oldResult = getActualResult(oldResult, EContentResult.HasUpdates);
                }
  
                // Once both flags are set there is nothing left to detect, so the per-direction
                // comparison is skipped.
                if (info.hasNewPhrasebook() && info.hasNewDictionary())
                {
                  break;
                }
                
                for (OfflineDirectionInfo offlineDir : info.getOfflineDirs())
                {
                  for (OfflineDirectionInfo oldOfflineDir : oldInfo.getOfflineDirs())
                  {
                    if (offlineDir.toString().equals(oldOfflineDir.toString()))
                    {
                      if (pbState == EContentState.NotInstalled)
                      {
                        PhraseBookInfo pb = offlineDir.getPhraseBook();
                        PhraseBookInfo oldPb = oldOfflineDir.getPhraseBook(); 
                        if ((pb != null) && (oldPb == null))
                        {
                          info.setNewPhrasebook(true);
                          oldResult = getActualResult(oldResult, EContentResult.HasUpdates);
                        }
                      }
                      
                      if ((edState == EContentState.NotInstalled) && (offlineDir.hasDictionary() == true) && (oldOfflineDir.hasDictionary() == false))
                      {
                        info.setNewDictionary(true);
                        oldResult = getActualResult(oldResult, EContentResult.HasUpdates);
                      }
                      
                      break;
                    }
                  }
                }
                
                // Pack codes are taken as unique: only the first stored pack with the same code is
                // compared.
                break;
              }
            }
          }
        }
        
        log("oldResult = " + oldResult + ")");
      }
    }
    
    return oldResult;
  }

  /**
   * Refetches the dictionary config alone, for example when a dictionary download finds no file
   * list for its pack. Fetch failures are swallowed, and setFiles is called even when the handler
   * reports failure. A newer version, as judged by OfflineDictionaryController.checkNewVersion,
   * marks the dictionary for update but, unlike checkNewLangPack, changes no result value.
   */
  public static void readDictionaryUpdate(Context context)
  {
    if (dictionaryInfo != null)
    {
      OfflineDictionaryConfigHandler configHandler = new OfflineDictionaryConfigHandler(getLangPacksList());
      
      try{
        PMTUtils.executeContentTry(dictionaryInfo.getURL() + "/config.xml", HTTP_METHOD, getParser(), configHandler);
      }
      catch (Exception e) { }
            
      if (configHandler.isOk())
      {
        log("Load OFFLINE-DICT files");
      }
      dictionaryInfo.setFiles(configHandler.getFiles());

      if ((dictionaryInfo.getVersionAndURL() != null) && (OfflineDictionaryController.checkNewVersion(context, dictionaryInfo.getVersionAndURL().getVersion())))
      {
        log("found NEW version dictionaries (" + ")");

        dictionaryInfo.setUpdate(true);
      }
    }
  }
 
  /**
   * Returns None at once while an action runs. Otherwise it reads the installed directions,
   * fetches the content index, refreshes the dictionary config, and classifies each pack that is
   * still in state None. The finally block then adds packs built from installed directions when no
   * built-in pack was recognised, folds component states into each pack, and finishes with
   * searchUpdates. Errors are logged and set Error instead of being thrown.
   */
  public static EContentResult checkNewLangPack(Context context) // run in thread
  {
    EContentResult result = EContentResult.None;
    
    if (isHelperStateRunAction())
    {
      log("checkNewLangPack - already isHelperStateRunAction");
      return result;
    }
    
    boolean hasInternalPack = false;
    
    // Read before taking the lock; it is used both to classify index packs and to build packs in
    // the finally block.
    List<OfflineDirectionInfo> oldDirs = OfflineDirectionsController.getInstalledDirections(context);
    
    synchronized (languagePacksLock)
    {
      try
      { 
        OfflineDictionaryConfigHandler configHandler = null;
        LanguagePackInfoHandler infoHandler = new LanguagePackInfoHandler(3, context.getString(R.string.app_market));
        
        // The base URL comes from the talsafen.content.url system property, with a default; the
        // path after it is fixed. When the index does not parse, the old list stays. If that list
        // is null, the loop below throws a NullPointerException, which is caught, sets Error and
        // goes on to the rebuild in finally.
        PMTUtils.executeContentTry(System.getProperty("talsafen.content.url", "https://content.example") + "/offlinedict/android/mobileContent11.xml", HTTP_METHOD, getParser(), infoHandler);
        
        if (infoHandler.isOk())
        {
          languagePacks = infoHandler.getLanguagePacks();
          
          // Flag images, localised topics and the description file are downloaded only after a
          // successful index parse.
          infoHandler.downloadFlagImg(context);
          infoHandler.downloadLocTopics(context, OfflineDirectionsController.getFileTopicsLoc(context));
          infoHandler.downloadDescriptionFile(context, OfflineDirectionsController.getFileLpDescrLoc(context));
          
          VersionAndURL dictionaryFileURL = infoHandler.getDictionaryFileURL();
          
          if (dictionaryFileURL != null)
            LanguagePackHelper.dictionaryInfo = new OfflineDictionaryInfo(dictionaryFileURL);   
        }
    
        // Runs even when the index failed, using a dictionary description kept from an earlier
        // run.
        if (dictionaryInfo != null)
        {
          configHandler = new OfflineDictionaryConfigHandler(getLangPacksList());

          PMTUtils.executeContentTry(LanguagePackHelper.dictionaryInfo.getURL() + "/config.xml", HTTP_METHOD, getParser(), configHandler);
            
          if (configHandler.isOk())
          {
            log("Load OFFLINE-DICT files");
          }
          // Files are set even when the handler reports failure, so they reflect whatever the
          // handler holds.
          LanguagePackHelper.dictionaryInfo.setFiles(configHandler.getFiles());
    
          if ((LanguagePackHelper.dictionaryInfo.getVersionAndURL() != null) && (OfflineDictionaryController.checkNewVersion(context, LanguagePackHelper.dictionaryInfo.getVersionAndURL().getVersion())))
          {
            log("found NEW version dictionaries (" + ")");
            
            LanguagePackHelper.dictionaryInfo.setUpdate(true);
            result = getActualResult(result, EContentResult.HasUpdates);
          }
        }
    
        LanguagePackInfo internalPack = null;
        
        // For each pack it counts how many offered directions are installed, split into internal
        // and external, using equals against the installed list. Only packs still in state None
        // are classified. All-directions packs become NotPurchased. All directions internal gives
        // Internal, all external gives Installed, and either becomes HasUpdates when any direction
        // has updates. Any mix, or any direction not installed, gives NotPurchased. Example: two
        // directions with one internal installed and one missing gives 1 and 0 against a size of
        // 2, so NotPurchased. A pack with no directions matches 0 == 0 and becomes Internal.
        for (LanguagePackInfo info : getLangPacksList())
        {
          int internalDirs = 0;
          int notIntDirs = 0;
          boolean update = false;
          
          for (OfflineDirectionInfo iodi : info.getOfflineDirs())
          {
            for (IOfflineDirection oldDir : oldDirs)
            {
              if (iodi.equals(oldDir) == true)
              {
                if (oldDir.isInternal() == true)
                  internalDirs++;
                else
                  notIntDirs++;
                break;
              }
            }
            
            if (iodi.hasUpdates() == true)
                update = true;
  
            log(iodi.toString() + " [" + (iodi.hasUpdates()?"HasUpdates":"NoUpdates") + "] (" + "ver. " + iodi.getVersion() + ")");
          }
          
          if (info.getState() == EContentState.None)
          {
            if (info.isAllDirections() == true)
            {
              info.setState(EContentState.NotPurchased);
              result = getActualResult(result, EContentResult.NewLangPacks);
            }
            else if (internalDirs == info.getOfflineDirs().size())
            {
              info.setState(EContentState.Internal);
              hasInternalPack = true;
          
              if (update == true)
              {
                info.setState(EContentState.HasUpdates);
                result = getActualResult(result, EContentResult.HasUpdates);
              }

              // If several packs qualify, the last one found is the one moved to the top.
              internalPack = info;
            }
            else if (notIntDirs == info.getOfflineDirs().size())
            {
              info.setState(EContentState.Installed);
      
              if (update == true)
              {
                info.setState(EContentState.HasUpdates);
                result = getActualResult(result, EContentResult.HasUpdates);
              }
            }
            else
            {
              info.setState(EContentState.NotPurchased);
              result = getActualResult(result, EContentResult.NewLangPacks);
            }
          }
    
          log(info.getContentId() + " [" + info.getState() +"]");
        }

        // The built-in pack goes to the top of the list
        if (internalPack != null)
          Collections.swap(languagePacks, getLangPacksList().indexOf(internalPack), 0);
      }
      catch (Exception e)
      {
        // Any failure in the index, the dictionary or the classification ends here; the finally
        // block below still rebuilds and folds states.
        log("checkNewLangPack()", e);
        setHelperState(EHelperState.Error);
      }
      finally
      {
        // Runs when no built-in pack was recognised or no list exists; an empty list is created
        // first, so the list is non-null from here on.
        if (!hasInternalPack || (getLangPacksList() == null))
        {
          if (getLangPacksList() == null)
          {
            languagePacks = new ArrayList<LanguagePackInfo>();
          }

          int internalDirs = 0;

          LanguagePackInfo lpi = null;
          List<OfflineDirectionInfo> offlineDirs = new ArrayList<OfflineDirectionInfo>();
          
          // Pairs follow the order of getInstalledDirections, and an odd last direction never
          // forms a pack. internalDirs falls back to 0 on any external direction, so a pair counts
          // as internal only when its second direction is internal. Examples: [internal, external]
          // gives 0, [external, internal] gives 1, [internal, internal] gives 2.
          int lpCounter = 0;
          
          // Installed directions are grouped by two into language packs
          for (OfflineDirectionInfo oldDir : oldDirs)
          {
            offlineDirs.add(oldDir);

            if (oldDir.isInternal())
              internalDirs++;
            else
              internalDirs = 0;
            
            lpCounter++;
            
            if (lpCounter == 2)
            {
              lpi = new LanguagePackInfo(null, null);
              lpi.setOfflineDirs(offlineDirs);
              
              if (internalDirs > 0)
              {
                // An internal pair is inserted at index 0 only when the list is empty or its first
                // pack is not already Internal, so at most one such pack is added at the top.
                if ((getLangPacksList().isEmpty() == true) || (getLangPacksList().get(0).getState() != EContentState.Internal))
                {
                  lpi.setState(EContentState.Internal);
                  languagePacks.add(0, lpi);
                }
              }
              else
              {
                // An external pair is appended as Installed unless every one of its directions,
                // compared by toString, already appears in some listed pack.
                int countMatchDirs = 0;
                
                if (getLangPacksList().isEmpty() == false)
                {
                  for (LanguagePackInfo info : getLangPacksList())
                  {
                    for (OfflineDirectionInfo offlineDir : info.getOfflineDirs())
                    {
                      for (OfflineDirectionInfo packDir : lpi.getOfflineDirs())
                      {
                        if (offlineDir.toString().equals(packDir.toString()))
                        {
                          countMatchDirs++;
                          break;
                        }
                      }
                    }
                  }
                }
                
                if (countMatchDirs != lpi.getOfflineDirs().size())
                {
                  lpi.setState(EContentState.Installed);
                  languagePacks.add(lpi);
                }
              }
              // A new list is started for the next pair instead of clearing the one just handed to
              // the pack.
              offlineDirs = new ArrayList<OfflineDirectionInfo>();
              lpCounter = 0;
            }
          }
        }
        
        // Each pack's overall state becomes HasUpdates when its phrasebook, dictionary, first OCR
        // or second OCR state has updates, and each such case merges HasUpdates into the result.
        // This also covers packs built from installed directions above.
        for (LanguagePackInfo info : getLangPacksList())
        {
          if (info.getState() == EContentState.HasUpdates)
            result = getActualResult(result, EContentResult.HasUpdates);
          
          readPhrasebook(context, info);
          
          if (info.getPhrasebookState() == EContentState.HasUpdates)
          {
            info.setState(EContentState.HasUpdates);
            result = getActualResult(result, EContentResult.HasUpdates);
          }
          
          readDictionary(context, info);
          
          if (info.getDictionaryState() == EContentState.HasUpdates)
          {
            info.setState(EContentState.HasUpdates);
            result = getActualResult(result, EContentResult.HasUpdates);
          }
          
          readOcr(context, info);
          
          if (info.getOcr1State() == EContentState.HasUpdates)
          {
            info.setState(EContentState.HasUpdates);
            result = getActualResult(result, EContentResult.HasUpdates);
          }
  
          if (info.getOcr2State() == EContentState.HasUpdates)
          {
            info.setState(EContentState.HasUpdates);
            result = getActualResult(result, EContentResult.HasUpdates);
          }
        }
        
        // Adds changes found against the stored copy of the list.
        result = searchUpdates(context, result);
      }
    }

    return result;
  }

  /**
   * Returns the live list, not a copy; it is null before the first check.
   */
  public static List<LanguagePackInfo> getLangPacksList()
  {
    synchronized(languagePacksLock)
    {
      return languagePacks;
    }
  }

  /**
   * Yields null for a missing list or an out-of-range position, because the exception is
   * swallowed.
   */
  public static LanguagePackInfo getLanguagePack(int pos) {
    LanguagePackInfo languagePack = null;

    try { languagePack = getLangPacksList().get(pos); } catch (Exception e) { }

    return languagePack;
  }

  /**
   * Missing positions are ignored.
   */
  private static void setStateLangInfo(int pos, EContentState state)
  {
    LanguagePackInfo langInfo = getLanguagePack(pos);
    
    if (langInfo != null)
      langInfo.setState(state);
  }

  /**
   * Yields null when the position does not resolve to a pack.
   */
  public static EContentState getStateLangInfo(int pos)
  {
    EContentState state = null;
    
    try {
      state = getLanguagePack(pos).getState();
    }
    catch(Exception e) {
      return null;
    }

    return state;
  }

  /**
   * The first OCR id is taken from the source language of the pack's first direction and the
   * second from its second direction; later directions are ignored. It returns early when neither
   * OCR state is None. An installed OCR item matches a direction whose source equals its id. The
   * matching side becomes Installed unless it is already HasUpdates, and it becomes HasUpdates
   * when the installed version compares lower than the offered one. Example: directions en→ru and
   * ru→en with only en OCR installed give Installed for the first and NotInstalled for the second.
   */
  private static void readOcr(Context context, LanguagePackInfo langInfo)
  {
    if (langInfo == null)
      return;

    // Ids are set on every call, even when the states are already decided and the method returns
    // right after.
    for (int i = 0; i < langInfo.getOfflineDirs().size(); ++i)
    {
      OfflineDirectionInfo dirInfo = langInfo.getOfflineDirs().get(i);
      
      if (i == 0)
      {
        langInfo.setOcr1Id(dirInfo.getSource());
      }
      else if (1 == i)
      {
        langInfo.setOcr2Id(dirInfo.getSource());
      }
    }

    EContentState ocr1State = langInfo.getOcr1State();
    EContentState ocr2State = langInfo.getOcr2State();

    if ((ocr1State != EContentState.None) && (ocr2State != EContentState.None))
      return;

    List<OcrLanguageData> ocrDataList = OcrContentManager.getInstalledOcrData(context);

    if (ocrDataList != null)
    {
      // An empty installed list is treated like a missing one, so each side ends NotInstalled.
      if (ocrDataList.isEmpty())
      {
        ocrDataList = null;
      }
    }

    boolean ocr1Found = false;
    boolean ocr2Found = false;

    int ocrCount = 0;
    int countInstalled = 0;

    for (OfflineDirectionInfo dirInfo : langInfo.getOfflineDirs())
    {
      if (dirInfo.getOcrData() != null)
      {
        ++ocrCount;
      }

      if (ocrDataList != null)
      {
        boolean ocr1 = false;
        boolean ocr2 = false;

        for (OcrLanguageData ocrData : ocrDataList)
        {
          if (!ocrData.getId().equals(dirInfo.getSource()))
            continue;

          ++countInstalled;

          if (ocrData.getId().equalsIgnoreCase(langInfo.getOcr1Id()))
          {
            ocr1 = true;
            if (ocr1State != EContentState.HasUpdates)
            {
              ocr1State = EContentState.Installed;
              ocr2 = false;
              ocr1 = true;
            }
          }
          else if (ocrData.getId().equalsIgnoreCase(langInfo.getOcr2Id()))
          {
            ocr2 = true;
            if (ocr2State != EContentState.HasUpdates)
            {
              ocr2State = EContentState.Installed;
              ocr2 = true;
              ocr1 = false;
            }
          }

          if (dirInfo.getOcrData() != null)
          {
            dirInfo.getOcrData().setState(OcrState.Installed);

            if (ocrData.getVersion().compareTo(dirInfo.getOcrData().getVersion()) < 0)
            {
              log("found NEW version OCR [" + ocrData.toString() + "] (" + dirInfo.getOcrData().getVersion() + ")");

              if (dirInfo.getOcrData().getId().equalsIgnoreCase(langInfo.getOcr1Id()))
              {
                ocr1State = EContentState.HasUpdates;
              }
              else if (dirInfo.getOcrData().getId().equalsIgnoreCase(langInfo.getOcr2Id()))
              {
                ocr2State = EContentState.HasUpdates;
              }

              dirInfo.getOcrData().setState(OcrState.HasUpdate);
            }
          }
          else
          {
            // When the direction offers no OCR data, the installed item is attached to it, so
            // later deletes and version checks can find it.
            dirInfo.setOcrData(ocrData);
          }

          break;
        }

        ocr1Found = ocr1?true:ocr1Found;

        ocr2Found = ocr2?true:ocr2Found;
      }
    }

    // After this step neither OCR state is None, so later calls for the same pack return at the
    // early exit unless a state is reset.
    if (!ocr1Found)
    {
      ocr1State = EContentState.NotInstalled;
    }
    else if (ocrCount > 0)
    {
      if (ocr1State == EContentState.None)
      {
        ocr1State = EContentState.NotInstalled;
      }
    }

    if (!ocr2Found)
    {
      ocr2State = EContentState.NotInstalled;
    }
    else if (ocrCount > 0)
    {
      if (ocr2State == EContentState.None)
      {
        ocr2State = EContentState.NotInstalled;
      }
    }

    langInfo.setOcr1State(ocr1State);
    langInfo.setOcr2State(ocr2State);
  }

  /**
   * Applies to every pack whose first or second OCR id matches, ignoring case, since packs that
   * share a source language share OCR data. The new-OCR flags are cleared for those packs.
   */
  public static void updateOcrState(String ocrId, EContentState ocrState)
  {
    for (LanguagePackInfo info : getLangPacksList())
    {
      if (ocrId.equalsIgnoreCase(info.getOcr1Id()))
      {
        info.setOcr1State(ocrState);
        info.setNewOcr1(false);
      }
      
      if (ocrId.equalsIgnoreCase(info.getOcr2Id()))
      {
        info.setOcr2State(ocrState);
        info.setNewOcr2(false);
      }
    }
  }

  /**
   * Computed once per pack: it returns unless the phrasebook state is None. Installed phrasebooks
   * are matched to directions by equal toString. A match sets Installed, or HasUpdates when the
   * installed version compares lower than the offered one. A match on a direction that offers no
   * phrasebook attaches the installed one to it.
   */
  private static void readPhrasebook(Context context, LanguagePackInfo langInfo)
  {
    if (langInfo == null) return;

    EContentState state = langInfo.getPhrasebookState();

    if (state != EContentState.None) return;

    List<PhraseBookInfo> phraseBooksInfo = PhraseBookHelper.getInstalledPhraseBook(context);

    if (phraseBooksInfo != null)
    {
      if (phraseBooksInfo.isEmpty())
      {
        phraseBooksInfo = null;
      }
    }

    int countPhrasebook = 0;
    int countInstalled = 0;

    for (OfflineDirectionInfo dirInfo : langInfo.getOfflineDirs())
    {
      if (dirInfo.getPhraseBook() != null) ++countPhrasebook;

      if (phraseBooksInfo == null) continue;

      PhraseBookInfo installedInfo = null;

      for (PhraseBookInfo phraseBookInfo : phraseBooksInfo)
      {
        if (phraseBookInfo.toString().equals(dirInfo.toString()))
        {
          installedInfo = phraseBookInfo;
          ++countInstalled;
          break;
        }
      }

      if (installedInfo == null) continue;

      if (state != EContentState.HasUpdates) state = EContentState.Installed;

      if (dirInfo.getPhraseBook() != null)
      {
        dirInfo.getPhraseBook().setState(PhraseBookState.Installed);

        if (installedInfo.getVersion().compareTo(dirInfo.getPhraseBook().getVersion()) < 0)
        {
          log("found NEW version phrasebook [" + installedInfo.toString() + "] (" + dirInfo.getPhraseBook().getVersion() + ")");

          state = EContentState.HasUpdates;
          dirInfo.getPhraseBook().setState(PhraseBookState.HasUpdate);
        }
      }
      else
      {
        dirInfo.setPhraseBook(installedInfo);
      }
    }

    // Offered phrasebooks with none installed give NotInstalled; more offered than installed gives
    // HasUpdates. Example: two offered and one installed at the current version gives Installed,
    // then 2 > 1 turns it into HasUpdates. With none offered and none installed the state stays
    // None, so a later call computes it again.
    if ((countPhrasebook > 0) && (state == EContentState.None))
    {
      state = EContentState.NotInstalled;
    }
    else if (countPhrasebook > countInstalled)
    {
      state = EContentState.HasUpdates;
    }

    langInfo.setPhrasebookState(state);
  }

  /**
   * Computes the state only while it is None, first loading per-pack data into the dictionary
   * description. Directions are counted as installed when their toString is in the installed list,
   * which falls back to the old list format when the new one is missing. Directions offering a
   * dictionary are counted too. Equal non-zero counts give Installed; more offered than installed,
   * with at least one installed, gives HasUpdates; offered but none installed gives NotInstalled.
   * Example: 2 offered and 1 installed gives HasUpdates.
   */
  public static void readDictionary(Context context, LanguagePackInfo langInfo)
  {
    EContentState state = langInfo.getDictionaryState();

    if (state == EContentState.None)
    {
      if (dictionaryInfo != null)
        dictionaryInfo.loadInfo(langInfo);

      List<String> installedDirections = OfflineDictionaryController.loadInstalledList(context);
      
      if (installedDirections == null)
        installedDirections = OfflineDictionaryController.loadInstalledListOld(context, langInfo);
  
      int originalDirections = 0;
      int installedDirectionsCount = 0;
      
      for (OfflineDirectionInfo oi : langInfo.getOfflineDirs())
      {
        if (installedDirections != null)
        {
          if (installedDirections.contains(oi.toString()) == true)
            installedDirectionsCount++;
        }
        
        if (oi.hasDictionary() == true)
          originalDirections++; 
      }
      
      if ((installedDirectionsCount == originalDirections) && (installedDirectionsCount > 0))
        state = EContentState.Installed;
      else if ((originalDirections > installedDirectionsCount) && (installedDirectionsCount > 0))
        state = EContentState.HasUpdates;
      else if (originalDirections > 0)
        state = EContentState.NotInstalled;
    }

    // Applied on every call: an internal pack shows HasUpdates whenever the dictionary description
    // is marked for update, whatever state it had before.
    if ((dictionaryInfo != null) && (langInfo.isInternal()) && (dictionaryInfo.hasUpdate() == true))
      state = EContentState.HasUpdates;

    langInfo.setDictionaryState(state);
  }

  /**
   * Returns false while billing is not initialised, which keeps loadDetailsLangPack polling, and
   * true once results are applied or billing returns no list. A purchased all-directions pack
   * marks each listed purchase detail as bought: the ones named in its inner list, or every detail
   * when its inner list is null or empty. The details are then attached to the matching packs, and
   * a non-internal bought pack that is neither Installed nor HasUpdates becomes NotInstalled,
   * which offers a download.
   */
  private static boolean checkAllPurchases(Context context) throws InAppBillingException
  {
    if (!InAppBilling.isInitSuccess())
      return false;

    log("checkAllPurchases()");

    List<String> skus = new ArrayList<String>();

    for (LanguagePackInfo info : getLangPacksList())
    {
      skus.add(info.getContentId());
    }

    List<PurchaseDetails> list = InAppBilling.getPurchaseDetails(context, skus);

    if (list == null)
      return true;

    ArrayList<LanguagePackInfo> allDirLP = new ArrayList<LanguagePackInfo>();

    for (LanguagePackInfo info : getLangPacksList())
    {
      if (info.isAllDirections())
      {
        for (PurchaseDetails details : list)
        {
          if (info.getContentId().equals(details.id))
          {
            if (details.isPurchase)
              allDirLP.add(info);
          }
        }
      }
    }

    // This pass changes the isPurchase flags of the returned details in place, and those same
    // objects are then attached to the packs below.
    for (PurchaseDetails details : list)
    {
      for (LanguagePackInfo info : allDirLP)
      {
        if ((info.getInnerLp() != null) && (info.getInnerLp().size() != 0))
        {
          for (String s : info.getInnerLp())
          {
            if (s.equalsIgnoreCase(details.id))
            {
              details.isPurchase = true;
              break;
            }
          }

          if (details.isPurchase)
            break;
        }
        else
        {
          details.isPurchase = true;
          break;
        }
      }
    }

    for (LanguagePackInfo info : getLangPacksList())
    {
      EContentState oldState = info.getState();

      for (PurchaseDetails details : list)
      {
        if (info.getContentId().equals(details.id))
        {
          info.setPurchaseDetails(details);

          if (!info.isInternal())
          {
            if (details.isPurchase)
            {
              if ((oldState != EContentState.Installed) && (oldState != EContentState.HasUpdates))
                info.setState(EContentState.NotInstalled);
            }
          }
          break;
        }
      }
    }
    
    return true;
  }

  /**
   * The state that decides the action depends on the task: the whole pack or one component. The
   * task is stored on the pack before dispatch; later dialogs, the installer service and
   * finishInstalling read it back, and it is stored even when this returns false. Download states
   * need a network and throw UnknownHostException without one. Other states, such as Purchasing or
   * Uninstalling, return false.
   */
  public static boolean startAction(Activity activity, int pos, ETask task) throws UnknownHostException {
    LanguagePackInfo langInfo = LanguagePackHelper.getLanguagePack(pos);

    if (langInfo == null) return false;
	
	EContentState state;
    switch (task)
    {
    case All:
      state = langInfo.getState(); break;
    case Dictionaries:
      state = langInfo.getDictionaryState(); break;
    case Phrasebooks:
      state = langInfo.getPhrasebookState(); break;
    case Ocr1:
	  state = langInfo.getOcr1State(); break;
    case Ocr2:
	  state = langInfo.getOcr2State(); break;
    default:
      return false;
    }

    log("startAction(" + task + ", " + state + ")");
    
    langInfo.setTask(task);

    switch (state)
    {
      case Internal: // all
        if (!PMTNetUtils.isNetworkConnected(activity))
        {
          throw new UnknownHostException();
        }
        startDownloading(activity, pos);
        break;

      case NotInstalled: // All, Dictionary, Phrasebook, Ocr
        if (!PMTNetUtils.isNetworkConnected(activity))
        {
          throw new UnknownHostException();
        }
        startDownloading(activity, pos);
        break;

      case HasUpdates: // All, Dictionary, Phrasebook, Ocr
        if (!PMTNetUtils.isNetworkConnected(activity))
        {
          throw new UnknownHostException();
        }
        startDownloading(activity, pos);
        break;

      case Downloading: // All, Dictionary, Phrasebook, Ocr
      case Updating:
        stopDownloading(activity, pos);
        break;

      case Installed: // All, Dictionary, Phrasebook, Ocr
        startDeleting(activity, pos);
        break;

      case NotPurchased: // all
        startPurchasing(activity, pos);
        break;

      default:
        return false;
    }

    return true;
  }

  /**
   * Nothing happens when the pack offers no phrasebook state. Uninstalling is set on the caller's
   * thread so the UI shows it at once. The worker passes on only phrasebooks in the Installed
   * state, then sets NotInstalled, broadcasts ACTION_UPDATED and re-registers push channels, which
   * may itself reload details.
   */
  private static void startDeletingPhrasebook(final Context context, final LanguagePackInfo langInfo)
  {
    if (langInfo.getPhrasebookState() == EContentState.None)
      return;

    langInfo.setPhrasebookState(EContentState.Uninstalling);

    final Thread uninstallPhrasebookThread = new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        List<PhraseBookInfo> phraseBooksInfo = new ArrayList<PhraseBookInfo>();

        for (OfflineDirectionInfo info : langInfo.getOfflineDirs())
        {
          PhraseBookInfo phInfo = info.getPhraseBook();
          
          if (phInfo != null && phInfo.getState() == PhraseBookInfo.PhraseBookState.Installed)
          {
            phraseBooksInfo.add(phInfo);
          }
        }

        if (!phraseBooksInfo.isEmpty())
        {
          PhraseBookHelper.uninstallingPhraseBook(context, phraseBooksInfo);
        }

        langInfo.setPhrasebookState(EContentState.NotInstalled);
        context.sendBroadcast(new Intent(ContentInstallerService.ACTION_UPDATED));
        
        registerPushChannels(context);
      }
    }, LOG_TAG);

    uninstallPhrasebookThread.setPriority(Thread.MIN_PRIORITY);
    uninstallPhrasebookThread.start();
  }

  /**
   * Uninstalls installed OCR data whose id matches the first OCR id, ignoring case. It then sets
   * NotInstalled on every pack sharing that id through updateOcrState, stores the list without
   * dictionary info, broadcasts and re-registers push channels.
   */
  private static void startDeletingOcr1(final Context context, final LanguagePackInfo langInfo)
  {
    if (langInfo.getOcr1State() == EContentState.None)
      return;

    langInfo.setOcr1State(EContentState.Uninstalling);

    final Thread uninstallOcr1Thread = new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        List<OcrLanguageData> ocrLanguageDataList = new ArrayList<OcrLanguageData>();
        String ocr1Id = langInfo.getOcr1Id();

        for (OcrLanguageData ocrData : OcrContentManager.getInstalledOcrData(context))
        {
          if (ocrData.getId().equalsIgnoreCase(ocr1Id))
          {
            if (ocrData != null && ocrData.getState() == OcrState.Installed)
            {
              ocrLanguageDataList.add(ocrData);
            }
          }
        }

        if (!ocrLanguageDataList.isEmpty())
        {
          OcrContentManager.uninstallingOcrData(context, ocrLanguageDataList);
        }

        langInfo.setOcr1State(EContentState.NotInstalled);

        LanguagePackHelper.updateOcrState(langInfo.getOcr1Id(), EContentState.NotInstalled);

        ContentStore.writeLanguagePacks(context, getLangPacksList(), null);

        context.sendBroadcast(new Intent(ContentInstallerService.ACTION_UPDATED));
        
        registerPushChannels(context);
      }
    }, LOG_TAG);

    uninstallOcr1Thread.setPriority(Thread.MIN_PRIORITY);
    uninstallOcr1Thread.start();
  }

  /**
   * Same steps as the first OCR removal, applied to the second OCR id.
   */
  private static void startDeletingOcr2(final Context context, final LanguagePackInfo langInfo)
  {
    if (langInfo.getOcr2State() == EContentState.None)
      return;

    langInfo.setOcr2State(EContentState.Uninstalling);

    final Thread uninstallOcr2Thread = new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        List<OcrLanguageData> ocrLanguageDataList = new ArrayList<OcrLanguageData>();
        String ocr2Id = langInfo.getOcr2Id();

        for (OcrLanguageData ocrData : OcrContentManager.getInstalledOcrData(context))
        {
          if (ocrData.getId().equalsIgnoreCase(ocr2Id))
          {
            if (ocrData != null && ocrData.getState() == OcrState.Installed)
            {
              ocrLanguageDataList.add(ocrData);
            }
          }
        }

        if (!ocrLanguageDataList.isEmpty())
        {
          OcrContentManager.uninstallingOcrData(context, ocrLanguageDataList);
        }

        langInfo.setOcr2State(EContentState.NotInstalled);

        LanguagePackHelper.updateOcrState(langInfo.getOcr2Id(), EContentState.NotInstalled);

        ContentStore.writeLanguagePacks(context, getLangPacksList(), null);

        context.sendBroadcast(new Intent(ContentInstallerService.ACTION_UPDATED));
        
        registerPushChannels(context);
      }
    }, LOG_TAG);

    uninstallOcr2Thread.setPriority(Thread.MIN_PRIORITY);
    uninstallOcr2Thread.start();
  }

  /**
   * Removal itself is left to OfflineDictionaryController.delete; afterwards the state is
   * NotInstalled, whatever that call did.
   */
  private static void startDeletingDictionary(final Context context, final LanguagePackInfo langInfo)
  {
    if (langInfo.getDictionaryState() == EContentState.None)
      return;

    langInfo.setDictionaryState(EContentState.Uninstalling);

    final Thread uninstallDictionaryThread = new Thread(new Runnable() {
      @Override
      public void run() {
        OfflineDictionaryController.delete(context, langInfo);
        langInfo.setDictionaryState(EContentState.NotInstalled);
        context.sendBroadcast(new Intent(ContentInstallerService.ACTION_UPDATED));
        
        LanguagePackHelper.registerPushChannels(context);
      }
    }, LOG_TAG);

    uninstallDictionaryThread.setPriority(Thread.MIN_PRIORITY);
    uninstallDictionaryThread.start();
  }

  /**
   * The pack shows Purchasing until the billing callback arrives. The Handler uses the calling
   * thread's Looper, so it must be called from a thread that has one, as the UI thread does. A
   * message with what 0 stores the list, sets NotInstalled and, for an all-directions pack,
   * rereads purchases so the packs it covers unlock. Any other what sets NotPurchased. A null
   * message is not handled.
   */
  private static void startPurchasing(final Activity activity, final int pos)
  {
    log("startPurchasing()");

    setStateLangInfo(pos, EContentState.Purchasing);

    final Handler handler = new Handler(new Handler.Callback()
    {
      @Override
      public boolean handleMessage(Message msg)
      {
        if (msg != null)
        {
          if (msg.what == 0)
          {
            ContentStore.writeLanguagePacks(activity, getLangPacksList(), null);
            setStateLangInfo(pos, EContentState.NotInstalled);

            if (getLanguagePack(pos).isAllDirections())
            {
              try
              {
                checkAllPurchases(activity);
              }
              catch(Exception e)
              { }
            }
          }
          else
          {
            setStateLangInfo(pos, EContentState.NotPurchased);
          }

          activity.sendBroadcast(new Intent(ContentInstallerService.ACTION_UPDATED));
          return true;
        }
        
        return false;
      }
    });

    InAppBilling.buyPurchase(activity, getLanguagePack(pos).getContentId(), handler);
  }

  /**
   * Works out the download size (needMb) and the unpacked size (needUnpack), checks free storage
   * against the unpacked size, and then shows either a space warning or an install dialog.
   * Confirming moves the chosen component to Downloading or Updating, sets RunAction and starts
   * ContentInstallerService with the pack position. Nothing happens when the position does not
   * resolve.
   */
  public static void startDownloading(final Context context, final int pos)
  {
    log("startDownloading()");

    final LanguagePackInfo langInfo = LanguagePackHelper.getLanguagePack(pos);

    float needMb = 0;
    float needUnpack = 0;
    float freeMemoryMb = 0;

    if (langInfo != null)
    {
      final ETask task = langInfo.getTask();
      
      // A dictionary download with no file list for this pack refetches the dictionary config
      // first, so its sizes can be known; failures there are ignored.
      if ((task == ETask.Dictionaries) && (getDictionaryInfo() != null) && (getDictionaryInfo().getFiles(langInfo) == null))
      {
        try
        {
          readDictionaryUpdate(context);
        }
        catch (Exception e) { }
      }

      // New content: the direction sizes count only for non-internal packs. For the whole pack,
      // the sizes of each selected component are added; a single-component task replaces the
      // totals with that component's sizes.
      if (langInfo.getState() != EContentState.HasUpdates) // new LP
      {
        if (!langInfo.isInternal())
        {
          needMb = langInfo.getZipFilesSize();
          needUnpack = langInfo.getFilesSize();
        }
        
        if (task == ETask.All)
        {
          if (langInfo.isSelectedPhrasebooks())
          {
            needMb += langInfo.getPbZipFilesSize();
            needUnpack += langInfo.getPbFilesSize();
          }
          if (langInfo.isSelectedDictionary())
          {
            needMb += langInfo.getEdZipFilesSize();
            needUnpack += langInfo.getEdFilesSize();
          }
          if (langInfo.isSelectedOcr1())
          {
            needMb += langInfo.getOcr1ZipFilesSize();
            needUnpack += langInfo.getOcr1FilesSize();
          }
          if (langInfo.isSelectedOcr2())
          {
            needMb += langInfo.getOcr2ZipFilesSize();
            needUnpack += langInfo.getOcr2FilesSize();
          }
        }
        else if (task == ETask.Phrasebooks)
        {
          needMb = langInfo.getPbZipFilesSize();
          needUnpack = langInfo.getPbFilesSize();
        }
        else if (task == ETask.Dictionaries)
        {
          needMb = langInfo.getEdZipFilesSize();
          needUnpack = langInfo.getEdFilesSize();
        }
        else if (task == ETask.Ocr1)
        {
          needMb = langInfo.getOcr1ZipFilesSize();
          needUnpack = langInfo.getOcr1FilesSize();
        }
        else if (task == ETask.Ocr2)
        {
          needMb = langInfo.getOcr2ZipFilesSize();
          needUnpack = langInfo.getOcr2FilesSize();
        }
      }
      else // has updates!
      {
        // Updates: for the whole pack, only directions flagged with updates and components in
        // HasUpdates are counted. Per-direction sizes are divided by 1048576, the bytes in a MiB,
        // so 3,145,728 bytes count as 3. Phrasebook updates use their own update size getters,
        // while dictionary and OCR use the same getters in both branches.
        if (task == ETask.All)
        {
          for (OfflineDirectionInfo info : langInfo.getOfflineDirs())
          {
            if (info.hasUpdates())
            {
              needUnpack += (float) (info.getFilesSize() / 1048576.0F);
              needMb += info.getZipFilesSize() / 1048576L;
            }
          }
          
          if (langInfo.getPhrasebookState() == EContentState.HasUpdates)
          {
            needMb += langInfo.getUpdatePbZipFilesSize();
            needUnpack += langInfo.getUpdatePbFilesSize();
          }
          
          if (langInfo.getDictionaryState() == EContentState.HasUpdates)
          {
            needMb += langInfo.getEdZipFilesSize();
            needUnpack += langInfo.getEdFilesSize();
          }
          
          if (langInfo.getOcr1State() == EContentState.HasUpdates)
          {
            needMb += langInfo.getOcr1ZipFilesSize();
            needUnpack += langInfo.getOcr1FilesSize();
          }

          if (langInfo.getOcr2State() == EContentState.HasUpdates)
          {
            needMb += langInfo.getOcr2ZipFilesSize();
            needUnpack += langInfo.getOcr2FilesSize();
          }
        }
        else if (task == ETask.Phrasebooks)
        {
          if (langInfo.getPhrasebookState() == EContentState.HasUpdates)
          {
            needMb = langInfo.getUpdatePbZipFilesSize();
            needUnpack = langInfo.getUpdatePbFilesSize();
          }
          else
          {
            needMb = langInfo.getPbZipFilesSize();
            needUnpack = langInfo.getPbFilesSize();
          }
        }
        else if (task == ETask.Dictionaries)
        {
          if (langInfo.getDictionaryState() == EContentState.HasUpdates)
          {
            needMb = langInfo.getEdZipFilesSize();
            needUnpack = langInfo.getEdFilesSize();
          }
          else
          {
            needMb = langInfo.getEdZipFilesSize();
            needUnpack = langInfo.getEdFilesSize();
          }
        }
        else if (task == ETask.Ocr1)
        {
          if (langInfo.getOcr1State() == EContentState.HasUpdates)
          {
            needMb = langInfo.getOcr1ZipFilesSize();
            needUnpack = langInfo.getOcr1FilesSize();
          }
          else
          {
            needMb = langInfo.getOcr1ZipFilesSize();
            needUnpack = langInfo.getOcr1FilesSize();
          }
        }
        else if (task == ETask.Ocr2)
        {
          if (langInfo.getOcr2State() == EContentState.HasUpdates)
          {
            needMb = langInfo.getOcr2ZipFilesSize();
            needUnpack = langInfo.getOcr2FilesSize();
          }
          else
          {
            needMb = langInfo.getOcr2ZipFilesSize();
            needUnpack = langInfo.getOcr2FilesSize();
          }
        }
      }

      final float fneedMb = needMb;
      final float fneedUnpack = needUnpack;

      final OnClickListener listener = new OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          switch (which)
          {
            case DialogInterface.BUTTON_POSITIVE:
              try
              {
                Intent instIntent = new Intent(context, ContentInstallerService.class);
                instIntent.putExtra("EXTRA_POS", pos);

                // After a failed details load, the service is asked to load details again before
                // installing.
                if (isHelperStateError())
                {
                  instIntent.putExtra("EXTRA_LOAD_DETAILS", true);
                }

                if (task == ETask.All)
                {
                  if (langInfo.getState() == EContentState.NotInstalled)
                  {
                    langInfo.setState(EContentState.Downloading);
                  }
                  else if (langInfo.getState() == EContentState.HasUpdates)
                  {
                    langInfo.setState(EContentState.Updating);
                  }

                  // For a built-in pack the overall state stays Internal; only the selected
                  // components move to Downloading.
                  if (langInfo.getState() == EContentState.Internal)
                  {
                    if(langInfo.isSelectedPhrasebooks())
                    {
                      langInfo.setPhrasebookState(EContentState.Downloading);
                    }
                    if(langInfo.isSelectedDictionary())
                    {
                      langInfo.setDictionaryState(EContentState.Downloading);
                    }
                    if(langInfo.isSelectedOcr1())
                    {
                      langInfo.setOcr1State(EContentState.Downloading);
                    }
                    if(langInfo.isSelectedOcr2())
                    {
                      langInfo.setOcr2State(EContentState.Downloading);
                    }
                  }
                }
                else if (task == ETask.Phrasebooks)
                {
                  if (langInfo.getPhrasebookState() == EContentState.NotInstalled)
                    langInfo.setPhrasebookState(EContentState.Downloading);
                  else if (langInfo.getPhrasebookState() == EContentState.HasUpdates)
                    langInfo.setPhrasebookState(EContentState.Updating);
                }
                else if (task == ETask.Dictionaries)
                {
                  if (langInfo.getDictionaryState() == EContentState.NotInstalled)
                    langInfo.setDictionaryState(EContentState.Downloading);
                  else if (langInfo.getDictionaryState() == EContentState.HasUpdates)
                    langInfo.setDictionaryState(EContentState.Updating);
                }
                else if (task == ETask.Ocr1)
                {
                  if (langInfo.getOcr1State() == EContentState.NotInstalled)
                    langInfo.setOcr1State(EContentState.Downloading);
                  else if (langInfo.getOcr1State() == EContentState.HasUpdates)
                    langInfo.setOcr1State(EContentState.Updating);
                }
                else if (task == ETask.Ocr2)
                {
                  if (langInfo.getOcr2State() == EContentState.NotInstalled)
                    langInfo.setOcr2State(EContentState.Downloading);
                  else if (langInfo.getOcr2State() == EContentState.HasUpdates)
                    langInfo.setOcr2State(EContentState.Updating);
                }

                // RunAction is set before the service starts, so checks and the details fallback
                // leave the list alone until finishInstalling or a delete resets the state.
                setHelperState(EHelperState.RunAction);

                context.sendBroadcast(new Intent(ContentInstallerService.ACTION_UPDATED));
                context.startService(instIntent);
              }
              catch(Exception e)
              {
                log("startDownloading() => DialogInterface.OnClickListener", e);
              }
              break;
            case DialogInterface.BUTTON_NEGATIVE:
              break;
          }
        }
      };

      String message;
      String[] buttons;

      // Free storage in MiB, compared with the unpacked size. When it is short, an information
      // dialog with no buttons and no listener shows the shortfall plus 10, so no install starts.
      // Example: 120 needed and 100 free shows 30.
      freeMemoryMb = (float) (FileSystemInfo.getFreeMemoryByte(context) / 1048576.0F);

      if (freeMemoryMb < fneedUnpack)
      {
        message = String.format(context.getString(R.string.details_label_little_space), (fneedUnpack - freeMemoryMb + 10));
        Dialogs.show(context, null, context.getString(R.string.purchase_title), message, new String[0]);
      }
      else
      {
        buttons = new String[2];
        buttons[0] = context.getString(R.string.install);
        buttons[1] = context.getString(R.string.cancel);
        message = String.format(context.getString(R.string.dialog_download_label), fneedMb);
        Dialogs.show(context, listener, context.getString(R.string.purchase_title), message, buttons);
      }
    }
  }

  /**
   * The pack is looked up again by position when the user confirms. Only the component named by
   * its task changes: Downloading becomes CancelingInstall and Updating becomes CancelingUpdate.
   * ACTION_UPDATED goes out before ACTION_STOP, and finishInstalling later maps the canceling
   * states back.
   */
  private static void stopDownloading(Context context, final int pos)
  {
    log("stopDownloading(" + getLanguagePack(pos).toString() + ")");

    int msgRes = R.string.dialog_cancel_label;
    int title = R.string.purchase_title;
    int[] buttons = new int[]{ R.string.yes, R.string.cancel };

    OnClickListener listener = new OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_POSITIVE:
            try
            {
              LanguagePackInfo langInfo = getLanguagePack(pos);

              switch (langInfo.getTask())
              {
                case All:
                  if (langInfo.getState() == EContentState.Downloading)
                    langInfo.setState(EContentState.CancelingInstall);
                  else if (langInfo.getState() == EContentState.Updating)
                    langInfo.setState(EContentState.CancelingUpdate);
                  break;
                case Phrasebooks:
                  if (langInfo.getPhrasebookState() == EContentState.Downloading)
                    langInfo.setPhrasebookState(EContentState.CancelingInstall);
                  else if (langInfo.getPhrasebookState() == EContentState.Updating)
                    langInfo.setPhrasebookState(EContentState.CancelingUpdate);
                  break;
                case Dictionaries:
                  if (langInfo.getDictionaryState() == EContentState.Downloading)
                    langInfo.setDictionaryState(EContentState.CancelingInstall);
                  else if (langInfo.getDictionaryState() == EContentState.Updating)
                    langInfo.setDictionaryState(EContentState.CancelingUpdate);
                  break;
                
                case Ocr1:
                  if (langInfo.getOcr1State() == EContentState.Downloading)
                    langInfo.setOcr1State(EContentState.CancelingInstall);
                  else if (langInfo.getOcr1State() == EContentState.Updating)
                    langInfo.setOcr1State(EContentState.CancelingUpdate);
                  break;
                case Ocr2:
                  if (langInfo.getOcr2State() == EContentState.Downloading)
                    langInfo.setOcr2State(EContentState.CancelingInstall);
                  else if (langInfo.getOcr2State() == EContentState.Updating)
                    langInfo.setOcr2State(EContentState.CancelingUpdate);
                  break;
              }

              context.sendBroadcast(new Intent(ContentInstallerService.ACTION_UPDATED));
              context.sendBroadcast(new Intent(ContentInstallerService.ACTION_STOP));
            }
            catch(Exception e)
            {
              log("stopDownloading() => DialogInterface.OnClickListener", e);
            }
            break;
          case DialogInterface.BUTTON_NEGATIVE:
            break;
        }
      }
    };

    Dialogs.show(context, listener, title, msgRes, buttons);
  }

  public static boolean startInstalling(Context context, File fromDir, LanguagePackInfo langInfo)
  {
    log("startInstalling(" + langInfo.toString() + ")");

    return OfflineDirectionsController.installExternalDirection(context, fromDir, langInfo);
  }

  /**
   * With success true, each in-progress or canceling state returns to its state before the action:
   * Downloading or CancelingInstall becomes Internal or NotInstalled, and Updating or
   * CancelingUpdate becomes HasUpdates. The pack's own state is skipped for a whole-pack task when
   * forceFinish is set. The helper state then becomes Error. With forceFinish or success false,
   * the pack becomes Internal or Installed, the list is stored, the broadcast becomes
   * ACTION_INSTALLED and the state becomes Done. When both flags are true, components are reverted
   * first and the second step then overrides Error with Done.
   */
  public static void finishInstalling(Context context, int pos, boolean success, boolean forceFinish)
  {
    log("finishInstalling(" + getLanguagePack(pos).toString() + ")");

    Intent broadcast = new Intent(ContentInstallerService.ACTION_UPDATED);

    LanguagePackInfo langInfo = getLanguagePack(pos);

    if (success)
    {
      if (langInfo.getTask() == ETask.All && !forceFinish)
      {
        EContentState tempState = langInfo.getState();

        if (tempState == EContentState.Downloading
            || tempState == EContentState.CancelingInstall)
        {
          langInfo.setState((langInfo.isInternal()) ? EContentState.Internal : EContentState.NotInstalled);
        }
        else if (tempState == EContentState.Updating
            || tempState == EContentState.CancelingUpdate)
        {
          langInfo.setState(EContentState.HasUpdates);
        }
      }

      EContentState tempState = langInfo.getPhrasebookState();

      if (tempState == EContentState.Downloading
          || tempState == EContentState.CancelingInstall)
      {
        langInfo.setPhrasebookState(EContentState.NotInstalled);
      }
      else if (tempState == EContentState.Updating
          || tempState == EContentState.CancelingUpdate)
      {
        langInfo.setPhrasebookState(EContentState.HasUpdates);
      }

      tempState = langInfo.getDictionaryState();

      if (tempState == EContentState.Downloading
          ||tempState == EContentState.CancelingInstall)
      {
        langInfo.setDictionaryState(EContentState.NotInstalled);
      }
      else if (tempState == EContentState.Updating
        || tempState == EContentState.CancelingUpdate)
      {
        langInfo.setDictionaryState(EContentState.HasUpdates);
      }

      tempState = langInfo.getOcr1State();
      
      if (tempState == EContentState.Downloading || tempState == EContentState.CancelingInstall)
      {
        langInfo.setOcr1State(EContentState.NotInstalled);
      }
      else if (tempState == EContentState.Updating || tempState == EContentState.CancelingUpdate)
      {
        langInfo.setOcr1State(EContentState.HasUpdates);
      }

      tempState = langInfo.getOcr2State();
      
      if (tempState == EContentState.Downloading || tempState == EContentState.CancelingInstall)
      {
        langInfo.setOcr2State(EContentState.NotInstalled);
      }
      else if (tempState == EContentState.Updating || tempState == EContentState.CancelingUpdate)
      {
        langInfo.setOcr2State(EContentState.HasUpdates);
      }

      setHelperState(EHelperState.Error);
    }

    if (forceFinish || !success)
    {
      boolean update = false;

      // Only component tasks look at direction updates: when any direction still has updates, the
      // pack keeps its current state instead of being marked installed.
      if (langInfo.getTask() != ETask.All)
      {
        for (OfflineDirectionInfo info : langInfo.getOfflineDirs())
        {
          if (info.hasUpdates())
          {
            update = true;
            break;
          }
        }
      }

      if (!update)
      {
        langInfo.setState((langInfo.isInternal()) ? EContentState.Internal : EContentState.Installed);
      }

      ContentStore.writeLanguagePacks(context, getLangPacksList(), null);

      broadcast.setAction(ContentInstallerService.ACTION_INSTALLED);
      setHelperState(EHelperState.Done);
    }

    context.sendBroadcast(broadcast);
  }

  /**
   * After confirmation the pack is read again by position and its stored task picks the removal:
   * all of it, or one component.
   */
  public static void startDeleting(Context context, final int pos)
  {
    int msgRes = R.string.dialog_delete_label;
    int title = R.string.purchase_title;
    int[] buttons = { R.string.uninstall, R.string.cancel };

    OnClickListener listener = new OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_POSITIVE:
            try
            {
              LanguagePackInfo languadePackInfo = getLanguagePack(pos);

              switch(languadePackInfo.getTask())
              {
                case All:
                  startDeletingAll(context, pos);
                  break;
                case Phrasebooks:
                  startDeletingPhrasebook(context, languadePackInfo);
                  break;
                case Dictionaries:
                  startDeletingDictionary(context, languadePackInfo);
                  break;
                case Ocr1:
                  startDeletingOcr1(context, languadePackInfo);
                  break;
                case Ocr2:
                  startDeletingOcr2(context, languadePackInfo);
                  break;
              }

              context.sendBroadcast(new Intent(ContentInstallerService.ACTION_UPDATED));
            }
            catch(Exception e)
            {
              log("startDeleting() => DialogInterface.OnClickListener", e);
            }
            break;
          case DialogInterface.BUTTON_NEGATIVE:
            // Do nothing.
            break;
        }
      }
    };

    Dialogs.show(context, listener, title, msgRes, buttons);
  }

  /**
   * Sets RunAction, marks the pack Uninstalling and deletes its directions on a low-priority
   * worker. Phrasebook and dictionary removal start their own threads, so this worker sets
   * NotInstalled and Done, stores the list and broadcasts ACTION_UNINSTALLED without waiting for
   * them.
   */
  public static void startDeletingAll(final Context context, final int pos)
  {
    setHelperState(EHelperState.RunAction);

    final LanguagePackInfo langInfo = getLanguagePack(pos);

    log("startDeleting(" + langInfo.toString() + ")");

    langInfo.setState(EContentState.Uninstalling);

    final Thread uninstallThread = new Thread(new Runnable() {
      @Override
      public void run()
      {
        OfflineDirectionsController.deleteDirection(context, langInfo);

        startDeletingPhrasebook(context, langInfo);
        startDeletingDictionary(context, langInfo);

        langInfo.setState(EContentState.NotInstalled);

        setHelperState(EHelperState.Done);
        ContentStore.writeLanguagePacks(context, getLangPacksList(), null);
        context.sendBroadcast(new Intent(ContentInstallerService.ACTION_UNINSTALLED));
      }
    }, LOG_TAG);

    uninstallThread.setPriority(Thread.MIN_PRIORITY);
    uninstallThread.start();
  }
  
  /**
   * Runs on its own thread. When online it reloads details with billing, so it can block for the
   * billing timeout, and falls back to a full check when still no list exists; offline it uses the
   * current list. Any failure, a failed details load included, is logged, and then no channels are
   * registered.
   */
  public static void registerPushChannels(final Context context)
  {
    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          List<LanguagePackInfo> langPacks;
          
          if (PMTNetUtils.isNetworkConnected(context) == true)
          {
            LanguagePackHelper.loadDetailsLangPack(context, false, false, true);
        
            langPacks = LanguagePackHelper.getLangPacksList();
              
            if (langPacks == null)
            {
              LanguagePackHelper.checkNewLangPack(context);
              
              langPacks = LanguagePackHelper.getLangPacksList();
            }
          }
          else
          {
            langPacks = LanguagePackHelper.getLangPacksList();
          }
        
          if (langPacks != null)
          {
            ArrayList<String> pushChannels = new ArrayList<String>();
            
            // NotPurchased packs get no channel. Every other pack that is not Internal gets a
            // purchase channel, named by its content id with dots turned into dashes, so "a.b.c"
            // becomes "a-b-c". Installed or Internal packs get a translator channel, and installed
            // phrasebooks and dictionaries get their own channels.
            for (LanguagePackInfo lp : langPacks)
            {
              if (lp.getState() == EContentState.NotPurchased)
                continue;
              
              if (lp.getState() != EContentState.Internal)
                pushChannels.add(PromtPush.getChannelId(lp.getContentId().replace(".", "-"), ComponentType.Purchage, lp.isInternal()));

              if ((lp.getState() == EContentState.Installed) || (lp.getState() == EContentState.Internal))
                pushChannels.add(PromtPush.getChannelId(lp.getCode(), ComponentType.Translator, true));
              
              if (lp.getPhrasebookState() == EContentState.Installed)
                pushChannels.add(PromtPush.getChannelId(lp.getCode(), ComponentType.PhraseBook, true));
              
              if (lp.getDictionaryState() == EContentState.Installed)
                pushChannels.add(PromtPush.getChannelId(lp.getCode(), ComponentType.OfflineDict, true));
            }
            
            PromtPush.registersChannels(context, (String[])pushChannels.toArray(new String[pushChannels.size()]));
          }
        }
        catch(Exception e)
        {
          LanguagePackHelper.log("registerPushChannels(" + e.toString() + ")");
        }
      }
    }).start();
  }
}
