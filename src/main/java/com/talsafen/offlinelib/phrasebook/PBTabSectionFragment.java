/*
 * Section list used as one page of a PBPagedFragment. It turns off the options menu, the search
 * menu and the caption, and takes its manager from the paged parent. It treats the parent, found
 * by its tag, as the fragment to hide, and fills its list using the parent's current search
 * filter.
 */
package com.talsafen.offlinelib.phrasebook;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuInflater;

import com.talsafen.promtservicelib.PhraseBookSection;

public class PBTabSectionFragment extends PBSectionFragment {

	PBPagedFragment mPagedParent;
	
	/**
	 * The parent must be set before use, because getPBManager, getCurrentFragment and FillList all
	 * read it.
	 */
	public static PBTabSectionFragment newInstance(PhraseBookSection section, PBPagedFragment parent, IPhrasebookManager man, IPhraseBookSelectListener selectListener) { 
		PBTabSectionFragment f = new PBTabSectionFragment();
		f.setPBSection(section);
		f.setPagedParent(parent);
		f.setSelectListener(selectListener);
		f.setPBManager(man);
		return f; 
	}
	
	private void setPagedParent(PBPagedFragment parent) {
		mPagedParent = parent;
	}
	
	@Override
	protected void AppendSearchMenu(Menu menu, MenuInflater inflater) {
	}
	
	@Override
	protected Boolean isNeedOptionsMenu() { return false; }
	
	@Override
	protected Fragment getCurrentFragment() {
		FragmentManager fm = mPagedParent.getPBFragmentManager();
		fm.beginTransaction();
		return fm.findFragmentByTag(PBPagedFragment.class.getSimpleName());
	}
	
	@Override
	protected boolean isNeedCaption() {
		return false;
	}
	
	@Override
	protected IPhrasebookManager getPBManager() {
		return mPagedParent.getPBManager();
	}
	
	@Override
	protected void FillList() {
		FillList(mPagedParent.getSearchFilterText());
	}
}
