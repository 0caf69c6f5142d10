/*
 * Looks up a word in one encrypted SQLite dictionary database and builds WordInfo entries holding
 * its translations. translate normalises the input, then searchWords narrows FORM rows by an
 * integer hash and keeps only rows whose stored encrypted form equals the encrypted input. When
 * the source language is 0, doAutoDetect picks the language from those matches. translateWords
 * then queries the translations of each remaining entry. One Crypter and one database from the
 * installation serve every lookup, and a lookup that finds nothing yields null rather than an
 * empty list.
 */
package com.talsafen.promtservicelib;

import android.database.Cursor;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class OfflineDictionary1 implements IOfflineDictionary {

    /**
     * Candidate entry read by searchWords. The constructor accepts a gender argument but does not
     * store it, so genders are reported only for translated target words.
     */
    private class Word {
        public int id;
        public String word;
        public String transcription;
        /**
         * Raw WORD.psp value, later handed to WordInfo.putPS as its decimal string.
         */
        public int psp;
        /**
         * True only when the WORD.forvo column equals 1.
         */
        public boolean useForvo;
        /**
         * WORD.lang_id of the entry, which doAutoDetect uses to choose and filter the source
         * language.
         */
        public int lang;

        public Word(int id, String word, String transcription, int psp, int gender, boolean useForvo, int lang) {
            this.id = id;
            this.word = word;
            this.transcription = transcription;
            this.psp = psp;
            this.useForvo = useForvo;
            this.lang = lang;
        }
    }

    /**
     * Encrypts and decrypts UTF-8 text with AES in CFB8 mode without padding, so the ciphertext is
     * exactly as long as the text. Every call re-initialises the cipher with the same key and IV,
     * so equal strings always give equal bytes. searchWords relies on this to match an input word
     * against stored encrypted forms.
     */
    class Crypter {
        byte[] key = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        private SecretKeySpec keys;
        private Cipher cipher;
        private byte[] iv = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};

        public Crypter() {
            try {
                keys = new SecretKeySpec(key, "AES");
                cipher = Cipher.getInstance("AES/CFB8/NoPadding");
            } catch (Exception e) {

            }
        }

        public String decrypt(byte[] data) throws UnsupportedEncodingException,
                InvalidAlgorithmParameterException, InvalidKeyException,
                BadPaddingException, IllegalBlockSizeException {
            // Re-initialising before each call resets the CFB state to the IV, so each blob is
            // decrypted on its own from its first byte.
            cipher.init(Cipher.DECRYPT_MODE, keys, new IvParameterSpec(iv));
            return new String(cipher.doFinal(data), "UTF8");
        }

        public byte[] encrypt(String str)
                throws UnsupportedEncodingException,
                InvalidAlgorithmParameterException, InvalidKeyException,
                BadPaddingException, IllegalBlockSizeException {
            cipher.init(Cipher.ENCRYPT_MODE, keys,
                    new IvParameterSpec(iv));
            // The result is compared byte for byte with FORM.form, so the charset and the IV must
            // stay identical to those used in decrypt.
            return cipher.doFinal(str.getBytes("UTF8"));
        }
    }

    /**
     * Supplies the single database connection that every query in this class goes through.
     */
    private OfflineDictionary1Installation installation;
    private Crypter crypter = new Crypter();
    /**
     * Applied in translateWords; when false, every WordInfo reports the forvo flag as false.
     */
    private boolean forvoEnabled = true;

    public OfflineDictionary1(OfflineDictionary1Installation installation) {
        this.installation = installation;
    }

    @Override
    public ArrayList<WordInfo> translate(String word, Direction direction)
            throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException {

        // Lookup compares exact encrypted bytes, so case or surrounding spaces would otherwise
        // prevent a match; for example, " Cat " is searched as "cat".
        word = word.trim().toLowerCase();

        ArrayList<WordInfo> result = null;

        // A negative id on either side skips the search entirely, and null is returned.
        if (direction.srcLang >= 0 && direction.tgtLang >= 0) {

            // When srcLang is 0 the search runs across all languages and the source is detected.
            boolean autoDetect = direction.srcLang == 0;

            ArrayList<Word> words = null;

            if (!autoDetect) {
                words = searchWords(word, direction.srcLang);

                // No entry exists in the requested source language, so the caller's Direction is
                // swapped in place and the word is retried as the other language. The swap stays
                // in the caller's object even when the retry also finds nothing.
                if (words == null) {
                    int temp = direction.srcLang;
                    direction.srcLang = direction.tgtLang;
                    direction.tgtLang = temp;
                    words = searchWords(word, direction.srcLang);
                }
            } else {
                words = searchWords(word);

                // doAutoDetect runs only when there are matches, so srcLang stays 0 when nothing
                // is found.
                if (words != null) {
                    doAutoDetect(words, direction);
                }
            }

            if (words != null) {
                // Receives the possibly swapped or detected languages, which are also written into
                // each WordInfo.
                result = translateWords(words, direction.srcLang, direction.tgtLang);
            }
        }

        return result;
    }

    /**
     * Finds entries of one language whose forms match the word. The hash only narrows rows in SQL;
     * hash collisions are removed by comparing the encrypted form blob with the encrypted input
     * byte for byte. Returns null, not an empty list, when no row matches, and translate treats
     * that as not found.
     */
    private ArrayList<Word> searchWords(String word, Integer srcLang)
            throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException {

        final String select = "SELECT WORD._id, " +
                "WORD.word, WORD.transcription, " +
                "WORD.psp, WORD.gender, " +
                "WORD.forvo, WORD.lang_id, " +
                "FORM.form FROM FORM, WORD " +
                "WHERE FORM.hash = ? " +
                "AND WORD.lang_id = ? " +
                "AND WORD._id = FORM.word_id;";

        ArrayList<Word> words = null;

        int hash = getHash(word);

        Cursor cursor = installation.getDatabase().rawQuery(select,
                new String[]{String.valueOf(hash), String.valueOf(srcLang)});

        // Encrypted once outside the loop, because every row is compared with the same bytes.
        byte[] ectypedWord = crypter.encrypt(word);

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {

            // Column indexes follow the SELECT order: 0 id, 1 word, 2 transcription, 3 psp, 4
            // gender, 5 forvo, 6 lang_id, 7 form.
            final byte[] cryptedForm = cursor.getBlob(7);

            if (Arrays.equals(ectypedWord, cryptedForm)) {

                if (words == null) {
                    words = new ArrayList<Word>();
                }

                String transcription = null;

                // Transcription is optional. A NULL column leaves it null, and translateWords then
                // leaves it out of the WordInfo.
                if (!cursor.isNull(2)) {
                    transcription = crypter.decrypt(cursor.getBlob(2));
                }

                // Only the headword and the transcription are decrypted; the numeric columns are
                // read as they are stored.
                Word matchedWord = new Word(
                        cursor.getInt(0),
                        crypter.decrypt(cursor.getBlob(1)),
                        transcription,
                        cursor.getInt(3),
                        cursor.getInt(4),
                        cursor.getInt(5) == 1,
                        cursor.getInt(6));

                words.add(matchedWord);
            }

            cursor.moveToNext();
        }

        cursor.close();

        return words;
    }

    /**
     * Same matching as the language-filtered search, but over every language, so the list can mix
     * several lang_id values. translate calls it only for auto-detection, which then filters the
     * list by language.
     */
    private ArrayList<Word> searchWords(String word)
            throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException {

        final String select = "SELECT WORD._id, " +
                "WORD.word, WORD.transcription, " +
                "WORD.psp, WORD.gender, " +
                "WORD.forvo, WORD.lang_id, " +
                "FORM.form FROM FORM, WORD " +
                "WHERE FORM.hash = ? " +
                "AND WORD._id = FORM.word_id;";

        ArrayList<Word> words = null;

        int hash = getHash(word);

        Cursor cursor = installation.getDatabase().rawQuery(select,
                new String[]{String.valueOf(hash)});

        byte[] ectypedWord = crypter.encrypt(word);

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {

            final byte[] cryptedForm = cursor.getBlob(7);

            if (Arrays.equals(ectypedWord, cryptedForm)) {

                if (words == null) {
                    words = new ArrayList<Word>();
                }

                String transcription = null;

                if (!cursor.isNull(2)) {
                    transcription = crypter.decrypt(cursor.getBlob(2));
                }

                Word decrptedWord = new Word(
                        cursor.getInt(0),
                        crypter.decrypt(cursor.getBlob(1)),
                        transcription,
                        cursor.getInt(3),
                        cursor.getInt(4),
                        cursor.getInt(5) == 1,
                        cursor.getInt(6));

                words.add(decrptedWord);
            }

            cursor.moveToNext();
        }

        cursor.close();

        return words;
    }

    /**
     * Chooses the source language from the matches and removes entries of other languages,
     * changing both the Direction and the list in place. English wins as soon as any entry has it.
     * Otherwise the first entry's language is taken, and a later entry replaces it only while it
     * equals the target. For entries German then French with target German, srcLang becomes
     * German, then French, and the German entry is dropped.
     */
    private void doAutoDetect(ArrayList<Word> words, Direction direction) {
        for (Word word : words) {
            if (word.lang == Slid.English.Id()) {
                direction.srcLang = Slid.English.Id();
                break;
            } else {
                if (direction.srcLang == 0)
                    direction.srcLang = word.lang;
                else if (direction.srcLang == direction.tgtLang)
                    direction.srcLang = word.lang;
            }
        }

        // Source and target can still coincide here. The target then becomes English when it was
        // Russian and Russian otherwise; for example, an English word with target English ends as
        // English to Russian.
        if (direction.srcLang == direction.tgtLang) {
            direction.tgtLang = direction.tgtLang == Slid.Russian.Id()
                    ? Slid.English.Id() : Slid.Russian.Id();
        }

        // An explicit Iterator lets entries be removed during the loop without a
        // ConcurrentModificationException.
        for (Iterator<Word> i = words.iterator(); i.hasNext(); ) {
            Word w = i.next();
            if (direction.srcLang != w.lang) {
                i.remove();
            }
        }
    }

    /**
     * Builds one WordInfo per entry with its translations into tgtLang, running one joined query
     * per entry. Entries without any translation are dropped, and the method returns null when no
     * entry has one.
     */
    private ArrayList<WordInfo> translateWords(ArrayList<Word> words,
                                               int srcLang,
                                               int tgtLang)
            throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException {

        ArrayList<WordInfo> result = null;

        final String select = "SELECT WORD.word, " +
                "WORD.gender, DICTIONARY.en, " +
                "DICTIONARY.ru, DICTIONARY._id FROM TRANSLATION, WORD, DICTIONARY " +
                "WHERE TRANSLATION.src = ? " +
                "AND WORD._id = TRANSLATION.tgt " +
                "AND WORD.lang_id = ? " +
                "AND DICTIONARY._id = TRANSLATION.dict;";

        for (Word word : words) {

            WordInfo info = new WordInfo();

            info.putWord(word.word);
            info.putPS(String.valueOf(word.psp));
            info.putOffline(true);
            info.putForvo(forvoEnabled ? word.useForvo : false);
            // Languages are stored as decimal strings of their numeric ids.
            info.putWordLocale(String.valueOf(srcLang));
            info.putWordTranslateLocale(String.valueOf(tgtLang));

            if (word.transcription != null) {
                info.putTranscription(word.transcription);
            }

            Cursor cursor = installation.getDatabase().rawQuery(select,
                    new String[]{String.valueOf(word.id), String.valueOf(tgtLang)});

            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {

                // Only the translated word is encrypted; the dictionary labels are read as plain
                // text.
                final String trWord = crypter.decrypt(cursor.getBlob(0));

                info.putTranslation(trWord);
                // Gender codes outside 0 to 4 map to an empty string.
                info.putTrWordGender(trWord, getGender(cursor.getInt(1)));

                // dictionary with _id 1 gets no dictionary label
                if (cursor.getInt(4) != 1) {
                    // The label column follows the app locale: a Russian locale reads
                    // DICTIONARY.ru (column 3), and any other locale reads DICTIONARY.en (column
                    // 2).
                    int lang = PMTUtils.getLocaleLang();
                    info.putTrWordDict(trWord, cursor.getString(lang == Slid.Russian.Id() ? 3 : 2));
                }

                cursor.moveToNext();
            }

            cursor.close();

            // Entries whose query returned no rows are left out, so every returned WordInfo has at
            // least one translation.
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
        // The result is compared with FORM.hash as a decimal string, so changing this formula
        // stops every lookup from matching. For "ab", h is 97 after 'a' and 34 * 97 + 98 = 3396
        // after 'b'; longer words overflow and wrap as Java int arithmetic.
        int h = 0;
        for (int i = 0; i < s.length(); i++) {
            h += (h << 5) + h + s.charAt(i);
        }
        return h;
    }

    /**
     * Maps a stored gender code to a short label: 1 gives m, 2 gives f, 3 gives n and 4 gives pl.
     * Code 0 and any unlisted code give an empty string.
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
        // Only lookups made after this call see the new setting; WordInfo objects already built
        // keep their flag.
        forvoEnabled = enable;
    }
}
