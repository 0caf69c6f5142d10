/*
 * Looks up words in an offline dictionary spread over several SQLite databases supplied by the
 * installation: one database per language for entries, one per source and target pair for
 * translation links, and one for dictionary labels. translate normalises the word and calls
 * searchWords, which narrows FORM rows by hash and keeps rows whose stored encrypted form equals
 * the encrypted input. translateWords then follows each match's links into the target language
 * database. A database the installation cannot supply makes the lookup throw, and finding no match
 * gives null.
 */
package com.talsafen.promtservicelib;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;

public class OfflineDictionary2 implements IOfflineDictionary {

    /**
     * Matched entry. Its gender is kept so that translateWords can report the source word's
     * gender.
     */
    private class Word {
        public int id;
        public String word;
        public String transcription;
        public int psp;
        public int gender;
        public boolean useForvo;
        /**
         * Always the language whose database was searched, because the entry rows themselves carry
         * no language column.
         */
        public int lang;

        public Word(int id, String word, String transcription, int psp, int gender, boolean useForvo, int lang) {
            this.id = id;
            this.word = word;
            this.transcription = transcription;
            this.psp = psp;
            this.gender = gender;
            this.useForvo = useForvo;
            this.lang = lang;
        }
    }

    protected OfflineDictionary2Installation installation;
    private Crypter crypter = new Crypter();
    private boolean forvoEnabled = true;

    public OfflineDictionary2(OfflineDictionary2Installation installation) {
        this.installation = installation;
    }

    @Override
    public ArrayList<WordInfo> translate(String word, Direction direction) throws Exception {

        // Lookup compares exact encrypted bytes, so the word must be trimmed and lowercased first.
        word = word.trim().toLowerCase();

        ArrayList<WordInfo> result = null;

        // Negative ids skip the lookup. A srcLang of 0 runs no search in this class either, so
        // translate returns null for it.
        if (direction.srcLang >= 0 && direction.tgtLang >= 0) {

            boolean autoDetect = direction.srcLang == 0;

            ArrayList<Word> words = null;

            if (!autoDetect) {
                words = searchWords(word, direction.srcLang);

                // No match in the source language, so the caller's Direction is swapped in place
                // and the search is retried in the other language's database. The swap stays even
                // if the retry finds nothing.
                if (words == null) {
                    int temp = direction.srcLang;
                    direction.srcLang = direction.tgtLang;
                    direction.tgtLang = temp;

                    words = searchWords(word, direction.srcLang);
                }
            }

            if (words != null) {
                result = translateWords(words, direction.srcLang, direction.tgtLang);
            }
        }

        return result;
    }

    /**
     * Searches only the database for srcLang, so no language condition is needed and every match
     * is tagged with srcLang. Hash collisions are removed by comparing the encrypted form blob
     * with the encrypted input. Returns null when nothing matches, and throws when the database is
     * unavailable.
     */
    private ArrayList<Word> searchWords(String word, Integer srcLang) throws Exception {

        final String select = "SELECT WORD._id, " +
                "WORD.word, WORD.transcription, " +
                "WORD.psp, WORD.gender, " +
                "WORD.forvo, FORM.form FROM FORM, WORD " +
                "WHERE FORM.hash = ? " +
                "AND WORD._id = FORM.word_id;";

        ArrayList<Word> words = null;

        int hash = getHash(word);

        SQLiteDatabase database = installation.getLanguageDB(srcLang);

        if (database == null) {
            throw new Exception("Can not open database");
        }

        Cursor cursor = database.rawQuery(select,
                new String[]{String.valueOf(hash)});

        byte[] ectypedWord = crypter.encrypt(word);

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {

            // Column indexes follow the SELECT order: 0 id, 1 word, 2 transcription, 3 psp, 4
            // gender, 5 forvo, 6 form.
            final byte[] cryptedForm = cursor.getBlob(6);

            if (Arrays.equals(ectypedWord, cryptedForm)) {

                if (words == null) {
                    words = new ArrayList<Word>();
                }

                String transcription = null;

                if (!cursor.isNull(2)) {
                    transcription = crypter.decrypt(cursor.getBlob(2));
                }

                Word matchedWord = new Word(
                        cursor.getInt(0),
                        crypter.decrypt(cursor.getBlob(1)),
                        transcription,
                        cursor.getInt(3),
                        cursor.getInt(4),
                        cursor.getInt(5) == 1,
                        srcLang);

                words.add(matchedWord);
            }

            cursor.moveToNext();
        }

        cursor.close();

        return words;
    }

    /**
     * Translation data sits in three separate databases, so a SQL join across them is not possible
     * here. Instead, the method reads each word's links from the direction database, then fetches
     * each target word and its dictionary label with separate queries, one pair per link. Entries
     * with no translation are dropped, and the result is null when none remain.
     */
    private ArrayList<WordInfo> translateWords(ArrayList<Word> words,
                                               int srcLang,
                                               int tgtLang) throws Exception {

        ArrayList<WordInfo> result = null;

        final String selectTr = "SELECT TRANSLATION.tgt, TRANSLATION.dict " +
                "FROM TRANSLATION " +
                "WHERE TRANSLATION.src = ?;";

        final String selectWord = "SELECT WORD.word, WORD.gender FROM WORD " +
                "WHERE WORD._id = ?;";

        final String selectDict = "SELECT DICTIONARY.en, DICTIONARY.ru " +
                "FROM DICTIONARY " +
                "WHERE DICTIONARY._id = ?;";

        for (Word word : words) {

            WordInfo info = new WordInfo();

            info.putWord(word.word);
            info.putPS(String.valueOf(word.psp));
            info.putOffline(true);
            info.putForvo(forvoEnabled ? word.useForvo : false);
            info.putWordLocale(String.valueOf(srcLang));
            info.putWordTranslateLocale(String.valueOf(tgtLang));

            if (word.transcription != null) {
                info.putTranscription(word.transcription);
            }

            // Gender 0 means none, so no source info is added for it.
            if (word.gender != 0) {
                info.putSrcInfo(getGender(word.gender));
            }

            // All three databases are checked before any query. A missing one aborts the whole
            // call with an exception, discarding entries already translated.
            SQLiteDatabase trDatabase = installation.getDirectionDB(srcLang, tgtLang);

            if (trDatabase == null) {
                throw new Exception("Can not open database");
            }

            SQLiteDatabase wordDatabase = installation.getLanguageDB(tgtLang);

            if (wordDatabase == null) {
                throw new Exception("Can not open database");
            }

            SQLiteDatabase dictDatabase = installation.getDictDB();

            if (dictDatabase == null) {
                throw new Exception("Can not open database");
            }

            // Each link row gives the target word id (column 0) and the dictionary id (column 1).
            Cursor cursorTr = trDatabase.rawQuery(selectTr, new String[]{String.valueOf(word.id)});

            try {
                cursorTr.moveToFirst();

                while (!cursorTr.isAfterLast()) {

                    Cursor cursorWord = null;
                    Cursor cursorDict = null;

                    try {
                        cursorWord = wordDatabase.rawQuery(selectWord,
                                new String[]{String.valueOf(cursorTr.getInt(0))});

                        // A link whose target word is missing from the target database is skipped.
                        // The cursor must be advanced before continue, because continue bypasses
                        // the moveToNext at the end of the loop and the same row would repeat
                        // forever. The finally block still closes cursorWord.
                        if (!cursorWord.moveToFirst()) {
                            cursorTr.moveToNext();
                            continue;
                        }

                        final String trWord = crypter.decrypt(cursorWord.getBlob(0));
                        info.putTranslation(trWord);
                        info.putTrWordGender(trWord, getGender(cursorWord.getInt(1)));

                        // Dictionary id 1 gets no label, and an id without a DICTIONARY row gives
                        // none either.
                        if (cursorTr.getInt(1) != 1) {

                            cursorDict = dictDatabase.rawQuery(selectDict,
                                    new String[]{String.valueOf(cursorTr.getInt(1))});

                            if (cursorDict.moveToFirst()) {
                                // The label column follows the app locale: ru (column 1) for
                                // Russian, en (column 0) for any other locale.
                                int lang = PMTUtils.getLocaleLang();
                                info.putTrWordDict(trWord, cursorDict.getString(lang == Slid.Russian.Id() ? 1 : 0));
                            }
                        }
                    } finally {
                        // Runs even when decryption throws, so no cursor stays open; cursorDict is
                        // still null when no label was looked up.
                        if (cursorWord != null) {
                            cursorWord.close();
                        }
                        if (cursorDict != null) {
                            cursorDict.close();
                        }
                    }

                    cursorTr.moveToNext();
                }
            } finally {
                if (cursorTr != null) {
                    cursorTr.close();
                }
            }

            if (info.getTranslations().size() > 0) {
                if (result == null) {
                    result = new ArrayList<WordInfo>();
                }

                result.add(info);
            }
        }

        return result;
    }

    // h = 34 * h + c for each character
    private static int getHash(String s) {
        // The result is matched against FORM.hash as a decimal string, so changing this formula
        // stops all lookups from matching. For example, "ab" gives 97, then 34 * 97 + 98 = 3396;
        // longer words wrap around through int overflow.
        int h = 0;
        for (int i = 0; i < s.length(); i++) {
            h += (h << 5) + h + s.charAt(i);
        }
        return h;
    }

    /**
     * Code 1 gives m, 2 gives f, 3 gives n and 4 gives pl; 0 and any other code give an empty
     * string.
     */
    private static String getGender(int gender) {

        String result = new String();

        switch (gender) {
            case 0:
                result = "";
                break;
            case 1:
                result = "m";
                break;
            case 2:
                result = "f";
                break;
            case 3:
                result = "n";
                break;
            case 4:
                result = "pl";
                break;
        }

        return result;
    }

    @Override
    public void enableForvo(boolean enable) {
        // Only lookups made after this call see the new setting; WordInfo objects already returned
        // keep their flag.
        forvoEnabled = enable;
    }
}
