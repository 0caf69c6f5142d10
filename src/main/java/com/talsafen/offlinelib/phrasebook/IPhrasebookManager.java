/*
 * Host contract for fragment-based phrasebook navigation: showing an item, handling back, the
 * active phrasebook, and the fragment manager with the container id that fragments go into.
 */
package com.talsafen.offlinelib.phrasebook;

import android.support.v4.app.FragmentManager;

import com.talsafen.promtservicelib.PhraseBook;
import com.talsafen.promtservicelib.PhraseBookItem;

public interface IPhrasebookManager {
    
    void showBookItem(final PhraseBookItem item);
    
    Boolean onBackPressed();
    
    PhraseBook getActivePhraseBook();
    
    void setActivePhraseBook(PhraseBook pb);

    FragmentManager getPBFragmentManager();

    int getPlaceholderId();
    
}
