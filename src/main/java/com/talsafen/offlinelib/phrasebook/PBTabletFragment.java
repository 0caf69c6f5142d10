/*
 * Tablet phrasebook screen with a panel of top-level sections on the left and a stack of views in
 * a placeholder. initRootView rebuilds the panel, either restoring it from saved state or
 * selecting its first entry. On a fresh start it also picks the first view from the intent extras:
 * a phrase by id from the current phrasebook, then from the phrasebook for the given language
 * pair, and otherwise the root's first subsection. Choosing a top-level section clears the view
 * stack, and a new search reuses an existing search view.
 */
package com.talsafen.offlinelib.phrasebook;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talsafen.offlinelib.R;
import com.talsafen.offlinelib.TranslatorFragment;
import com.talsafen.promtservicelib.PhraseBook;
import com.talsafen.promtservicelib.PhraseBookItem;
import com.talsafen.promtservicelib.PhraseBookSection;
import com.talsafen.promtservicelib.phrasebook.PhraseBookHelper;

public class PBTabletFragment extends PBBaseFragment {
    ViewGroup layoutLeft;
    TopLevelSectionsView topLevelSections;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pb_tablet, container, false);
        return v;
    }

    @Override
    public void onInitUI(Bundle savedInstanceState) {
        // initRootView adds the sections panel to layoutLeft, so layoutLeft must be found before
        // that runs.
        layoutLeft = (ViewGroup) findViewById(R.id.layoutLeft);
        super.onInitUI(savedInstanceState);
    }

    @Override
    public void initRootView(Bundle savedInstanceState) {
        super.initRootView(savedInstanceState);
        // initRootView also runs again after a phrasebook is chosen, so the old panel's view is
        // removed first to avoid two panels.
        if (topLevelSections != null) {
            layoutLeft.removeView(topLevelSections.getView());
        }

        if (savedInstanceState != null) {
            topLevelSections = (TopLevelSectionsView) BaseView.restoreView(savedInstanceState.getBundle("topLevelSections"));
        } else {
            topLevelSections = new TopLevelSectionsView();
            topLevelSections.select(0);
        }
        layoutLeft.addView(topLevelSections.Create(this));
        // The first view is chosen here only on a fresh start; with saved state, currentView is
        // not reassigned here.
        if (savedInstanceState == null) {
            Intent intent = getMyArguments(true);
            Bundle extras = null;
            if (intent != null) {
                extras = intent.getExtras();
            }
            if (extras != null) {
                int phraseId = extras.getInt("phraseId");
                // A phraseId of 0 means no phrase was requested, so the first subsection of the
                // root is shown.
                if (phraseId != 0) {
                    PhraseBookItem item = getPhraseBook().getItem(phraseId);
                    if (item != null) {
                        currentView = new PhraseView(item, null);
                    } else {
                        // If the id is not in the current phrasebook, the phrasebook for the
                        // pmt_source/pmt_target pair is tried. If that phrasebook is missing or
                        // lacks the id, the first subsection of the current root is shown.
                        PhraseBook.Lang lang = PhraseBook.Lang.parseLang(extras.getString("pmt_source"), extras.getString("pmt_target"));
                        PhraseBook langBook = PhraseBookHelper.getPhraseBook(getContext(), lang);
                        item = langBook != null ? langBook.getItem(phraseId) : null;
                        currentView = item != null ? new PhraseView(item, null)
                                : new SectionView(getPhraseBook().getRootSection().getSubSection(0));
                    }

                } else {
                    currentView = new SectionView(getPhraseBook().getRootSection().getSubSection(0));
                }
            } else {
                currentView = new SectionView(getPhraseBook().getRootSection().getSubSection(0));
            }
        }

        // The chosen view goes into the placeholder before the saved stack is restored; the saved
        // state is null on a fresh start.
        viewPlaceHolder.addView(currentView.Create(this));
        restoreViewStack(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle saveInstanceState) {
        // Saved under the same key that initRootView reads back.
        saveInstanceState.putBundle("topLevelSections", BaseView.saveView(topLevelSections));
        super.onSaveInstanceState(saveInstanceState);

    }

    @Override
    public void onSelectPhrasebook(View view) {
        // Only a phrasebook that loads is applied. initRootView(null) then takes the fresh-start
        // path, reading the intent extras again, and the menu is refreshed.
        PhraseBookHelper.selectPhraseBook(getContext(), new PhraseBookHelper.ISelectPhraseBookListener() {
            @Override
            public void onSelectPhraseBook(PhraseBook.Lang lang) {
                PhraseBook phraseBook = PhraseBookHelper.getPhraseBook(getContext(), lang);
                if (phraseBook != null) {
                    setPhraseBook(phraseBook);
                    initRootView(null);
                    invalidateOptionsMenu();
                }
            }
        });
    }

    @Override
    public void onClickSection(PhraseBookSection section) {
        super.onClickSection(section);
        // After the base handling, picking a top-level section removes every stacked view from the
        // placeholder and empties the list.
        if (section.isTopLevel()) {
            for (int i = 0; i < views.size(); i++) {
                viewPlaceHolder.removeView(views.get(i).getView());
            }
            views.clear();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void setupSearchView() {
        super.setupSearchView();
        // Shows the search field expanded instead of as an icon.
        mSearchView.setIconifiedByDefault(false);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Clears TranslatorFragment's static enableClipboardCopy flag each time this fragment
        // starts.
        TranslatorFragment.enableClipboardCopy = false;
    }

    @Override
    public boolean onSearchPhrase(String text) {
        // If the base class does not handle the text, the first SearchPhraseView in the stack
        // reruns the search and the stack is cut to end at it, then back() is called. For example,
        // [section, search, phrase] becomes [section, search]. With no such view, a new search
        // view is pushed. The method returns true in every case.
        if (!super.onSearchPhrase(text)) {
            for (int i = 0; i < views.size(); i++) {
                if (views.get(i) instanceof SearchPhraseView) {
                    ((SearchPhraseView) views.get(i)).Search(text);
                    views.setSize(i + 1);
                    back();
                    return true;
                }
            }
            showView(new SearchPhraseView(text, true));
        }
        return true;
    }

}
