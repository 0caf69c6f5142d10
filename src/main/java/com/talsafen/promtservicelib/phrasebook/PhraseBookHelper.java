/*
 * Keeps process-wide phrasebook state in static fields and coordinates it. The state is the open
 * PhraseBook in _currentPhraseBook, the server catalogue in _phraseBooks, and the
 * _installingPhraseBook queue, which the install methods fill and PhraseBookInstallerService is
 * started to serve. Installed books are found by scanning database file names and reading version
 * strings from the "PromtPhraseBookPref" shared preferences, which also hold the chosen
 * source/target pair and the notice flags. checkForNewPhraseBook downloads and SAX-parses the XML
 * catalogue and per-book config files. Until it succeeds, getServerPhraseBooks returns null and
 * hasNewPhraseBooks reports nothing new. Each install and uninstall path first closes and clears
 * the open book, so the next getDefaultPhraseBook or getPhraseBook call opens it anew.
 */
package com.talsafen.promtservicelib.phrasebook;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.FileObserver;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.talsafen.promtservicelib.DataLocationManager;
import com.talsafen.promtservicelib.Dialogs;
import com.talsafen.promtservicelib.MainActivity;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.PhraseBook;
import com.talsafen.promtservicelib.R;
import com.talsafen.promtservicelib.Slid;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * All fields and methods are static, so callers use the class without creating instances.
 */
public class PhraseBookHelper {
  // ! ------------------------------------------------------------------
  // ! общие параметры для загрузки разговорников
  public static final String BASE_URL = "https://download.translate.ru";
  public static final String URL_FOLDER = "/offlinedict/android";
  public static final String BASE_URL_FOLDER = BASE_URL + URL_FOLDER;
  /**
   * Not final, so a caller can change the catalogue file name before checkForNewPhraseBook appends
   * it to the content URL.
   */
  public static String DISCR_FILE = "/mobileContent10.xml";
  public static final String CONFIG_FILE = "/config.xml";

  /**
   * Name of the shared preferences file holding the chosen pair, per-book version and size keys,
   * the last server list and the zip timestamps.
   */
  public static final String PREF_PHRASE_BOOK = "PromtPhraseBookPref";
  /**
   * Key for the '|'-joined toString values of the last server list, which hasNewPhraseBooks
   * compares against to find newly published books.
   */
  public static final String PREF_PHRASE_BOOK_SERVER = "PromtPhraseBookPrefServer";
  public static final String PREF_PHRASE_BOOK_UPDATE_SHOW = "PromtPhraseBookPrefShow";
  /**
   * Set once the user has answered the non-forced new-phrasebook dialog, so that dialog is not
   * offered again.
   */
  public static final String PREF_PHRASE_BOOK_SHOWN = "PromtPhraseBookPrefShown";
  public static final String EXTRA_SOURCE = "pmt_source";
  public static final String EXTRA_TARGET = "pmt_target";
  /**
   * Suffix appended to a user zip's file name; the stored value is the zip's lastModified at its
   * last import, so unchanged archives are skipped.
   */
  public static final String PREF_PHRASE_FTIME = "_ftime";

  /**
   * The single open PhraseBook, shared by getDefaultPhraseBook and getPhraseBook and closed by
   * every install and uninstall path.
   */
  static private PhraseBook _currentPhraseBook;
  /**
   * Server catalogue, null until a successful checkForNewPhraseBook; that method also filters and
   * sorts it.
   */
  private static List<PhraseBookInfo> _phraseBooks;
  /**
   * Books waiting to be installed; a non-empty queue means installation is in progress, and only
   * the caller that finds it empty starts the installer service. Lookups iterate a toArray
   * snapshot rather than the live queue.
   */
  private static final BlockingQueue<PhraseBookInfo> _installingPhraseBook =
          new LinkedBlockingQueue<>();
  private static boolean _isFreeVersion = true;

  private static boolean isShowInstallDialog = true;
  private static boolean _isCorporateVersion = false;
  /**
   * This class only ever sets it to true, at the start of checkForNewPhraseBook.
   */
  private static boolean isCheckUpdatePhraseBook = false;

  public static boolean isCheckUpdatePhraseBook() {
    return isCheckUpdatePhraseBook;
  }

  public static void setIsCheckUpdatePhraseBook(boolean b) {
    PhraseBookHelper.isCheckUpdatePhraseBook = b;
  }

  public static boolean isShowInstallDialog() {
    return isShowInstallDialog;
  }

  public static void setShowInstallDialog(boolean showInstallDialog) {
    isShowInstallDialog = showInstallDialog;
  }

  public static boolean isCorporateVersion() {
    return _isCorporateVersion;
  }

  public static void setIsCorporateVersion(boolean isCorporateVersion) {
    _isCorporateVersion = isCorporateVersion;
  }

  /***
   * Возвращает признак, показывать или нет пользователю оповещение о новых версиях разговорников
   * true - показывать, false - не показывать;
   * @param ctx контекст приложения
   */
  public static boolean isShowUpdate(final Context ctx) {
    // A null context yields false rather than the stored or default value.
    return ctx != null && ctx.getSharedPreferences(PREF_PHRASE_BOOK, Context.MODE_PRIVATE).
            getBoolean(PREF_PHRASE_BOOK_UPDATE_SHOW, true);
  }

  /***
   * Позволяет установить признак, показывать или нет пользователю оповещение о новых версиях
   * разговорников. Если аргумент true - пользователь видит оповещения о новых версиях
   * разговорников, если false - пользователь не видит оповещений о новых версиях разговорников
   * @param ctx контекст приложения
   * @param show true - показывать оповещения, false - не показывать
   */
  public static void setShowUpdate(final Context ctx, boolean show) {
    // Unlike isShowUpdate, ctx must not be null here; commit writes the preference synchronously.
    ctx.getSharedPreferences(PREF_PHRASE_BOOK, Context.MODE_PRIVATE).edit().
            putBoolean(PREF_PHRASE_BOOK_UPDATE_SHOW, show).commit();
  }

  public static String getAudioDirectory(final Context ctx) {
    return DataLocationManager.getAudioDirectory(ctx);

  }

  /***
   * Функция проверки сервера обновления на новую версию разговорной книги. Запускается в отдельном
   * потоке
   * @param ctx контекст активити
   * @param phraseBookPairs установленные разговорники
   */
  public static void runCheckForNewPhraseBook(final Context ctx, final String[] phraseBookPairs) {
    // checkForNewPhraseBook performs network requests, so it runs on a new minimum-priority thread
    // and this method returns at once without waiting for the result.
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        checkForNewPhraseBook(ctx, phraseBookPairs);
      }
    });
    thread.setPriority(Thread.MIN_PRIORITY);
    thread.start();
  }

  /**
   * Возвращает текущий разговорник
   *
   * @param ctx        - {@link Context контекст приложения}
   * @param forceReload - {@code false} кэшированный текущий разговорник, {@code true} пересобранный текущий разговорник
   * @return {@link PhraseBook объект разговорника}
   */
  static public PhraseBook getDefaultPhraseBook(final Context ctx, boolean forceReload) {
    final SharedPreferences prefs = ctx.getSharedPreferences(PREF_PHRASE_BOOK, Context.MODE_PRIVATE);
    String[] defLang = {prefs.getString(EXTRA_SOURCE, ""),
            prefs.getString(EXTRA_TARGET, "")};
    // If a pair is saved and the cached book's pair differs from it (compared case-insensitively),
    // the cached book is closed and dropped; with no saved pair the cached book is kept as is.
    if (_currentPhraseBook != null && !defLang[0].isEmpty() && !defLang[1].isEmpty() &&
            (!_currentPhraseBook.getLang().getSource().equalsIgnoreCase(defLang[0])
                    || !_currentPhraseBook.getLang().getTarget().equalsIgnoreCase(defLang[1]))) {
      _currentPhraseBook.close();
      _currentPhraseBook = null;
    }
    // Reopens when nothing is cached or a reload is forced; a forced reload closes the current
    // book below before replacing it.
    if (_currentPhraseBook == null || forceReload) {
      final List<PhraseBookInfo> pbInfo = getInstalledPhraseBook(ctx);
      String currentLang = Locale.getDefault().getLanguage();
      if (pbInfo != null && !pbInfo.isEmpty()) {
        // Saved values missing from preferences default to the first installed book, which is the
        // first by localized title.
        String[] lang = {prefs.getString(EXTRA_SOURCE, pbInfo.get(0).getSource()),
                prefs.getString(EXTRA_TARGET, pbInfo.get(0).getTarget())};
        if (_currentPhraseBook != null) {
          _currentPhraseBook.close();
        }
        // Candidates are tried in order: device language to saved source, device language to saved
        // target, then saved source to saved target. Example: device "en", saved ru→de, with only
        // en_ru installed: the first test finds "phrasebook_en_ru.dbver" and opens en→ru.
        if (hasInstalledPhraseBook(ctx, currentLang, lang[0])) {
          _currentPhraseBook = new PhraseBook(ctx, PhraseBook.Lang.parseLang(currentLang, lang[0]));
        } else if (hasInstalledPhraseBook(ctx, currentLang, lang[1])) {
          _currentPhraseBook = new PhraseBook(ctx, PhraseBook.Lang.parseLang(currentLang, lang[1]));
        } else if (hasInstalledPhraseBook(ctx, lang[0], lang[1])) {
          _currentPhraseBook = new PhraseBook(ctx, PhraseBook.Lang.parseLang(lang[0], lang[1]));
        } else {
          // No candidate is installed, so the saved pair is forgotten and the first installed book
          // is opened instead.
          prefs.edit().remove(EXTRA_TARGET).remove(EXTRA_SOURCE).commit();
          _currentPhraseBook = new PhraseBook(ctx, PhraseBook.Lang.parseLang(pbInfo.get(0).getSource(),
                  pbInfo.get(0).getTarget()));
        }
      } else if (_currentPhraseBook != null) {
        _currentPhraseBook.close();
        _currentPhraseBook = null;
      }
    }
    return _currentPhraseBook;
  }

  static public PhraseBook getPhraseBook(final Context ctx, final PhraseBook.Lang lang) {
    // Lang values are compared by reference, so an equal but distinct Lang object also closes and
    // reopens the book.
    if (_currentPhraseBook == null || _currentPhraseBook.getLang() != lang) {
      if (_currentPhraseBook != null) {
        _currentPhraseBook.close();
      }
      _currentPhraseBook = new PhraseBook(ctx, lang);
    }

    return _currentPhraseBook;
  }

  public static boolean isFreeVersion() {
    return _isFreeVersion;
  }

  public static void setIsFreeVersion(boolean isFreeVersion) {
    PhraseBookHelper._isFreeVersion = isFreeVersion;
  }

  public static boolean hasInstalledPhraseBook(Context ctx) {
    // getInstalledPhraseBook always builds a new list, so isEmpty can be called without a null
    // check.
    final List<PhraseBookInfo> pbInfo = getInstalledPhraseBook(ctx);
    return !pbInfo.isEmpty();
  }

  /**
   * Позволяет определить, установлен ли разговорник для заданной пары языков
   *
   * @param context Контекст приложения
   * @param src     Пара языков - первое слово в паре (исходный язык)
   * @param dst     Пара языков - второе слово в паре (язык перевода)
   * @return true - если разговорник для пары действительно установлен, false - в противном случае
   */
  public static boolean hasInstalledPhraseBook(final Context context, final String src, final String dst) {
    // Builds the version key from the lower-cased pair, e.g. "EN","Ru" → "phrasebook_en_ru.dbver";
    // the pair counts as installed when a non-empty version string is stored under it.
    final String targetKey = String.format("%s_%s_%s.dbver", "phrasebook",
            src.toLowerCase(), dst.toLowerCase());
    return !context.getSharedPreferences(PhraseBookHelper.PREF_PHRASE_BOOK,
            Context.MODE_PRIVATE).getString(targetKey, "").equalsIgnoreCase("");
  }

  public static <T extends Activity> void showPhraseBook(Context ctx, Class<T> activityClass) {
    // With no installed books, or while an install runs, the forced new-phrasebook message is
    // shown instead; during an install it opens the settings page directly.
    if (!hasInstalledPhraseBook(ctx) || hasInstallingPhraseBook()) {
      showNewPhraseBookMessage(ctx, true);
      return;
    }
    final List<PhraseBookInfo> pbInfo = PhraseBookHelper.getInstalledPhraseBook(ctx);
    if (pbInfo == null || pbInfo.isEmpty()) {
      return;
    }
    SharedPreferences prefs = ctx.getSharedPreferences(PREF_PHRASE_BOOK, Context.MODE_PRIVATE);

    // The saved pair defaults to the first installed book when either value is missing.
    String[] currentLang = {prefs.getString(EXTRA_SOURCE, pbInfo.get(0).getSource()),
            prefs.getString(EXTRA_TARGET, pbInfo.get(0).getTarget())};
    for (PhraseBookInfo phraseBook : pbInfo) {
      if (phraseBook.getSource().equalsIgnoreCase(currentLang[0])
              && phraseBook.getTarget().equalsIgnoreCase(currentLang[1])) {
        // The saved pair matches an installed book, so the activity starts with that pair as
        // extras and the preferences stay untouched.
        ctx.startActivity(new Intent(ctx, activityClass)
                .putExtra(EXTRA_SOURCE, currentLang[0])
                .putExtra(EXTRA_TARGET, currentLang[1]));
        return;
      }
    }
    // в настройках указана пара, отсутствующая среди установленных, поэтому ставим первый языковой набор, который найдем
    prefs.edit()
            .putString(EXTRA_SOURCE, pbInfo.get(0).getSource())
            .putString(EXTRA_TARGET, pbInfo.get(0).getTarget())
            .commit();

    // Reached only when the saved pair is not installed; the first book was just saved, so the
    // next call finds a match in the loop.
    ctx.startActivity(new Intent(ctx, activityClass)
            .putExtra(EXTRA_SOURCE, pbInfo.get(0).getSource())
            .putExtra(EXTRA_TARGET, pbInfo.get(0).getTarget()));
  }

  /**
   * Функция, аналогичная showPhraseBook (см. выше), но вместо запуска activity с разговорником
   * только проверяет, можно ли его показать, и при необходимости исправляет выбранную пару в настройках.
   *
   * @param ctx Контекст приложения
   * @return true - если разговорник можно показать, false - если разговорники не установлены
   * или устанавливаются
   */
  public static boolean hasShowPhraseBook(Context ctx) {
    // Same gate as showPhraseBook: the forced message is shown and false returned when nothing is
    // installed or an install runs.
    if (!hasInstalledPhraseBook(ctx) || hasInstallingPhraseBook()) {
      showNewPhraseBookMessage(ctx, true);
      return false;
    }

    List<PhraseBookInfo> pbInfo = PhraseBookHelper.getInstalledPhraseBook(ctx);

    if (pbInfo == null || pbInfo.isEmpty()) {
      return false;
    }
    SharedPreferences prefs = ctx.getSharedPreferences(PhraseBookHelper.PREF_PHRASE_BOOK,
            Context.MODE_PRIVATE);
    String[] currentLang = {prefs.getString(PhraseBookHelper.EXTRA_SOURCE, pbInfo.get(0).getSource()),
            prefs.getString(PhraseBookHelper.EXTRA_TARGET, pbInfo.get(0).getTarget())};
    for (PhraseBookInfo phraseBook : pbInfo) {
      if (phraseBook.getSource().equalsIgnoreCase(currentLang[0])
              && phraseBook.getTarget().equalsIgnoreCase(currentLang[1])) {
        return true;
      }
    }
    // в настройках указана пара, отсутствующая среди установленных, поэтому ставим первый языковой набор, который найдем
    prefs.edit()
            .putString(PhraseBookHelper.EXTRA_SOURCE, pbInfo.get(0).getSource())
            .putString(PhraseBookHelper.EXTRA_TARGET, pbInfo.get(0).getTarget())
            .commit();
    // Also true after the saved pair was replaced by the first installed book.
    return true;
  }

  /**
   * Receives the pair the user picked in selectPhraseBook, after it has been saved as the default.
   */
  public interface ISelectPhraseBookListener {
    void onSelectPhraseBook(PhraseBook.Lang phraseBookLang);
  }

  /**
   * Позволяет выбрать разговорник для отображения.
   *
   * @param ctx              Контекст, требуется для вызова диалогового окна для выбора разговорника
   * @param selectLangDialog Слушатель, которому передается выбранная пользователем пара языков
   */
  public static void selectPhraseBook(final Context ctx, final ISelectPhraseBookListener selectLangDialog) {
    // Books and titles both come from getInstalledPhraseBook with the same title sort, so dialog
    // index i refers to pbInfo.get(i).
    final List<PhraseBookInfo> pbInfo = getInstalledPhraseBook(ctx);
    final String[] pbNames = getInstalledPhraseBookTitles(ctx).toArray(new String[pbInfo.size()]);
    // Counts the entries before the one matching the open book; e.g. list [A, B, C] with B open
    // gives 1. With no open book the first entry is preselected.
    int selectedItem = 0;

    if (_currentPhraseBook != null) {
      // следующим шагом нужно определить индекс языкового набора в списке
      String[] currentLang = {_currentPhraseBook.getLang().getSource(),
              _currentPhraseBook.getLang().getTarget()};
      for (PhraseBookInfo pb : pbInfo) {
        if (pb.getSource().equalsIgnoreCase(currentLang[0]) &&
                pb.getTarget().equalsIgnoreCase(currentLang[1])) {
          break;
        } else {
          selectedItem++;
        }
      }
    }

    new AlertDialog.Builder(ctx)
            .setTitle(R.string.pb_choice_title)
            .setCancelable(true)
            .setSingleChoiceItems(pbNames, selectedItem, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int selectedItem) {
                // Without a listener the choice is neither saved nor reported; the dialog is only
                // dismissed.
                if (selectLangDialog != null) {
                  // выбрали разговорник
                  PhraseBookInfo selInfo = pbInfo.get(selectedItem);
                  // The clicked entry's pair becomes the saved default before the listener is
                  // called, so later getDefaultPhraseBook calls open it.
                  ctx.getSharedPreferences(PREF_PHRASE_BOOK, Context.MODE_PRIVATE).edit()
                          .putString(EXTRA_SOURCE, selInfo.getSource())
                          .putString(EXTRA_TARGET, selInfo.getTarget())
                          .commit();
                  selectLangDialog.onSelectPhraseBook(PhraseBook.Lang.parseLang(selInfo.getSource(), selInfo.getTarget()));
                }
                dialog.dismiss();
              }
            })
            .show();
  }

  /**
   * Показ активити разговорников
   */
  public static void showPhraseBookSettings(Context ctx, int page) {
    // In traffic-saving mode only the economy alert appears and the settings screen is not opened.
    if (MainActivity.isMinimizeTrafficMode(ctx)) {
      MainActivity.alertEconomyTrafficDialog(ctx);
    } else {
      // The page index goes in "extraTabIndex"; this class passes 0 when updates exist and 1 for
      // new or installing books.
      ctx.startActivity(new Intent(ctx, PhraseBookActivity.class)
              .putExtra("extraTabIndex", page));
    }
  }

  /**
   * Показ сообщения о новых разговорниках, если по ключу PREF_PHRASE_BOOK_SHOWN ранее не отображали
   */
  public static void showNewPhraseBookMessage(final Context ctx, final boolean isForce) {
    // While the install queue is non-empty, the settings page 1 opens directly, whatever isForce
    // is and whether the message was shown before.
    if (PhraseBookHelper._installingPhraseBook != null && !PhraseBookHelper._installingPhraseBook.isEmpty()) {
      showPhraseBookSettings(ctx, 1);
      return;
    }

    final SharedPreferences prefs = ctx.getSharedPreferences(PREF_PHRASE_BOOK, Context.MODE_PRIVATE);
    final boolean isShown = prefs.getBoolean(PREF_PHRASE_BOOK_SHOWN, false);

    // A non-forced call shows the message at most once, tracked by PREF_PHRASE_BOOK_SHOWN.
    if (!isForce && isShown) {
      return;
    }

    if (MainActivity.isMinimizeTrafficMode(ctx)) {
      MainActivity.alertEconomyTrafficDialog(ctx);
    } else {
      Dialogs.show(ctx, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // Any button click on a non-forced dialog marks the message as shown; forced dialogs
          // never set the flag.
          if (!isForce) {
            prefs.edit().putBoolean(PREF_PHRASE_BOOK_SHOWN, true).commit();
          }

          // Only the positive button opens the settings screen; cancel just closes the dialog.
          if (which == DialogInterface.BUTTON_POSITIVE) {
            showPhraseBookSettings(ctx, 1);
          }
        }
      }, ctx.getString(R.string.attention), R.string.pb_new_text, new int[]{R.string.resume, R.string.cancel});
    }
  }

  public static boolean showUpdatePhraseBookMessage(final Context ctx) {
    // hasNewPhraseBooks also stores the current server list, so books reported as new here are not
    // reported as new again later.
    final Pair<Boolean, Boolean> result = hasNewPhraseBooks(ctx);
    // The dialog appears only when there are updates or new books and the user has not turned
    // update notices off; the method returns true in every case.
    if ((result.first || result.second) && isShowUpdate(ctx)) {
      Dialogs.show(ctx, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          if (which == DialogInterface.BUTTON_POSITIVE) {
            // Updates take priority: page 0 when any installed book has a newer server version,
            // otherwise page 1 for new books.
            showPhraseBookSettings(ctx, result.first ? 0 : 1);
          }
        }
      }, ctx.getString(R.string.attention), R.string.pb_update_text, new int[]{R.string.resume, R.string.cancel});
    }

    return true;
  }

  /**
   * Загружает набор информации о разговорниках, доступных на сервере PROMT
   */
  public static void checkForNewPhraseBook(final Context ctx, final String[] phraseBookPairs) {
    // Old databases whose names contain "PhraseBookDB" are deleted before the catalogue is
    // fetched.
    setIsCheckUpdatePhraseBook(true);
    removePreviousDB(ctx);
    PhraseBookInfoHandler result = new PhraseBookInfoHandler();

    // The system property "talsafen.content.url" replaces the base host when set; the folder and
    // catalogue file name are then appended.
    PMTUtils.executeContent(System.getProperty("talsafen.content.url", BASE_URL) + URL_FOLDER + DISCR_FILE, "GET", getParser(), result);

    // On failure _phraseBooks keeps its previous value, which may still be null.
    if (result.isOk()) {
      _phraseBooks = result.getPhraseBooks();

      try {
        // Each requested pair "src_dst" is split at its first underscore, e.g. "en_ru" → "en",
        // "ru". The first matching server entry is kept and all others are dropped. A pair without
        // '_' throws inside substring; the exception is caught below and the list then stays
        // unfiltered.
        if (_phraseBooks != null && phraseBookPairs != null && phraseBookPairs.length > 0) {
          List<PhraseBookInfo> pairs = new ArrayList<>();
          // собираем разговорники серверного списка, совпадающие с заданными парами
          for (String p : phraseBookPairs) {
            String src, dst;

            src = p.substring(0, p.indexOf("_"));
            dst = p.substring(p.indexOf("_") + 1);

            for (PhraseBookInfo info : _phraseBooks) {
              if (info.getSource().equalsIgnoreCase(src) && info.getTarget().equalsIgnoreCase(dst)) {
                pairs.add(info);
                break;
              }
            }
          }

          // оставляем только заданные пары
          _phraseBooks.retainAll(pairs);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      // Books whose source equals the interface locale id sort first, and ties go by localized
      // title. E.g. with loc "ru", ru→en comes before de→en.
      final String loc = ctx.getResources().getString(R.string.id_loc);

      Collections.sort(_phraseBooks, new Comparator<PhraseBookInfo>() {
        public int compare(PhraseBookInfo dictInfo1, PhraseBookInfo dictInfo2) {
          if (dictInfo1.getSource().equalsIgnoreCase(loc) && !dictInfo2.getSource().equalsIgnoreCase(loc)) {
            return -1;
          } else if (!dictInfo1.getSource().equalsIgnoreCase(loc) && dictInfo2.getSource().equalsIgnoreCase(loc)) {
            return 1;
          } else {
            return dictInfo1.getTitle(ctx.getResources()).compareToIgnoreCase(dictInfo2.getTitle(ctx.getResources()));
          }
        }
      });
      // обработка данных с сервера
      for (int i = 0; i < _phraseBooks.size(); i++) {
        // A server entry already queued for install is replaced by the queued object, so the list
        // and the queue hold the same instance. Otherwise its config.xml is fetched from the
        // book's URL to fill in its file list.
        final PhraseBookInfo dictInfo = getInstallingPhraseBook(_phraseBooks.get(i));

        if (dictInfo == null) {
          final PhraseBookInfo phraseBook = _phraseBooks.get(i);
          final PhraseBookConfigHandler configHandler = new PhraseBookConfigHandler(phraseBook);
          PMTUtils.executeContent(phraseBook.getUrl() + CONFIG_FILE, "GET",
                  getParser(), configHandler);

          if (configHandler.isOk()) {
            phraseBook.setFiles(configHandler.getFiles());
          }
        } else {
          _phraseBooks.set(i, dictInfo);
        }
      }
    }
  }

  /**
   * Возвращаем набор информации о всех разговорниках с сервера
   *
   * @return поле
   */
  public static List<PhraseBookInfo> getServerPhraseBooks() {
    // Null until checkForNewPhraseBook has loaded a catalogue.
    return _phraseBooks;
  }

  /**
   * Функция для получения списка установленных разговорников.
   *
   * @param ctx Контекст текущей Activity
   * @return Список с установленными разговорниками
   */
  public static List<PhraseBookInfo> getInstalledPhraseBook(final Context ctx) {
    // Database names containing "phrasebook" and ending in ".db" are turned into PhraseBookInfo by
    // fromName. Only those with a non-empty stored version are kept, sorted case-insensitively by
    // localized title. An empty list means nothing is installed.
    final SharedPreferences prefs = ctx.getSharedPreferences(PREF_PHRASE_BOOK, Context.MODE_PRIVATE);
    final List<PhraseBookInfo> result = new ArrayList<>();
    final String[] dbList = DataLocationManager.databaseList(ctx);

    for (String dbFileName : dbList) {
      // ищем бд с разговорниками...
      if (dbFileName.contains("phrasebook") && dbFileName.endsWith(".db")) {
        // ...и преобразовываем их в PhraseBookInfo...
        PhraseBookInfo phraseBook = PhraseBookInfo.fromName(dbFileName, prefs);
        // ...ну и запихиваем потом все, где хоть что-нибудь установлено
        if (!TextUtils.isEmpty(phraseBook.getVersion())) {
          result.add(phraseBook);
        }
      }
    }
    Collections.sort(result, new Comparator<PhraseBookInfo>() {
      public int compare(PhraseBookInfo dictInfo1, PhraseBookInfo dictInfo2) {
        return dictInfo1.getTitle(ctx.getResources()).compareToIgnoreCase(dictInfo2.getTitle(ctx.getResources()));
      }
    });
    return result;
  }

  /**
   * Kept in a static field so the observer's own callback can pause and resume it.
   */
  private static FileObserver _fobs = null;

  /**
   * Отслеживает запись файлов с разговорными парами в пользовательскую папку
   *
   * @param ctx Контекст текущей Activity
   */
  static public void setUserPhraseBooksListener(final Context ctx) {
    // Watches the user phrasebook folder. Only an event equal to CLOSE_WRITE, a file finished
    // writing, triggers an import. Watching is paused for the duration of checkUserPhraseBooks and
    // resumed once it returns.
    _fobs = new FileObserver(getUserPBPath(ctx))
    {
      @Override
      public void onEvent(int event, String path) {
        if (FileObserver.CLOSE_WRITE == event) {
          _fobs.stopWatching();
          checkUserPhraseBooks(ctx);
          _fobs.startWatching();
        }
      }
    };
    _fobs.startWatching();
  }

  private static String getUserPBPath(final Context ctx) {
    // The external files path is cut at "/Android/data/" to get the storage root, e.g.
    // "/storage/emulated/0/Android/data/<pkg>/files" → "/storage/emulated/0", and a fixed
    // subfolder is appended. The folder is created if it is missing.
    String path = ctx.getExternalFilesDir(null).getAbsolutePath();
    path = path.substring(0, path.indexOf("/Android/data/")) + "/PROMT/external/phrasebook";
    final File dir = new File(path);

    if (!dir.exists()) {
      dir.mkdirs();
    }
    return dir.getAbsolutePath();
  }

  static public void checkUserPhraseBooks(final Context ctx) {
    DataLocationManager.getDataBasesDir(ctx);
    File dir = new File(getUserPBPath(ctx));
    // Only archives whose name contains "phrasebook" and ends with ".zip" are considered.
    File[] zips = dir.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String filename) {
        return (filename.contains("phrasebook") && filename.endsWith(".zip"));
      }
    });
    // listFiles returns null when the folder cannot be read, and then nothing happens.
    if (zips != null) {
      final SharedPreferences prefs = ctx.getSharedPreferences(PREF_PHRASE_BOOK, Context.MODE_PRIVATE);
      File appDir = new File(PMTUtils.getExternalCacheDir(ctx) + "/" + "phrasebook" + "/");
      ArrayList<PhraseBookInfo> localPhraseBooks = new ArrayList<>(); //перечень локально установленных пар

      for (File zip : zips) {
        // A zip never imported reads 0 and is processed; a zip whose lastModified equals the
        // stored value is skipped.
        long savedTime = prefs.getLong(zip.getName() + PREF_PHRASE_FTIME, 0);
        if (zip.lastModified() == savedTime) // файл не обновлялся, пропускаем
        {
          continue;
        }

        // The name is split on '_' and needs at least three parts; the first two give the pair.
        // E.g. "en_ru_phrasebook.zip" unpacks into <cache>/phrasebook/en-ru. Shorter names are
        // skipped without storing a timestamp.
        String[] bookData = zip.getName().split("_");

        if (bookData.length >= 3) {
          File pbDir = new File(appDir.getAbsolutePath() + "/" + String.format("%s-%s", bookData[0], bookData[1]));
          pbDir.mkdirs();                                       // создаем вложенную папку
          try {
            // A failed unzip skips the archive without storing its timestamp, so it is tried again
            // on the next check.
            PMTUtils.unZip(zip, pbDir.getAbsolutePath());   // распаковываем в отдельный каталог
          } catch (Exception e) {
            continue;
          }
          PhraseBookInfo lpb = new PhraseBookInfo();
          lpb.setSource(bookData[0]);
          lpb.setTarget(bookData[1]);
          // User books get a fixed version "1.0.0". Their file list comes from the unpacked
          // config.xml, parsed with the user flag; parse errors are only logged.
          lpb.setVersion("1.0.0");
          String configFilePath = String.format("%s/%s-%s/config.xml", appDir.getAbsolutePath(), lpb.getSource(), lpb.getTarget());
          parseConfig(configFilePath, lpb, true);
          // информация о локальной паре
          localPhraseBooks.add(lpb);
          // The timestamp is stored only after a successful unzip, which marks this archive
          // version as imported.
          prefs.edit().putLong(zip.getName() + PREF_PHRASE_FTIME, zip.lastModified()).commit();
        }
      }

      // The open book is closed, and the installer service is started with the local and user
      // extras only when the queue was empty. Otherwise the books are just appended to the queue
      // already being served.
      if (localPhraseBooks.size() > 0) {
        if (_currentPhraseBook != null) {
          _currentPhraseBook.close();
          _currentPhraseBook = null;
        }
        if (_installingPhraseBook.isEmpty()) {
          _installingPhraseBook.addAll(localPhraseBooks);
          final Intent phraseBookInstaller = new Intent(ctx, PhraseBookInstallerService.class);
          phraseBookInstaller.putExtra("EXTRA_LOCAL_INSTALL", true);
          phraseBookInstaller.putExtra("EXTRA_USER_INSTALL", true);
          ctx.startService(phraseBookInstaller);
        } else {
          _installingPhraseBook.addAll(localPhraseBooks);
        }
      }
    }
  }

  public static PhraseBookInfo getInstalledPhraseBookInfo(Context ctx, String source, String target) {
    // Linear search over a fresh scan, comparing case-insensitively; returns null when the pair is
    // not installed.
    List<PhraseBookInfo> installed = PhraseBookHelper.getInstalledPhraseBook(ctx);

    for (PhraseBookInfo info : installed) {
      if (info == null) {
        continue;
      }
      if (info.getSource().compareToIgnoreCase(source) == 0
              && info.getTarget().compareToIgnoreCase(target) == 0) {
        return info;
      }
    }
    return null;
  }

  private static List<String> getInstalledPhraseBookTitles(Context ctx) {
    List<String> result = new ArrayList<>();
    // Titles come out in the same title-sorted order as getInstalledPhraseBook.
    for (PhraseBookInfo info : getInstalledPhraseBook(ctx)) {
      result.add(info.getTitle(ctx.getResources()));
    }
    return result;
  }

  /***
   * Функция проверки есть ли новые версии разговорников
   * @param ctx контекст активити
   * @return Pair<Boolean, Boolean>: .first - есть обновления, .second - есть новые
   */
  private static Pair<Boolean, Boolean> hasNewPhraseBooks(final Context ctx) {
    // first: some server entry has the same pair (case-sensitive) as an installed book but a
    // different version string; such entries are marked HasUpdate. second: some server entry's
    // toString is absent from the saved list. The installed list is rescanned for every server
    // entry.
    final List<PhraseBookInfo> updatedDictionaryInfoList = new ArrayList<>();
    boolean hasNew = false;

    try {
      final List<PhraseBookInfo> oldDicts = PhraseBookHelper.getServerPhraseBooks();

      for (PhraseBookInfo updateDictInfo : oldDicts) {
        for (PhraseBookInfo installedDictionaryInfo : PhraseBookHelper.getInstalledPhraseBook(ctx)) {
          if (installedDictionaryInfo.getSource().equals(updateDictInfo.getSource())
                  && installedDictionaryInfo.getTarget().equals(updateDictInfo.getTarget())) {
            if (!installedDictionaryInfo.getVersion().equals(updateDictInfo.getVersion())) {
              updateDictInfo.setState(PhraseBookInfo.PhraseBookState.HasUpdate);
              updatedDictionaryInfoList.add(updateDictInfo);
            }
          }
        }
      }

      final SharedPreferences prefs = ctx.getSharedPreferences(PREF_PHRASE_BOOK, Context.MODE_PRIVATE);

      String phraseBookList = prefs.getString(PREF_PHRASE_BOOK_SERVER, null);

      // On the first run no list is saved yet, so hasNew stays false and only the list is stored.
      // Example: saved "a|b", server now a, b, c → e = [c] → hasNew true.
      if (!TextUtils.isEmpty(phraseBookList)) {// если словари были определены ранее...
        final List<String> v = Arrays.asList(TextUtils.split(phraseBookList, "\\|"));
        final List<String> e = new ArrayList<>();

        // ...сделаем список, состоящий из новых разговорников (те, которых нет в старом списке)
        for (PhraseBookInfo dictInfo : PhraseBookHelper.getServerPhraseBooks()) {
          e.add(dictInfo.toString());
        }

        e.removeAll(v);

        // ...и проверим, есть ли туда хоть что-нибудь
        hasNew = !e.isEmpty();
      }

      // в любом случае дополняем список разговорников
      prefs.edit()
              .putString(PREF_PHRASE_BOOK_SERVER, TextUtils.join("|", PhraseBookHelper.getServerPhraseBooks()))
              .commit();
    } catch (NullPointerException e) {
      e.printStackTrace();
    }

    return new Pair<>(!updatedDictionaryInfoList.isEmpty(), hasNew);
  }

  /**
   * Функция для установки пользовательского разговорника
   *
   * @param ctx Контекст текущей Activity
   * @return всегда возвращает false
   */
  public static boolean installUserPhraseBook(final Context ctx, File userPhraseBookFile) {
    // Only the file's name is used: its first two '_' parts give the pair and the version is fixed
    // at "1.0.0". Names with fewer than three parts queue nothing. Unlike checkUserPhraseBooks,
    // only the local-install extra is sent; the result is always false.
    if (_currentPhraseBook != null) {
      _currentPhraseBook.close();
      _currentPhraseBook = null;
    }
    ArrayList<PhraseBookInfo> phraseBooks = new ArrayList<>(); // перечень файлов разговорников
    String[] insertionData = userPhraseBookFile.getName().split("_");

    if (insertionData.length >= 3) {
      PhraseBookInfo lpb = new PhraseBookInfo();
      lpb.setSource(insertionData[0]);
      lpb.setTarget(insertionData[1]);
      lpb.setVersion("1.0.0");
      phraseBooks.add(lpb); // информация о локальной паре
      if (_installingPhraseBook.isEmpty()) {
        _installingPhraseBook.addAll(phraseBooks);
        final Intent phraseBookInstaller = new Intent(ctx, PhraseBookInstallerService.class);
        phraseBookInstaller.putExtra("EXTRA_LOCAL_INSTALL", true);
        ctx.startService(phraseBookInstaller);
      } else {
        _installingPhraseBook.addAll(phraseBooks);
      }
    }

    return false;
  }

  /**
   * Функция для установки разговорников, поставляемых вместе с приложением
   *
   * @param ctx Контекст текущей Activity
   * @return возвращает true, если разговорники поставлены в очередь установки
   */
  public static boolean installInternalPhraseBooks(final Context ctx) {
    boolean result = false;

    if (_currentPhraseBook != null) {
      _currentPhraseBook.close();
      _currentPhraseBook = null;
    }

    final ArrayList<PhraseBookInfo> phraseBooks = new ArrayList<>();
    final ArrayList<String> insertionList =
            new ArrayList<>(Arrays.asList(ctx.getResources().getStringArray(R.array.pb_internal)));

    for (int i = 0; i < insertionList.size(); i++) // перечень разговорников
    {
      final String[] insertionData = insertionList.get(i).split("_");
      final PhraseBookInfo phraseBook = new PhraseBookInfo();

      phraseBook.setSource(insertionData[0]);
      phraseBook.setTarget(insertionData[1]);
      phraseBook.setVersion(insertionData[2]);

      phraseBooks.add(phraseBook); // информация о локальном разговорнике
    }

    // Returns true whenever the resource array is non-empty, whether the service was started here
    // or the books were only appended.
    if (phraseBooks.size() != 0) {
      if (_installingPhraseBook.isEmpty()) {
        _installingPhraseBook.addAll(phraseBooks);
        final Intent phraseBookInstaller = new Intent(ctx, PhraseBookInstallerService.class);
        phraseBookInstaller.putExtra("EXTRA_LOCAL_INSTALL", true);

        ctx.startService(phraseBookInstaller);
      } else {
        _installingPhraseBook.addAll(phraseBooks);
      }

      result = true;
    }

    return result;
  }

  /**
   * Функция для добавления разговорника в очередь установки, если ранее установка не была запущена,
   * то она запускается из этой функции
   *
   * @param ctx         Контекст текущей Activity
   * @param phraseBooks Список разговорников на установку
   * @return всегда возвращает true
   */
  public static boolean installPhraseBook(final Context ctx, final List<PhraseBookInfo> phraseBooks) {
    if (_currentPhraseBook != null) {
      _currentPhraseBook.close();
      _currentPhraseBook = null;
    }
    // The service is started without extras, unlike the local installs, and only when the queue
    // was empty; the result is always true.
    if (_installingPhraseBook.isEmpty()) {
      _installingPhraseBook.addAll(phraseBooks);

      ctx.startService(new Intent(ctx, PhraseBookInstallerService.class));
    } else {
      _installingPhraseBook.addAll(phraseBooks);
    }
    return true;
  }

  /**
   * Функция для установления того что словарь в процессе установки или нет
   *
   * @return возвращает true, если словарь устанавливается
   */
  public static boolean hasInstallingPhraseBook() {
    boolean result = false;

    try {
      // A non-empty queue means an installation is pending or running.
      if (!_installingPhraseBook.isEmpty()) {
        result = true;
      }
    } catch (Exception e) {

    }

    return result;
  }

  /**
   * Поиск разговорника среди загружаемых разговорников
   *
   * @param phraseBook Искомый разговорник
   * @return Возвращает в случае нахождения, иначе null
   */
  private static PhraseBookInfo getInstallingPhraseBook(final PhraseBookInfo phraseBook) {
    // Matches source and target exactly (case-sensitive) on a toArray snapshot and returns the
    // first queued match, or null.
    if (!_installingPhraseBook.isEmpty()) {
      for (PhraseBookInfo item : _installingPhraseBook.toArray(new PhraseBookInfo[_installingPhraseBook.size()])) {
        if (item != null && item.getSource().equals(phraseBook.getSource()) && item.getTarget().equals(phraseBook.getTarget())) {
          return item;
        }
      }
    }

    return null;
  }

  /***
   * Функция для определения устанавливаемых в данный момент разговорников
   * @param source пара языков - первое слово в паре (исходный язык)
   * @param target пара языков - второе слово в паре (язык перевода)
   * @return найденный разговорник, иначе null
   */
  public static PhraseBookInfo getInstallingPhraseBook(String source, String target) {
    // Same exact, case-sensitive match as the private overload, but on plain language codes.
    if (!_installingPhraseBook.isEmpty()) {
      for (PhraseBookInfo item : _installingPhraseBook.toArray(new PhraseBookInfo[_installingPhraseBook.size()])) {
        if (item != null && item.getSource().equals(source) && item.getTarget().equals(target)) {
          return item;
        }
      }
    }

    return null;
  }

  /***
   * Функция для поиска всех устанавливаемых в данный момент разговорников
   * @return список разговорников
   */
  public static BlockingQueue<PhraseBookInfo> getInstallingPhraseBooks() {
    // Returns the live queue rather than a copy, so changes made through it affect
    // hasInstallingPhraseBook and the start decision of every install method.
    return _installingPhraseBook;
  }

  public static boolean uninstallingPhraseBook(final Context ctx, final List<PhraseBookInfo> phraseBooks) {
    if (_currentPhraseBook != null) {
      _currentPhraseBook.close();
      _currentPhraseBook = null;
    }

    final SharedPreferences prefs = ctx.getSharedPreferences(PREF_PHRASE_BOOK, Context.MODE_PRIVATE);
    boolean success = true;

    for (PhraseBookInfo phraseBook : phraseBooks) {
      // удаление слов
      boolean successPhraseBook = DataLocationManager.deleteDatabase(ctx, phraseBook.getTextFileName()) && success;
      // удаление аудио
      success = deleteDirectory(new File(getAudioDirectory(ctx) + "/" + phraseBook.getAudioFileName()))
              && successPhraseBook;

      // удаление настроек для разговорника
      if (phraseBook.getFiles() != null) {
        // Size keys are "<textFileName><fileType>size", one per listed file; the version key
        // "<textFileName>ver" is removed after them.
        for (PhraseBookInfo.FileInfo fileInfo : phraseBook.getFiles()) {
          prefs.edit().remove(phraseBook.getTextFileName()
                  + fileInfo.getFileType() + "size").commit();
        }
      }

      prefs.edit().remove(phraseBook.getTextFileName() + "ver").commit();

      phraseBook.setState(PhraseBookInfo.PhraseBookState.NotInstalled);
    }

    // The caller's list is emptied after all its books are marked NotInstalled.
    phraseBooks.clear();

    return success;
  }

  /**
   * Для Push-уведомлений
   */
  public static String[] getPbPushChannels(final Context ctx) {
    final ArrayList<String> chans = new ArrayList<>();
    for (PhraseBookInfo part : PhraseBookHelper.getInstalledPhraseBook(ctx)) {
      // Each installed pair becomes "installed_<source prefix><target prefix>_pb", using the Slid
      // prefixes of both language codes.
      chans.add(String.format("installed_%s%s_pb", Slid.FromRFCPrefix(part.getSource()).Prefix(),
              Slid.FromRFCPrefix(part.getTarget()).Prefix()));
    }
    return chans.toArray(new String[chans.size()]);
  }

  /**
   * Функция для удаления папки
   *
   * @param directoryPath Путь к папке
   * @return возвращает true, если папка удалена
   */
  private static boolean deleteDirectory(final File directoryPath) {
    // Deletes only the direct children before the folder itself. A non-empty subfolder stays, so
    // the final delete fails and false is returned. A null or missing path returns true.
    if (directoryPath != null && directoryPath.exists()) {
      for (File f : directoryPath.listFiles()) {
        f.delete();
      }

      return directoryPath.delete();
    }

    return true;
  }

  /**
   * для парсинга данных в формате XML
   */
  private static final SAXParserFactory _parserFactory = SAXParserFactory.newInstance();

  private static SAXParser getParser() {
    try {
      // SAXParserFactory общая, поэтому создание парсера синхронизировано
      synchronized (_parserFactory) {
        // A new parser per call; any configuration error is rethrown unchecked as
        // RuntimeException.
        return _parserFactory.newSAXParser();
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Удаление старых бд разговорников (PhraseBookDB)
   */
  private static void removePreviousDB(final Context ctx) {
    String[] dbList = DataLocationManager.databaseList(ctx);

    // ищем бд с разговорниками...
    for (String dbFileName : dbList) {
      // Any database whose name contains "PhraseBookDB" is deleted; deletion results are ignored.
      if (dbFileName.contains("PhraseBookDB")) {
        DataLocationManager.deleteDatabase(ctx, dbFileName);
      }
    }
  }

  public static void parseConfig(String configFilePath, final PhraseBookInfo info, boolean userFlag) {
    // Reads a local config file with the given user flag. The file list is set only after a
    // complete parse. A missing or malformed file is logged at debug level and leaves info
    // unchanged, and the stream is closed in finally.
    PhraseBookConfigHandler conf_result = new PhraseBookConfigHandler(info, userFlag);

    try {
      FileInputStream configFile = new FileInputStream(configFilePath);
      try {
        getParser().parse(configFile, conf_result);
      } finally {
        configFile.close();
      }
      info.setFiles(conf_result.getFiles());
    } catch (Exception e) {
      Log.d(PhraseBookHelper.class.getCanonicalName(), e.toString());
    }
  }

  public static void parseConfig(String configFilePath, final PhraseBookInfo info) {
    // Non-user variant: parses with the user flag false.
    parseConfig(configFilePath, info, false);
  }

}
