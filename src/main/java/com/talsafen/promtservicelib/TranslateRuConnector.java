package com.talsafen.promtservicelib;

import android.content.Context;

import com.talsafen.content.engine.LanguagePackHelper;

import java.net.MalformedURLException;
import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Online connector: word lookups, text and site translation and pronunciation links come from
 * the translation web service over SOAP (BaseConnector.callMethod). The service address is the
 * url passed in; the system property "talsafen.service.url" overrides it (runs and tests point
 * it at a service on this machine). Without a valid address the service counts as unavailable.
 *
 * Each method posts &lt;Method xmlns="http://tempuri.org/"&gt; with its parameters as child
 * elements and reads the text of &lt;MethodResult&gt; from the answer:
 * TranslateText (from, to, template, text, format "word"|"text"|"url"[, roaming], apiKey)
 * answers a word article (XML read by WordTranlationResultParser), the translated text or the
 * address of the translated page; GetForvo (lang, word[, roaming], apiKey) answers the address of
 * the pronunciation audio. An empty result means "not found".
 */
public class TranslateRuConnector extends BaseConnector implements IForvoConnector {

	private static final String NAMESPACE = "http://tempuri.org/";
	private static final String METHOD_TRANSLATE = "TranslateText";
	private static final String METHOD_FORVO = "GetForvo";

	private String apiKey;
	private boolean isSendRoamingParam = true;

	public TranslateRuConnector(Context context, String url, String apikey, boolean isRegisterPush) {
		super(context);
		apiKey = apikey;
		try {
			urlConnection = new URL(System.getProperty("talsafen.service.url", url));
		} catch (MalformedURLException e) {
			urlConnection = null;
		}
		if (isRegisterPush)
			LanguagePackHelper.registerPushChannels(appContext);
	}

	/**
	 * When set, every request tells the service whether the device is roaming.
	 */
	public void setIsSendRoamingParam(boolean value) {
		isSendRoamingParam = value;
	}

	public boolean isServiceAvailable() {
		return urlConnection != null && PMTNetUtils.isNetworkConnected(appContext);
	}

	/**
	 * text must already be escaped for XML. format is "word" (the answer is a word article,
	 * right = true) or "url" (the answer is the address of the translated page).
	 */
	public Pair<String, Boolean> translate(String text, String format) throws PromtServiceException {
		String res = callTranslate(text, format);
		return new Pair<String, Boolean>(res, FORMAT_WORD.equals(format));
	}

	@Override
	public Pair<String, Boolean> translateText(String text) throws PromtServiceException {
		return new Pair<String, Boolean>(callTranslate(normalizeForXML(text), FORMAT_TEXT), false);
	}

	@Override
	public Pair<String, Boolean> translateSimple(String text) throws PromtServiceException {
		return translateText(text);
	}

	@Override
	public String tarnslateUrl(String url) throws PromtServiceException {
		return translate(normalizeForXML(url), FORMAT_URL).left;
	}

	/**
	 * Returns "" when the service has no pronunciation or cannot be reached.
	 */
	@Override
	public String getForvo(String word, boolean isSrc) {
		try {
			int lid = isSrc ? getSourceCodeActDirID() : getTargetCodeActDirID();
			String body = "<lang>" + Slid.FromId(lid).RFCPrefix() + "</lang>"
					+ "<word>" + normalizeForXML(word) + "</word>";
			return call(METHOD_FORVO, body);
		} catch (Exception e) {
			log("getForvo(): " + e.toString());
			return "";
		}
	}

	private String callTranslate(String escapedText, String format) throws PromtServiceException {
		isCanceled = false;
		String body = "<from>" + Slid.FromId(getSourceCodeActDirID()).RFCPrefix() + "</from>"
				+ "<to>" + Slid.FromId(getTargetCodeActDirID()).RFCPrefix() + "</to>"
				+ "<template>" + (getActiveTpl() == null ? "" : normalizeForXML(getActiveTpl())) + "</template>"
				+ "<text>" + escapedText + "</text>"
				+ "<format>" + format + "</format>";
		String res = call(METHOD_TRANSLATE, body);
		if (res.length() == 0)
			throw new PromtServiceException(FORMAT_WORD.equals(format)
					? PromtServiceException.E_WORD_NOT_FOUND : PromtServiceException.E_TRANSLATION_NOT_COMPL);
		return res;
	}

	private String call(String method, String params) throws PromtServiceException {
		if (urlConnection == null)
			throw new PromtServiceException(PromtServiceException.E_BAD_ADDRES);
		if (isSendRoamingParam)
			params += "<roaming>" + PMTNetUtils.isRoaming(appContext) + "</roaming>";
		params += "<apiKey>" + normalizeForXML(apiKey == null ? "" : apiKey) + "</apiKey>";
		String soap = addHeaderSOAP("<" + method + " xmlns=\"" + NAMESPACE + "\">" + params + "</" + method + ">");
		Document doc = callMethod("\"" + NAMESPACE + method + "\"", soap, null);
		NodeList result = doc.getElementsByTagName(method + "Result");
		if (result.getLength() == 0)
			throw new PromtServiceException(PromtServiceException.E_SERVICE_ERROR);
		return getTextContent(result.item(0)).trim();
	}

	@Override
	public void restart() {
	}

	@Override
	public void close() {
	}

	@Override
	public void syncService() {
	}

	@Override
	public boolean isTranslateOffline() {
		return false;
	}
}
