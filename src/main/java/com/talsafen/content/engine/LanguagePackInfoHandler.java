/*
 * Parses a language-pack catalogue XML with SAX and then downloads the resources it lists.
 * startElement opens an object for each known tag, characters buffers text, and endElement sends
 * each trimmed Version or BaseURL value to whichever object is open, then files the finished
 * object into its list. endDocument attaches phrasebooks and OCR data to the offline directions of
 * accepted packs and keeps only the newest dictionary, help-topic and description entries, so the
 * getters and download methods are meant to run after parsing completes. The download methods
 * compare catalogue versions with versions kept in shared preferences.
 */
package com.talsafen.content.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.talsafen.ocr.content.OcrLanguageData;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.phrasebook.PhraseBookInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * State is held in pairs of fields: one object being filled between its start and end tags, and a
 * list of the finished ones of that kind.
 */
public class LanguagePackInfoHandler extends DefaultHandler {

  private static final String TAG_LANG_PACK = "LanguagePack";
  private static final String TAG_LP_INNER = "lp";
  private static final String TAG_OFFLINE_DIR = "OfflineDirection";
  private static final String TAG_OFFLINE_DICT = "OfflineDictionary";
  private static final String TAG_PHRASEBOOK = "phrasebook";
  private static final String TAG_OCR = "ocr";
  private static final String TAG_FLAG_IMG = "FlagImage";
  private static final String TAG_LOC_TOPICS = "LocalizationTopics";
  private static final String TAG_DESCR_FILE = "DescriptionFile";
  
  /**
   * BaseURL and Version are shared child tags; what they set depends on which parent object is
   * open when they close.
   */
  private static final String TAG_URL = "BaseURL";
  private static final String TAG_VERSION = "Version";
  
  private static final String ATTR_ID = "id";
  private static final String ATTR_CODE = "code";
  private static final String ATTR_LANG = "lang";
  private static final String ATTR_SRC = "src";
  private static final String ATTR_TGT = "tgt";
  private static final String ATTR_CROSS = "cross";
  
  private static final String ATTR_VERSION_APP = "versionAppAndroid";
  private static final String ATTR_MARKET = "market";

  /**
   * Text of the element being read; it is cleared at every start tag, so at a parent's end tag it
   * holds only what follows its last child.
   */
  private StringBuilder value = new StringBuilder();
  /**
   * Set only at the very end of endDocument, so it stays false if parsing threw before the
   * document end.
   */
  private boolean isOk = false;

  /**
   * Filters for LanguagePack elements: a pack is accepted only if its required app version is at
   * most this value and its market attribute contains this string.
   */
  private int mAppVersion;
  private String mMarket;

  /**
   * Pack currently being read; it stays null for a rejected pack, which makes that pack's
   * directions and flag get dropped at their end tags.
   */
  private LanguagePackInfo langInfo;
  private List<LanguagePackInfo> listLangInfo;
  
  private OfflineDirectionInfo dirInfo;
  private List<OfflineDirectionInfo> listDirInfo;
  
  private PhraseBookInfo pbInfo;
  private List<PhraseBookInfo> listPbInfo;
  
  private OcrLanguageData ocrInfo;
  private List<OcrLanguageData> listOcrInfo;
  
  /**
   * During parsing this is the open OfflineDictionary entry; after endDocument it is the newest
   * entry chosen. topicsLoc and descrFile work the same way.
   */
  private VersionAndURL urlDict;
  private List<VersionAndURL> listURLDict;
  
  private VersionAndURL topicsLoc;
  private List<VersionAndURL> listTopicsLoc;
  
  private VersionAndURL descrFile;
  private List<VersionAndURL> listDescrFile; 
  
  /**
   * Set to an empty string at FlagImage start so that the BaseURL value inside is routed here;
   * null outside that element.
   */
  private String flagImgURL;

  /**
   * Ids from lp elements of the current pack, gathered across the pack and cleared when it ends.
   */
  List<String> listInnerLp;

  public LanguagePackInfoHandler(int appVersion, String market) {
    mAppVersion = appVersion;
    mMarket = market;
  }

  @Override
  public void endDocument() throws SAXException {
    super.endDocument();
    
    /** Распределяем информацию о слоаврях по языковым парам.
     * 
     */
    if (listLangInfo != null && listPbInfo != null) {
      // Each phrasebook whose source and target equal a direction's is attached to it; when
      // several match, the one attached first is updated with the newer version and URL.
      for (LanguagePackInfo lpInfo : listLangInfo) {
        
        List<OfflineDirectionInfo> offlineDirs = lpInfo.getOfflineDirs();
        if (offlineDirs != null) {
          for (OfflineDirectionInfo offlineDirectionInfo : offlineDirs) {
            
            for (PhraseBookInfo phraseBookInfo : listPbInfo) {
              if (phraseBookInfo != null) {
                // Перебираем все словари для каждой языковой пары, чтобы собрать самый актуальный словарь. 
                if (phraseBookInfo.getSource().equals(offlineDirectionInfo.getSource()) && phraseBookInfo.getTarget().equals(offlineDirectionInfo.getTarget())) {
                  PhraseBookInfo oldPhraseBookInfo = offlineDirectionInfo.getPhraseBook();
                  // Versions are compared as strings. With "1.2" attached and "1.3" seen,
                  // compareTo is negative and the attached object takes "1.3" and its URL; with
                  // "1.10" seen instead, "1.10" sorts below "1.2" and nothing changes.
                  if (oldPhraseBookInfo != null && oldPhraseBookInfo.getVersion().compareTo(phraseBookInfo.getVersion()) < 0) {
                    oldPhraseBookInfo.setVersion(phraseBookInfo.getVersion());
                    oldPhraseBookInfo.setUrl(phraseBookInfo.getUrl());
                  } else if (oldPhraseBookInfo == null)
                  offlineDirectionInfo.setPhraseBook(phraseBookInfo);

                }
              }
            }
          }
        }
      }
      // После распределения словарей по языковым парам, список информации о словарях, которым мы владели до этого, очищаем.
      listPbInfo = null;
    }
    
    
    // OCR entries match their id against the direction's source language only, so every direction
    // with that source gets the same OCR entry.
    if (listLangInfo != null && listOcrInfo != null) {
      for (LanguagePackInfo lpInfo : listLangInfo) {
        
        List<OfflineDirectionInfo> offlineDirs = lpInfo.getOfflineDirs();
        if (offlineDirs != null) {
          for (OfflineDirectionInfo offlineDirectionInfo : offlineDirs) {
            
            for (OcrLanguageData ocrLanguageData : listOcrInfo) {
              if (ocrLanguageData != null) {
                /** То же что и для словарей, только для OCR */
                if (ocrLanguageData.getId().equals(offlineDirectionInfo.getSource())) {
                  OcrLanguageData oldOcrLanguageData = offlineDirectionInfo.getOcrData();
                  if (oldOcrLanguageData != null && oldOcrLanguageData.getVersion().compareTo(ocrLanguageData.getVersion()) < 0) {
                    oldOcrLanguageData.setVersion(ocrLanguageData.getVersion());
                    oldOcrLanguageData.setUrl(ocrLanguageData.getUrl());
                  } else if (oldOcrLanguageData == null)
                  offlineDirectionInfo.setOcrData(ocrLanguageData);

                }
              }
            }
          }
        }
      }
    }
    
    
    
    /** Выбираем локализованную справку с самой актуальной версией.
     */
    if (listTopicsLoc != null) {
      // The list exists only once an entry was added, so get(0) always has an element. Example:
      // versions null, "2", "3" start at null, then "2" wins because the current has none, then
      // "3" wins as greater.
      topicsLoc = listTopicsLoc.get(0);
      for (VersionAndURL vaus : listTopicsLoc) {
        if (vaus.getVersion() != null && (topicsLoc.getVersion() == null || topicsLoc.getVersion().compareTo(vaus.getVersion()) < 0))
          topicsLoc = vaus;
      }
      listTopicsLoc = null;
    }

    /** Выбираем описание языковых пар с самой актуальной версией.
     */
    if (listDescrFile != null) {
      // Same newest-version choice as for help topics; an entry without a version is kept only if
      // it comes first and no other entry has one.
      descrFile = listDescrFile.get(0);
      for (VersionAndURL vaus : listDescrFile) {
        if (vaus.getVersion() != null && (descrFile.getVersion() == null || descrFile.getVersion().compareTo(vaus.getVersion()) < 0))
          descrFile = vaus;
      }
      listDescrFile = null;
    }
    
    /** Выбираем словари с самой актуальной версией.
     */
    if (listURLDict != null) {
      // Overwrites urlDict, which parsing left null, with the newest OfflineDictionary entry.
      urlDict = listURLDict.get(0);
      for (VersionAndURL vaus : listURLDict) {
        if (vaus.getVersion() != null && (urlDict.getVersion() == null || urlDict.getVersion().compareTo(vaus.getVersion()) < 0))
          urlDict = vaus;
      }
      listURLDict = null;
    }
     

    
    isOk = true;
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) {
    // Reset before every element so a child's text doesn't mix with what was read before it.
    value.setLength(0);

    /** Языковая пара, является началом словаря (offlineDirection) * */
    if (TAG_LANG_PACK.equalsIgnoreCase(localName)) {
      
      String appVersion = attributes.getValue(ATTR_VERSION_APP);
      String market = attributes.getValue(ATTR_MARKET);

      boolean cross;
      try {

        // A missing versionAppAndroid makes parseInt throw and a missing market throws on
        // contains; both land in the catch and skip the pack. Example: "120" with mAppVersion 125
        // and a market list containing mMarket is accepted.
        if (Integer.parseInt(appVersion) <= mAppVersion && market.contains(mMarket)) {
          cross = Boolean.parseBoolean(attributes.getValue(ATTR_CROSS));
        } else
          return; // Если версия или маркет не поддерживаются, пропускаем данное описание.
      } catch (Exception e) {
        // По какой то причине языковая пара не нашла. Эту пару пропускаем !!!
        return;
      }

      langInfo = new LanguagePackInfo(attributes.getValue(ATTR_ID), attributes.getValue(ATTR_CODE));
      langInfo.setCross(cross);
    }

    /** Внутренняя языковая пара */
    else if (TAG_LP_INNER.equalsIgnoreCase(localName)) {
      String lpInner = attributes.getValue(ATTR_ID);
      if (!TextUtils.isEmpty(lpInner)) {
        if (listInnerLp == null)
          listInnerLp = new ArrayList<String>();
        listInnerLp.add(lpInner);
      }
    }

    /** Словарь **/
    else if (TAG_OFFLINE_DIR.equalsIgnoreCase(localName)) {
      // Created even inside a rejected pack; it still receives its Version and BaseURL but is
      // discarded at its end tag.
      dirInfo = new OfflineDirectionInfo(attributes.getValue(ATTR_SRC), attributes.getValue(ATTR_TGT));
      /** Кросс-направление, если атрибут задан */
      String crossValue = attributes.getValue(ATTR_CROSS);
      if (!TextUtils.isEmpty(crossValue))
        dirInfo.setCross(crossValue);
    }

    /** Флаг */
    if (TAG_FLAG_IMG.equalsIgnoreCase(localName)) {
      // Starts a separate if chain, so these checks run even after an earlier branch matched; the
      // tag names differ, so at most one branch acts.
      flagImgURL = new String();
    }

    /** phrasebook */
    else if (TAG_PHRASEBOOK.equalsIgnoreCase(localName)) {
      // Phrasebooks are collected whatever the enclosing pack, and are matched to directions only
      // in endDocument.
      pbInfo = new PhraseBookInfo();
      pbInfo.setSource(attributes.getValue(ATTR_SRC));
      pbInfo.setTarget(attributes.getValue(ATTR_TGT));
    }

    /** OfflineDictionary */
    else if (TAG_OFFLINE_DICT.equalsIgnoreCase(localName)) {
      urlDict = new VersionAndURL();
    }
    
    /** OCR */
    else if (TAG_OCR.equalsIgnoreCase(localName)) {
      ocrInfo = new OcrLanguageData();
      ocrInfo.setLang(attributes.getValue(ATTR_LANG));
      ocrInfo.setId(attributes.getValue(ATTR_ID));
    }
    
    /** LocalizationTopics */
    if (TAG_LOC_TOPICS.equalsIgnoreCase(localName)) {
      topicsLoc = new VersionAndURL();
    }
    
    /** DescriptionFile */
    else if (TAG_DESCR_FILE.equalsIgnoreCase(localName)) {
      descrFile = new VersionAndURL();
    }
    
  }

  @Override
  public void endElement(String uri, String localName, String name) throws SAXException {
    super.endElement(uri, localName, name);

    // Child text is applied before the closing-tag handling below, so a Version or BaseURL reaches
    // its parent while that parent is still open.
    String val = value.toString().trim();
    if (!TextUtils.isEmpty(val))
      endElement(localName, val);

    /** Конец языковой пары, начала словарей */
    if (TAG_LANG_PACK.equalsIgnoreCase(localName)) {
      if (langInfo != null) {
        // Hands over the directions gathered since the last pack ended; null when the pack had
        // none.
        langInfo.setOfflineDirs(listDirInfo);
        listDirInfo = null;

        if (listLangInfo == null)
          listLangInfo = new ArrayList<LanguagePackInfo>();

        // For all-direction packs, any collected directions are discarded in favour of an empty
        // list, and the inner pair ids are handed over. The shared inner id list is cleared at
        // the end of every pack.
        if (langInfo.isAllDirections()) {
          langInfo.setOfflineDirs(new ArrayList<OfflineDirectionInfo>());
          /** Если есть внутренний список языковых пар, добавляем в языковую пару 
           * и после этого уничтожаем список внутренних языковых пар
           */
          if (listInnerLp != null) {
            langInfo.setInnerLp(listInnerLp);
          }
        }

        listLangInfo.add(langInfo);
        langInfo = null;
      }
      // Cleared even for rejected packs, so lp ids never carry over into the next pack.
      listInnerLp = null;
    }

    else if (TAG_OFFLINE_DIR.equalsIgnoreCase(localName)) {
      if (langInfo != null) {
        if (listDirInfo == null) {
          listDirInfo = new ArrayList<OfflineDirectionInfo>();
        }
        // Directions are kept only inside an accepted pack.
        listDirInfo.add(dirInfo);
      }
      dirInfo = null;
    }

    else if (TAG_FLAG_IMG.equalsIgnoreCase(localName)) {
      if (langInfo != null)
        langInfo.setFlagImgURL(flagImgURL);
      flagImgURL = null;
    }

    else if (TAG_PHRASEBOOK.equalsIgnoreCase(localName)) {
      // Unlike directions, phrasebook, OCR, dictionary, topic and description entries are kept
      // whether or not any pack was accepted.
      if (listPbInfo == null)
        listPbInfo = new ArrayList<PhraseBookInfo>();
      listPbInfo.add(pbInfo);
      pbInfo = null;
    }

    else if (TAG_OCR.equalsIgnoreCase(localName)) {
      if (listOcrInfo == null)
        listOcrInfo = new ArrayList<OcrLanguageData>();
      listOcrInfo.add(ocrInfo);
      ocrInfo = null;
    }
    
    else if (TAG_OFFLINE_DICT.equalsIgnoreCase(localName)) {
      if (listURLDict == null)
        listURLDict = new ArrayList<VersionAndURL>();
      listURLDict.add(urlDict);
      urlDict = null;
    }
    
    else if (TAG_LOC_TOPICS.equalsIgnoreCase(localName)) {
      if (listTopicsLoc == null)
        listTopicsLoc = new ArrayList<VersionAndURL>();
      listTopicsLoc.add(topicsLoc);
      topicsLoc = null;
    }
    
    else if (TAG_DESCR_FILE.equalsIgnoreCase(localName)) {
      if (listDescrFile == null)
        listDescrFile = new ArrayList<VersionAndURL>();
      listDescrFile.add(descrFile);
      descrFile = null;
    }
  }

  @Override
  public void characters(char ch[], int start, int length) {
    value.append(ch, start, length);
  }

  /**
   * Sends a child element's text to the first open object in this order: direction, flag,
   * phrasebook, OCR, dictionary, help topics, description. Each is non-null only between its own
   * start and end tags. A flag takes only BaseURL.
   */
  private void endElement(String localName, String val) {
    if (dirInfo != null) {
      if (TAG_VERSION.equalsIgnoreCase(localName)) {
        dirInfo.setVersion(val);
      } else if (TAG_URL.equalsIgnoreCase(localName)) {
        dirInfo.setUrl(val);
      }
    } else if (flagImgURL != null) {
      if (TAG_URL.equalsIgnoreCase(localName)) {
        flagImgURL = val;
      }
    } else if (pbInfo != null) {
      if (TAG_VERSION.equalsIgnoreCase(localName)) {
        pbInfo.setVersion(val);
      } else if (TAG_URL.equalsIgnoreCase(localName)) {
        pbInfo.setUrl(val);
      }
    } else if (ocrInfo != null) {
      if (TAG_VERSION.equalsIgnoreCase(localName)) {
        ocrInfo.setVersion(val);
      } else if (TAG_URL.equalsIgnoreCase(localName)) {
        ocrInfo.setUrl(val);
      }
    } else if (urlDict != null) {
      if (TAG_VERSION.equalsIgnoreCase(localName)) {
        urlDict.setVersion(val);
      } else if (TAG_URL.equalsIgnoreCase(localName)) {
        urlDict.setUrl(val);
      }
    } else if (topicsLoc != null) {
      if (TAG_VERSION.equalsIgnoreCase(localName)) {
        topicsLoc.setVersion(val);
      } else if (TAG_URL.equalsIgnoreCase(localName)) {
        topicsLoc.setUrl(val);
      }
    } else if (descrFile != null) {
      if (TAG_VERSION.equalsIgnoreCase(localName)) {
        descrFile.setVersion(val);
      } else if (TAG_URL.equalsIgnoreCase(localName)) {
        descrFile.setUrl(val);
      }
    }
  }

  public boolean isOk() {
    return isOk;
  }

  public List<LanguagePackInfo> getLanguagePacks() {
    // A fresh copy is returned on each call, or an empty list when no pack was accepted.
    return listLangInfo == null ? new ArrayList<LanguagePackInfo>() : new ArrayList<LanguagePackInfo>(listLangInfo);
  }

  public VersionAndURL getDictionaryFileURL() {
    // Null both when no OfflineDictionary was found and when the chosen entry reports itself
    // empty.
    return urlDict != null && urlDict.isEmpty() ? null : urlDict;
  }

 
  /** Скачиваем локализованную справку
   * @param context
   * @param fileName Путь до файла локализованной справки
   * @return
   */
  public boolean downloadLocTopics(Context context, File fileName) {
    boolean ret = false;
    if (topicsLoc != null) {

      // Private preferences keep the last downloaded version so later runs can skip a current
      // file.
      SharedPreferences preferences = context.getSharedPreferences("PromtContent", Context.MODE_PRIVATE);

      /** Проверяем версию ранее скачанной локализованной справки */
      String locTopicVersion = preferences.getString("PREF_LOC_TOPICS_VERSION", null);
      // Downloads when no version is stored, when the catalogue gives none, or when the
      // catalogue's version is greater as a string: stored "3" with catalogue "4" downloads, "4"
      // with "4" does not. Whether the local file exists is not checked here.
      if (locTopicVersion == null || topicsLoc.getVersion() == null || topicsLoc.getVersion().compareTo(locTopicVersion) > 0) { // файла нет или устарел
        try {
          if (fileName.exists())
            fileName.delete();

          // The version is stored only after a successful download, so a failure is retried next
          // time; any exception leaves the result false.
          if (httpDownloadUnzip(context, topicsLoc.getUrl(), fileName)) {
            preferences.edit().putString("PREF_LOC_TOPICS_VERSION", topicsLoc.getVersion()).commit();
            ret = true;
          }
        } catch (Exception e) {
          // Не получилось
        }
      }
    }
    return ret;
  }
  
  /** Скачиваем фаил описаний языковых пар
   * @param context
   * @param descFile Путь до файла описаний языковых пар
   * @return
   */
  public boolean downloadDescriptionFile(Context context, File descFile) {
    boolean ret = false;
    if (descrFile != null) {
      
      boolean fileExists = false;
      
      try {
         // Unlike the help topics, a missing local file forces a new download even when the stored
         // version is current.
         fileExists = descFile.exists();
      } catch (Exception e) {
        e.printStackTrace();
      }

      SharedPreferences preferences = context.getSharedPreferences("PromtContent", Context.MODE_PRIVATE);

      /** Проверяем версию ранее скачанного описания языковых пар */
      String descriptionVersion = preferences.getString("PREF_LP_DESCR_VERSION", null);
      if (descriptionVersion == null || descrFile.getVersion() == null || !fileExists ||
          descrFile.getVersion().compareTo(descriptionVersion) > 0) { // файла нет или устарел
        try {
          if (descFile.exists())
            descFile.delete();

          if (httpDownloadUnzip(context, descrFile.getUrl(), descFile)) {
            preferences.edit().putString("PREF_LP_DESCR_VERSION", descrFile.getVersion()).commit();
            ret = true;
          }
        } catch (Exception e) {
          e.printStackTrace();
          // Не получилось
        }
      }
    }
    return ret;
  }
  
  
  
  
  /** Закачиваем файл
   * @param context Контекст
   * @param filePath
   * @return
   */
  public static boolean httpDownloadUnzip(Context context, String netUrl, File filePath) throws Exception {

    // The target is removed first so the final exists check reflects only this download.
    if (filePath.exists()) {
      filePath.delete();
    }

    if (netUrl.contains(".zip")) {
      // The archive is fetched into the app files directory under the target's name plus ".zip",
      // unpacked into that directory and then deleted; e.g. target descr.xml gives descr.xml.zip.
      File zip = new File(context.getFilesDir(), filePath.getName().concat(".zip"));
      if (zip.exists())
        zip.delete();
      PMTUtils.httpDownload(netUrl, zip);
      if (zip.exists())
      {
        PMTUtils.unZip(zip, zip.getParent());
        zip.delete();
      }
    } else {
      PMTUtils.httpDownload(netUrl, filePath);
    }

    // True only if the target exists afterwards; in the zip case that depends on the archive
    // unpacking to the target's path.
    return filePath.exists();
  }

  /** Пытаемся скачать файлы с флагами для языковых пар
   * 
   * @param context Контекст
   */
  public void downloadFlagImg(Context context) {

    if (context == null)
      return;

    if (listLangInfo == null)
      return;

    // Flags are cached in a flag folder under the app files directory; if it can't be created
    // nothing is downloaded.
    String pathImgFly = context.getFilesDir().getPath().concat("/flag");
    File flagPath = new File(pathImgFly);

    if (!flagPath.exists()) {
      flagPath.mkdir();
      if (!flagPath.exists())
        return;
    }

    String url, fileName;

    for (LanguagePackInfo lpInfo : listLangInfo) {
      try {
        url = lpInfo.getFlagImgURL();

        fileName = url.substring(url.lastIndexOf("/") + 1, url.length());

        File image = new File(flagPath, fileName);

        // An existing file is reused without downloading. The pack's flag URL is then replaced by
        // the local path, so after this call it holds a file path, not a URL.
        if (!image.exists())
          PMTUtils.httpDownload(lpInfo.getFlagImgURL(), image);
        lpInfo.setFlagImgURL(image.getPath());

      } catch (Exception e) {
      }
    }
  }

}
