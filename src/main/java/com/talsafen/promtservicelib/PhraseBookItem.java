package com.talsafen.promtservicelib;

/**
 * Данный класс предоставляет функции для работы с элементом разговорника
 * 
 */
public class PhraseBookItem {

	public static final byte IS_AUDIO_NULL = 0;
	public static final byte IS_AUDIO_TRUE = 1;
	public static final byte IS_AUDIO_FALSE = 2;
	
	/**
	 * Tri-state: IS_AUDIO_NULL means the audio has not been checked yet. Every item starts there.
	 */
	private byte isAudio;		// Установлено ли аудио воспроизведение (1 - да, 2 - нет)
	
	/**
	 * Package-private, so it is readable within the package without getId().
	 */
	int id;										// идентификатор элемента в базе данных разговорника
	
	private String phrase;
	private String translate;	
	private String transcript;	
	
	private PhraseBook.Lang lang;
	
	/**
	 * Создание и инициализация объекта класса 
	 * @param id - идентификатор элемента
	 * @param phrase - фраза разговорника
	 * @param phraseTranscript - транскрипция фразы разговорника (не сохраняется)
	 * @param translate - перевод фразы разговорника
	 * @param transcript - транскрипция перевода фразы разговорника
	 * @param lang - языки разговорника
	 */
	public PhraseBookItem(int id, String phrase, String phraseTranscript, String translate, String transcript, PhraseBook.Lang lang) 
	{
		isAudio = IS_AUDIO_NULL;
		
		this.id = id;
		
		this.phrase = phrase;

		this.translate = translate;
		this.transcript = transcript;
		
		this.lang = lang;
	}

	public byte getIsAudio() {
		return isAudio;
	}

	public void setIsAudio(byte isAudio) {
		this.isAudio = isAudio;
	}

	public int getId()
	{
		return id;
	}
	
	/**
	 * Получение фразы данного объекта
	 * @return фраза данного элемента
	 */
	public String getPhrase() 
	{
		return phrase;
	}
	
	/**
	 * Получение translate данного объекта
	 * @return translate данного объекта
	 */
	public String getTranslation() 
	{
		return translate;
	}
	
	/**
	 * Получение транскрипции данного объекта
	 * @return транскрипция данного объекта
	 */
	public String getTranscription() 
	{
		return transcript;
	}

	public PhraseBook.Lang getLang() {
		return lang;
	}
	
}
