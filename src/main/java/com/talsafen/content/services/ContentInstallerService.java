/*
 * Downloads and installs the parts of one language pack (offline translation directions,
 * phrasebooks, an offline dictionary and up to two OCR data sets) on the IntentService worker
 * thread, one queued intent at a time. The intent names the pack by its list position, and start()
 * walks a fall-through switch from the requested task to the last one, running each stage that is
 * needed. Each stage downloads zip files with resumable HTTP requests into a download folder,
 * unzips them, copies or installs the result and records sizes and versions in SharedPreferences.
 * Progress goes to a foreground notification and to ACTION_PROGRESS broadcasts. A receiver on the
 * main thread can request a progress broadcast or raise the shared stop flag, which every
 * download, copy and unzip loop polls.
 */
package com.talsafen.content.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.talsafen.content.ContentActivity;
import com.talsafen.content.R;
import com.talsafen.content.engine.Const;
import com.talsafen.content.engine.FileInfo;
import com.talsafen.content.engine.ILanguagePack.EContentState;
import com.talsafen.content.engine.ILanguagePack.ETask;
import com.talsafen.content.engine.IOfflineDirection.EFileType;
import com.talsafen.content.engine.InAppBillingException;
import com.talsafen.content.engine.LanguagePackHelper;
import com.talsafen.content.engine.LanguagePackInfo;
import com.talsafen.content.engine.OfflineDictionaryConfigHandler.DictFileInfo;
import com.talsafen.content.engine.OfflineDictionaryController;
import com.talsafen.content.engine.OfflineDictionaryInfo;
import com.talsafen.content.engine.OfflineDirectionInfo;
import com.talsafen.ocr.content.OcrContentManager;
import com.talsafen.ocr.content.OcrContentManager.OcrState;
import com.talsafen.ocr.content.OcrLanguageData;
import com.talsafen.promtservicelib.DataLocationManager;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.phrasebook.PhraseBookHelper;
import com.talsafen.promtservicelib.phrasebook.PhraseBookInfo;
import com.talsafen.promtservicelib.phrasebook.PhraseBookInfo.PhraseBookState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.xml.sax.SAXException;

public class ContentInstallerService extends IntentService {
  private static final String TAG = ContentInstallerService.class.getSimpleName();

  /**
   * How the notification bar is drawn: None marks a finished, dismissible notification, Infinite
   * shows an indeterminate bar and Finite shows a determinate bar out of 100 starting at 0.
   */
  private static enum ENotifyProgress {
    None, Infinite, Finite
  }

  /**
   * Intent and broadcast extras; EXTRA_POS is the language pack's list position, and EXTRA_PERCENT
   * is -1 in broadcasts that only report a new status text.
   */
  public static final String EXTRA_POS = "EXTRA_POS";
  public static final String EXTRA_PERCENT = "EXTRA_PERCENT";
  public static final String EXTRA_TEXT = "EXTRA_TEXT";
  public static final String EXTRA_LOAD_DETAILS = "EXTRA_LOAD_DETAILS";

  /**
   * Actions accepted by the receiver registered in onCreate(): ACTION_STOP cancels the running
   * task, ACTION_GET_PROGRESS asks for an immediate ACTION_PROGRESS reply.
   */
  public static final String ACTION_STOP = ContentInstallerService.class.getName() + ".ACTION_STOP";
  public static final String ACTION_GET_PROGRESS = ContentInstallerService.class.getName() + ".ACTION_GET_PROGRESS";

  public static final String ACTION_INSTALLED = ContentInstallerService.class.getName() + ".ACTION_INSTALLED";
  public static final String ACTION_UNINSTALLED = ContentInstallerService.class.getName() + ".ACTION_UNINSTALLED";
  public static final String ACTION_UPDATED = ContentInstallerService.class.getName() + ".ACTION_UPDATED";

  /**
   * Broadcast that carries the pack position, percent and status text to listeners.
   */
  public static final String ACTION_PROGRESS = ContentInstallerService.class.getName() + ".ACTION_PROGRESS";

  /**
   * Each intent uses two notification IDs starting here: with counter 0 the progress notification
   * is 10000 and the result is 10001, and the next intent gets 10002 and 10003.
   */
  private static final int NOTIFY_BASE_ID = 10000;

  /**
   * Shared between the worker thread and the main-thread receiver, hence atomic; cleared at the
   * start of each intent and set by ACTION_STOP or onDestroy().
   */
  private AtomicBoolean stopInstalling;
  /** Set when a download or install step of the current task fails without a cancel. */
  private boolean installFailed;
  private NotificationManager notificationManager;

  /**
   * Builder for the notification currently shown under notifyId; null forces updateNotification()
   * to build a new one.
   */
  private NotificationCompat.Builder notify;
  /**
   * Advanced by 2 after each intent so each intent gets its own pair of notification IDs.
   */
  private int counter = 0;
  private int notifyId;
  private boolean isTicker;

  /**
   * Position of the pack being handled, echoed in every progress broadcast and in the
   * notification's content intent.
   */
  int currentPos;
  /**
   * Last status text, percent and title, kept so the receiver can answer progress requests and
   * show the cancel notification without querying the worker.
   */
  private String currentContentText;
  private int currentPercent;
  private String currentTitle;

  /**
   * An IntentService must have a constructor with no paramaters.
   * It is recommended to have a constructor that takes a name for the
   * worker thread.
   */
  public ContentInstallerService() {
    this(ContentInstallerService.class.getSimpleName());
  }

  /**
   * Creates an IntentService.  Invoked by your subclass's constructor.
   *
   * @param name Used to name the worker thread, important only for debugging.
   */
  public ContentInstallerService(String name) {
    super(name);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * START_NOT_STICKY means the system does not restart the service after it is killed; queued
   * intents are then lost.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    super.onStartCommand(intent, flags, startId);

    return START_NOT_STICKY;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Log.d(TAG, "onCreate()");

    // The stop flag and notification manager must exist before the receiver can fire, since its
    // handler uses both.
    stopInstalling = new AtomicBoolean(false);
    notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

    final IntentFilter filter = new IntentFilter(ACTION_STOP);
    filter.addAction(ACTION_GET_PROGRESS);
    registerReceiver(stopInstallingReceiver, filter);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Log.d(TAG, "onDestroy()");
    // The receiver is unregistered first, then the flag is raised so any loop still running on the
    // worker thread stops at its next check.
    unregisterReceiver(stopInstallingReceiver);
    stopInstallingReceiver = null;
    stopInstalling.set(true);
  }

  /**
   * Runs on the main thread while the worker thread installs, so it only touches the atomic flag,
   * the synchronized updateNotification() and snapshot fields.
   */
  private BroadcastReceiver stopInstallingReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Log.d(TAG, "BroadcastReceiver = " + intent.getAction());

      final String action = intent.getAction();
      if (action.equals(ACTION_STOP)) {
        stopInstalling.set(true);
        updateNotification(ENotifyProgress.Infinite, R.string.content_canceling, currentTitle, false, true);
      } else if (action.equals(ACTION_GET_PROGRESS)) {
        // Replies with the latest stored values instead of computing progress, so the percent may
        // trail the actual byte count by one step.
        final Intent bcIntent = new Intent(ACTION_PROGRESS).putExtra(EXTRA_POS, currentPos).putExtra(EXTRA_PERCENT, currentPercent).putExtra(EXTRA_TEXT, currentContentText);
        sendBroadcast(bcIntent);
      }
    }
  };

  /**
   * Runs on the worker thread; stopForeground(true) removes the foreground progress notification,
   * while the separate result notification posted under the next ID stays.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    stopInstalling.set(false);
    start(intent, counter);
    stopForeground(true);
    counter += 2;
  }

  private void start(Intent intent, int counter) {
    // Guarded because the receiver may call updateNotification() at the same time; the builder
    // reset makes the first status update of this intent create a fresh foreground notification.
    synchronized (this) {
      notify = null;
      notifyId = counter + NOTIFY_BASE_ID;
    }

    if (null != intent) {
      // A missing or -1 position means no pack, and the intent is dropped silently.
      currentPos = intent.getIntExtra(EXTRA_POS, -1);
      if (-1 != currentPos) {
        final LanguagePackInfo langPackInfo = LanguagePackHelper.getLanguagePack(currentPos);

        if (null != langPackInfo) {

          // Refreshes pack details before installing; failures are only logged so installation
          // still proceeds with the details already loaded.
          if (intent.getBooleanExtra(EXTRA_LOAD_DETAILS, false)) {
            Log.d(TAG, EXTRA_LOAD_DETAILS);
            try {
              LanguagePackHelper.loadDetailsLangPack(this, false, false, false);
            } catch (Exception e) {
              Log.e(TAG, "loadDetailsLangPack()", e);
            }
          }

          final ETask task = langPackInfo.getTask();

          // For task All a part is installed only when it is selected and its state is not None.
          boolean needPhrasebook = langPackInfo.isSelectedPhrasebooks() && (EContentState.None != langPackInfo.getPhrasebookState());
          boolean needDictionary = langPackInfo.isSelectedDictionary() && (EContentState.None != langPackInfo.getDictionaryState());
          boolean needOcr1 = langPackInfo.isSelectedOcr1() && (EContentState.None != langPackInfo.getOcr1State());
          boolean needOcr2 = langPackInfo.isSelectedOcr2() && (EContentState.None != langPackInfo.getOcr2State());

          // A single-part task ignores the selection: for task Dictionaries only needDictionary is
          // true, so the switch enters at Dictionaries and falls through Ocr1 and Ocr2 without
          // doing anything there.
          if (task != ETask.All) {
            needPhrasebook = (task == ETask.Phrasebooks);
            needDictionary = (task == ETask.Dictionaries);
            needOcr1 = (task == ETask.Ocr1);
            needOcr2 = (task == ETask.Ocr2);
          }

          // This local shadows the field of the same name; the field is set by
          // updateNotification(), which the stages call.
          String currentTitle = langPackInfo.getTitle();
          if (task == ETask.Phrasebooks) {
            currentTitle = getString(R.string.details_phrasebooks);
          } else if (task == ETask.Dictionaries) {
            currentTitle = getString(R.string.details_dictionary);
          } else if (task == ETask.Ocr1) {
            currentTitle = getString(R.string.details_ocr);
          } else if (task == ETask.Ocr2) {
            currentTitle = getString(R.string.details_ocr);
          }

          // error stays true unless the run finishes without a cancel, so a cancel or an exception
          // reports failure to finishInstalling(); allInstalled is set only by a successful
          // language-pack stage.
          boolean error = true;
          boolean allInstalled = false;
          installFailed = false;
          try {
            LanguagePackHelper.setHelperState(LanguagePackHelper.EHelperState.RunAction);

            // Each task continues with the tasks that follow it
            switch (task) {
              // Starting at All runs every stage in order; each case checks the stop flag first,
              // so a cancel skips all remaining stages.
              case All:
                if (stopInstalling.get())
                  break;
                // Re-armed before every stage so the first notification of each stage shows a
                // ticker; the download methods clear it after their first update.
                isTicker = true;
                if (startDownloadLangPacks(langPackInfo))
                  allInstalled = true;

              case Phrasebooks:
                if (stopInstalling.get())
                  break;
                isTicker = true;
                if (needPhrasebook) {
                  if (startDownloadPhrasebooks(langPackInfo)) {
                    langPackInfo.setPhrasebookState(EContentState.Installed);
                    langPackInfo.setNewPhrasebook(false);
                  }
                }

              case Dictionaries:
                if (stopInstalling.get())
                  break;
                isTicker = true;
                if (needDictionary) {
                  if (startDownloadDictionary(langPackInfo)) {
                    langPackInfo.setDictionaryState(EContentState.Installed);
                    langPackInfo.setNewDictionary(false);
                  }
                }

              case Ocr1:
                if (stopInstalling.get())
                  break;
                isTicker = true;
                if (needOcr1) {
                  if (startDownloadOcr1(langPackInfo)) {
                    langPackInfo.setOcr1State(EContentState.Installed);
                    langPackInfo.setNewOcr1(false);
                    LanguagePackHelper.updateOcrState(langPackInfo.getOcr1Id(), EContentState.Installed);
                  }
                }

              case Ocr2:
                if (stopInstalling.get())
                  break;
                isTicker = true;
                if (needOcr2) {
                  if (startDownloadOcr2(langPackInfo)) {
                    langPackInfo.setOcr2State(EContentState.Installed);
                    langPackInfo.setNewOcr2(false);
                    LanguagePackHelper.updateOcrState(langPackInfo.getOcr2Id(), EContentState.Installed);
                  }
                }

              default:
                break;
            }

            // After a cancel no result notification is posted and the canceling notification stays
            // until stopForeground() removes it.
            if (!stopInstalling.get()) {
              error = installFailed;

              // The result uses notifyId + 1 with a fresh builder and no startForeground(), so it
              // is not the foreground notification and survives stopForeground(true).
              synchronized (this) {
                notify = null;
                notifyId++;
                updateNotification(ENotifyProgress.None, installFailed ? R.string.content_fail_install : R.string.content_succes_install, currentTitle, true, false);
              }
            }
          } catch (Exception e) {
            Log.e(TAG, "start()", e);

            // Any exception from a stage ends the whole switch, so later stages are skipped and a
            // failure notification is shown.
            synchronized (this) {
              notify = null;
              notifyId++;
              updateNotification(ENotifyProgress.None, R.string.content_fail_install, currentTitle, true, false);
            }
          } finally {
            // Always restores the helper state, even when a stage throws.
            LanguagePackHelper.setHelperState(LanguagePackHelper.EHelperState.None);
          }

          // Called in all outcomes, including cancel and exceptions, with the pack position and
          // the two flags computed above.
          LanguagePackHelper.finishInstalling(this, currentPos, error, allInstalled);
        }
      }
    }
  }

  /**
   * Only non-internal packs have offline directions to fetch; returns true only when every
   * direction is present and startInstalling() succeeds.
   */
  private boolean startDownloadLangPacks(LanguagePackInfo info) throws IOException, InterruptedException {

    boolean result = false;

    if (!info.isInternal()) {
      File downloadFolderFile = new File(Const.getFolderDownload(this, 1));
      int installed = 0;

      for (OfflineDirectionInfo oInfo : info.getOfflineDirs()) {
        boolean need = true;

        // When updating, directions without updates are skipped but still counted as present.
        if (info.getState() == EContentState.Updating)
          need = oInfo.hasUpdates();

        if (need) {
          if (!downloadOfflineDirection(downloadFolderFile, oInfo)) {
            break;
          } else
            installed++;
        } else
          installed++;
      }

      // Example: with 3 directions and the second download failing, the loop stops with installed
      // = 1, so nothing is installed and the method returns false; only a failed startInstalling()
      // sets installFailed.
      if (installed == info.getOfflineDirs().size()) {
        updateNotification(ENotifyProgress.Infinite, R.string.content_installing, info.getTitle(), false, true);
        if (LanguagePackHelper.startInstalling(this, downloadFolderFile, info))
          result = true;
        else
          installFailed = true;
      }

      // The download folder is removed whenever at least one direction was counted, whether or not
      // installing ran.
      if (0 < installed)
        PMTUtils.deleteDirectory(downloadFolderFile);
    }
    return result;
  }

  /**
   * Downloads and installs each phrasebook of the pack's directions that is not yet installed;
   * when updating, runs only if the phrasebook state is HasUpdates.
   */
  private boolean startDownloadPhrasebooks(LanguagePackInfo info) throws IOException, InterruptedException {
    boolean result = false;

    boolean need = true;
    if (info.getState() == EContentState.Updating)
      need = info.getPhrasebookState() == EContentState.HasUpdates;

    if (!need)
      return result;

    File downloadFolderFile = new File(Const.getFolderDownload(this, 2));

    int phrasebooksInstalled = 0;
    int phrasebooksDownloaded = 0;

    for (OfflineDirectionInfo oInfo : info.getOfflineDirs()) {
      final PhraseBookInfo pbInfo = oInfo.getPhraseBook();

      // Directions without a phrasebook and books already installed are skipped.
      if (null != pbInfo && (pbInfo.getState() != PhraseBookState.Installed)) {
        if (downloadPhraseBook(downloadFolderFile, pbInfo)) {

          phrasebooksDownloaded++;
          if (installPhraseBook(downloadFolderFile, pbInfo))
            phrasebooksInstalled++;
        }
      }
    }

    // Example: 2 books downloaded but 1 installed gives false and sets installFailed; if nothing
    // was downloaded the result is false without marking a failure.
    if (0 < phrasebooksDownloaded) {

      if (phrasebooksDownloaded == phrasebooksInstalled)
        result = true;
      else
        installFailed = true;
      PMTUtils.deleteDirectory(downloadFolderFile);
    }

    return result;
  }

  /**
   * Refreshes the server's OCR list and installs the entries whose id matches the pack's first OCR
   * id, ignoring case, that are not yet installed.
   */
  private boolean startDownloadOcr1(LanguagePackInfo info) throws IOException, InterruptedException {
    boolean result = false;

    boolean need = true;
    if (info.getState() == EContentState.Updating)
      need = info.getOcr1State() == EContentState.HasUpdates;

    if (!need)
      return result;

    File downloadFolderFile = new File(Const.getFolderDownload(this, 4));

    String ocrId = info.getOcr1Id();
    OcrContentManager.checkForNewOcrData(this, null);

    int ocrDataInstalled = 0;
    int ocrDataDownloaded = 0;

    // The same downloaded/installed counting as for phrasebooks decides the result and
    // installFailed.
    for (OcrLanguageData ocrData : OcrContentManager.getServerOcrData()) {
      if (ocrId.equalsIgnoreCase(ocrData.getId()))
        if (ocrData != null && ocrData.getState() != OcrState.Installed) {

          if (downloadOcr(downloadFolderFile, ocrData)) {
            ocrDataDownloaded++;

            if (installOcr(downloadFolderFile, ocrData))
              ocrDataInstalled++;
          }
        }
    }

    if (0 < ocrDataDownloaded) {

      if (ocrDataDownloaded == ocrDataInstalled)
        result = true;
      else
        installFailed = true;
      PMTUtils.deleteDirectory(downloadFolderFile);
    }

    return result;
  }

  /**
   * Same flow as startDownloadOcr1() for the second OCR id and state; both use the same download
   * folder argument.
   */
  private boolean startDownloadOcr2(LanguagePackInfo info) throws IOException, InterruptedException {
    boolean result = false;

    boolean need = true;
    if (info.getState() == EContentState.Updating)
      need = info.getOcr2State() == EContentState.HasUpdates;

    if (!need)
      return result;

    File downloadFolderFile = new File(Const.getFolderDownload(this, 4));

    String ocrId = info.getOcr2Id();
    OcrContentManager.checkForNewOcrData(this, null);

    int ocrDataInstalled = 0;
    int ocrDataDownloaded = 0;

    for (OcrLanguageData ocrData : OcrContentManager.getServerOcrData()) {
      if (ocrId.equalsIgnoreCase(ocrData.getId()))
        if (ocrData != null && ocrData.getState() != OcrState.Installed) {

          if (downloadOcr(downloadFolderFile, ocrData)) {
            ocrDataDownloaded++;

            if (installOcr(downloadFolderFile, ocrData))
              ocrDataInstalled++;
          }
        }
    }

    if (0 < ocrDataDownloaded) {

      if (ocrDataDownloaded == ocrDataInstalled)
        result = true;
      else
        installFailed = true;
      PMTUtils.deleteDirectory(downloadFolderFile);
    }

    return result;
  }

  /**
   * Downloads the dictionary files, then hands the folder to
   * OfflineDictionaryController.install(); a failed download returns false without setting
   * installFailed.
   */
  private boolean startDownloadDictionary(LanguagePackInfo info) throws InAppBillingException, IOException, InterruptedException, TimeoutException, SAXException {
    boolean result = false;

    boolean need = true;
    if (info.getState() == EContentState.Updating)
      need = (info.getDictionaryState() == EContentState.HasUpdates);

    if (!need)
      return result;

    File downloadFolderFile = new File(Const.getFolderDownload(this, 3));

    if (downloadDictionary(downloadFolderFile, info)) {

      if (OfflineDictionaryController.install(this, downloadFolderFile, info))
        result = true;
      else
        installFailed = true;
      PMTUtils.deleteDirectory(downloadFolderFile);
    }
    return result;
  }

  /**
   * Downloads every zip file of one direction into a folder named by its direction code, then
   * unpacks them; returns false on null input or a cancel.
   */
  private boolean downloadOfflineDirection(File downloadFolderFile, OfflineDirectionInfo info) throws IOException, InterruptedException {
    if (null != info) {

      String title = info.getTitle(getResources());
      updateNotification(ENotifyProgress.Infinite, R.string.content_downloading, title, isTicker, true);
      isTicker = false;

      List<File> zipFiles = new ArrayList<File>();

      currentProgress = 0;
      currentPercent = 0;
      // The total zip size of the direction, so the percentage covers all of its files together
      // rather than one file at a time.
      maxProgress = info.getZipFilesSize();

      File rootFile = new File(downloadFolderFile.getPath().concat(File.separator).concat(info.getDirCode()));
      if (!rootFile.exists())
        rootFile.mkdirs();

      for (FileInfo fInfo : info.getFiles()) {

        final String type = fInfo.getFileType();
        File saveTo = rootFile;

        // Dictionary files go into dicts, topic files into topics, all others into the direction's
        // root folder.
        if (type.equalsIgnoreCase(EFileType.DICTIONARY.toString()))
          saveTo = new File(rootFile.getPath().concat("/dicts"));
        else if (type.equalsIgnoreCase(EFileType.TOPIC.toString()))
          saveTo = new File(rootFile.getPath().concat("/topics"));

        if (!saveTo.exists())
          saveTo.mkdirs();

        File destFile = new File(saveTo, fInfo.getFileName().concat(".zip"));
        String url = fInfo.getFileUrl(info.getUrl());

        downloadFile(url, destFile);

        zipFiles.add(destFile);

        // Checked after each whole file; inside a file tryToDownloadFile() checks per buffer.
        if (stopInstalling.get())
          return false;
      }

      // Unzip
      return unpackFiles(title, R.string.content_unzipping, zipFiles);
    }
    return false;
  }

  /**
   * Same download-then-unzip flow as for directions, with all phrasebook zips placed directly in
   * the download folder.
   */
  private boolean downloadPhraseBook(File downloadFolderFile, PhraseBookInfo info) throws IOException, InterruptedException {
    if (null != info) {

      String title = info.getTitle(getResources());
      updateNotification(ENotifyProgress.Infinite, R.string.pb_downloading, title, isTicker, true);
      isTicker = false;

      if (!downloadFolderFile.exists())
        downloadFolderFile.mkdirs();

      List<File> zipFiles = new ArrayList<File>();

      currentProgress = 0;
      currentPercent = 0;
      maxProgress = info.getZipFileSize();

      for (PhraseBookInfo.FileInfo fInfo : info.getFiles()) {
        File destFile = new File(downloadFolderFile, fInfo.getFileName().concat(".zip"));
        downloadFile(fInfo.getFileUrl(), destFile);

        zipFiles.add(destFile);
        if (stopInstalling.get())
          return false;
      }

      // Unzip
      return unpackFiles(title, R.string.pb_unzipping, zipFiles);
    }
    return false;
  }

  /**
   * Same download-then-unzip flow for one OCR data set, sized by its total zip size.
   */
  private boolean downloadOcr(File downloadFolderFile, OcrLanguageData info) throws IOException, InterruptedException {
    if (null != info) {

      String title = info.getTitle(getApplicationContext());
      updateNotification(ENotifyProgress.Infinite, R.string.ocr_downloading, title, isTicker, true);
      isTicker = false;

      if (!downloadFolderFile.exists())
        downloadFolderFile.mkdirs();

      List<File> zipFiles = new ArrayList<File>();

      currentProgress = 0;
      currentPercent = 0;
      maxProgress = info.getZipFileSize();

      for (OcrLanguageData.FileInfo fInfo : info.getFiles()) {
        File destFile = new File(downloadFolderFile, fInfo.getFileName().concat(".zip"));
        downloadFile(fInfo.getFileUrl(), destFile);

        zipFiles.add(destFile);
        if (stopInstalling.get())
          return false;
      }

      // Unzip
      return unpackFiles(title, R.string.ocr_unzipping, zipFiles);
    }
    return false;
  }

  /**
   * Copies one unpacked OCR file by name into the tessdata directory, creating its parent folder;
   * a cancel stops the copy and the streams are still closed.
   */
  private void copyOcrFile(String name, String path) throws IOException {
    InputStream in = new FileInputStream(path);
    File file = new File(OcrContentManager.getTessDataDir(this) + "/" + name);
    try {
      File pf = new File(file.getParent());
      if (!pf.exists())
        pf.mkdirs();
    } catch (Exception ex) {
    }

    OutputStream out = null;
    try {
      out = new FileOutputStream(file);
      byte[] buf = new byte[1024];
      int len;
      while ((len = in.read(buf)) > 0) {
        out.write(buf, 0, len);
        if (stopInstalling.get())
          break;
      }
      out.flush();
    } finally {
      if (null != out)
        out.close();
      in.close();
    }
  }

  /**
   * Copies each OCR file and records its size, then stores version, file list and id; a cancel
   * returns false before these three are written, and an IOException also returns false.
   */
  private boolean installOcr(File downloadFolderFile, OcrLanguageData info) {
    String title = info.getTitle(getApplicationContext());
    updateNotification(PhraseBookHelper.isFreeVersion() ? ENotifyProgress.Infinite : ENotifyProgress.Finite, R.string.pb_installing, title, false, true);

    SharedPreferences prefs = getSharedPreferences("PREF_OCR_DATA", 0);

    try {
      // Per-file size keys are this prefix plus the file name; the bare prefix later holds the
      // data set's id.
      String langPrefKey = info.getLang() + OcrLanguageData.LANG_PREF;
      String files = "";
      for (OcrLanguageData.FileInfo f : info.getFiles()) {
        copyOcrFile(f.getFileName(), downloadFolderFile.getAbsolutePath() + "/" + f.getFileName());
        prefs.edit().putFloat(langPrefKey + f.getFileName(), f.getFileSize()).commit();
        // Names are joined with semicolons, so files a.traineddata and b.dat are stored as
        // "a.traineddata;b.dat".
        if (!files.isEmpty())
          files += ";";
        files += f.getFileName();

        if (f.getFileName().contains(".traineddata"))
          prefs.edit().putString(f.getFileName(), "").commit();

        if (stopInstalling.get())
          return false;
      }
      // Written only after every file copied, so these keys reflect a complete installation.
      prefs.edit().putString(info.getLang() + OcrLanguageData.VER_SUFF, info.getVersion()).commit();
      prefs.edit().putString(info.getLang() + OcrLanguageData.FILES_SUFF, files).commit();
      prefs.edit().putString(langPrefKey, info.getId()).commit();
      info.setState(OcrState.Installed);

      return true;
    } catch (IOException e) {
      e.printStackTrace();
    }

    return false;
  }

  /**
   * Text files become a database named after the book's text file name; audio is copied into the
   * audio directory. A cancel returns false before the version and installed state are written.
   */
  private boolean installPhraseBook(File downloadFolderFile, PhraseBookInfo info) throws IOException {
    boolean result = false;

    String title = info.getTitle(getResources());
    updateNotification(PhraseBookHelper.isFreeVersion() ? ENotifyProgress.Infinite : ENotifyProgress.Finite, R.string.pb_installing, title, false, true);

    final SharedPreferences prefs = getSharedPreferences("PromtPhraseBookPref", 0);

    for (PhraseBookInfo.FileInfo fInfo : info.getFiles()) {
      if (fInfo.getFileType().equalsIgnoreCase("pbtext")) {
        copyDataBase(info.getTextFileName(), downloadFolderFile.getAbsolutePath().concat(File.separator).concat(fInfo.getFileName()));
      } else if (fInfo.getFileType().equalsIgnoreCase("pbaudio")) {
        final File fromFile = new File(downloadFolderFile.getAbsolutePath().concat(File.separator).concat(fInfo.getFileName()));
        final File toFile = new File(PhraseBookHelper.getAudioDirectory(this).concat(File.separator).concat(info.getAudioFileName()));

        currentPercent = 0;
        copyAudioContent(fromFile, toFile);
      }

      // Example: text file name "x" and type "pbaudio" give the size key "xpbaudiosize".
      final String pres = info.getTextFileName().concat(fInfo.getFileType()).concat("size");
      prefs.edit().putFloat(pres, fInfo.getFileSize()).commit();

      if (stopInstalling.get())
        return result;
    }

    final String pres = info.getTextFileName() + "ver";
    prefs.edit().putString(pres, info.getVersion()).commit();

    info.setState(PhraseBookInfo.PhraseBookState.Installed);
    result = true;

    return result;
  }

  /* (non-Javadoc)
   * @see android.content.Context#getDatabasePath(java.lang.String)
   */
  @Override
  public File getDatabasePath(String name) {
    // Routes every database path of this service through DataLocationManager, which also decides
    // where copyDataBase() writes the phrasebook text.
    return DataLocationManager.getDatabasePath(this, name);
  }

  /**
   * Copies a downloaded file to the database path for toName in 1 KB chunks, stopping early on
   * cancel; both streams are closed in all cases.
   */
  private void copyDataBase(String toName, String fromName) throws IOException {
    // Open your local db as the input stream
    InputStream input = new FileInputStream(fromName);

    final File outFile = getDatabasePath(toName);

    OutputStream output = null;
    try {
      // Open the empty db as the output stream
      output = new FileOutputStream(outFile);

      // transfer bytes from the inputfile to the outputfile
      byte[] buffer = new byte[1024];
      int length;
      while ((length = input.read(buffer)) > 0) {
        output.write(buffer, 0, length);
        if (stopInstalling.get())
          break;
      }

      output.flush();
    } finally {
      // Close the streams
      if (null != output)
        output.close();
      input.close();
    }
  }

  /**
   * Copies a file or a directory tree; for a directory the progress counters become the number of
   * its entries and advance by one per copied entry.
   */
  private void copyAudioContent(File src, File dst) throws IOException {
    if (src.isDirectory()) {
      if (!dst.exists())
        dst.mkdirs();

      final String[] children = src.list();
      currentProgress = 0;
      // Each nested directory resets these shared counters to its own entry count.
      maxProgress = children.length;
      for (String child : children) {
        if (stopInstalling.get())
          return;
        copyAudioContent(new File(src, child), new File(dst, child));

        currentProgress++;
        updateProgress();
      }
    } else {
      InputStream in = new FileInputStream(src);
      OutputStream out = new FileOutputStream(dst);

      try {
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
          out.write(buf, 0, len);
          if (stopInstalling.get())
            return;
        }
      } catch (IOException e) {
        Log.e(TAG, "copyAudioContent()", e);
        throw e;
      } finally {
        in.close();
        out.flush();
        out.close();
      }
    }
  }

  /**
   * Chooses which dictionary files to fetch, downloads the config and each zip into the folder,
   * then unpacks; a cancel returns false.
   */
  private boolean downloadDictionary(File downloadFolderFile, LanguagePackInfo langPackInfo) throws InAppBillingException, IOException,
      InterruptedException, TimeoutException, SAXException {
    boolean result = false;

    final OfflineDictionaryInfo info = LanguagePackHelper.getDictionaryInfo();

    String title = langPackInfo.getTitle();
    updateNotification(ENotifyProgress.Infinite, R.string.dictionary_downloading, title, isTicker, true);
    isTicker = false;

    List<DictFileInfo> dictFiles = null;

    // For an update the list is the current files plus any actual files not already in it, and the
    // old download folder is cleared first.
    if (info.hasUpdate()) {
      dictFiles = OfflineDictionaryController.getCurrentListFileInfo(this, info.getFiles());
      List<DictFileInfo> aDictFiles = OfflineDictionaryController.getActualListFileInfo(this, info.getFiles(langPackInfo));
      for (DictFileInfo dfi : aDictFiles)
        if (-1 == dictFiles.indexOf(dfi))
          dictFiles.add(dfi);
      for (DictFileInfo dfi : aDictFiles)
        if (-1 == dictFiles.indexOf(dfi))
          dictFiles.add(dfi);

      PMTUtils.deleteDirectory(downloadFolderFile);
    } else {
      // Loads pack details when the dictionary file list is missing, so the actual list can be
      // built.
      if (null == info.getFiles(langPackInfo))
        LanguagePackHelper.loadDetailsLangPack(this, false, true, false);
      dictFiles = OfflineDictionaryController.getActualListFileInfo(this, info.getFiles(langPackInfo));
    }

    if (!downloadFolderFile.exists())
      downloadFolderFile.mkdirs();

    List<File> zipFiles = new ArrayList<File>();

    currentProgress = 0;
    currentPercent = 0;
    // Total of all zip sizes, so the percentage spans every dictionary file.
    maxProgress = 0;
    for (FileInfo df : dictFiles) {
      maxProgress += df.getZipFileSize();
    }

    try {
      // Download config
      final File cfg = new File(downloadFolderFile.getPath().concat("/config.xml"));
      if (cfg.exists())
        cfg.delete();
      downloadFile(info.getVersionAndURL().getUrl().concat("/config.xml"), cfg);
    } catch (Exception e) {
      Log.e(TAG, "dowloadDictionary()", e);
    }

    for (DictFileInfo fInfo : dictFiles) {
      File destFile = new File(downloadFolderFile, fInfo.getFileName().concat(".zip"));
      downloadFile(fInfo.getFileUrl(info.getVersionAndURL().getUrl()), destFile);
      zipFiles.add(destFile);
      if (stopInstalling.get())
        return result;
    }

    // Unzip
    return unpackFiles(title, R.string.dictionary_unzipping, zipFiles);
  }

  /**
   * Unzips each file next to itself and deletes the zip; an empty or null list returns false, and
   * a cancel returns false after the current file.
   */
  private boolean unpackFiles(String title, int messageId, List<File> zipFiles) throws IOException {
    if (null != zipFiles && !zipFiles.isEmpty()) {
      updateNotification(ENotifyProgress.Infinite, messageId, title, false, true);

      // Unzip
      for (File zf : zipFiles) {
        PMTUtils.unZip(zf, zf.getParent());
        zf.delete();
        if (stopInstalling.get())
          return false;
      }
      return true;
    }
    return false;
  }

  /**
   * Retries until success or cancel: an unknown host waits 5 s, other errors wait 1 s, and a
   * FileNotFoundException gives up at once without an error.
   */
  private void downloadFile(String fileURL, File destFile) throws InterruptedException {
    while (!stopInstalling.get()) {
      try {
        tryToDownloadFile(fileURL, destFile);
        break;
      } catch (UnknownHostException ne) {
        Thread.sleep(5000);
      } catch (FileNotFoundException fe) {
        break;
      } catch (Exception e) {
        Log.e(TAG, "downloadFile()", e);
        Thread.sleep(1000);
      }
    }
  }

  /**
   * One HTTP attempt with 30 s connect and read timeouts; a partial file left by an earlier
   * attempt is resumed with a Range request.
   */
  private void tryToDownloadFile(String fileURL, File destFile) throws IOException {
    HttpURLConnection httpConn = null;
    BufferedOutputStream outputStream = null;

    try {
      URL url = new URL(fileURL);
      httpConn = (HttpURLConnection) url.openConnection();
      httpConn.setConnectTimeout(30000);
      httpConn.setReadTimeout(30000);
      httpConn.setRequestProperty("Connection", "close");
      // Resume a partially downloaded file
      if (destFile.exists())
        httpConn.setRequestProperty("Range", "bytes=" +
            destFile.length() + "-");

      byte[] buffer = new byte[4096];
      // HttpURLConnection throws here for error responses (a FileNotFoundException for 404),
      // before the response code is checked.
      InputStream inputStream = new BufferedInputStream(httpConn.getInputStream());

      int responseCode = httpConn.getResponseCode();
      if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL)
        throw new IOException("Invalid HTTP response " + responseCode);

      // A 206 reply appends to the partial file; a 200 reply rewrites it from the start.
      outputStream = new BufferedOutputStream(new FileOutputStream(destFile, responseCode == HttpURLConnection.HTTP_PARTIAL), buffer.length);

      int bytesRead = -1;
      while ((bytesRead = inputStream.read(buffer)) != -1) {
        if (stopInstalling.get())
          return;

        outputStream.write(buffer, 0, bytesRead);
        // Counts only bytes received in this attempt on top of the running total, so resumed bytes
        // are not counted again.
        currentProgress += bytesRead;
        updateProgress();
      }
      inputStream.close();
    } finally {
      if (httpConn != null) {
        httpConn.disconnect();
      }

      if (outputStream != null) {
        outputStream.flush();
        outputStream.close();
      }
    }
  }

  /**
   * Units depend on the caller: bytes during downloads, directory entries during audio copies.
   */
  private long currentProgress;
  private long maxProgress;

  /**
   * Moves the shown percent up by at most 5 per call toward the real value. Example: 230 of 1000
   * bytes gives 23, so a shown 0 becomes 5, and later calls reach 25, where it waits until the
   * real value passes 25.
   */
  private synchronized void updateProgress() {
    if (0 >= maxProgress)
      return;
    int percent = (int) ((currentProgress * 100) / maxProgress);

    if (currentPercent <= percent) {

      currentPercent += 5;
      if (100 < currentPercent)
        currentPercent = 100;

      if (null != notify) {
        notify.setProgress(100, currentPercent, false);
        notify.setContentText(currentContentText + " " + String.valueOf(currentPercent) + "%");
        notificationManager.notify(notifyId, notify.build());
      }
      final Intent intent = new Intent(ACTION_PROGRESS).putExtra(EXTRA_POS, currentPos).putExtra(EXTRA_PERCENT, currentPercent).putExtra(EXTRA_TEXT, currentContentText);
      sendBroadcast(intent);
    }
  }

  /**
   * Synchronized because both the worker and the receiver call it; also stores the title and text
   * that progress updates and replies reuse.
   */
  private synchronized void updateNotification(ENotifyProgress en, int resContent, String title, boolean showTicker, boolean startForeground) {
    try {
      currentTitle = title;
      currentContentText = getString(resContent);

      // A new builder is made only after notify was reset; the first one of an intent becomes the
      // foreground notification under the current notifyId.
      if (null == notify) {
        Intent notificationIntent = new Intent(this, ContentActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.putExtra(EXTRA_POS, currentPos);

        notify = new NotificationCompat.Builder(this).setLargeIcon(
            BitmapFactory.decodeResource(getResources(), R.drawable.statusbaricon))
            .setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        if (startForeground)
          startForeground(notifyId, notify.build());
      }

      notify.setContentTitle(title)
          .setContentText(currentContentText)
          .setTicker(showTicker ? currentContentText : null);

      // None turns the notification into a dismissible final state with no bar; the other modes
      // keep it ongoing with a download icon.
      if (en == ENotifyProgress.None) {
        notify.setSmallIcon(R.drawable.statusbaricon);
        notify.setOngoing(false);
        notify.setAutoCancel(true);
        notify.setProgress(0, 0, false);
      } else {
        notify.setSmallIcon(android.R.drawable.stat_sys_download);
        notify.setOngoing(true);
        notify.setAutoCancel(false);
        if (en == ENotifyProgress.Infinite)
          notify.setProgress(0, 0, true);
        else if (en == ENotifyProgress.Finite)
          notify.setProgress(100, 0, false);
      }

      // Percent -1 tells listeners the status text changed without a new percentage.
      if (!TextUtils.isEmpty(currentContentText)) {
        final Intent intent = new Intent(ACTION_PROGRESS).putExtra(EXTRA_POS, currentPos).putExtra(EXTRA_PERCENT, -1).putExtra(EXTRA_TEXT, currentContentText);
        sendBroadcast(intent);
      }
      notificationManager.notify(notifyId, notify.build());

    } catch (Exception ex) {
    }
  }
}
