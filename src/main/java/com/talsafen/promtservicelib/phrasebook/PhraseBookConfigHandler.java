package com.talsafen.promtservicelib.phrasebook;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the config.xml of a phrase book (at PhraseBookInfo.getUrl() + "/config.xml", or in the
 * "<src>-<tgt>" folder of a local archive). Same style as OfflineDirectionConfigHandler:
 *
 * <pre>
 * &lt;PhraseBook src="en" tgt="ru"&gt;
 *   &lt;File&gt;
 *     &lt;Type&gt;pbtext&lt;/Type&gt;                 pbtext = the database, pbaudio = the audio folder
 *     &lt;Name&gt;phrasebook_en_ru.db&lt;/Name&gt;      name of the file or folder in the unpacked zip
 *     &lt;Size&gt;1048576&lt;/Size&gt;                 unpacked size, bytes
 *     &lt;Zipped&gt;524288&lt;/Zipped&gt;             size of the zip, bytes
 *   &lt;/File&gt;
 *   &lt;File&gt;&lt;Type&gt;pbaudio&lt;/Type&gt;&lt;Name&gt;pbaudio_en_ru&lt;/Name&gt;...&lt;/File&gt;
 * &lt;/PhraseBook&gt;
 * </pre>
 *
 * Each file is downloaded from PhraseBookInfo.getUrl() + "/" + Name + ".zip"; the zip holds Name.
 * The root element and its attributes are not read. Tag names match ignoring case. For a user's
 * book (userFlag) the files are local, so they get no URL.
 */
public class PhraseBookConfigHandler extends DefaultHandler {
  private final static String TAG_FILE = "File";
  private final static String TAG_TYPE = "Type";
  private final static String TAG_NAME = "Name";
  private final static String TAG_SIZE = "Size";
  private final static String TAG_ZIP = "Zipped";

  private final StringBuilder value = new StringBuilder();
  private final List<PhraseBookInfo.FileInfo> files = new ArrayList<>();
  private PhraseBookInfo.FileInfo file;
  private final PhraseBookInfo info;
  private final boolean userFlag;
  private boolean isOk = false;

  public PhraseBookConfigHandler(PhraseBookInfo info) {
    this(info, false);
  }

  public PhraseBookConfigHandler(PhraseBookInfo info, boolean userFlag) {
    super();
    this.info = info;
    this.userFlag = userFlag;
  }

  @Override
  public void endDocument() throws SAXException {
    super.endDocument();
    isOk = true;
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) {
    value.setLength(0);
    if (TAG_FILE.equalsIgnoreCase(tag(localName, qName))) {
      file = new PhraseBookInfo.FileInfo();
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    super.endElement(uri, localName, qName);
    String tag = tag(localName, qName);
    String data = value.toString().trim();
    value.setLength(0);

    if (file == null) {
      return;
    }
    if (TAG_FILE.equalsIgnoreCase(tag)) {
      if (!userFlag && file.getFileName() != null) {
        file.setFileUrl(info.getUrl() + "/" + file.getFileName() + ".zip");
      }
      files.add(file);
      file = null;
    } else if (!TextUtils.isEmpty(data)) {
      if (TAG_TYPE.equalsIgnoreCase(tag)) {
        file.setFileType(data);
      } else if (TAG_NAME.equalsIgnoreCase(tag)) {
        file.setFileName(data);
      } else if (TAG_SIZE.equalsIgnoreCase(tag)) {
        file.setFileSize(Long.parseLong(data) / 1048576f);
      } else if (TAG_ZIP.equalsIgnoreCase(tag)) {
        file.setZipFileSize(Long.parseLong(data));
      }
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) {
    value.append(ch, start, length);
  }

  /** The local name when the parser is namespace aware, the qualified name otherwise. */
  private static String tag(String localName, String qName) {
    return TextUtils.isEmpty(localName) ? qName : localName;
  }

  public boolean isOk() {
    return isOk;
  }

  public List<PhraseBookInfo.FileInfo> getFiles() {
    return files;
  }
}
