package com.talsafen.promtservicelib;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Данный класс реализует интерфейс взаимодействия с базами разговорника. <p>
 * Данный класс позволяет:
 * <ul>
 * <li>Открыть базы разговорника. Необходимо вызвать конструктор,
 * передав на основе каких языков будет работать разговорник.</li>
 * <li>Получить корневой раздел
 * {@link #getRootSection()}, из которого можно переходить
 * на дочерние разделы или реально дочерние {@link PhraseBookItem}</li>
 * <li>Получить раздел по его идентификатору {@link #getSection(int)}</li>
 * <li>Получить элемент разговорника по его идентификатору {@link #getItem(int)}</li>
 * <li>Найти {@link PhraseBookItem} по строке в одном из языков разговорника, удовлетворяющих поисковому
 * запросу. {@link #findItems(String)}</li>
 * <li>Закрыть базы данных {@link #close()}</li>
 * </ul>
 *
 *
 */
public class PhraseBook {
	
	/**
	 * Each constant pairs a source code with a target code. The pair selects the database file in
	 * DBHelper and the audio folder in PhraseBookAudio.
	 */
	public enum Lang 
	{
		RU_EN("RU", "EN"),
		EN_RU("EN", "RU"),
		RU_DE("RU", "DE"),
	    DE_RU("DE", "RU"),
	    RU_FR("RU", "FR"),
	    FR_RU("FR", "RU"),
	    RU_IT("RU", "IT"),
	    IT_RU("IT", "RU"),
	    RU_ES("RU", "ES"),
	    ES_RU("ES", "RU"),
	    RU_PT("RU", "PT"),
	    PT_RU("PT", "RU"),
	    EN_DE("EN", "DE"),
	    DE_EN("DE", "EN"),
	    EN_FR("EN", "FR"),
	    FR_EN("FR", "EN"),
	    EN_IT("EN", "IT"),
	    IT_EN("IT", "EN"),
	    EN_ES("EN", "ES"),
	    ES_EN("ES", "EN"),
	    EN_PT("EN", "PT"),
	    PT_EN("PT", "EN"),
	    DE_FR("DE", "FR"),
	    FR_DE("FR", "DE"),
	    DE_IT("DE", "IT"),
	    IT_DE("IT", "DE"),
	    DE_ES("DE", "ES"),
	    ES_DE("ES", "DE"),
	    DE_PT("DE", "PT"),
	    PT_DE("PT", "DE"),
	    FR_IT("FR", "IT"),
	    IT_FR("IT", "FR"),
	    FR_ES("FR", "ES"),
	    ES_FR("ES", "FR"),
	    FR_PT("FR", "PT"),
	    PT_FR("PT", "FR"),
	    IT_ES("IT", "ES"),
	    ES_IT("ES", "IT"),
	    IT_PT("IT", "PT"),
	    PT_IT("PT", "IT"),
	    ES_PT("ES", "PT"),
	    PT_ES("PT", "ES"),
	    FI_RU("FI", "RU"),
	    RU_FI("RU", "FI"),
	    AR_RU("AR", "RU"),
	    RU_AR("RU", "AR"),
	    AR_EN("AR", "EN"),
	    EN_AR("EN", "AR")
	    ;
	
		private String _source;
		private String _target;
		
		private Lang(String source, String target) {
			_source = source;
			_target = target;
		}
		
		public String getSource() {
			return _source;
		}
		
		public String getTarget() {
			return _target;
		}
		
		@Override
		public String toString() {
			return String.format("%s-%s", _source, _target); 
		}
		
		/**
		 * Lookup ignores case and returns null for an unknown pair. A null source throws
		 * NullPointerException.
		 */
		public static Lang parseLang(String source, String target) {
			for (Lang lang : Lang.values()) {
				if (source.equalsIgnoreCase(lang._source) && target.equalsIgnoreCase(lang._target)) {
					return lang;
				}
			}
			return null;
		}
		
	}

	/**
	 * onCreate and onUpgrade do nothing, so raising this only changes the stored version number,
	 * not the tables.
	 */
	public static final int DB_VERSION = 4;
	public static final String DB_PREFIX = "phrasebook";
	
	protected SQLiteDatabase database;
	
	private PhraseBookSection rootFBSection;
	
	private Lang lang;
	
	/**
	 * Инициализация экземпляра класса, открытие базу данных разговорника
	 * @param context - контекст приложения Android
	 * @param lang - перечисление языков {@link Lang}
	 */
	public PhraseBook(Context context, Lang lang) {

		this.lang = lang;
		
		DBHelper helper = new DBHelper(context);
		
		// If the writable open fails, a read-only open is tried. If both fail, database stays
		// null; close() allows that, but the query methods use it directly.
		try {
			database = helper.getWritableDatabase();
		}
		catch (Exception x) {
			x.printStackTrace();
			try {
				database = helper.getReadableDatabase();
			}
			catch (Exception e) {
				e.printStackTrace();
			}			
		}
		
	}
	
	/**
	 * Закрытие базы данных разговорника
	 */
	public void close()
	{
		if(null != database && database.isOpen())
		{
			database.close();
		}
	}
	
	/**
	 * Получение установленных языков разговорника
	 * @return текущие языки разговорника {@link Lang}
	 */
	public Lang getLang() {
		return lang;
	}
	
	/** Получение основного раздела базы разговорника
	 * @return корневой раздел {@link PhraseBookSection}, на базе которого можно будет переходить на дочерние разделы или
	 * реально дочерние элементы {@link PhraseBookItem}
	 */
	public PhraseBookSection getRootSection() 
	{
		if(null == rootFBSection)
		{
			// The root has id 0 and no parent. getSection(0) returns this cached object, so it is
			// null until getRootSection has run once.
			rootFBSection = new PhraseBookSection(null, 0, "корень", "корень" , "root", "root" ,this, lang, null);
		}
		return rootFBSection;
	}
	
	/** Поиск элементов (по ключевым словам) в базе разговорника соответствующих строке-запросу
	 * @param normalizedQuery - строка-запрос
	 * @return ArrayList&lt;PhraseBookItem&gt; - массив найденных элементов {@link PhraseBookItem}, соответствующих запросу
	 */
	public ArrayList<PhraseBookItem> findItems(String normalizedQuery) 
	{		
		ArrayList<PhraseBookItem> items = new ArrayList<PhraseBookItem>();
		
		// A null query throws. An all-blank query returns an empty list without touching the
		// database.
		String query = normalizedQuery.toLowerCase().trim();
        if (query.length() != 0)
		{
			items = SelectFullMatch(query);
			// Falls back to the per-word partial search only when the substring search found
			// nothing.
			if (items.size() == 0)
			{
				items = SelectPartialMatch(query);
			}
		}
        
		return items;
	}
	
	/** Поиск элементов (по фразам) в базе разговорника соответствующих строке-запросу
	 * @param query - строка-запрос
	 * @return ArrayList&lt;PhraseBookItem&gt; - массив найденных элементов {@link PhraseBookItem}, соответствующих запросу
	 */
	public ArrayList<PhraseBookItem> findPhrase(String query) 
	{		
		ArrayList<PhraseBookItem> items = _findPhrase(query);
		
		// Duplicates are found by phrase plus translation, and the first occurrence is kept. i--
		// revisits the slot that the next element shifts into.
		if (items.size()>1) 
		{
			HashSet<String> hash = new HashSet<String>();
			for (int i=0;i<items.size();i++) {
				if (hash.contains(items.get(i).getPhrase()+items.get(i).getTranslation())) 
				{
					items.remove(i--);
				}
				else { hash.add(items.get(i).getPhrase()+items.get(i).getTranslation()); }
			}
		}
		
		return items;
	}

	private ArrayList<PhraseBookItem> _findPhrase(String normalizedQuery) 
	{
		
		ArrayList<PhraseBookItem> items = null;
		
		// A single word goes through the keyword table. Anything else must equal a phrase's whole
		// lowercase RU or EN text after Normalize.
		if (PMTUtils.isWord(normalizedQuery)) {
			items = findKeyWord(normalizedQuery);
		}
		else
		{
			String queryPart = Normalize(normalizedQuery);
			if (queryPart.length() == 0)
	    	{
	    		items = new ArrayList<PhraseBookItem>();
	    	}	else 
	        {        
	    			String query = "SELECT _id, RU, transcript_RU_LAT, EN, transcript_EN_CYR FROM PHRASE " +
	    								      "WHERE RU_lowercase = ? OR EN_lowercase = ? " +
	    								      "ORDER BY sort;";
	    			// The same normalized text is bound to both the RU and the EN column.
	    			Cursor cursor = database.rawQuery(query, new String[]{queryPart, queryPart});
	    			items = ParseQueryResult(cursor);
	        }
			
		}
		
		return items;
	}
	
	/** Поиск элементов (по ключевым словам) в базе разговорника соответствующих строке-запросу
	 * @param normalizedQuery - строка-запрос
	 * @return ArrayList&lt;PhraseBookItem&gt; - массив найденных элементов {@link PhraseBookItem}, соответствующих запросу
	 */
	public ArrayList<PhraseBookItem> findKeyWord(String normalizedQuery) 
	{
		ArrayList<PhraseBookItem> items = null;
		
		String queryPart = Normalize(normalizedQuery);
        if (queryPart.length() == 0)
    	{
    		items = new ArrayList<PhraseBookItem>();
    	}
        else 
        {
    			// DISTINCT collapses a phrase that is linked to the keyword more than once.
    			String query = "SELECT DISTINCT _id, RU, transcript_RU_LAT, EN, transcript_EN_CYR FROM PHRASE, KEYWORD_OF_PHRASE " +
    								      "WHERE keyword = ? " +
    								      "AND _id = phrase_id ORDER BY sort;";
    			Cursor cursor = database.rawQuery(query, new String[]{queryPart});
    	        items = ParseQueryResult(cursor);
        }
		
		return items;
	}
	
	/**
     * Получение объекта {@link PhraseBookSection} по его идентификатору из базы разговорника
     * @param sectionId - идентификатор раздела через который (идентификатор раздела показывает) на позицию,
     * где находится данный раздел, из которого можно будет переходить на дочерние разделы или
     * реально дочерние элементы {@link PhraseBookItem}
     * @return искомый раздел {@link PhraseBookSection} или <code>null</code>, если раздел не был найден
     */
    public PhraseBookSection getSection(int sectionId) 
    {
    	PhraseBookSection fbSection = null;
    	
    	if (sectionId == 0) 
    	{
			fbSection = rootFBSection;
		}
		else 
		{
			Cursor section = database.rawQuery("SELECT _id, parent_id, section_name_RU, section_description_RU, section_name_EN, section_description_EN from SECTION where _id=?;", new String[]{String.valueOf(sectionId)});
			section.moveToFirst();
			if(!section.isAfterLast())
			{
				// Columns 1 and 0 are parent_id and _id; columns 2–5 are the RU name and
				// description, then the EN name and description.
				fbSection = new PhraseBookSection(section.getInt(1), section.getInt(0), section.getString(2), section.getString(3), section.getString(4), section.getString(5),this, lang, null);			
			}
			section.close();
		}
	
    	return fbSection;
    }
    
    /**
     * Возвращает раздел {@link PhraseBookSection} по идентификатору элемента {@link PhraseBookItem}
     * @param id - идентификатор элемента разговорника
     * @return искомый раздел {@link PhraseBookSection} или <code>null</code>, если раздел не был найден
     */
    public PhraseBookSection getPhraseBookItemSection(int id) 
    {
    	
    	// -1 means no link was found. A phrase in several sections yields the section from the
    	// first row returned.
    	int sectionId = -1;
    	
    	Cursor section_id = database.rawQuery("SELECT section_id from SECTION_OF_PHRASE where phrase_id=?;",  new String[]{String.valueOf(id)});
    	section_id.moveToFirst();
    	if(!section_id.isAfterLast())
    	{
    		sectionId = section_id.getInt(0);
    	}
    	section_id.close();
    	
    	return (-1 != sectionId) ? getSection(sectionId) : null;
    }
    
    public PhraseBookItem getItem(int itemId) 
	{
		PhraseBookItem item = null;
		
		// Any exception, including a null database, gives null.
		try
		{
			Cursor cursor = database.rawQuery("SELECT _id, RU, transcript_RU_LAT, EN, transcript_EN_CYR from PHRASE where _id = ?;", new String[]{String.valueOf(itemId)});
			cursor.moveToFirst();
			if(!cursor.isAfterLast())
			{
				item = new PhraseBookItem(cursor.getInt(0), cursor.getString(1), cursor.getString(2),cursor.getString(3), cursor.getString(4), lang);
			}
			cursor.close();
		}
		catch (Exception e) {		
		}
		
		return item;
	}
	
	private ArrayList<PhraseBookItem> SelectFullMatch(String query) 
	{
		ArrayList<PhraseBookItem> items;
		
		try
		{
			// The union drops identical rows. ORDER BY 6 sorts by the sixth selected column, sort,
			// which ParseQueryResult does not read.
			Cursor cursor = database.rawQuery("SELECT _id, RU, transcript_RU_LAT, EN, transcript_EN_CYR, sort FROM PHRASE WHERE RU_lowercase like ? OR EN_lowercase like ? "+
	                "UNION SELECT _id, RU, transcript_RU_LAT, EN, transcript_EN_CYR, sort FROM PHRASE, KEYWORD_OF_PHRASE "+
	                "WHERE keyword like ? AND _id = phrase_id ORDER BY 6;",
	                new String[]{MakePattern(query), MakePattern(query), MakePattern(query)}); 
			
			items = ParseQueryResult(cursor);
		} 
		catch (Exception e) 
		{
			items = new ArrayList<PhraseBookItem>();
		}
		
		return items;		
	} 
	
	private ArrayList<PhraseBookItem> SelectPartialMatch(String query)
	{		
		// The query is already trimmed, so there is no empty first word. "good morning" becomes
		// "(keyword like ? OR keyword like ? )" bound to "%good%" and "%morning%".
		String[] keyWords = query.split(" +");
               
        String queryHeader = new String();
        
        for (int i = 0; i < keyWords.length; i++)
        {
            keyWords[i] = MakePattern(keyWords[i]);
            if (i > 0) queryHeader += "OR ";
            queryHeader += "keyword like ? ";
        }

        // The parentheses keep the OR group from mixing with the AND join condition.
        queryHeader = '(' + queryHeader + ')';       
        Cursor cursor = database.rawQuery("SELECT DISTINCT _id, RU, transcript_RU_LAT, EN, transcript_EN_CYR FROM PHRASE, KEYWORD_OF_PHRASE "+
                "WHERE "+queryHeader+"AND _id = phrase_id ORDER BY sort;",
                keyWords); 
		
		return ParseQueryResult(cursor);		
	}
	
	/**
	 * Returns at most 20 rows and always closes the cursor, so callers must not reuse it.
	 */
	private ArrayList<PhraseBookItem> ParseQueryResult(Cursor cursor)
	{
		ArrayList<PhraseBookItem> items = new ArrayList<PhraseBookItem>();

        cursor.moveToFirst();        
        while (!cursor.isAfterLast())
		{
        	items.add(new PhraseBookItem(cursor.getInt(0), cursor.getString(1),cursor.getString(2), cursor.getString(3), cursor.getString(4), lang));
        	cursor.moveToNext();
        	
        	// не более 20 результатов
        	if(20 == items.size()) break;
		}       
        cursor.close(); 
		
		return items;
    }
	
	private String MakePattern(String str)
	{		
	    // '%' and '_' inside str are not escaped, so they act as LIKE wildcards.
	    return "%" + str + "%";
	}

	private String Normalize(String query) 
	{
	    // Spaces and , . ? ! : separate words. "Where is it?" becomes "where is it". A string of
	    // only separators gives "", which callers treat as no match.
	    String[] s = query.split("[ ,\\.\\?!:]+");
	    String s2 = new String();
	    for (String a : s) 
	    {
	    	if (s2.length() > 0) s2 += " ";
	    	s2 += a;
	    }
	    return s2.toLowerCase();
	}
	
    class DBHelper extends SQLiteOpenHelper {

    	DatabaseContext mContext;

		public DBHelper(Context context) {
            // The file name is lowercased, so EN_RU gives "phrasebook_en_ru.db". The path comes
            // from DatabaseContext.
            super(new DatabaseContext(context), String.format("%s_%s_%s.db", DB_PREFIX, lang.getSource(), lang.getTarget()).toLowerCase(), null, DB_VERSION);
            mContext = new DatabaseContext(context);
        }

        /**
         * No tables are created here. The file must already hold the phrasebook tables, or the
         * queries fail.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // No need
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int version) {
            // No need
        }
    }

    /**
	 * Extends ContextWrapper to give us some more control over where and how
	 * the database is stored in memory vs. on the internal/external storage.
	 *
	 */
    class DatabaseContext extends ContextWrapper {
	    private static final String DEBUG_CONTEXT = "DatabaseContext";
	    
	    public DatabaseContext(Context base) {
	        super(base);
	    }
	
	    @Override
	    public File getDatabasePath(String name) {  
			return DataLocationManager.getDatabasePath(this, name);
	    }

	    @Override
	    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
	        // mode, factory and errorHandler are ignored. The file is opened at the path from
	        // getDatabasePath with the default cursor factory.
	        SQLiteDatabase result = SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);
	        if (Log.isLoggable(DEBUG_CONTEXT, Log.WARN))
	          Log.w(DEBUG_CONTEXT, "openOrCreateDatabase(" + name + ",,) = " + result.getPath());
	        return result;
	    }

	    @Override
	    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
	        SQLiteDatabase result = SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);
	        if (Log.isLoggable(DEBUG_CONTEXT, Log.WARN)) {
		         Log.w(DEBUG_CONTEXT, "openOrCreateDatabase(" + name + ",,) = " + result.getPath());
		    }
	        return result;
	    }
    }

	/** Получение базы данных разговорника
	 * @return открытая база данных разговорника
	 */
	protected SQLiteDatabase getDataBase() {
		return database;
	}
	
}
