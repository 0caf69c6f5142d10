/*
 * Callback for choosing a phrasebook section or a single phrase item.
 */
package com.talsafen.offlinelib.phrasebook;

import com.talsafen.promtservicelib.PhraseBookItem;
import com.talsafen.promtservicelib.PhraseBookSection;

public interface IPhraseBookSelectListener {
	public void onSelectSection(PhraseBookSection section);
	public void onSelectItem(PhraseBookItem item);
}
