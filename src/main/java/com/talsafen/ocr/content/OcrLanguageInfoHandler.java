package com.talsafen.ocr.content;

import android.content.Context;
import android.text.TextUtils;

import com.talsafen.ocr.content.OcrContentManager.OcrState;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the OCR entries of the content catalog (OcrContentManager.DISCR_FILE, the same
 * mobileContent11.xml that LanguagePackInfoHandler reads). Only ocr elements are read, wherever
 * they stand; everything else in the catalog is skipped:
 *
 * <pre>
 * &lt;ocr lang="eng" id="en"&gt;          lang: Tesseract code (eng.traineddata), id: RFC prefix of the language
 *   &lt;Version&gt;4.1.0&lt;/Version&gt;
 *   &lt;BaseURL&gt;http://host/offlinedict/android/ocr/eng&lt;/BaseURL&gt;   its config.xml and zips are here
 * &lt;/ocr&gt;
 * </pre>
 *
 * At the end each entry gets its state from the installed data: Installed for the same version,
 * HasUpdate for another, NotInstalled when the language is not installed.
 */
public class OcrLanguageInfoHandler extends DefaultHandler {
	private static final String TAG_OCR = "ocr";
	private static final String TAG_URL = "BaseURL";
	private static final String TAG_VERSION = "Version";
	private static final String ATTR_ID = "id";
	private static final String ATTR_LANG = "lang";

	private StringBuilder value = new StringBuilder();
	private boolean isOk = false;
	private Context ctx;
	private OcrLanguageData ocrInfo;
	private List<OcrLanguageData> listOcrInfo = new ArrayList<OcrLanguageData>();

	public OcrLanguageInfoHandler(Context ctx) {
		this.ctx = ctx;
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();

		List<OcrLanguageData> installed = OcrContentManager.getInstalledOcrData(ctx);
		for (OcrLanguageData d : listOcrInfo) {
			d.setState(OcrState.NotInstalled);
			for (OcrLanguageData i : installed) {
				if (i.getLang().equalsIgnoreCase(d.getLang())) {
					d.setState(i.getVersion().equals(d.getVersion()) ? OcrState.Installed : OcrState.HasUpdate);
					break;
				}
			}
		}
		isOk = true;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		value.setLength(0);
		// without namespace processing the parser gives the name in qName only
		if (TextUtils.isEmpty(localName))
			localName = qName;
		if (TAG_OCR.equalsIgnoreCase(localName)) {
			ocrInfo = new OcrLanguageData();
			ocrInfo.setLang(attributes.getValue(ATTR_LANG));
			ocrInfo.setId(attributes.getValue(ATTR_ID));
		}
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		super.endElement(uri, localName, name);
		if (TextUtils.isEmpty(localName))
			localName = name;

		String val = value.toString().trim();
		if (ocrInfo != null && !TextUtils.isEmpty(val)) {
			if (TAG_VERSION.equalsIgnoreCase(localName)) {
				ocrInfo.setVersion(val);
			} else if (TAG_URL.equalsIgnoreCase(localName)) {
				ocrInfo.setUrl(val);
			}
		}

		if (TAG_OCR.equalsIgnoreCase(localName)) {
			if (ocrInfo != null)
				listOcrInfo.add(ocrInfo);
			ocrInfo = null;
		}
	}

	@Override
	public void characters(char ch[], int start, int length) {
		value.append(ch, start, length);
	}

	public boolean isOk() {
		return isOk;
	}

	public List<OcrLanguageData> getOcrData() {
		return listOcrInfo;
	}
}
