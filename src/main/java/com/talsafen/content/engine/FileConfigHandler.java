package com.talsafen.content.engine;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the File elements of a config.xml, in the form OfflineDirectionConfigHandler
 * reads: &lt;File&gt;&lt;Type/&gt;&lt;Name/&gt;&lt;Size/&gt;&lt;Zipped/&gt;&lt;/File&gt; per file,
 * Size and Zipped in bytes. The root element and other elements are skipped. Tag names match
 * ignoring case. The subclass makes the FileInfo of each File element and may finish it at the
 * element's closing tag.
 */
public abstract class FileConfigHandler<T extends FileInfo> extends DefaultHandler {
	private final static String TAG_FILE = "File";
	private final static String TAG_TYPE = "Type";
	private final static String TAG_NAME = "Name";
	private final static String TAG_SIZE = "Size";
	private final static String TAG_ZIP  = "Zipped";

	private final StringBuilder value = new StringBuilder();
	private final List<T> files = new ArrayList<T>();
	private T file;
	private boolean isOk = false;

	protected abstract T newFile();

	/** Called at the closing tag of a File element, before the file is added to the list. */
	protected void endFile(T file) {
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
			file = newFile();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		String tag = tag(localName, qName);
		String data = value.toString().trim();
		value.setLength(0);

		if (file == null)
			return;
		if (TAG_FILE.equalsIgnoreCase(tag)) {
			endFile(file);
			files.add(file);
			file = null;
		} else if (!TextUtils.isEmpty(data)) {
			if (TAG_TYPE.equalsIgnoreCase(tag))
				file.setFileType(data);
			else if (TAG_NAME.equalsIgnoreCase(tag))
				file.setFileName(data);
			else if (TAG_SIZE.equalsIgnoreCase(tag))
				file.setFileSize(data);
			else if (TAG_ZIP.equalsIgnoreCase(tag))
				file.setZipFileSize(data);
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

	public List<T> getFiles() {
		return files;
	}
}
