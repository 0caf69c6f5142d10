/*
 * Parses an offline-dictionary file list with SAX into DictFileInfo entries and drops those
 * unrelated to a given set of language packs. Each File element starts a new entry, and its child
 * elements' trimmed text fills the entry's fields. At the File end tag, checkFilter decides
 * whether the entry is kept. isOk turns true at the document end, and getFiles returns the kept
 * entries.
 */
package com.talsafen.content.engine;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class OfflineDictionaryConfigHandler extends DefaultHandler {

  private static final String TAG_FILE = "File"; 
  private static final String TAG_TYPE = "Type"; 
  private static final String TAG_LANG = "Lang"; 
  private static final String TAG_LANG_SRC = "LangSrc"; 
  private static final String TAG_LANG_TGT = "LangTgt"; 
  private static final String TAG_NAME = "Name"; 
  private static final String TAG_SIZE = "Size"; 
  private static final String TAG_ZIP = "Zipped"; 

  private StringBuilder value = new StringBuilder();
  private boolean isOk = false;
  
  private List<LanguagePackInfo> filterLangPacks;
  private List<DictFileInfo> files;
  private DictFileInfo file;
  
  /**
   * Adds language fields to FileInfo: lang is read for LANGUAGE files, and langSrc and langTgt for
   * DIRECTION files, in checkFilter.
   */
  public class DictFileInfo extends FileInfo {
    String lang;
    String langSrc;
    String langTgt;
    
    public String getLang() {
      return lang;
    }
    public void setLang(String lang) {
      this.lang = lang;
    }
    public String getLangSrc() {
      return langSrc;
    }
    public void setLangSrc(String langSrc) {
      this.langSrc = langSrc;
    }
    public String getLangTgt() {
      return langTgt;
    }
    public void setLangTgt(String langTgt) {
      this.langTgt = langTgt;
    }
    
  }

  /**
   * A null filter keeps every file.
   */
  public OfflineDictionaryConfigHandler(List<LanguagePackInfo> filterLangPacks) {
    this.filterLangPacks = filterLangPacks;
  }
  
  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) {
    value.setLength(0);
    
    if (TAG_FILE.equalsIgnoreCase(localName)) {
      file = new DictFileInfo();
    }
  }

  @Override
  public void endElement(String uri, String localName, String name) throws SAXException {
    super.endElement(uri, localName, name);

    String val = value.toString().trim();
    // Child text is stored before the File end tag is handled, so the entry is complete when it is
    // filtered.
    if (!TextUtils.isEmpty(val))
      endElement(localName, val);

    if (TAG_FILE.equalsIgnoreCase(localName)) {
      // The list is created at the first File end even when that file is dropped, so getFiles
      // returns null only when the document had no File element.
      if (files == null) 
        files = new ArrayList<OfflineDictionaryConfigHandler.DictFileInfo>();
      
      if (!checkFilter(file))
        files.add(file);
      
      file = null;
    }    
  }

  /** Возвращает true, если файл не относится ни к одной из языковых пар фильтра */
  private boolean checkFilter(DictFileInfo file) {
    // DICTIONARY files are kept once any direction is visited. DIRECTION files need a direction
    // with equal source and target, and LANGUAGE files a direction with the language on either
    // side, all ignoring case; e.g. LangSrc "EN" and LangTgt "de" match en to de. A filter with no
    // directions drops every file.
    try {
      if (filterLangPacks != null) {
        for (LanguagePackInfo lp : filterLangPacks) {
          List<OfflineDirectionInfo> offlDir = lp.getOfflineDirs();
          for (OfflineDirectionInfo dir : offlDir) {
            
            if (file.getFileType().equalsIgnoreCase("DICTIONARY")) // Словари не фильтруются
              return false;
            
            else if (file.getFileType().equalsIgnoreCase("DIRECTION")) {
              if (dir.getSource().equalsIgnoreCase(file.getLangSrc()) && dir.getTarget().equalsIgnoreCase(file.getLangTgt()))
                return false;
              
            } else if (file.getFileType().equalsIgnoreCase("LANGUAGE")) {
              if (dir.getSource().equalsIgnoreCase(file.getLang()) || dir.getTarget().equalsIgnoreCase(file.getLang()))
                return false;
              
            }
          }
        }
        return true;
      }
    } catch (Exception e) {
      // Any exception, such as a missing Type, keeps the file.
      return false;
    }
    return false;
  }

  @Override
  public void characters(char ch[], int start, int length) {
    value.append(ch, start, length);
  }

  /**
   * Fills the open entry; Zipped is stored as the zip file size.
   */
  private void endElement(String localName, String val) {
    
    if (TAG_TYPE.equalsIgnoreCase(localName)) {
      file.setFileType(val);
    }
    else if (TAG_LANG.equalsIgnoreCase(localName)) {
      file.setLang(val);
    }
    else if (TAG_LANG_SRC.equalsIgnoreCase(localName)) {
      file.setLangSrc(val);
    }
    else if (TAG_LANG_TGT.equalsIgnoreCase(localName)) {
      file.setLangTgt(val);
    }
    else if (TAG_NAME.equalsIgnoreCase(localName)) {
      file.setFileName(val);
    }
    else if (TAG_SIZE.equalsIgnoreCase(localName)) {
      file.setFileSize(val);
    }
    else if (TAG_ZIP.equalsIgnoreCase(localName)) {
      file.setZipFileSize(val);
    }
  }

  public boolean isOk() {
    return isOk;
  }

  @Override
  public void endDocument() throws SAXException {
    super.endDocument();
    isOk = true;
  }

  /**
   * Holds only the entries kept by the filter; null before any File element ends.
   */
  public List<DictFileInfo> getFiles() {
    return files;
  }
 
}
