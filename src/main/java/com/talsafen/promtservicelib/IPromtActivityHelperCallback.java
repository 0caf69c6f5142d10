/*
 * Interface through which a host supplies Android context, resources, preferences, three spinner
 * controls, the translation and Forvo connectors and an offline dictionary, and through which it
 * receives requests to show alerts and dialogs, plus notices of results, source-text changes,
 * authentication changes and connection.
 */
package com.talsafen.promtservicelib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.widget.Spinner;

public interface IPromtActivityHelperCallback {
	Context getContext();

	Resources getResources();

	Activity getActivity();

	SharedPreferences getPerferences();

	Spinner getTplCtrl();

	Spinner getInDirCtrl();

	Spinner getOutDirCtrl();

	/**
	 * Implementations may signal an initialisation failure by throwing PromtServiceException.
	 */
	void onInitApp() throws PromtServiceException;

	void showServerConnectionDialog(String message);

	void showAlert(String mesage);

	String getTplCode();

	void setVisibleLinkEDToResult(boolean value);

	String getSource();

	/**
	 * Along with the source and result text, the host is told whether the result came from cache
	 * and whether it is an error.
	 */
	void onTranslateResult(String src, String result, boolean fromCache,
			boolean isError);

	void onUpdateSourceText(String text);

	void showPhraseBookItem(int id, String src, String trans);

	void showLoginAndPasswordDialog(String message);

	/**
	 * Login data is exchanged as a pair of two strings.
	 */
	Pair<String, String> getAuthData();

	void onChangeAuthData(String login, String pass);

	void alertEconomyTrafficDialogTwo(Context context,
			int economyTrafficEnableId, Runnable runnable);

	boolean isOfflineDictionaryExists(int inLang, int outLang);

	boolean isOfflineDictionaryEnabled();

	void showOfflineDictionarySettings();

	boolean isOfflineDictionaryInstalled();

	IOfflineDictionary getOfflineDictionary();

	Object getOfflineDictionarySync();

	boolean isOfflineDictionaryAllowed();

	IPromtConnector getConnector();

	IForvoConnector getForvoConnector();

	void onAppConnected();
}
