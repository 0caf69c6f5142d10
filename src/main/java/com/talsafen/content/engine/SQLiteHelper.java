/*
 * Stores three kinds of content metadata in a local SQLite database and keeps one dictionary
 * version and URL pair in shared preferences. Each record type has a plain holder class. A write
 * method turns a holder into ContentValues, passing most string fields through the shared Crypter
 * so they are stored as BLOBs, and hands them to a transactional insert. The matching read method
 * queries the whole table and decrypts each row into a new holder. The constructor opens the
 * database and creates the Crypter, so reads and writes depend on that open having succeeded;
 * close() clears both, and eraseAllTables() empties all three tables without dropping them.
 */
package com.talsafen.content.engine;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.talsafen.promtservicelib.Crypter;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * Extends SQLiteOpenHelper so the framework runs onCreate or onUpgrade while the constructor opens
 * the database; every later query goes through the single connection kept in mDataBase.
 */
class SQLiteHelper extends SQLiteOpenHelper
{
	/**
	 * Row holder for the langpacks table. Its string defaults are the four-character text "null"
	 * rather than Java null, so an unset field still gives encrypt a real string. The boolean
	 * fields are stored as INT 1 or 0.
	 */
	public static class CVLangPackInfo
	{
		/**
		 * Kept as a String here, while the phrasebooks table stores its state as a plain INT;
		 * writeLangPackInfo encrypts it joined to code.
		 */
		String state = "0";
		String	purchase_id		= "null";
		String	code			= "null";
		boolean	is_cross		= false;
		String  descr			= "null";
		String  price			= "null";
		int     pb_state        = 0;
		float	pb_size			= 0.0f;
		float	pb_zip_size		= 0.0f;
		boolean pb_new			= false;
		int     ed_state        = 0;
		float	ed_size			= 0.0f;
		float	ed_zip_size		= 0.0f;
		boolean ed_new			= false;
		int     ocr1_state      = 0;
		float	ocr1_size		= 0.0f;
		float	ocr1_zip_size	= 0.0f;
		boolean ocr1_new		= false;
		int     ocr2_state      = 0;
		float	ocr2_size		= 0.0f;
		float	ocr2_zip_size	= 0.0f;
		boolean ocr2_new		= false;
		String  flag_img_url    = "null";
		String  reserved		= "null";            // Reserved field
	}

	/**
	 * Row holder for the offlinedirs table; its code field maps to the dir_code column, not code.
	 * lp_id and pb_id are longs, and their INT columns hold 64-bit integers in SQLite.
	 */
	public static class CVOfflineDirInfo
	{
		boolean is_int	    = false;
		String  version     = "null";
		String	code		= "null";
		String	src			= "null";
		String	tgt			= "null";
		String	url			= "null";
		float	size	    = 0.0f;
		long	zip_size    = 0;
		long    lp_id       = 0;
		long    pb_id       = 0;
		boolean has_dict    = false;
		String  reserved	= "null";            // Reserved field
	}

	/**
	 * Used both for phrasebooks rows and for the dictionary preference pair, which uses only
	 * version and url.
	 */
	public static class CVExtContentInfo
	{
		int		state		= 0;
		String	version		= "null";
		String	src			= "null";
		String	tgt			= "null";
		String	url			= "null";
		String  reserved	= "null";            // Reserved field
	}

// LANG_PACK_TABLE
	public static final String COLUMN_STATE         = "state";     // State
	/**
	 * Used by langpacks only; offlinedirs keeps its direction code in dir_code instead.
	 */
	public static final String COLUMN_CODE          = "code";      // Dir code
	public static final String COLUMN_IS_CROSS      = "is_cross";  // Is cross
	public static final String COLUMN_PURCHASE_ID   = "purchase_id"; // Purchase id
	public static final String COLUMN_DESCRIPTION   = "descr";       // Description
	public static final String COLUMN_PRICE         = "price";
	public static final String COLUMN_PB_STATE      = "pb_state";
	public static final String COLUMN_PB_SIZE       = "pb_size";
	public static final String COLUMN_PB_ZIP_SIZE   = "pb_zip_size";
	public static final String COLUMN_PB_NEW        = "pb_new";
	public static final String COLUMN_ED_STATE      = "ed_state";
	public static final String COLUMN_ED_SIZE       = "ed_size";
	public static final String COLUMN_ED_ZIP_SIZE   = "ed_zip_size";
	public static final String COLUMN_ED_NEW        = "ed_new";
	public static final String COLUMN_OCR1_STATE    = "ocr1_state";
	public static final String COLUMN_OCR1_SIZE     = "ocr1_size";
	public static final String COLUMN_OCR1_ZIP_SIZE = "ocr1_zip_size";
	public static final String COLUMN_OCR1_NEW      = "ocr1_new";
	public static final String COLUMN_OCR2_STATE    = "ocr2_state";
	public static final String COLUMN_OCR2_SIZE     = "ocr2_size";
	public static final String COLUMN_OCR2_ZIP_SIZE = "ocr2_zip_size";
	public static final String COLUMN_OCR2_NEW      = "ocr2_new";
	public static final String COLUMN_FLAG_IMG_URL  = "flag_img_url"; // Flag image
	// Common ---------------------------------------------------------------
	public static final String COLUMN_RESERVED      = "reserved";  // Reserved field

// OFFLINE_DIR_TABLE
	public static final String COLUMN_VERSION       = "version";   // Version
	public static final String COLUMN_DIR_CODE      = "dir_code";  // Dir code
	public static final String COLUMN_SRC           = "src";       // Source language
	public static final String COLUMN_TGT           = "tgt";       // Target language
	public static final String COLUMN_URL           = "url";       // Items url
	public static final String COLUMN_SIZE          = "size";      // Size
	/**
	 * Declared as LONG, which contains no "INT", so SQLite gives it NUMERIC affinity; whole
	 * numbers still come back intact through getLong.
	 */
	public static final String COLUMN_ZIP_SIZE      = "zip_size";
	public static final String COLUMN_ID_LANG_PACK  = "id_lp";
	public static final String COLUMN_ID_PHRASEBOOK = "id_pb";
	// Common ---------------------------------------------------------------
	public static final String COLUMN_TITLE         = "title";     // Title
	public static final String COLUMN_HAS_DICTIONARY = "has_dict";
	public static final String COLUMN_IS_INTERNAL   = "is_int";

	/**
	 * Equals the value SQLiteDatabase.insert reports on failure; the write methods return it both
	 * when building the values throws and when the insert fails.
	 */
	public static final int ERROR_INDEX = -1;

	private static final String LOG_TAG = SQLiteHelper.class.getName();
	private static void log(String message)
	{
	}
	/**
	 * Appends the exception text, or a marker when it is null, and passes the line on to the
	 * one-argument log.
	 */
	private static void log(String message, Exception ex)
	{
		if (ex != null)
			log(message + ": " + ex.toString());
		else
			log(message + ": Exception = null");
	}

	private static final String LANG_PACK_TABLE = "langpacks";
	private static final String PHRASEBOOK_TABLE    = "phrasebooks";
	private static final String OFFLINE_DIR_TABLE   = "offlinedirs";
	/**
	 * A table name goes between these two pieces and column definitions follow, so every table
	 * starts with an autoincrementing _id column.
	 */
	private static final String SQL_CREATE_TABLE1   = "CREATE TABLE IF NOT EXISTS ";
	private static final String SQL_CREATE_TABLE2   = " ( _id integer primary key autoincrement, ";
	private static final String SQL_DROP_TABLE      = "DROP TABLE IF EXISTS ";

	/**
	 * Static, so one Crypter is shared by every instance: close() on any helper clears it for all,
	 * and a constructor recreates it only if its own open succeeded.
	 */
	private static Crypter crypter = null;
	/**
	 * The one connection used by all queries; it stays null when both open attempts fail.
	 */
	private SQLiteDatabase mDataBase = null;

// INSTRUMENT *****************************************************************
	public SQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
	{
		// The super constructor only records these parameters; the file is opened below, and that
		// open runs onCreate for a new file or onUpgrade when the version rises.
		super(context, name, factory, version);
		log("SQLiteHelper()");
		try
		{
			mDataBase = getWritableDatabase();
		}
		catch (SQLiteException e)
		{
			log("getWritableDatabase()", e);
			// Falls back to a read-only connection; writes through it then fail inside insert and
			// come back as ERROR_INDEX.
			try
			{
				mDataBase = getReadableDatabase();
			}
			catch (Exception e1)
			{
				log("getReadableDatabase()", e1);
			}
		}
		// If neither open worked, mDataBase stays null, isOpen() is false, no Crypter is made, and
		// the write methods end in their catch with ERROR_INDEX.
		if (isOpen() && crypter == null) crypter = new Crypter();
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		log("onCreate()");
		// Each statement uses IF NOT EXISTS, so a rerun creates only missing tables; an exception
		// skips the remaining statements and is only logged.
		try
		{
			db.execSQL(sqlCreateTableLanguagePack());
			db.execSQL(sqlCreateTableOfflineDirection());
			db.execSQL(sqlCreateTablePhrasebook());
		}
		catch (Exception e)
		{
			log("onCreate()", e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		log("onUpgrade(" + oldVersion + " => " + newVersion + ")");
		// On an upgrade all three tables are dropped, so every stored row is lost, and onCreate
		// then rebuilds the empty schema.
		db.execSQL(SQL_DROP_TABLE.concat(PHRASEBOOK_TABLE).concat(";"));
		db.execSQL(SQL_DROP_TABLE.concat(OFFLINE_DIR_TABLE).concat(";"));
		db.execSQL(SQL_DROP_TABLE.concat(LANG_PACK_TABLE).concat(";"));
		onCreate(db);
	}

	@Override
	public synchronized void close()
	{
		// Closes through the framework first, then the kept reference if it is still open;
		// afterwards isOpen() is false and the static crypter stays null until another helper is
		// constructed.
		super.close();
		log("close()");
		if (mDataBase != null && mDataBase.isOpen()) mDataBase.close();
		mDataBase = null;
		crypter = null;
	}

	public boolean isOpen()
	{
		// False when the constructor could not open any connection, or after close().
		return (mDataBase != null) ? mDataBase.isOpen() : false;
	}

// LANG_PACK_TABLE (Language Pack) ********************************************
	private String sqlCreateTableLanguagePack()
	{
		log("sqlCreateTableLanguagePack()");
		// Encrypted strings go into BLOB columns, states and 1/0 flags into INT, and sizes into
		// FLOAT. reserved is the last column and closes the statement, so a new column has to go
		// before it with its own trailing ", ".
		return
// TABLE BEGIN ------------------------------------------------------------
						SQL_CREATE_TABLE1.concat(LANG_PACK_TABLE).concat(SQL_CREATE_TABLE2) +

// COLUMN_STATE -----------------------------------------------------------
						COLUMN_STATE    .concat(" BLOB")   .concat(", ")    +
						COLUMN_CODE     .concat(" BLOB")   .concat(", ")    +
						COLUMN_IS_CROSS .concat(" INT")    .concat(", ")    +
						COLUMN_PURCHASE_ID.concat(" BLOB") .concat(", ")    +
						COLUMN_DESCRIPTION.concat(" BLOB") .concat(", ")    +
						COLUMN_PRICE.concat(" BLOB")       .concat(", ")    +
						COLUMN_PB_STATE.concat(" INT")     .concat(", ")    +
						COLUMN_PB_SIZE.concat(" FLOAT")    .concat(", ")    +
						COLUMN_PB_ZIP_SIZE.concat(" FLOAT").concat(", ")    +
						COLUMN_PB_NEW.concat(" INT")	    .concat(", ")    +
						COLUMN_ED_STATE.concat(" INT")     .concat(", ")    +
						COLUMN_ED_SIZE.concat(" FLOAT")    .concat(", ")    +
						COLUMN_ED_ZIP_SIZE.concat(" FLOAT").concat(", ")    +
						COLUMN_ED_NEW.concat(" INT")	    .concat(", ")    +
						COLUMN_OCR1_STATE.concat(" INT")   .concat(", ")    +
						COLUMN_OCR1_SIZE.concat(" FLOAT")  .concat(", ")    +
						COLUMN_OCR1_ZIP_SIZE.concat(" FLOAT").concat(", ")  +
						COLUMN_OCR1_NEW.concat(" INT")     .concat(", ")    +
						COLUMN_OCR2_STATE.concat(" INT")   .concat(", ")    +
						COLUMN_OCR2_SIZE.concat(" FLOAT")  .concat(", ")    +
						COLUMN_OCR2_ZIP_SIZE.concat(" FLOAT").concat(", ")  +
						COLUMN_OCR2_NEW.concat(" INT")     .concat(", ")    +
						COLUMN_FLAG_IMG_URL.concat(" BLOB").concat(", ")    +
// Common -----------------------------------------------------------------
						COLUMN_RESERVED +
						" TEXT);";
// TABLE END --------------------------------------------------------------
	}

	@SuppressWarnings("all")
	public long writeLangPackInfo(CVLangPackInfo info)
	{
		log("writeLangPackInfo()");
		try
		{
			// Worked example: code "ab" with state "3" is encrypted as the text "ab3", and
			// readLangPackInfo drops the first 2 characters of the decrypted value to get "3"
			// again.
			ContentValues cv = new ContentValues();
			// The state is stored prefixed with the code; readLangPackInfo() strips it again
			cv.put(COLUMN_STATE, crypter.encrypt(info.code.concat(info.state)));
			cv.put(COLUMN_CODE, crypter.encrypt(info.code));
			// Each boolean is written as 1 or 0, and the reader treats only 1 as true.
			cv.put(COLUMN_IS_CROSS, (info.is_cross) ? 1 : 0);
			cv.put(COLUMN_PURCHASE_ID, crypter.encrypt(info.purchase_id));
			cv.put(COLUMN_DESCRIPTION, crypter.encrypt(info.descr));
			cv.put(COLUMN_PRICE,  crypter.encrypt(info.price));
			cv.put(COLUMN_PB_STATE, info.pb_state);
			cv.put(COLUMN_PB_SIZE, info.pb_size);
			cv.put(COLUMN_PB_ZIP_SIZE, info.pb_zip_size);
			cv.put(COLUMN_PB_NEW, (info.pb_new) ? 1 : 0);
			cv.put(COLUMN_ED_STATE, info.ed_state);
			cv.put(COLUMN_ED_SIZE, info.ed_size);
			cv.put(COLUMN_ED_ZIP_SIZE, info.ed_zip_size);
			cv.put(COLUMN_ED_NEW, (info.ed_new) ? 1 : 0);
			cv.put(COLUMN_OCR1_STATE, info.ocr1_state);
			cv.put(COLUMN_OCR1_SIZE, info.ocr1_size);
			cv.put(COLUMN_OCR1_ZIP_SIZE, info.ocr1_zip_size);
			cv.put(COLUMN_OCR1_NEW, (info.ocr1_new) ? 1 : 0);
			cv.put(COLUMN_OCR2_STATE, info.ocr2_state);
			cv.put(COLUMN_OCR2_SIZE, info.ocr2_size);
			cv.put(COLUMN_OCR2_ZIP_SIZE, info.ocr2_zip_size);
			cv.put(COLUMN_OCR2_NEW, (info.ocr2_new) ? 1 : 0);
			cv.put(COLUMN_FLAG_IMG_URL, crypter.encrypt(info.flag_img_url));
			// The only text field in this row written without encryption.
			cv.put(COLUMN_RESERVED, info.reserved);
			return insert(LANG_PACK_TABLE, cv);
		}
		catch (Exception e)
		{
			log("writeLangPackInfo()", e);
			// Reached by any exception above, including a missing crypter or a null code in the
			// concat.
			return ERROR_INDEX;
		}
	}

	@SuppressWarnings("all")
	public List<CVLangPackInfo> readLangPackInfo() throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException
	{
		log("readLangPackInfo()");
		List<CVLangPackInfo> list = null;
		// Fetches every column of every row in no defined order; if mDataBase is null this throws
		// before the try, so no cursor is left open.
		Cursor cursor = mDataBase.query(LANG_PACK_TABLE, null, null, null, null, null, null);
		try
		{
		// An empty table leaves list null, so callers receive null rather than an empty list.
		if ((cursor != null) && (cursor.getCount() > 0))
		{
			list = new ArrayList<CVLangPackInfo>();
			CVLangPackInfo info;
			String state;
			while (cursor.moveToNext())
			{
				info = new CVLangPackInfo();
				// code is decrypted first because its length is needed to strip the prefix from
				// the stored state.
				info.code = crypter.decrypt(cursor.getBlob(cursor.getColumnIndex(COLUMN_CODE)));
				state     = crypter.decrypt(cursor.getBlob(cursor.getColumnIndex(COLUMN_STATE)));
				info.is_cross = cursor.getInt(cursor.getColumnIndex(COLUMN_IS_CROSS)) == 1;
				// substring throws when the decrypted state is shorter than code; that exception
				// and any decryption exception reach the caller once the finally block has run.
				info.state = state.substring(info.code.length());
				info.purchase_id = crypter.decrypt(cursor.getBlob(cursor.getColumnIndex(COLUMN_PURCHASE_ID)));
				info.descr  = crypter.decrypt(cursor.getBlob(cursor.getColumnIndex(COLUMN_DESCRIPTION)));
				info.price  = crypter.decrypt(cursor.getBlob(cursor.getColumnIndex(COLUMN_PRICE)));
				info.pb_state = cursor.getInt(cursor.getColumnIndex(COLUMN_PB_STATE));
				info.pb_size = cursor.getFloat(cursor.getColumnIndex(COLUMN_PB_SIZE));
				info.pb_zip_size = cursor.getFloat(cursor.getColumnIndex(COLUMN_PB_ZIP_SIZE));
				info.pb_new = cursor.getInt(cursor.getColumnIndex(COLUMN_PB_NEW)) == 1;
				info.ed_state = cursor.getInt(cursor.getColumnIndex(COLUMN_ED_STATE));
				info.ed_size = cursor.getFloat(cursor.getColumnIndex(COLUMN_ED_SIZE));
				info.ed_zip_size = cursor.getFloat(cursor.getColumnIndex(COLUMN_ED_ZIP_SIZE));
				info.ed_new = cursor.getInt(cursor.getColumnIndex(COLUMN_ED_NEW)) == 1;
				info.ocr1_state = cursor.getInt(cursor.getColumnIndex(COLUMN_OCR1_STATE));
				info.ocr1_size = cursor.getFloat(cursor.getColumnIndex(COLUMN_OCR1_SIZE));
				info.ocr1_zip_size = cursor.getFloat(cursor.getColumnIndex(COLUMN_OCR1_ZIP_SIZE));
				info.ocr1_new = cursor.getInt(cursor.getColumnIndex(COLUMN_OCR1_NEW)) == 1;
				info.ocr2_state = cursor.getInt(cursor.getColumnIndex(COLUMN_OCR2_STATE));
				info.ocr2_size = cursor.getFloat(cursor.getColumnIndex(COLUMN_OCR2_SIZE));
				info.ocr2_zip_size = cursor.getFloat(cursor.getColumnIndex(COLUMN_OCR2_ZIP_SIZE));
				info.ocr2_new = cursor.getInt(cursor.getColumnIndex(COLUMN_OCR2_NEW)) == 1;
				info.flag_img_url = crypter.decrypt(cursor.getBlob(cursor.getColumnIndex(COLUMN_FLAG_IMG_URL)));
				// Read as plain text because reserved is never encrypted.
				info.reserved = cursor.getString(cursor.getColumnIndex(COLUMN_RESERVED));
				list.add(info);
			}
		}
		}
		finally
		{
			// The cursor is closed on every path, including an empty table or a failed decryption.
			if (cursor != null) cursor.close();
		}
		return list;
	}

// OFFLINE_DIR_TABLE (Offline Directions) *************************************
	private String sqlCreateTableOfflineDirection()
	{
		log("sqlCreateTableOfflineDirection()");
		// Follows the same layout rules as langpacks: BLOB for encrypted strings, INT for ids and
		// 1/0 flags, and reserved last.
		return
// TABLE BEGIN ------------------------------------------------------------
						SQL_CREATE_TABLE1.concat(OFFLINE_DIR_TABLE).concat(SQL_CREATE_TABLE2) +

// COLUMN_VERSION ---------------------------------------------------------
						COLUMN_VERSION.concat(" BLOB")   .concat(", ") +

// COLUMN_CODE (direction code) -------------------------------------------
						COLUMN_DIR_CODE.concat(" BLOB")   .concat(", ") +

// COLUMN_SRC -------------------------------------------------------------
						COLUMN_SRC    .concat(" BLOB")   .concat(", ") +

// COLUMN_TGT -------------------------------------------------------------
						COLUMN_TGT    .concat(" BLOB")   .concat(", ") +

// COLUMN_URL -------------------------------------------------------------
						COLUMN_URL    .concat(" BLOB")   .concat(", ") +

// COLUMN_SIZE ------------------------------------------------------------
						COLUMN_SIZE    .concat(" FLOAT") .concat(", ") +

// COLUMN_ZIP_SIZE --------------------------------------------------------
						COLUMN_ZIP_SIZE   .concat(" LONG") .concat(", ") +

// COLUMN_ID_LANG_PACK ----------------------------------------------------
						COLUMN_ID_LANG_PACK.concat(" INT")    .concat(", ") +

// COLUMN_ID_PHRASEBOOK ---------------------------------------------------
						COLUMN_ID_PHRASEBOOK.concat(" INT")   .concat(", ") +

// COLUMN_HAS_DICTIONARY --------------------------------------------------
						COLUMN_HAS_DICTIONARY.concat(" INT")   .concat(", ") +

// COLUMN_IS_INTERNAL -----------------------------------------------------
						COLUMN_IS_INTERNAL.concat(" INT")   .concat(", ") +

// Common -----------------------------------------------------------------
						COLUMN_RESERVED +
						" TEXT);";
// TABLE END --------------------------------------------------------------
	}

	@SuppressWarnings("all")
	public long writeOfflineDirInfo(CVOfflineDirInfo info)
	{
		try
		{
			ContentValues cv = new ContentValues();
			// Each of the five strings is encrypted on its own; unlike langpacks, no field is
			// joined to another first.
			cv.put(COLUMN_VERSION, crypter.encrypt(info.version));
			cv.put(COLUMN_DIR_CODE, crypter.encrypt(info.code));
			cv.put(COLUMN_SRC, crypter.encrypt(info.src));
			cv.put(COLUMN_TGT, crypter.encrypt(info.tgt));
			cv.put(COLUMN_URL, crypter.encrypt(info.url));
			cv.put(COLUMN_SIZE, info.size);
			// zip_size is a long, so ContentValues keeps its full 64-bit value.
			cv.put(COLUMN_ZIP_SIZE, info.zip_size);
			cv.put(COLUMN_ID_LANG_PACK, info.lp_id);
			cv.put(COLUMN_ID_PHRASEBOOK, info.pb_id);
			cv.put(COLUMN_HAS_DICTIONARY, (info.has_dict) ? 1 : 0);
			cv.put(COLUMN_IS_INTERNAL, (info.is_int) ? 1 : 0);
			cv.put(COLUMN_RESERVED, info.reserved);
			return insert(OFFLINE_DIR_TABLE, cv);
		}
		catch (Exception e)
		{
			log("writeOfflineDirInfo()", e);
			return ERROR_INDEX;
		}
	}

	@SuppressWarnings("all")
	public List<CVOfflineDirInfo> readOfflineDirInfo() throws BadPaddingException, InvalidAlgorithmParameterException, InvalidKeyException, UnsupportedEncodingException, IllegalBlockSizeException
	{
		List<CVOfflineDirInfo> list = null;
		// Works like readLangPackInfo: null for an empty table, and decryption exceptions pass to
		// the caller after the cursor closes.
		Cursor cursor = mDataBase.query(OFFLINE_DIR_TABLE, null, null, null, null, null, null);
		try
		{
		if ((cursor != null) && (cursor.getCount() > 0))
		{
			list = new ArrayList<CVOfflineDirInfo>();
			CVOfflineDirInfo info;
			while (cursor.moveToNext())
			{
				info = new CVOfflineDirInfo();
				info.version = crypter.decrypt(cursor.getBlob(cursor.getColumnIndex(COLUMN_VERSION)));
				info.code    = crypter.decrypt(cursor.getBlob(cursor.getColumnIndex(COLUMN_DIR_CODE)));
				info.src     = crypter.decrypt(cursor.getBlob(cursor.getColumnIndex(COLUMN_SRC)));
				info.tgt     = crypter.decrypt(cursor.getBlob(cursor.getColumnIndex(COLUMN_TGT)));
				info.url     = crypter.decrypt(cursor.getBlob(cursor.getColumnIndex(COLUMN_URL)));
				info.size    = cursor.getFloat(cursor.getColumnIndex(COLUMN_SIZE));
				// Read with getLong to match the long fields of the holder.
				info.zip_size= cursor.getLong(cursor.getColumnIndex(COLUMN_ZIP_SIZE));
				info.lp_id   = cursor.getLong(cursor.getColumnIndex(COLUMN_ID_LANG_PACK));
				info.pb_id   = cursor.getLong(cursor.getColumnIndex(COLUMN_ID_PHRASEBOOK));
				info.has_dict=(cursor.getInt(cursor.getColumnIndex(COLUMN_HAS_DICTIONARY)) == 1);
				info.is_int  =(cursor.getInt(cursor.getColumnIndex(COLUMN_IS_INTERNAL)) == 1);
				info.reserved= cursor.getString(cursor.getColumnIndex(COLUMN_RESERVED));
				list.add(info);
			}
		}
		}
		finally
		{
			if (cursor != null) cursor.close();
		}
		return list;
	}

// PHRASEBOOK_TABLE (Phrasebook Content) **************************************
	private String sqlCreateTablePhrasebook()
	{
		log("sqlCreateTablePhrasebook()");
		// Here state is a plain INT column; only version, src, tgt and url are encrypted.
		return
// TABLE BEGIN ------------------------------------------------------------
						SQL_CREATE_TABLE1.concat(PHRASEBOOK_TABLE).concat(SQL_CREATE_TABLE2) +

// COLUMN_STATE -----------------------------------------------------------
						COLUMN_STATE.concat(" INT").concat(", ") +

// COLUMN_VERSION ---------------------------------------------------------
						COLUMN_VERSION.concat(" BLOB")   .concat(", ") +

// COLUMN_SRC -------------------------------------------------------------
						COLUMN_SRC    .concat(" BLOB")   .concat(", ") +

// COLUMN_TGT -------------------------------------------------------------
						COLUMN_TGT    .concat(" BLOB")   .concat(", ") +

// COLUMN_URL -------------------------------------------------------------
						COLUMN_URL    .concat(" BLOB")   .concat(", ") +

// Common -----------------------------------------------------------------
						COLUMN_RESERVED +
						" TEXT);";
// TABLE END --------------------------------------------------------------
	}

	@SuppressWarnings("all")
	public long writePhrasebookInfo(CVExtContentInfo info)
	{
		try
		{
			ContentValues cv = new ContentValues();
			// Written as an int without encryption, unlike the state of a langpacks row.
			cv.put(COLUMN_STATE, info.state);
			cv.put(COLUMN_VERSION, crypter.encrypt(info.version));
			cv.put(COLUMN_SRC, crypter.encrypt(info.src));
			cv.put(COLUMN_TGT, crypter.encrypt(info.tgt));
			cv.put(COLUMN_URL, crypter.encrypt(info.url));
			cv.put(COLUMN_RESERVED, info.reserved);
			return insert(PHRASEBOOK_TABLE, cv);
		}
		catch (Exception e)
		{
			log("writePhrasebookInfo()", e);
			return ERROR_INDEX;
		}
	}

	public List<CVExtContentInfo> readPhrasebookInfo() throws BadPaddingException, InvalidAlgorithmParameterException, InvalidKeyException, UnsupportedEncodingException, IllegalBlockSizeException
	{
		List<CVExtContentInfo> list = null;
		// Returns null for an empty table, and decryption exceptions propagate just as in the
		// other read methods.
		Cursor cursor = mDataBase.query(PHRASEBOOK_TABLE, null, null, null, null, null, null);
		try
		{
		if ((cursor != null) && (cursor.getCount() > 0))
		{
			list = new ArrayList<CVExtContentInfo>();
			CVExtContentInfo info;
			while (cursor.moveToNext())
			{
				info = new CVExtContentInfo();
				info.state   = cursor.getInt(cursor.getColumnIndex(COLUMN_STATE));
				info.version = crypter.decrypt(cursor.getBlob(cursor.getColumnIndex(COLUMN_VERSION)));
				info.src     = crypter.decrypt(cursor.getBlob(cursor.getColumnIndex(COLUMN_SRC)));
				info.tgt     = crypter.decrypt(cursor.getBlob(cursor.getColumnIndex(COLUMN_TGT)));
				info.url     = crypter.decrypt(cursor.getBlob(cursor.getColumnIndex(COLUMN_URL)));
				info.reserved= cursor.getString(cursor.getColumnIndex(COLUMN_RESERVED));
				list.add(info);
			}
		}
		}
		finally
		{
			if (cursor != null) cursor.close();
		}
		return list;
	}

// Preferences ****************************************************************
	public boolean writeDictionaryInfo(Context context, CVExtContentInfo info)
	{
		// Stores only version and url, as plain text, in the "PromtContent" preferences opened
		// with mode 0 (private). res becomes true once commit() returns without throwing; the
		// boolean that commit itself returns is not checked.
		boolean res = false;
		log("writeDictionaryInfo(" + info.version + ", " + info.url + ")");
		try
		{
			context.getSharedPreferences("PromtContent", 0).edit()
					.putString("PREF_ALLOWED_DICTS_VERSION", info.version)
					.putString("PREF_ALLOWED_DICTS_URL", info.url)
					.commit();
			res = true;
		}
		catch (Exception e)
		{
			log("writeDictionaryInfo()", e);
		}
		return res;
	}

	/**
	 * Static, so it works without an open database. It returns null unless both keys are present,
	 * so a pair with one value missing reads as absent.
	 */
	public static CVExtContentInfo readDictionaryInfo(Context context)
	{
		log("readDictionaryInfo()");
		CVExtContentInfo info = new CVExtContentInfo();
		SharedPreferences preferences = context.getSharedPreferences("PromtContent", 0);
		info.version = preferences.getString("PREF_ALLOWED_DICTS_VERSION", null);
		info.url = preferences.getString("PREF_ALLOWED_DICTS_URL", null);
		if ((info.version == null) || (info.url == null))
			info = null;
		else
			log("readDictionaryInfo(): " + info.version + ", " + info.url);
		return info;
	}

// -----------------------------------------------------------------------------
	private long insert(String table, ContentValues contentValues)
	{
		// setTransactionSuccessful is reached only when insertOrThrow returns, so a failed insert
		// is rolled back by endTransaction and reported as ERROR_INDEX instead of being thrown.
		mDataBase.beginTransaction();
		long index;
		try
		{
			// Returns the new row's _id; with AUTOINCREMENT it keeps rising until eraseAllTables
			// resets the counter.
			index = mDataBase.insertOrThrow(table, null, contentValues);
			mDataBase.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			index = ERROR_INDEX;
			log("insert()", e);
		}
		finally
		{
			mDataBase.endTransaction();
		}
		return index;
	}

// -----------------------------------------------------------------------------
	public void eraseAllTables()
	{
		try
		{
			// A null mDataBase throws here and is caught and logged like any other failure. The
			// where clause "1" matches every row, so each delete empties its whole table.
			if (mDataBase.isOpen())
			{
				// Clear the rows and reset the autoincrement counters
				mDataBase.delete(PHRASEBOOK_TABLE,"1",null);
				// Removing the table's sqlite_sequence entry makes its next AUTOINCREMENT _id
				// start again at 1.
				mDataBase.execSQL("DELETE FROM sqlite_sequence WHERE name='" + PHRASEBOOK_TABLE + "';");
				mDataBase.delete(LANG_PACK_TABLE, "1",null);
				mDataBase.execSQL("DELETE FROM sqlite_sequence WHERE name='" + LANG_PACK_TABLE + "';");
				mDataBase.delete(OFFLINE_DIR_TABLE, "1", null);
				mDataBase.execSQL("DELETE FROM sqlite_sequence WHERE name='" + OFFLINE_DIR_TABLE + "';");
			}
		}
		catch (Exception e)
		{
			log("EraseAllTables()", e);
		}
	}
}
