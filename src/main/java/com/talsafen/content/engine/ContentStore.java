/*
 * Stores language-pack metadata in a local SQLite database and rebuilds the pack list from it.
 * writeLanguagePacks first erases every table. It then writes one row per pack, followed by that
 * pack's offline-direction rows, which carry the pack's returned id and an optional phrasebook row
 * id; the dictionary record is written last. readLanguagePacks reads the three tables back, groups
 * direction rows into packs by their lp_id, and then overrides the OCR states with what is
 * actually installed. Both methods share the static dbHelper: each opens it at entry and closes
 * and clears it before returning.
 */
package com.talsafen.content.engine;

import android.content.Context;

import com.talsafen.content.engine.ILanguagePack.EContentState;
import com.talsafen.content.engine.InAppBilling.PurchaseDetails;
import com.talsafen.ocr.content.OcrContentManager;
import com.talsafen.ocr.content.OcrLanguageData;
import com.talsafen.promtservicelib.phrasebook.PhraseBookInfo;

import java.util.ArrayList;
import java.util.List;

public class ContentStore {
    private static final String LOG_TAG = ContentStore.class.getName();

    /**
     * Both log overloads end in this empty body, so no log call in the class produces any output.
     */
    private static void log(String msg) {
    }
    /**
     * Appends the exception text, or a fixed marker when the exception is null, so a null argument
     * cannot cause a failure here.
     */
    private static void log(String msg, Exception e) {
        if (e != null) {
            log(msg + ": " + e.toString());
        }
        else log(msg + ": Exception = null");
    }

    /**
     * Null between calls: openDataBase creates it on demand and closeDataBase releases it and sets
     * it back to null.
     */
    private static SQLiteHelper dbHelper = null;


    /**
     * An empty or null list returns before the database is touched, so stored data is only
     * replaced when there is something to write. Any exception is logged and swallowed, which can
     * leave the tables partly written.
     */
    public static void writeLanguagePacks(Context context, List<LanguagePackInfo> LangPacks, OfflineDictionaryInfo dict) {
        log("writeLanguagePacks()");

        if (null == LangPacks || LangPacks.isEmpty()) return;
        if (! openDataBase(context)) return;

        try {
            // перезаписываем все даннные
            dbHelper.eraseAllTables();

            // что бы в записи объектов ссылаться на уже добавленные объекты - придется писать вручную
            for (LanguagePackInfo LP : LangPacks) {

                SQLiteHelper.CVLangPackInfo cvLP = new SQLiteHelper.CVLangPackInfo();
                // The pack state is stored as the decimal text of its ordinal, and the reader
                // parses it back, so reordering EContentState changes the meaning of stored rows.
                cvLP.state = String.valueOf( LP.getState().ordinal() );
                cvLP.code  = LP.getCode();
                cvLP.is_cross = LP.isCross();
                cvLP.purchase_id = LP.getContentId();
                cvLP.descr = LP.getDescription();
                cvLP.price = LP.getPrice();

                cvLP.pb_state = LP.getPhrasebookState().ordinal();
                cvLP.pb_size  = LP.getPbFilesSize();
                cvLP.pb_zip_size = LP.getPbZipFilesSize();
                cvLP.pb_new = LP.hasNewPhrasebook();

                cvLP.ed_state = LP.getDictionaryState().ordinal();
                cvLP.ed_size  = LP.getEdFilesSize();
                cvLP.ed_zip_size = LP.getEdZipFilesSize();
                cvLP.ed_new = LP.hasNewDictionary();

                cvLP.ocr1_state = LP.getOcr1State().ordinal();
                cvLP.ocr1_size  = LP.getOcr1FilesSize();
                cvLP.ocr1_zip_size = LP.getOcr1ZipFilesSize();
                cvLP.ocr1_new = LP.hasNewOcr1();

                cvLP.ocr2_state = LP.getOcr2State().ordinal();
                cvLP.ocr2_size  = LP.getOcr2FilesSize();
                cvLP.ocr2_zip_size = LP.getOcr2ZipFilesSize();
                cvLP.ocr2_new = LP.hasNewOcr2();

                cvLP.flag_img_url = LP.getFlagImgURL();
                // The returned id becomes the foreign key of this pack's directions; the reader
                // later turns it into a 1-based list position.
                long lp_id = dbHelper.writeLangPackInfo(cvLP);

                for (OfflineDirectionInfo offline_dir : LP.getOfflineDirs()) {

                    // -1 is the sentinel for "no phrasebook", and readLanguagePacks checks for
                    // exactly this value.
                    long pbook_id = -1;
                    PhraseBookInfo ph = offline_dir.getPhraseBook();
                    if (null != ph) {
                        SQLiteHelper.CVExtContentInfo cvPB = new SQLiteHelper.CVExtContentInfo();
                        cvPB.state = ph.getState().ordinal();
                        cvPB.version = ph.getVersion();
                        cvPB.src = ph.getSource();
                        cvPB.tgt = ph.getTarget();
                        cvPB.url = ph.getUrl();
                        pbook_id = dbHelper.writePhrasebookInfo(cvPB);
                    }

                    SQLiteHelper.CVOfflineDirInfo cdDir = new SQLiteHelper.CVOfflineDirInfo();
                    cdDir.version = offline_dir.getVersion();
                    cdDir.code = offline_dir.getDirCode();
                    cdDir.src = offline_dir.getSource();
                    cdDir.tgt = offline_dir.getTarget();
                    cdDir.url = offline_dir.getUrl();
                    cdDir.size = offline_dir.getFilesSize();
                    cdDir.zip_size = offline_dir.getZipFilesSize();
                    cdDir.lp_id = lp_id;
                    cdDir.pb_id = pbook_id;
                    cdDir.has_dict = offline_dir.hasDictionary();
                    cdDir.is_int = offline_dir.isInternal();

                    dbHelper.writeOfflineDirInfo(cdDir);
                }
            }

            // The dictionary record is written only when both the dictionary and its version/URL
            // object are present.
            if (null != dict && null != dict.getVersionAndURL()) {
                SQLiteHelper.CVExtContentInfo cvDictionary = new SQLiteHelper.CVExtContentInfo();
                cvDictionary.version = dict.getVersionAndURL().getVersion();
                cvDictionary.url = dict.getVersionAndURL().getUrl();
                dbHelper.writeDictionaryInfo(context, cvDictionary);
            }
        }
        catch (Exception e) {
            log("writeLanguagePacks()", e);
        }

        // Runs after the catch, so the helper is released even when a write throws.
        closeDataBase();
    }

    /**
     * Returns the caller's list unchanged when the database cannot be opened, when reading throws,
     * or when no direction rows exist. Otherwise it returns a newly built list whose OCR states
     * have been refreshed.
     */
    public static List<LanguagePackInfo> readLanguagePacks(Context context, List<LanguagePackInfo> LangPacks) {
        log("readLanguagePacks()");

        if (! openDataBase(context)) return LangPacks;

        List<LanguagePackInfo> ldtres = new ArrayList<LanguagePackInfo>();
        try {
            List<SQLiteHelper.CVLangPackInfo> cvLangPack = dbHelper.readLangPackInfo();
            List<SQLiteHelper.CVExtContentInfo> cvPhraseBook = dbHelper.readPhrasebookInfo();
            List<SQLiteHelper.CVOfflineDirInfo> cvOfflineDir = dbHelper.readOfflineDirInfo();
            if (cvOfflineDir != null) {
                LanguagePackInfo ldt = null;
                List<OfflineDirectionInfo> diroffln = null;
                long lp_id = -1;
                for (SQLiteHelper.CVOfflineDirInfo cv_dirofln : cvOfflineDir) {
                    OfflineDirectionInfo dirofln = new OfflineDirectionInfo(cv_dirofln.src, cv_dirofln.tgt);
                    dirofln.setVersion(cv_dirofln.version);
                    dirofln.setDirCode(cv_dirofln.code);
                    dirofln.setUrl(cv_dirofln.url);
                    dirofln.setFilesSize(cv_dirofln.size);
                    dirofln.setFilesZipSize(cv_dirofln.zip_size);
                    dirofln.setDictionary(cv_dirofln.has_dict);
                    dirofln.setInternal(cv_dirofln.is_int);

                    // pb_id is used as a 1-based position in the phrasebook list, which relies on
                    // row ids matching read order: id 1 maps to index 0, id 3 to index 2.
                    if (cv_dirofln.pb_id != -1 /* не обнаружено фразебука */) {
                        SQLiteHelper.CVExtContentInfo cv_pb = cvPhraseBook.get(
                                ((int) cv_dirofln.pb_id) - 1);

                        PhraseBookInfo info = new PhraseBookInfo();
                        // A stored ordinal outside the enum throws here; the catch below then
                        // discards all results read so far.
                        info.setState(PhraseBookInfo.PhraseBookState.values()[ cv_pb.state ]);
                        info.setSource(cv_pb.src);
                        info.setTarget(cv_pb.tgt);
                        info.setVersion(cv_pb.version);
                        info.setUrl(cv_pb.url);

                        dirofln.setPhraseBook(info);
                    }

                    // Grouping assumes rows of one pack arrive consecutively. For example, lp_ids
                    // 1,1,2 yield two packs holding two and one directions. lp_id starts at -1, so
                    // the first row always creates a pack, and ldt is set before it is
                    // dereferenced further down.
                    if (lp_id != cv_dirofln.lp_id) { // новый набор
                        diroffln = new ArrayList<OfflineDirectionInfo>();

                        lp_id = cv_dirofln.lp_id;
                        SQLiteHelper.CVLangPackInfo cv_lp = cvLangPack.get( ((int)lp_id) - 1);

                        ldt = new LanguagePackInfo(cv_lp.purchase_id, cv_lp.code);
                        ldt.setCross(cv_lp.is_cross);

                        // The state column is text, so it is parsed before being used as an
                        // ordinal index.
                        ldt.setState(EContentState.values()[ Integer.parseInt(cv_lp.state) ]);

                        // пакет считается купленным, если его состояние не NotPurchased
                        boolean is_purchase = EContentState.NotPurchased != ldt.getState();
                        // The price and description are the copies stored in the database, not
                        // values fetched from the billing service.
                        PurchaseDetails paramsPurchase = new PurchaseDetails(cv_lp.purchase_id,
                                cv_lp.descr, cv_lp.price, is_purchase);
                        ldt.setPurchaseDetails(paramsPurchase);

                        ldt.setPhrasebookState(EContentState.values()[ cv_lp.pb_state ]);
                        ldt.setPbFilesSize(cv_lp.pb_size);
                        ldt.setPbZipFilesSize(cv_lp.pb_zip_size);
                        ldt.setNewPhrasebook(cv_lp.pb_new);

                        ldt.setDictionaryState(EContentState.values()[ cv_lp.ed_state ]);
                        ldt.setEdFilesSize(cv_lp.ed_size);
                        ldt.setEdZipFilesSize(cv_lp.ed_zip_size);
                        ldt.setNewDictionary(cv_lp.ed_new);

                        ldt.setOcr1State(EContentState.values()[ cv_lp.ocr1_state ]);
                        ldt.setOcr1FilesSize(cv_lp.ocr1_size);
                        ldt.setOcr1ZipFilesSize(cv_lp.ocr1_zip_size);
                        ldt.setNewOcr1(cv_lp.ocr1_new);

                        ldt.setOcr2State(EContentState.values()[ cv_lp.ocr2_state ]);
                        ldt.setOcr2FilesSize(cv_lp.ocr2_size);
                        ldt.setOcr2ZipFilesSize(cv_lp.ocr2_zip_size);
                        ldt.setNewOcr2(cv_lp.ocr2_new);

                        ldt.setFlagImgURL(cv_lp.flag_img_url);

                        // The list is attached while it is still empty; later adds to diroffln
                        // show up in the pack because it is the same object.
                        ldt.setOfflineDirs(diroffln);

                        ldtres.add(ldt);
                    }

                    if(diroffln!=null)
                        diroffln.add(dirofln);

                    // This recomputes the OCR ids after every row: the first direction's source
                    // becomes ocr1 and the second becomes ocr2. readOcrInfo repeats the same
                    // assignment.
                    for(int i = 0; i < ldt.getOfflineDirs().size(); i++){

                        OfflineDirectionInfo dir = ldt.getOfflineDirs().get(i);
                        if(i==0)
                            ldt.setOcr1Id(dir.getSource());
                        else if(1 == i)
                            ldt.setOcr2Id(dir.getSource());
                    }
                }
            }
        }
        catch (Exception e){
            // Clearing the partial result makes any read failure fall back to the caller's
            // original list.
            log("readLanguagePacks()", e);
            ldtres.clear();
        }

        closeDataBase();

        // OCR states are refreshed only when the database produced packs.
        if (! ldtres.isEmpty()) {
            LangPacks = ldtres;
            readOcrInfo(context, LangPacks);
        }

        return  LangPacks;
    }

    /**
     * Resets both OCR states to NotInstalled and then marks a state Installed when an installed
     * OCR entry's id matches, ignoring case. Example: direction sources "en" and "de" with one
     * installed id "EN" give ocr1 Installed and ocr2 NotInstalled. A pack with fewer than two
     * directions keeps whatever id it already had for the missing slot.
     */
    public static void readOcrInfo(Context ctx, List<LanguagePackInfo> linfo ){

        //получаем информацию об установленных оффлайн ocr данных
        List<OcrLanguageData> ocrLangs = OcrContentManager.getInstalledOcrData(ctx);

        // ищем содержит ли в себе языковая пара ocr1 или ocr2
        for (LanguagePackInfo info : linfo){

            for (int i = 0; i < info.getOfflineDirs().size(); i++) {

                OfflineDirectionInfo dir = info.getOfflineDirs().get(i);
                if (i == 0) {
                    info.setOcr1Id(dir.getSource());
                } else if (1 == i) {
                    info.setOcr2Id(dir.getSource());
                }
            }

            // The reset overrides any stale state loaded from the database with the current
            // install status.
            info.setOcr1State(EContentState.NotInstalled);
            info.setOcr2State(EContentState.NotInstalled);

                for (OcrLanguageData ocrlang : ocrLangs) {

                    if (ocrlang.getId().equalsIgnoreCase(info.getOcr1Id())) {
                        info.setOcr1State(EContentState.Installed);
                    }

                    if (ocrlang.getId().equalsIgnoreCase(info.getOcr2Id())) {
                        info.setOcr2State(EContentState.Installed);
                    }
                }
        }
    }

    /**
     * Uses a static SQLiteHelper read, so the shared helper is not opened. When no record exists,
     * the dictionary passed in is returned unchanged.
     */
    public static OfflineDictionaryInfo readDictionaryInfo(Context context, OfflineDictionaryInfo dict) {
        log("readDictionaryInfo()");

        SQLiteHelper.CVExtContentInfo cvD = SQLiteHelper.readDictionaryInfo(context);
        if (null != cvD) {
            dict = new OfflineDictionaryInfo( cvD.version, cvD.url );
        }

        return dict;
    }

    /**
     * Creates a new helper only when none exists or the current one reports closed. Returns false
     * only if the constructor throws.
     */
    private static boolean openDataBase(Context context) {
        log("openDataBase()");

        boolean result = true;
        if (null == dbHelper || ! dbHelper.isOpen()) {
            try {
                dbHelper = new SQLiteHelper(context, Const.NAME_CONTENT_DATABASE, null, Const.VERSION_CONTENT_DATABASE);
            }
            catch (Exception e) {
                log("openDataBase()", e);
                result = false;
            }
        }

        return result;
    }

    /**
     * Close errors are logged and ignored. dbHelper is cleared regardless, so the next
     * openDataBase builds a fresh helper.
     */
    private static void closeDataBase() {
        log("closeDataBase()");

        try {
            dbHelper.close();
        }
        catch (Exception e) {
            log("closeDataBase()", e);
        }

        dbHelper = null;
    }
}
