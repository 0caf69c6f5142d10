/*
 * Phone-layout phrasebook screen that keeps one current page in currentView and shows it in
 * viewPlaceHolder. Below API 11 it builds an in-layout search field and a phrasebook selector
 * button; from API 11 it hides that layout, so searchEdit and phraseBookSelect stay null.
 * initRootView picks the first page: a phrase by ID taken from the launch arguments, or the
 * top-level sections otherwise. Every page change through showView or back re-runs
 * updateSearchEdit, so the search field appears only on the sections list and on search results.
 */
package com.talsafen.offlinelib.phrasebook;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.PhraseBook;
import com.talsafen.promtservicelib.PhraseBookItem;
import com.talsafen.promtservicelib.phrasebook.PhraseBookHelper;

public class PBPhoneFragment extends PBBaseFragment implements SearchEdit.ISearchHandler {

	private View layoutSearchPhrase;
	private SearchEdit searchEdit = null;
    private Button phraseBookSelect = null;
	
    public PBPhoneFragment() {
		super();
	}
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pb_phone, container, false);
	}

	@Override
    public void onInitUI(Bundle savedInstanceState) {
		layoutSearchPhrase = findViewById(R.id.layoutSearchPhrase);
        // From API 11 the search layout is hidden and nothing else is set up here, so
        // updateSearchEdit and invalidateOptionsMenu skip their work because searchEdit and
        // phraseBookSelect stay null.
        if (PMTUtils.isAPI11plus()) {
        	layoutSearchPhrase.setVisibility(View.GONE);
        } else {
            phraseBookSelect = (Button) findViewById(R.id.phraseBookSelect);
		    // The selector only makes sense with a choice, so it is visible only when more than
		    // one phrasebook is installed.
		    phraseBookSelect.setVisibility(PhraseBookHelper.getInstalledPhraseBook(getContext()).size() > 1 ? View.VISIBLE : View.GONE);
		    phraseBookSelect.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
				    onSelectPhrasebook(v);
			    }
		    });
            String title = getPhraseBookTitle();
            // A null or empty title hides the button even when several books are installed.
            if (!TextUtils.isEmpty(title)) {
                phraseBookSelect.setText(title);
            } else {
                phraseBookSelect.setVisibility(View.GONE);
            }

	    	layoutSearchPhrase.setVisibility(View.VISIBLE);
	    	searchEdit = new SearchEdit(getContext());
	    	searchEdit.Attach(layoutSearchPhrase);
	    	searchEdit.setOnSearchHandler(this);
        }

	    // Runs last, after searchEdit and phraseBookSelect have been assigned.
	    super.onInitUI(savedInstanceState);
	}
	
	@Override
	@SuppressLint("NewApi") public void onResume() {
		super.onResume();
	}

	@Override
    public void initRootView(Bundle savedInstanceState) {
    	super.initRootView(savedInstanceState);

        // A fresh start picks the page from the arguments; on restore currentView is left as it is
        // and only the saved stack below is replayed.
        if (savedInstanceState == null) {
            Intent intent = getMyArguments(true);
            Bundle data = intent != null ? intent.getExtras() : null;
            if (data != null) {
                // getInt returns 0 for a missing key, so 0 means that no phrase was requested.
                int idPhrase = data.getInt("phraseId");
                if (idPhrase != 0) {
                    // find item by ID
                    PhraseBookItem item = getPhraseBook().getItem(idPhrase);
                    // The ID may belong to another language pair, so on a miss the book is
                    // reloaded for the source and target given in the extras.
                    if (item != null)
                        currentView = new PhraseView(item, null);
                    else {
                        // поиск по всей книге
                        PhraseBook.Lang lang = PhraseBook.Lang.parseLang(
                                data.getString("pmt_source"), data.getString("pmt_target"));
                        item = PhraseBookHelper.getPhraseBook(getContext(), lang).getItem(idPhrase);
                        currentView = new PhraseView(item, null);
                    }
                } else
                    currentView = new TopLevelSectionsView();
            } else
                currentView = new TopLevelSectionsView();
        }

        // The page is attached first, then the saved stack is restored, and the search field's
        // visibility is set last to match the resulting page.
        viewPlaceHolder.addView(currentView.Create(this));
        restoreViewStack(savedInstanceState);
        updateSearchEdit();
	}

    private void updateSearchEdit() {
        if (searchEdit != null) {
            // For example, a PhraseView hides the field, while TopLevelSectionsView shows and
            // focuses it.
            boolean showSearch = currentView instanceof TopLevelSectionsView || currentView instanceof SearchPhraseView;
            layoutSearchPhrase.setVisibility(showSearch ? View.VISIBLE : View.GONE);
            if (showSearch) {
                searchEdit.requestFocus();
                invalidateOptionsMenu();
            }
        }
    }

    @Override
    protected void showView(BaseView view) {
        super.showView(view);
        updateSearchEdit();
    }

    @Override
    public boolean onSearchPhrase (String pattern) {
    	// If the base class does not handle the pattern, a new SearchPhraseView is pushed; the
    	// method reports the search as handled in both cases.
    	if (!super.onSearchPhrase(pattern))
    		showView(new SearchPhraseView(pattern, false));
        return true;
	}
    
	/** Обработка смены языка фразеокниги */
    @Override
    public void onSelectPhrasebook(View v) {
        PhraseBookHelper.selectPhraseBook(getContext(), new PhraseBookHelper.ISelectPhraseBookListener() {
        @Override
        public void onSelectPhraseBook(PhraseBook.Lang lang) {
            // After the user picks a language, the book is swapped and the root is rebuilt with a
            // null state, so the fresh-start branch of initRootView runs again.
            setPhraseBook(PhraseBookHelper.getPhraseBook(getContext(), lang));
            initRootView(null);
            invalidateOptionsMenu();
        }
    });
    }

    @SuppressLint("NewApi")
	@Override
    public void invalidateOptionsMenu() {
        super.invalidateOptionsMenu();
        // Null only from API 11, where the button was never looked up.
        if (phraseBookSelect != null) {
	        String title = getPhraseBookTitle();
	        if (title != null) {
	            phraseBookSelect.setText(title);
		        phraseBookSelect.setVisibility(PhraseBookHelper.getInstalledPhraseBook(getContext()).size() > 1 ? View.VISIBLE : View.GONE);
	        } else {
	            phraseBookSelect.setVisibility(View.GONE);
	        }
        }
    }

	@Override
    public boolean back() {
    	// The search field is refreshed only when the base class actually stepped back to a
    	// previous page.
    	boolean res = super.back();
		if (res)
			updateSearchEdit();
        return res;
    }

	@Override
	public void OnSearch(String pattern) {
		onSearchPhrase(pattern);
	}

	/**
	 * Clearing the search field needs no action on this screen.
	 */
	@Override
	public void OnClear() {
	}
}
