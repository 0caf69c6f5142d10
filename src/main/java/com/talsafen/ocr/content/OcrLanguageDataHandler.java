package com.talsafen.ocr.content;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the config.xml of one OCR language, read from &lt;BaseURL&gt;/config.xml:
 *
 * <pre>
 * &lt;ocr&gt;
 *   &lt;File&gt;
 *     &lt;Name&gt;eng.traineddata&lt;/Name&gt;   file name in tessdata; downloaded as &lt;BaseURL&gt;/eng.traineddata.zip
 *     &lt;Size&gt;4113088&lt;/Size&gt;           unpacked size, bytes
 *     &lt;Zipped&gt;2893654&lt;/Zipped&gt;       zipped size, bytes
 *   &lt;/File&gt;
 *   ... one File element per file
 * &lt;/ocr&gt;
 * </pre>
 *
 * The root element's name is not checked. Tag names match ignoring case.
 */
public class OcrLanguageDataHandler extends DefaultHandler {
	private final static String TAG_FILE = "File";
	private final static String TAG_NAME = "Name";
	private final static String TAG_SIZE = "Size";
	private final static String TAG_ZIP  = "Zipped";

	private StringBuilder value;
	private List<OcrLanguageData.FileInfo> files;
	private OcrLanguageData.FileInfo file;
	private OcrLanguageData info;
	private boolean isOk;

	public OcrLanguageDataHandler(OcrLanguageData info) {
		super();
		this.value = new StringBuilder();
		this.files = new ArrayList<OcrLanguageData.FileInfo>();
		this.isOk = false;
		this.info = info;
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		isOk = true;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		value.setLength(0);
		// without namespace processing the parser gives the name in qName only
		if (TextUtils.isEmpty(localName))
			localName = qName;
		if (TAG_FILE.equalsIgnoreCase(localName)) {
			file = info.new FileInfo();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		if (TextUtils.isEmpty(localName))
			localName = qName;

		String data = value.toString().trim();
		if (file != null && !TextUtils.isEmpty(data)) {
			endElement(localName, data);
		}

		if (TAG_FILE.equalsIgnoreCase(localName)) {
			files.add(this.file);
			this.file = null;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		value.append(ch, start, length);
	}

	private void endElement(String localName, String data) {
		if (TAG_NAME.equalsIgnoreCase(localName)) {
			file.setFileName(data);
			return;
		}
		if (TAG_SIZE.equalsIgnoreCase(localName)) {
			file.setFileSize(data);
			return;
		}
		if (TAG_ZIP.equalsIgnoreCase(localName)) {
			file.setZipFileSize(data);
			return;
		}
	}

	public boolean isOk() {
		return isOk;
	}

	public List<OcrLanguageData.FileInfo> getFiles() {
		return files;
	}
}
