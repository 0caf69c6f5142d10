/*
 * Maps each supported language to a numeric id, a short prefix, an RFC-style code, a speech Locale
 * and a beta flag, and finds languages by any of the first three through static hash indexes built
 * when the enum loads. Two ids pack into one int direction, with the target in the high 16 bits
 * and the source in the low 16. That direction converts to and from text, where one-letter
 * prefixes stand alone and longer ones go in brackets. Display names come from resources, loaded
 * on first request.
 */
package com.talsafen.promtservicelib;

import android.content.Context;
import android.content.res.TypedArray;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public enum Slid
{
	/**
	 * Auto (id 0) and Unknown (id -1) are the fallback results of the lookups below; Unknown's
	 * empty prefix and code mean FromPrefix("") and FromRFCPrefix("") return it.
	 */
	Auto (0, "a", "Auto"),
	Unknown(-1, "", ""),
	English(1, "e", "en"),
	Russian(2, "r", "ru", new Locale("ru")),
	German(4, "g", "de", Locale.GERMAN),
	French(8, "f", "fr", Locale.FRENCH),
	Italian(16, "i", "it", Locale.ITALIAN),
	Spanish(32, "s", "es", new Locale("es")),
	Portuguese (64, "p", "pt", new Locale("pt")),
	Ukrainian (128, "u", "uk", new Locale("uk")),
	Lithuanian(256, "l", "lt"),
	Chinese(512, "zh-cn", "zh-cn", Locale.SIMPLIFIED_CHINESE),
	TChinese(1024, "zh-tw", "zh-tw", Locale.TRADITIONAL_CHINESE),
	/**
	 * From here on ids are consecutive rather than single bits; each must stay unique and below
	 * 65536 to fit one half of a direction id.
	 */
	EnglishUS(1025, "en_us", "en_us"),
	EnglishGB(1026, "en_gb", "en_gb"),
	Latvian(1027, "lv", "lv", new Locale("lv")),
	Polish(1028, "pl", "pl", new Locale("pl")),
	Kazakh(1029, "kz", "kk", new Locale("kk"), false),
	Japanese(1030, "ja", "ja", new Locale("ja")),
	Dutch(1031, "nl", "nl", new Locale("nl")),
	Turkish(1032, "t", "tr", new Locale("tr"), false),
	Swedish(1033, "sv", "sv"),
	Norwegian(1034, "no", "no"),
	Danish(1035, "da", "da"),
	EnglishCA(1036, "en_ca", "en_ca"),
	Bulgarian(1037, "bg", "bg", new Locale("bg")),
	Finnish(1038, "fi", "fi", new Locale("fi")),
	Arabic(1039, "ar", "ar", new Locale("ar"), false),
	Korean(1040, "ko", "ko", new Locale("ko")),
	SpanishMX(1041, "es_mx", "es_mx", new Locale("es")),
	FrenchCA(1042, "fr_ca", "fr_ca", Locale.FRENCH),
	EnglishAU(1043, "en_au", "en_au"),
	Greek(1047, "el", "el", new Locale("el"), false),
	Estonian(1048, "et", "et"),
	Hungarian(1049, "hu", "hu"),
	Armenian(1050, "hy", "hy"),
	Georgian(1051, "ka", "ka"),
	Romanian(1052, "ro", "ro"),
	Slovak(1053, "sk", "sk"),
	Uzbek(1054, "uz", "uz"),
	Vietnamese(1055, "vi", "vi"),
	Azeri(1056, "az", "az"),
	Hebrew(1057, "he", "he"),
	Catalan(1058, "ca", "ca", new Locale("ca"), false),
	Czech(1059, "cs", "cs"),
	HaitianCreole(1060, "ht", "ht"),
	Hindi(1061, "hi", "hi"),
	HmongDaw(1062,"mww", "mww"),
	Indonesian(1063,"id", "id"),
	Klingon(1064,"tlh", "tlh"),
	Klingon_pIqaD(1065, "tlh_Qaak","tlh_Qaak"),
	Malay(1066, "ms", "ms"),
	Maltese(1067,"mt", "mt"),
	Persian(1068,"fa", "fa"),
	Slovenian(1069,"sl", "sl"),
	Thai(1070,"th", "th"),
	Urdu(1071,"ur", "ur"),
	Welsh(1072,"cy", "cy");
	
	/**
	 * Filled only by the static block; a duplicate key would leave just the later constant
	 * reachable.
	 */
	private static final Map<String, Slid> _indexPrefix = new HashMap<String, Slid>();
	private static final Map<Integer, Slid> _indexId = new HashMap<Integer, Slid>();
	private static final Map<String, Slid> _indexRfc = new HashMap<String, Slid>();
	private static final HashMap<Integer, String> _langName = new HashMap<Integer, String>();
	
	private int _id = 0; 
	private String _prefix = "";
	private String _rfcPrefix = "";
	private Locale _locale = null;
	private boolean _beta = false;
	
	/**
	 * Runs after every constant and the maps above exist; constructors can't fill the maps because
	 * static fields are still null while constants are built.
	 */
	static
	{
		for (Slid slid : Slid.values()) 
		{
			_indexPrefix.put(slid.Prefix(), slid);
			_indexId.put(slid.Id(), slid);
			_indexRfc.put(slid.RFCPrefix(), slid);
		}
	}
	
	Slid(int id, String prefix, String rfcPrefix, Locale locale) 
	{
		this._id = id;
		this._prefix = prefix;
		this._rfcPrefix = rfcPrefix;
		this._locale = locale;
	}
	
	Slid(int id, String prefix, String rfcPrefix) {
		// Constants given no Locale speak with Locale.US.
		this(id, prefix, rfcPrefix, Locale.US);
	}
	
	Slid(int id, String prefix, String rfcPrefix, Locale locale, boolean beta)
	{
		this(id, prefix, rfcPrefix, locale);
		this._beta = beta;
	}
	
	public synchronized static String getLangName(Context context, Slid slid)
	{
		// Filled once from the first caller's Context, and all later calls reuse those names; an
		// id missing from the resources yields null.
		if(_langName.size()==0)
			fillLangNames(context);
		return _langName.get(slid._id);
	}
	
	public String getLangName(Context context)
	{
		return getLangName(context,this);
	}
	
	private synchronized static void fillLangNames(Context contex)
	{
		if(_langName.size() > 0)
			return;
		// Each item is the resource id of a string array holding the numeric language id at index
		// 0 and the name at index 1; items that give 0 are skipped, and a non-numeric id throws
		// NumberFormatException.
		TypedArray ta = contex.getResources().obtainTypedArray(R.array.Langs);
		for(int i = 0;i<ta.length();i++)
		{
			int id = ta.getResourceId(i, 0);
			if(id>0)
			{
				String[] strs = contex.getResources().getStringArray(id);
				_langName.put(Integer.parseInt(strs[0]), strs[1]);
				String prefix = strs[2];
				if(strs.length > 3)
				{
					String rfcPrefix = strs[3];
				}
			}
		}
		ta.recycle();
	}
	
	public boolean isBeta()
	{
		return _beta;
	}
	public int Id() 
	{
		return _id;
	}
	
	public String Prefix()
	{
		return _prefix;
	}
	
	public String RFCPrefix()
	{
		return _rfcPrefix;
	}
	
	public Locale Locale()
	{
		return _locale;
	}
	
	public static Slid FromPrefix(String prefix) 
	{
		// Matches "j" in any case and returns Japanese, whose stored prefix is "ja"; every other
		// match is case-sensitive, and a null prefix throws here.
		if(prefix.equalsIgnoreCase("j"))
			return Japanese;
		// Retries with underscores, so "en-us" finds EnglishUS ("en_us"); anything still missing
		// gives Auto, while FromId and FromRFCPrefix give Unknown.
		if(!_indexPrefix.containsKey(prefix))
		{
			if(_indexPrefix.containsKey(prefix.replace("-", "_")))
				prefix = prefix.replace("-", "_");
			if(!_indexPrefix.containsKey(prefix))
				return Auto;
		}
		return _indexPrefix.get(prefix);
	}
	
	public static Slid FromId(int id)
	{
		if(id == 0)
			return Auto;
		if(!_indexId.containsKey(id))
			return Unknown;
		return _indexId.get(id);
	}
	
	public static Slid FromRFCPrefix(String rfcPrefix)
	{
		if(!_indexRfc.containsKey(rfcPrefix))
			return Unknown;
		return _indexRfc.get(rfcPrefix);
	}
	
	public static int MakeDirId(Slid src, Slid tar) 
	{ 
		// English (1) to Russian (2) gives (2 << 16) | 1 = 131073.
		return (tar.Id() << 16) | src.Id();
	}
	
	public static int DirIdFromPrefix(String dirPrefix) 
	{ 
		String[] prefixes = getPrefixes(dirPrefix);
		
		if(prefixes.length == 2)
			return MakeDirId(Slid.FromPrefix(prefixes[0]), Slid.FromPrefix(prefixes[1]));
		else
			return 0;
	}
	
	public static Slid GetSource(String dirPrefix)
	{
		String[] prefixes = getPrefixes(dirPrefix);
		if(prefixes.length != 2)
			return Slid.Unknown;
		else
			return Slid.FromPrefix(prefixes[0]);
	}
	
	public static Slid GetTarget(String dirPrefix)
	{
		String[] prefixes = getPrefixes(dirPrefix);
		if(prefixes.length != 2)
			return Slid.Unknown;
		else
			return Slid.FromPrefix(prefixes[1]);
	}
	
	public static String PrefixFromDirId(int dirId) 
	{ 
		// For 131073, the low half 1 gives English and 131073 >> 16 = 2 gives Russian, so the
		// result is "er"; Chinese to English gives "[zh-cn]e".
		Slid src = Slid.FromId(0xffff & dirId);
		Slid tar = Slid.FromId(dirId >> 16);
		String strDir = "";
		if(src.Prefix().length() > 1)
			strDir += "["+src.Prefix()+"]";
		else
			strDir += src.Prefix();
		if(tar.Prefix().length() > 1)
			strDir += "["+tar.Prefix()+"]";
		else
			strDir += tar.Prefix();
		return strDir;
	}

	/**
	 * Needs at least two characters and closed brackets, or charAt/substring throw; always returns
	 * two prefixes. For "[zh-cn]e" the ']' sits at 6, giving "zh-cn", then index 7 gives "e".
	 */
	private static String[] getPrefixes(String dirPrefix)
	{
		String src, dst;
		int i = 1;
		
		if(dirPrefix.charAt(0) != '[')
			src = Character.toString(dirPrefix.charAt(0));			
		else
		{
			i = dirPrefix.indexOf(']', 0);
			src = dirPrefix.substring(1, i );
			++i;
		}
		
		if(dirPrefix.charAt(i) != '[')
			dst = Character.toString(dirPrefix.charAt(i++));			
		else
		{
			int j = dirPrefix.indexOf(']', i);
			dst = dirPrefix.substring(i + 1, j);
			i = j + 1;
		}
		return new String[]{src, dst};
	}
}
