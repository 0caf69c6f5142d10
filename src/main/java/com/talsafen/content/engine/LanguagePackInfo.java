/*
 * Models one offline language pack: catalog text, purchase details, per-component selection and
 * "new" flags, sizes and states for a phrasebook, a dictionary and two OCR data sets, plus an
 * overall state and task. Most derived values (code, sizes, internal flag, combined titles,
 * direction lookup) are read from the OfflineDirectionInfo list given to setOfflineDirs, falling
 * back to or caching in the stored size fields. OCR slot 1 always reads the first direction in
 * that list and slot 2 the second. getTitleState maps the overall state to a button label, and
 * copy duplicates a pack field by field.
 */
package com.talsafen.content.engine;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.talsafen.content.R;
import com.talsafen.ocr.content.OcrContentManager;
import com.talsafen.ocr.content.OcrLanguageData;
import com.talsafen.promtservicelib.phrasebook.PhraseBookInfo;

import java.util.List;

/**
 * The ILanguagePack overrides below are plain accessors for the overall state, task, direction
 * list, inner pack list and component states; none of them derive one state from another.
 */
public class LanguagePackInfo implements ILanguagePack {
  /**
   * Matched as a prefix in isAllDirections, so any content id that starts with this string counts
   * as an all-directions pack.
   */
  public static final String CONTENT_ALL = "promt.content.all";

  /**
   * Order matters: index 0 feeds every OCR1 getter and index 1 every OCR2 getter. It stays null
   * until setOfflineDirs is called, and methods that iterate it would then throw a
   * NullPointerException.
   */
  private List<OfflineDirectionInfo> listDirsInfo;
  private List<String> listInnerLP;
  private String contentId;
  private String title;
  private String descr;
  private String code;
  private String flagImgURL;
  private boolean isSelectedPhrasebooks;
  private boolean isSelectedDictionary;
  private boolean isSelectedOcr1;
  private boolean isSelectedOcr2;

  private String dirName, dirDescr;
  private String pbName, pbDescr;
  private String ocr1Name, ocr1Descr, ocr1Id;
  private String ocr2Name, ocr2Descr, ocr2Id;
  private String edName, edDescr;
  /**
   * Used as fallbacks or caches by the size getters; the zip values are in megabytes because the
   * getters divide byte counts by 1048576 before storing them.
   */
  private float  pbFilesSize, ocr1FilesSize, edFilesSize, ocr2FilesSize;
  private float  pbZipFilesSize, ocr1ZipFilesSize, edZipFilesSize, ocr2ZipFilesSize;

  /**
   * Only set and read here; nothing in this class computes these flags.
   */
  private boolean hasNewPhrasebook;
  private boolean hasNewDictionary;
  private boolean hasNewOcr1;
  private boolean hasNewOcr2;

  private boolean isCross;
  private InAppBilling.PurchaseDetails details;

  private ETask task = null;
  /**
   * Drives the label chosen by getTitleState; the component states below are tracked independently
   * of it.
   */
  private EContentState  state = EContentState.None;
  private EContentState  pbState = EContentState.None;
  private EContentState  edState = EContentState.None;
  private EContentState  ocr1State = EContentState.None;
  private EContentState  ocr2State = EContentState.None;
  
  /**
   * New packs start with all four components selected, no "new" flags and not cross; both lists
   * and all sizes stay unset until their setters run.
   */
  public LanguagePackInfo(String contentId,String code) {
    isCross = false;
    isSelectedPhrasebooks = isSelectedDictionary = isSelectedOcr1 = isSelectedOcr2 = true;
    hasNewPhrasebook = hasNewDictionary = hasNewOcr1 = hasNewOcr2 = false;
    this.contentId = contentId;
    this.code = code;
  }

  /**
   * The copy shares the same direction list, purchase details and task objects as the source, so
   * editing the list through one pack shows in the other. isCross stays false and listInnerLP
   * stays null in the copy because they are not carried over.
   */
  public static LanguagePackInfo copy(LanguagePackInfo item) {
    LanguagePackInfo tempLP = new LanguagePackInfo(item.contentId,item.code);
    tempLP.title = item.title;
    tempLP.descr = item.descr;
    tempLP.flagImgURL = item.flagImgURL;
    tempLP.dirName = item.dirName;
    tempLP.dirDescr = item.dirDescr;
    tempLP.pbName = item.pbName;
    tempLP.pbDescr = item.pbDescr;
    tempLP.pbFilesSize = item.pbFilesSize;
    tempLP.pbZipFilesSize = item.pbZipFilesSize;
    tempLP.isSelectedPhrasebooks = item.isSelectedPhrasebooks;

    tempLP.ocr1Name = item.ocr1Name;
    tempLP.ocr1Descr = item.ocr1Descr;
    tempLP.ocr1FilesSize = item.ocr1FilesSize;
    tempLP.ocr1ZipFilesSize = item.ocr1ZipFilesSize;
    tempLP.ocr1Id = item.ocr1Id;

    tempLP.ocr2Name = item.ocr2Name;
    tempLP.ocr2Descr = item.ocr2Descr;
    tempLP.ocr2FilesSize = item.ocr2FilesSize;
    tempLP.ocr2ZipFilesSize = item.ocr2ZipFilesSize;
    tempLP.ocr2Id = item.ocr2Id;

    tempLP.isSelectedOcr1 = item.isSelectedOcr1;
    tempLP.isSelectedOcr2 = item.isSelectedOcr2;

    tempLP.edName = item.edName;
    tempLP.edDescr = item.edDescr;
    tempLP.edFilesSize = item.edFilesSize;
    tempLP.edZipFilesSize = item.edZipFilesSize;
    tempLP.isSelectedDictionary = item.isSelectedDictionary;
    
    tempLP.details = item.details;
    tempLP.hasNewPhrasebook = item.hasNewPhrasebook;
    tempLP.hasNewDictionary = item.hasNewDictionary;
    tempLP.hasNewOcr1 = item.hasNewOcr1;
    tempLP.hasNewOcr2 = item.hasNewOcr2;

    tempLP.listDirsInfo = item.listDirsInfo;

    tempLP.task = item.task;
    tempLP.state = item.state;

    tempLP.pbState = item.pbState;
    tempLP.edState = item.edState;

    tempLP.ocr1State = item.ocr1State;
    tempLP.ocr2State = item.ocr2State;

    return tempLP;
  }
  
  public boolean isAllDirections() {
    // A null id yields false instead of throwing.
    if(contentId==null) return false;
    else return contentId.startsWith(LanguagePackInfo.CONTENT_ALL);
  }

  public String getContentId() {
    return contentId;
  }
  public void setContentId(String contentId) {
    this.contentId = contentId;
  }

  public String getCode() {
    String code_ = "";
    // With no explicit code the code is built by joining the direction codes in list order with no
    // separator, e.g. directions coded "ab" and "cd" give "abcd"; an empty list gives "".
    if(TextUtils.isEmpty(code)) {
	    for(OfflineDirectionInfo item : listDirsInfo) {
        code_ += item.getDirCode();
	    }
    }
    else {
      code_ = code;
    }
    return code_;
  }
  public void setCode(String code) {
    this.code = code;
  }

  public boolean isCross() {
    return isCross;
  }

  public void setCross(boolean isCross) {
    this.isCross = isCross;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getDescr() {
    return descr;
  }

  public void setDescr(String descr) {
    this.descr = descr;
  }


  public String getFlagImgURL() {
    return flagImgURL;
  }

  public void setFlagImgURL(String flagImgURL) {
    this.flagImgURL = flagImgURL;
  }
  
  public boolean isSelectedPhrasebooks() {
    return isSelectedPhrasebooks;
  }

  public void setSelectedPhrasebooks(boolean isSelectedPhrasebooks) {
    this.isSelectedPhrasebooks = isSelectedPhrasebooks;
  }
  
  public boolean isSelectedDictionary() {
    return isSelectedDictionary;
  }
  
  public boolean isSelectedOcr1() {
    return isSelectedOcr1;
  }
  
  public boolean isSelectedOcr2() {
    return isSelectedOcr2;
  }

  public void setSelectedDictionary(boolean isSelectedDictionary) {
    this.isSelectedDictionary = isSelectedDictionary;
  }

  public void setSelectedOcr1(boolean isSelectedOcr1) {
    this.isSelectedOcr1 = isSelectedOcr1;
  }

  public void setSelectedOcr2(boolean isSelectedOcr2) {
    this.isSelectedOcr2 = isSelectedOcr2;
  }

  public InAppBilling.PurchaseDetails getPurchaseDetails() {
    return details;
  }
  
  public void setPurchaseDetails(InAppBilling.PurchaseDetails details) {
    this.details = details;
  }

  public boolean hasNewPhrasebook() {
    return hasNewPhrasebook;
  }

  public void setNewPhrasebook(boolean hasNewPhrasebook) {
    this.hasNewPhrasebook = hasNewPhrasebook;
  }
  
  public boolean hasNewDictionary() {
    return hasNewDictionary;
  }
  
  public void setNewDictionary(boolean hasNewDictionary) {
    this.hasNewDictionary = hasNewDictionary;
  }
  
  public boolean hasNewOcr1() {
    return hasNewOcr1;
  }

  public void setNewOcr1(boolean hasNewOcr) {
    this.hasNewOcr1 = hasNewOcr;
  }
  
  public boolean hasNewOcr2() {
    return hasNewOcr2;
  }

  public void setNewOcr2(boolean hasNewOcr) {
    this.hasNewOcr2 = hasNewOcr;
  }

  public String getDirName() {
    return dirName;
  }

  public void setDirName(String name) {
    dirName = name;
  }
  
  public String getDirDescr() {
    return dirDescr;
  }

  public void setDirDescr(String dirDescr) {
    this.dirDescr = dirDescr;
  }
  
  public String getPbName() {
    return pbName;
  }
  
  public void setPbName(String pbName) {
    this.pbName = pbName;
  }

  public void setPbDescr(String pbDescr) {
    this.pbDescr = pbDescr;
  }
  
  public String getPbDescr() {
    return pbDescr;
  }
  
  public String getEdName() {
    return edName;
  }

  public void setEdName(String edName) {
    this.edName = edName;
  }
  
  public void setEdDescr(String edDescr) {
    this.edDescr = edDescr;
  }
  
  public String getEdDescr() {
    return edDescr;
  }

  public String getOcr1Name() {
    return ocr1Name;
  }

  public void setOcr1Name(String ocr1Name) {
    this.ocr1Name = ocr1Name;
  }
  
  public void setOcr1Descr(String ocrDescr) {
    this.ocr1Descr = ocrDescr;
  }
  
  public String getOcr1Descr() {
    return ocr1Descr;
  }  

  public String getOcr1Id() {
    return ocr1Id;
  }
  public void setOcr1Id(String ocr1Id) {
    this.ocr1Id = ocr1Id;
  }

  public String getOcr2Name() {
    return ocr2Name;
  }

  public void setOcr2Name(String ocr2Name) {
    this.ocr2Name = ocr2Name;
  }

  public void setOcr2Descr(String ocrDescr) {
    this.ocr2Descr = ocrDescr;
  }

  public String getOcr2Descr() {
    return ocr2Descr;
  }

  public String getOcr2Id() {
    return ocr2Id;
  }
  public void setOcr2Id(String ocr2Id) {
    this.ocr2Id = ocr2Id;
  }

  
  public String getDescription() {
    // A non-empty description from the purchase details wins over the catalog description,
    // including a null catalog one.
    if(details!=null && !TextUtils.isEmpty(details.descr)) return details.descr;
    else return descr;
  }
  public String getPrice() {
    // This fallback is what getTitleState appends to the buy label when no store price is known.
    if(details!=null && !TextUtils.isEmpty(details.price)) return details.price;
    else return "$0.0";
  }

  // zip sizes are converted from bytes to megabytes
  public float getZipFilesSize() {
    float fSize = 0.0f;
    for(OfflineDirectionInfo item : listDirsInfo) {
      // For example, a direction zip of 5242880 bytes adds 5.0 to the total.
      fSize += item.getZipFilesSize()/1048576.0f;
    }
    return fSize;
  }

  /**
   * Unlike getZipFilesSize, no unit conversion is applied, so the result is in whatever unit the
   * directions report.
   */
  public float getFilesSize() {
    float fSize = 0.0f;
    for(OfflineDirectionInfo item : listDirsInfo) {
      fSize += item.getFilesSize();
    }
    return fSize;
  }

  public void setPbFilesSize(float pbFileSize) {
    pbFilesSize = pbFileSize;
  }

  public float getPbFilesSize() {
    float fileSize = 0;
    for(OfflineDirectionInfo item : listDirsInfo) {
      PhraseBookInfo pb = item.getPhraseBook();
      if(pb != null) {
        fileSize += pb.getFileSize();
      }
    }
    // A total of 0, whether from no phrasebooks, an empty list or zero sizes, falls back to the
    // value given to setPbFilesSize.
    return (fileSize == 0) ? pbFilesSize : fileSize;
  }

  /**
   * Only the first direction counts; an empty list or missing OCR data falls back to
   * ocr1FilesSize.
   */
  public float getOcr1FilesSize() {
    float fileSize = 0;
    if(listDirsInfo.size() > 0) {
      OcrLanguageData o = listDirsInfo.get(0).getOcrData();
      if (o != null) {
        fileSize += o.getFileSize();
      }
    }
    return (fileSize == 0) ? ocr1FilesSize : fileSize;
  }


  /**
   * Same as getOcr1FilesSize but reads the second direction, so a single-direction pack always
   * returns the stored ocr2FilesSize.
   */
  public float getOcr2FilesSize() {
    float fileSize = 0;
    if(listDirsInfo.size() > 1) {
      OcrLanguageData o = listDirsInfo.get(1).getOcrData();
      if (o != null) {
        fileSize += o.getFileSize();
      }
    }
    return (fileSize == 0) ? ocr2FilesSize : fileSize;
  }


  public void setOcr1FilesSize(float size) { ocr1FilesSize = size; }

  public void setOcr2FilesSize(float size) { ocr2FilesSize = size; }

  public void setOcr1ZipFilesSize(float size){ocr1ZipFilesSize=size;}

  public void setOcr2ZipFilesSize(float size){ocr2ZipFilesSize=size;}

  public float getOcr1ZipFilesSize() {
    // Any positive value, whether set by setOcr1ZipFilesSize or computed earlier, is returned
    // as-is, so later OCR data changes are not seen until the setter resets it.
    if(ocr1ZipFilesSize > 0){
      return ocr1ZipFilesSize;
    }
    float zipFileSize = 0;
    if(listDirsInfo.size() > 0) {
      OcrLanguageData o = listDirsInfo.get(0).getOcrData();
      if (o != null) {
        zipFileSize += o.getZipFileSize() / 1048576.0f;
      }
    }
    // A result of 0 is stored but fails the positive check above, so it is recomputed on every
    // call.
    ocr1ZipFilesSize = zipFileSize;
    return zipFileSize;
  }

  /**
   * Same caching as getOcr1ZipFilesSize, reading the second direction; with fewer than two
   * directions it caches and returns 0.
   */
  public float getOcr2ZipFilesSize() {
    if(ocr2ZipFilesSize > 0){
      return ocr2ZipFilesSize;
    }
    float zipFileSize = 0;
    if(listDirsInfo.size() > 1) {
      OcrLanguageData o = listDirsInfo.get(1).getOcrData();
      if (o != null) {
        zipFileSize += o.getZipFileSize() / 1048576.0f;
      }
    }
    ocr2ZipFilesSize = zipFileSize;
    return zipFileSize;
  }

  /**
   * Counts the OCR data only while it is not Installed, with no fallback to stored sizes; an
   * installed or absent OCR set gives 0.
   */
  public float getUpdateOcr1FilesSize() {
    float size = 0;
    if(listDirsInfo.size() > 0) {
      OcrLanguageData o = listDirsInfo.get(0).getOcrData();
      if (o!=null && o.getState() != OcrContentManager.OcrState.Installed){
        size += o.getFileSize();
      }
    }
    return size;
  }

  /**
   * Same as getUpdateOcr1FilesSize but for the second direction.
   */
  public float getUpdateOcr2FilesSize() {
    float size = 0;
    if(listDirsInfo.size() > 1) {
      OcrLanguageData o = listDirsInfo.get(1).getOcrData();
      if (o != null && o.getState() != OcrContentManager.OcrState.Installed){
        size += o.getFileSize();
      }
    }
    return size;
  }

  /**
   * Same rule as getUpdateOcr1FilesSize, converting the zip byte count to megabytes.
   */
  public float getUpdateOcr1ZipFilesSize() {
    float size = 0;
    if(listDirsInfo.size() > 0) {
      OcrLanguageData o = listDirsInfo.get(0).getOcrData();
      if (o != null && o.getState() != OcrContentManager.OcrState.Installed){
        size += o.getZipFileSize()/1048576.0f;
      }
    }
    return size;
  }

  /**
   * Second-direction counterpart of getUpdateOcr1ZipFilesSize.
   */
  public float getUpdateOcr2ZipFilesSize() {
    float size = 0;
    if(listDirsInfo.size() > 1) {
      OcrLanguageData o = listDirsInfo.get(1).getOcrData();
      if (o != null && o.getState() != OcrContentManager.OcrState.Installed){
        size += o.getZipFileSize()/1048576.0f;
      }
    }
    return size;
  }

  public void setPbZipFilesSize(float zipFilesSize) {
    pbZipFilesSize = zipFilesSize;
  }

  public float getPbZipFilesSize() {
    // Same caching rule as getOcr1ZipFilesSize, but summing the phrasebook zips of every
    // direction, e.g. two zips of 1048576 bytes each cache 2.0.
    if (pbZipFilesSize > 0)
    {
      return pbZipFilesSize;
    }

    float zipFileSize = 0;
    for(OfflineDirectionInfo item : listDirsInfo) {
      PhraseBookInfo pb = item.getPhraseBook();
      if (pb != null) {
        zipFileSize += pb.getZipFileSize()/1048576.0f;
      }
    }

    pbZipFilesSize = zipFileSize;
    return zipFileSize;
  }

  /**
   * Sums only phrasebooks that are not Installed, so a fully installed pack reports 0 even if
   * stored sizes were set.
   */
  public float getUpdatePbFilesSize() {
    float fileSize = 0;
    for(OfflineDirectionInfo item : listDirsInfo) {
      PhraseBookInfo pb = item.getPhraseBook();
      if(pb != null && pb.getState() != PhraseBookInfo.PhraseBookState.Installed)
      {
        fileSize += pb.getFileSize();
      }
    }
    return fileSize;
  }

  /**
   * Zip counterpart of getUpdatePbFilesSize, in megabytes.
   */
  public float getUpdatePbZipFilesSize() {
    float fileSize = 0;
    for(OfflineDirectionInfo item : listDirsInfo) {
      PhraseBookInfo pb = item.getPhraseBook();
      if(pb != null && pb.getState() != PhraseBookInfo.PhraseBookState.Installed)
      {
        fileSize += pb.getZipFileSize()/1048576.0f;
      }
    }
    return fileSize;
  }

  public float getEdFilesSize() {
    return edFilesSize;
  }

  public void setEdFilesSize(float edFileSize) {
    edFilesSize = edFileSize;
  }

  /**
   * The megabyte value is scaled to bytes before the cast to long, so the fraction is kept.
   */
  public long getLongEdZipFilesSize() {
    // For example, a stored 2.5 gives 2621440 bytes.
    return (long)(edZipFilesSize*1048576.0);
  }

  public float getEdZipFilesSize() {
    return edZipFilesSize;
  }

  public void setEdZipFilesSize(float edZipFileSize) {
    edZipFilesSize = edZipFileSize;
  }

  public String getTitleState(Context ctx) {
    // None breaks out to the internal label returned after the switch, as does any state not
    // listed here.
    switch(state) {
      case None:
        break;
      case Internal:
        return ctx.getString(R.string.button_action_internal);
      case Installed:
        return ctx.getString(R.string.button_action_delete);
      case NotInstalled:
        // An all-directions pack that is not installed gets the already-bought label instead of
        // install.
        if(isAllDirections())  {
          return ctx.getString(R.string.button_action_already_buy);
        }
        return ctx.getString(R.string.button_action_install);
      case Downloading:
        return ctx.getString(R.string.button_action_cancel);
      case Updating:
        return ctx.getString(R.string.button_action_cancel);
      case HasUpdates:
        return ctx.getString(R.string.button_action_update);
      case CancelingUpdate:
      case CancelingInstall:
        return ctx.getString(R.string.button_action_canceling);
      case NotPurchased:
        // The price is appended directly with no separator, so any spacing must come from the
        // string resource.
        return ctx.getString(R.string.button_action_buy)+getPrice();
      case Purchasing:
        return ctx.getString(R.string.button_action_purchasing);
      case Uninstalling:
        return ctx.getString(R.string.button_action_uninstalling);
    }
    return ctx.getString(R.string.button_action_internal);
  }

  @Override
  public String toString() {
    // Uses the raw code field rather than getCode, so a pack built from directions prints null
    // here; the component setters log this text.
    return String.format("%s: %s", code, state);
  }

  @Override
  public EContentState getState() {
    return state;
  }
  @Override
  public void setState(EContentState state) {
    this.state = state;
  }
  
  @Override
  public List<OfflineDirectionInfo> getOfflineDirs() {
    return listDirsInfo;
  }
  @Override
  public void setOfflineDirs(List<OfflineDirectionInfo> list) {
    this.listDirsInfo = list;
  }
  
  @Override
  public List<String> getInnerLp() {
    return listInnerLP;
  }
  @Override
  public void setInnerLp(List<String> list) {
  	this.listInnerLP = list;
  }
  
  @Override
  public EContentState getPhrasebookState() {
    return pbState;
  }
  @Override
  public void setPhrasebookState(EContentState state) {
    // Logged before assignment, so the printed overall state is the one current at the call.
    Log.d("LanguagePackInfo", "setPhrasebookState("+state+") ["+ toString() + "]");
    pbState = state;
  }

  @Override
  public EContentState getOcr1State() {
    return ocr1State;
  }

  /**
   * Only index 1 selects OCR1; every other value, including 0 and 2, returns the OCR2 state.
   */
  public EContentState getOcrState(int index) {
    if(index == 1) return getOcr1State();
    else return getOcr2State();
  }

  @Override
  public void setOcr1State(EContentState state) {
    ocr1State = state;
  }

  @Override
  public EContentState getOcr2State() {
    return ocr2State;
  }

  @Override
  public void setOcr2State(EContentState state) {
    ocr2State = state;
  }


  @Override
  public EContentState getDictionaryState() {
    return edState;
  }
  @Override
  public void setDictionaryState(EContentState state) {
    Log.d("LanguagePackInfo", "setDictionaryState("+state+") ["+ toString() + "]");
    edState = state;
  }
  
  public boolean isInternal() {
    // True as soon as one direction is internal; an empty list gives false.
    for(OfflineDirectionInfo item : listDirsInfo) {
      if(item.isInternal()) return true;
    }
    return false;
  }
  
  /**
   * Builds a text such as "(A, B)" from the phrasebook titles, skipping directions without a
   * phrasebook. It returns null when none have one or when any exception occurs, including a null
   * direction list.
   */
  public String getTitleAllPhrasebooks(Context ctx) {
    try {
      String result = null;
      for(OfflineDirectionInfo item : listDirsInfo) {
        PhraseBookInfo pb = item.getPhraseBook();
        if(pb == null) continue;
        if(result == null) result = "(";
        else result += ", ";
        result += pb.getTitle(ctx.getResources()); 
      }
      if(result!=null) return result + ")";
    }
    catch(Exception e) {
    }
    return null;
  }
  
  /**
   * Works like getTitleAllPhrasebooks but lists the source title of each direction that has a
   * dictionary.
   */
  public String getTitleAllDictionaries(Context ctx) {
    try {
    
      String result = null;
      for(OfflineDirectionInfo item : listDirsInfo) {
      
        if(!item.hasDictionary()) continue;

        if(result == null) result = "(";
        else result += ", ";
        result += item.getTitleSource(ctx.getResources()); 
      }
      
      if(result!=null) return result + ")";
    
    }
    catch(Exception e) {
    }
    return null;
  }

  /**
   * No filter is applied: every direction's source title is listed, and only an empty list (or an
   * exception) gives null.
   */
  public String getTitleAllOcr(Context ctx) {
    try {
      String result = null;
      for(OfflineDirectionInfo item : listDirsInfo) {
        if(result == null) result = "(";
        else result += ", ";
        result += item.getTitleSource(ctx.getResources());
      }
      if(result!=null) return result + ")";
    }
    catch(Exception e) {
    }
    return null;
  }
  
  /**
   * Requires an exact source and target pair on one direction, so the reversed pair matches only
   * if a direction for it exists.
   */
  public boolean isThis(int srcLid, int tgtLid) {
    for(OfflineDirectionInfo item : listDirsInfo) {
      if(item.getDir().srcLid == srcLid &&
         item.getDir().tgtLid == tgtLid) return true;
    }
    return false;
  }
  
  @Override
  public ETask getTask() {
    return task;
  }
  @Override
  public void setTask(ETask task) {
    this.task = task;
  }

}
