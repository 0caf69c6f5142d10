package com.talsafen.promtservicelib.phrasebook;

import android.content.SharedPreferences;
import android.content.res.Resources;

import com.talsafen.promtservicelib.PMTUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One phrase book: a language pair (markers such as "en", "ru"), its version, the base URL of its
 * files on the content server and its files (text database and audio folder).
 *
 * Installed books are known from the preferences "PromtPhraseBookPref": the version under
 * getTextFileName() + "ver" and the size of each file type under getTextFileName() + type + "size"
 * (MB), as the installer services write them.
 */
public class PhraseBookInfo {

  public enum PhraseBookState {
    NotInstalled,
    Installing,
    Installed,
    HasUpdate,
    Updating
  }

  /**
   * A file of the phrase book: type "pbtext" (the database) or "pbaudio" (a folder of audio),
   * its name in the unpacked archive, the archive's URL and its sizes.
   */
  public static class FileInfo extends com.talsafen.content.engine.FileInfo {
    private String fileUrl;

    /** URL of the zip that holds the file; null for a book from a local archive. */
    public String getFileUrl() {
      return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
      this.fileUrl = fileUrl;
    }
  }

  private static final String TEXT_PREFIX = "phrasebook";
  private static final String AUDIO_PREFIX = "pbaudio";
  private static final String DB_EXT = ".db";
  static final String TYPE_TEXT = "pbtext";
  static final String TYPE_AUDIO = "pbaudio";

  private String source;
  private String target;
  private String version;
  private String url;
  private PhraseBookState state = PhraseBookState.NotInstalled;
  private List<FileInfo> files;

  public PhraseBookInfo() {
  }

  /**
   * The installed book of a database file name such as "phrasebook_en_ru.db", with its version
   * and file sizes from the preferences (the version is empty when the book is not installed).
   */
  public static PhraseBookInfo fromName(String dbFile, SharedPreferences prefs) {
    PhraseBookInfo info = new PhraseBookInfo();
    String name = dbFile.endsWith(DB_EXT) ? dbFile.substring(0, dbFile.length() - DB_EXT.length()) : dbFile;
    String[] parts = name.split("_");
    if (parts.length >= 3) {
      info.setSource(parts[1]);
      info.setTarget(parts[2]);
    }
    info.setVersion(prefs.getString(dbFile + "ver", ""));
    info.setState(PhraseBookState.Installed);
    List<FileInfo> files = new ArrayList<>();
    for (String type : new String[]{TYPE_TEXT, TYPE_AUDIO}) {
      String key = dbFile + type + "size";
      if (prefs.contains(key)) {
        FileInfo file = new FileInfo();
        file.setFileType(type);
        file.setFileName(TYPE_TEXT.equals(type) ? info.getTextFileName() : info.getAudioFileName());
        file.setFileSize(prefs.getFloat(key, 0));
        files.add(file);
      }
    }
    info.setFiles(files);
    return info;
  }

  public String getSource() {
    return source;
  }

  public void setSource(String source) {
    this.source = source;
  }

  public String getTarget() {
    return target;
  }

  public void setTarget(String target) {
    this.target = target;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public PhraseBookState getState() {
    return state;
  }

  public void setState(PhraseBookState state) {
    this.state = state;
  }

  public List<FileInfo> getFiles() {
    return files;
  }

  public void setFiles(List<FileInfo> files) {
    this.files = files;
  }

  /** Unpacked size of all files in MB. */
  public float getFileSize() {
    return FileInfo.totalFileSize(files);
  }

  /** Size of all zips in bytes. */
  public long getZipFileSize() {
    return FileInfo.totalZipFileSize(files);
  }

  /** "Source → Target" with the language names of R.array.Langs. */
  public String getTitle(Resources res) {
    return new PMTUtils.Direction(source, target).getTitle(res).replace("-", " " + '\u2192' + " ");
  }

  /** "phrasebook_<src>_<tgt>.db" in lower case. */
  public String getTextFileName() {
    return String.format("%s_%s_%s%s", TEXT_PREFIX, lower(source), lower(target), DB_EXT);
  }

  /** "pbaudio_<src>_<tgt>" in lower case, the folder PhraseBookAudio reads. */
  public String getAudioFileName() {
    return String.format("%s_%s_%s", AUDIO_PREFIX, lower(source), lower(target));
  }

  private static String lower(String s) {
    return String.valueOf(s).toLowerCase(Locale.US);
  }

  /** The same language pair, whatever the case, version or state. */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof PhraseBookInfo)) {
      return false;
    }
    PhraseBookInfo other = (PhraseBookInfo) o;
    return lower(source).equals(lower(other.source)) && lower(target).equals(lower(other.target));
  }

  @Override
  public int hashCode() {
    return toString().toLowerCase(Locale.US).hashCode();
  }

  /** "src_tgt", for example "en_ru". */
  @Override
  public String toString() {
    return String.format("%s_%s", source, target);
  }
}
