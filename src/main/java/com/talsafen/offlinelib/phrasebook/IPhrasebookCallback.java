/*
 * Services a phrasebook view gets from its host: the current phrasebook, navigation when a phrase
 * or section is clicked or shown, audio play and stop, and a check for whether audio exists for a
 * language and id.
 */
package com.talsafen.offlinelib.phrasebook;

import android.app.Activity;

import com.talsafen.promtservicelib.PhraseBook;
import com.talsafen.promtservicelib.PhraseBookItem;
import com.talsafen.promtservicelib.PhraseBookSection;

import java.io.IOException;

public interface IPhrasebookCallback {
	
	PhraseBook getPhraseBook();

	void onClickPhrase(PhraseBookItem item);
	void onClickPhrase(PhraseBookItem item, String search);
	void onClickShow(PhraseBookItem item);
	void onClickSection(PhraseBookSection item);
	
	void play(PhraseBookItem item) throws IOException;
	
	void stop();
	boolean isExists(PhraseBook.Lang lang, int id);
	
	Activity getActivity();

}
