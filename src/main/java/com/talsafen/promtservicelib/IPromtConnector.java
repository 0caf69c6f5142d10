/*
 * Contract for a translation connector: it translates text and URLs, reports and changes the
 * active language direction and template, lists the available languages and templates, and
 * supports cancellation, restart, close and sync.
 */
package com.talsafen.promtservicelib;

import java.util.ArrayList;

public interface IPromtConnector {

	void setListner(IPromtServiceListener listner);

	void cancel();

	boolean isCanceled();

	void restart();

	/**
	 * Both translate methods return the text with a boolean flag, and either may throw
	 * PromtServiceException.
	 */
	Pair<String, Boolean> translateText(String txtRrc)
			throws PromtServiceException;

	Pair<String, Boolean> translateSimple(String txtRrc)
			throws PromtServiceException;

	String tarnslateUrl(String url) throws PromtServiceException;

	ArrayList<Pair<String, String>> getTemplates(int inCode, int outCode);

	/**
	 * The direction is given as an input and an output language code, plus a flag.
	 */
	void setActiveDirection(int inCode, int outCode, boolean get);

	Pair<Integer, Integer> getActiveDirection();

	String getActiveTpl();

	void setActiveTpl(String tpl);

	ArrayList<Integer> getInputLangs(int outLang);

	ArrayList<Integer> getDirections();

	void setTrProvider(String val);

	void setTrTextUrl(String val);

	String getTrProvider();

	String getTrTextUrl();

	String getBaseTrTextUrl();

	void close();

	ArrayList<Integer> getOutputLangs(int inCode);

	boolean isTranslationProviderSupported();

	void syncService();

	boolean isTranslateOffline();

	boolean checkDirVersion(int srcLangCode, int destLangCode);
}
