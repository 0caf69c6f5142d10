/*
 * Hosts the phrasebook screens as child fragments on the fragment manager from
 * getPBFragmentManager, and keeps the toolbar title and back button in step with that back stack.
 * When the view is created with a current phrase, it titles the screen from the phrase's section,
 * shows the phrase, and sets blockPhraseBook so the next onChangePhraseBook skips pushing
 * PBRootFragment once. onChangePhraseBook otherwise starts the root fragment, and OnSearch pushes
 * a search result fragment tagged with its class name, which isSearchActive and TryShowSearch look
 * up.
 */
package com.talsafen.offlinelib.phrasebook;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talsafen.drawermenu.DrawerMenuActivity;
import com.talsafen.offlinelib.R;
import com.talsafen.offlinelib.ToolbarDirSpinnerAdapter;
import com.talsafen.offlinelib.ToolbarSpinnerAdapter;
import com.talsafen.promtservicelib.PhraseBookItem;
import com.talsafen.promtservicelib.PhraseBookSection;

public class PBPhoneFragment2 extends PBFragment {
	/**
	 * Set by the first onChangePhraseBook and cleared when the view is recreated; it lets a repeat
	 * call for the same language be ignored.
	 */
	private boolean _isFragmentVisible = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    _isFragmentVisible = false;
        return inflater.inflate(R.layout.pb_phone2, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void setMenuVisibility (boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
	}

  	@Override
  	public void setUserVisibleHint (boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}

	/**
	 * With entries on the stack, the top entry's fragment updates its own title if it implements
	 * IPBUpdateTitle; with an empty stack this fragment sets the default title. isHome becomes
	 * true for any top tag other than "PBRootFragment", and that value is passed to
	 * ShowBackButton.
	 */
	FragmentManager.OnBackStackChangedListener mOnBackStackListener = new FragmentManager.OnBackStackChangedListener() {
		@Override
		public void onBackStackChanged() {
			FragmentManager	fm = getPBFragmentManager();

			Boolean isHome = false;
			if (fm.getBackStackEntryCount() > 0) {
				String tag = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
				if (tag.compareTo("PBRootFragment")!=0)
					isHome = true;

				Fragment f = fm.findFragmentByTag(tag);
				if (f != null && f instanceof IPBUpdateTitle) {
					((IPBUpdateTitle) f).UpdateTitle();
				}
			}
			else {
				UpdateTitle();
			}

			((DrawerMenuActivity)getActivity()).ShowBackButton(isHome);
		}
	};

	void UpdateTitle() {
		((AppCompatActivity)getActivity()).setTitle(getActivity().getString(R.string.phrase_book_title));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		FragmentManager	fm = getPBFragmentManager();

		PhraseBookItem phrase = getCurPhrase();
		// A pending phrase sets both flags, so the root fragment is not started over it.
		blockPhraseBook = phrase != null;
		mExcludeBackRoot = phrase != null;
		if (phrase != null) {
			PhraseBookSection section = null;
			try {
				// Any lookup failure is swallowed, which leaves section null and keeps the
				// activity's current title.
				section = getActivePhraseBook().getPhraseBookItemSection(phrase.getId());
			}
			catch (Exception e) { }

			String caption = "";
			if (section != null) {
				PhraseBookSection parent = section.getParent();

				String title;
				if (parent != null) {
					// A section whose parent has ID 0 gives the title directly; a deeper section
					// gives its parent's name as title and its own name as caption, for example
					// parent "Travel" and section "Taxi" gives title "Travel" and caption "Taxi".
					if (parent.getId() == 0) title = section.getName();
					else {title = parent.getName(); caption = section.getName();}
				} else
					title = section.getName();

				if (!title.isEmpty())
					((AppCompatActivity) getActivity()).setTitle(title);
			}

			showPhrase(caption, phrase);
		}

		if (fm != null) {
			fm.addOnBackStackChangedListener(mOnBackStackListener);
		}
	}

	@Override
	protected ToolbarSpinnerAdapter CreatePBSpinnerAdapter() {
		return new ToolbarDirSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item);
	}

	@Override
	protected void onChangePhraseBook(String activeLang) {
		// A second call while already shown, for the same language regardless of case, changes
		// nothing.
		if (_isFragmentVisible && (getActivePhraseBook()!=null && getActivePhraseBook().getLang().toString().equalsIgnoreCase(activeLang))) {
			return;
		}

		super.onChangePhraseBook(activeLang);
		// blockPhraseBook holds for one call only, so later language changes start the root
		// fragment again.
		if (!blockPhraseBook)
			StartFragment(PBRootFragment.newInstance(this, this, getCurPhrase() ), "PBRootFragment", true);
		blockPhraseBook = false;
		_isFragmentVisible = true;
	}

	@Override
	public void onDestroy() {
		// The listener is removed from the child fragment manager before the fragment is
		// destroyed.
		getChildFragmentManager().removeOnBackStackChangedListener(mOnBackStackListener);
		super.onDestroy();
	}

	@Override
	public int getPlaceholderId() {
		return R.id.layoutRoot;
	}

	@Override
	public void OnSearch(String pattern) {
		// The fragment is tagged with its class's simple name, which is the tag that
		// isSearchActive and TryShowSearch look up.
		StartFragment(PBSearchResultFragment.newInstance(this, getActivePhraseBook().findItems(pattern) ), PBSearchResultFragment.class.getSimpleName(), false);
	}

	/**
	 * True only when the top back stack entry is the search result fragment and that fragment is
	 * currently visible.
	 */
	private Boolean isSearchActive() {
		FragmentManager fm = getPBFragmentManager();
		if (fm.getBackStackEntryCount() == 0)
			return false;

		String tag = fm.getBackStackEntryAt(fm.getBackStackEntryCount()-1).getName();
		if (tag.compareTo(PBSearchResultFragment.class.getSimpleName())!=0)
			return false;

		Fragment topFragment = fm.findFragmentByTag(tag);
		if (topFragment==null)
			return false;

		return topFragment.isVisible();
	}

	/**
	 * Re-shows an existing search result fragment wherever it sits; returns false when none has
	 * been added.
	 */
	private Boolean TryShowSearch() {
		FragmentManager fm = getPBFragmentManager();
		Fragment mSearchFragment = fm.findFragmentByTag(PBSearchResultFragment.class.getSimpleName());
        if (mSearchFragment == null)
            return false;

		FragmentTransaction mTrans = fm.beginTransaction();
		mTrans.show(mSearchFragment);
		mTrans.commit();
		return true;
	}
}
