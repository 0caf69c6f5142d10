/*
 * SAX handler that fills an OfflineDirectionInfo from direction XML. The OfflineDirection
 * element's code attribute becomes the direction code. Each File element becomes a FileInfo, whose
 * Type, Name, Size and Zipped child texts are set when those children close, and the FileInfo is
 * collected when File closes. isOk turns true only when the parser reaches the end of the
 * document.
 */
package com.talsafen.content.engine;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class OfflineDirectionConfigHandler extends DefaultHandler {
	private final static String TAG_OFFLINE_DIR = "OfflineDirection";
	private final static String TAG_FILE        = "File";
	private final static String TAG_TYPE        = "Type";
	private final static String TAG_NAME        = "Name";
	private final static String TAG_SIZE        = "Size";
	private final static String TAG_ZIP         = "Zipped";
	private final static String ATTR_CODE       = "code"; 
	
	private StringBuilder value;
	private List<FileInfo> files;
	private FileInfo file;
	private OfflineDirectionInfo info;
	private boolean isOk;

	public OfflineDirectionConfigHandler(OfflineDirectionInfo info) {
		super();
		this.value = new StringBuilder();		
		this.files = new ArrayList<FileInfo>();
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
		// Clearing the buffer at each start tag keeps text from an earlier element out of the next
		// value.
		value.setLength(0);
		if(TAG_OFFLINE_DIR.equalsIgnoreCase(localName)) {
			String code = attributes.getValue(ATTR_CODE);
			info.setDirCode(code);
			return;
		}
		
		if(TAG_FILE.equalsIgnoreCase(localName)) {
			file = new FileInfo();
			return;
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);

		String data = value.toString().trim();
		// Blank text, such as whitespace inside container elements, is never passed to the
		// setters.
		if(!TextUtils.isEmpty(data)) {
			endElement(localName, data);
		}		

		// The file is added only after its child tags have set its fields.
		if(TAG_FILE.equalsIgnoreCase(localName)) {
			files.add(this.file);
			this.file = null;
		}

	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
		// The parser may deliver one text node in several chunks, so the text is appended until
		// the element ends.
		value.append(ch, start, length);			
	}
		
	/**
	 * Element names are matched ignoring case; any tag other than the four file fields is ignored.
	 */
	private void endElement(String localName, String data) {		
		if(TAG_TYPE.equalsIgnoreCase(localName)) {
			file.setFileType(data);
			return;
		}
		if(TAG_NAME.equalsIgnoreCase(localName)) {
			file.setFileName(data);
			return;
		}
		if(TAG_SIZE.equalsIgnoreCase(localName)) {
			file.setFileSize(data);
			return;
		}		
		if(TAG_ZIP.equalsIgnoreCase(localName)) {
			file.setZipFileSize(data);
			return;
		}				
	}
	
	public boolean isOk() {
		return isOk;
	}

	public List<FileInfo> getFiles() {
		return files;
	}
}
