package com.talsafen.promtservicelib.phrasebook;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the list of phrase books on the content server (PhraseBookHelper.DISCR_FILE). Every
 * phrasebook element of the document counts, wherever it is, in the form the language pack list
 * (LanguagePackInfoHandler) uses:
 *
 * <pre>
 * &lt;MobileContent&gt;
 *   &lt;phrasebook src="en" tgt="ru"&gt;            language markers (Slid RFC prefixes)
 *     &lt;Version&gt;1.0.0&lt;/Version&gt;
 *     &lt;BaseURL&gt;http://host/offlinedict/android/pb/en_ru&lt;/BaseURL&gt;   folder of config.xml and the zips
 *   &lt;/phrasebook&gt;
 *   ...
 * &lt;/MobileContent&gt;
 * </pre>
 *
 * Other elements are skipped. A pair listed twice keeps the entry with the highest version
 * (compared as strings, as LanguagePackInfoHandler does). Tag names match ignoring case.
 */
public class PhraseBookInfoHandler extends DefaultHandler {
  private static final String TAG_PHRASEBOOK = "phrasebook";
  private static final String TAG_URL = "BaseURL";
  private static final String TAG_VERSION = "Version";
  private static final String ATTR_SRC = "src";
  private static final String ATTR_TGT = "tgt";

  private final StringBuilder value = new StringBuilder();
  private final List<PhraseBookInfo> phraseBooks = new ArrayList<>();
  private PhraseBookInfo pbInfo;
  private boolean isOk = false;

  @Override
  public void endDocument() throws SAXException {
    super.endDocument();
    isOk = true;
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) {
    value.setLength(0);
    if (TAG_PHRASEBOOK.equalsIgnoreCase(tag(localName, qName))) {
      pbInfo = new PhraseBookInfo();
      pbInfo.setSource(attributes.getValue(ATTR_SRC));
      pbInfo.setTarget(attributes.getValue(ATTR_TGT));
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    super.endElement(uri, localName, qName);
    String tag = tag(localName, qName);
    String data = value.toString().trim();
    value.setLength(0);

    if (pbInfo == null) {
      return;
    }
    if (TAG_PHRASEBOOK.equalsIgnoreCase(tag)) {
      int i = phraseBooks.indexOf(pbInfo);
      if (i < 0) {
        phraseBooks.add(pbInfo);
      } else if (String.valueOf(phraseBooks.get(i).getVersion()).compareTo(String.valueOf(pbInfo.getVersion())) < 0) {
        phraseBooks.set(i, pbInfo);
      }
      pbInfo = null;
    } else if (!TextUtils.isEmpty(data)) {
      if (TAG_VERSION.equalsIgnoreCase(tag)) {
        pbInfo.setVersion(data);
      } else if (TAG_URL.equalsIgnoreCase(tag)) {
        pbInfo.setUrl(data);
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

  /** The phrase books read, in document order; the caller may change the list. */
  public List<PhraseBookInfo> getPhraseBooks() {
    return phraseBooks;
  }
}
