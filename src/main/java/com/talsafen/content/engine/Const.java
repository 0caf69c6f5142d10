package com.talsafen.content.engine;

import android.content.Context;

import com.talsafen.promtservicelib.PMTUtils;

/**
 * 
 * Descr.:  Общие константы контент-менджера.
 *
 */
public class Const {

    // #################### ОБЩИЕ НАСТРОЙКИ #################### //

    /** версия базы данных контента */
    public static final int VERSION_CONTENT_DATABASE = 2;

    /** версия контента */
    public static final int VERSION_CONTENT = 3;

    /** задержка показа уведомления, в мс */
    public static final long POPUP_NOTIFICATION_DELAY = 5 * 1000;

    /** аудио словарик существует ? */
    public static final boolean AUDIO_PHRASEBOOK = true;

    /** таймаут ожидания закачки контента, в мс */
    public static final long CONTENT_DOWNLOAD_TIMEOUT = 20 * 1000;


    // #################### SHARED PREFERENCE #################### //

    /** файл с настройками */
    public static final String NAME_PREFERENCE = "PromtContent";

    /** date. время последней проверки версии */
    public static final String PREF_LAST_CHECK_UPDATE = "PREF_LAST_CHECK_UPDATE";

    /** Версия контента */
    public static final String PREF_VERSION_CONTENT = "PREF_VERSION_CONTENT";

    /** Версия локализации */
    public static final String PREF_LP_DESCR_VERSION = "PREF_LP_DESCR_VERSION";

    /** Версия локализации файла с топиками */
    public static final String PREF_LOC_TOPICS_VERSION = "PREF_LOC_TOPICS_VERSION";

    /** Текущая версия оффлайн словаря */
    public static final String PREF_DICTS_VERSION = "PREF_DICTS_VERSION";

    /** Список установленных оффлайн словарей */
    public static final String PREF_LIST_INSTALLED_DICTS = "PREF_LIST_INSTALLED_DICTS";

    /** Получена версия оффлайн словаря. возможно недокачан. */
    public static final String PREF_DICTS_ALLOWED_VERSION = "PREF_ALLOWED_DICTS_VERSION";
    public static final String PREF_DICTS_ALLOWED_URL     = "PREF_ALLOWED_DICTS_URL";

    // #################### ПАПКИ/ФАЙЛЫ ДЛЯ ЗАКАЧКИ ИЗ INTERNET #################### //

    /** основная инф. о языках скачиваемая с сайта */
    public static final String FILE_CONFIG    = "/config.xml";

    /** описание языковой пары на интерфейсе Скачать/Установить ядра и данные */
    public static final String FILE_LP_DESCR_LOC = "lp_descr_loc.xml";

    /** локализация топиков */
    public static final String FILE_TOPICS_LOC = "topics_loc.xml";

    /** файл с описанием контента */
    public static final String FILE_DISCR  = "/mobileContent11.xml";

    /** папка в которую производим закачку данных */
    public static final String FOLDER_DOWNLOAD = "/download";

    /** подпапки для закачки по типу контента */
    private static final String FOLDER_TEMP_OCR = "/ocr";
    private static final String FOLDER_TEMP_LANGPACK = "/langpack";
    private static final String FOLDER_TEMP_DICTS = "/dicts";
    private static final String FOLDER_TEMP_PHRASEBOOKS = "/phrasebooks";
    public static final int ID_FOLDER_TEMP_DICTS      = 3;
    public static final int ID_FOLDER_TEMP_PHRASEBOOKS= 2;
    public static final int ID_FOLDER_TEMP_LANGPACK   = 1;
    public static final int ID_FOLDER_TEMP_OCR   = 4;

    /** временная папка для закачки */
    public static final String getFolderTemp(Context ctx) {
        return getFolderDownload(ctx, -1);
    }

    public static final String getFolderDownload(Context ctx, int id) {

        String folder = "";

        if (id == ID_FOLDER_TEMP_LANGPACK) folder = FOLDER_TEMP_LANGPACK;
        else if (id == ID_FOLDER_TEMP_PHRASEBOOKS) folder = FOLDER_TEMP_PHRASEBOOKS;
        else if (id == ID_FOLDER_TEMP_DICTS) folder = FOLDER_TEMP_DICTS;
        else if (id == ID_FOLDER_TEMP_OCR) folder = FOLDER_TEMP_OCR;
        else folder = "/temp";

        return PMTUtils.getExternalFilesDir(ctx).concat(FOLDER_DOWNLOAD).concat(folder);
    }


    // #################### ДЛЯ ИНТЕРНЕТ #################### //

    /** базовый адрес закачки контента */
    public static final String BASE_URL = "https://download.translate.ru";

    /** адрес папки на сайте где лежат данные */
    public static final String URL_FOLDER = "/offlinedict/android";

    /** полный путь к файлам на сайте */
    public static final String BASE_URL_FOLDER = (BASE_URL + URL_FOLDER);

    /** расширение архивов на сайте */
    public static final String ARCHIVE_EXT = ".zip";


    // #################### ЛОКАЛЬНАЯ ПАПКА НА SDCARD #################### //

    /** словари: флажок */
    public static final String FOLDER_FLAG_IMAGE = "/flag";

    /** папка на sdcard с оффлайн направлениями */
    public static final String FOLDER_LOCAL_DIRS = "/offline";

    /** папка на sdcard где хранится оффлайн словарь */
    public static final String FOLDER_LOCAL_DICTS = "/offlineDict";

    /** имя для базы данных */
    public static final String NAME_CONTENT_DATABASE = "promt.content.db";
}
