/*
 * Tablet phrasebook layout: a PBRootFragment fills the section list pane, and phrases or search
 * results go into layoutSection. updateRoot empties the back stack and installs a fresh root whose
 * section choices update the caption text; it runs after every phrasebook change. OnSearch pushes
 * a results fragment onto the back stack. onBackPressed pops entries by hand and shows the
 * previous fragment or the root again. mExcludeBackRoot stops Back from recreating the root when a
 * current phrase exists.
 */
package com.talsafen.offlinelib.phrasebook;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talsafen.offlinelib.R;
import com.talsafen.offlinelib.ToolbarSpinnerAdapter;
import com.talsafen.promtservicelib.PhraseBookItem;
import com.talsafen.promtservicelib.PhraseBookSection;

public class PBTabletFragment2 extends PBFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pb_tablet2, container, false);
        return v;
	}

	protected void updateRoot() {
		FragmentManager fm = getPBFragmentManager();
		if (fm != null) {
			FragmentTransaction ft = fm.beginTransaction();
			// popBackStack is queued rather than run at once, so the entry count stays the same
			// during the loop and every entry's tagged fragment is visited and removed.
			for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
				FragmentManager.BackStackEntry e = fm.getBackStackEntryAt(i);
				Fragment f = fm.findFragmentByTag(e.getName());
				if (f != null)
					ft.remove(f);
				
				fm.popBackStack(e.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}

			PhraseBookItem curItem = getCurPhrase();
			// When a current phrase exists, onBackPressed returns false on an empty stack instead
			// of recreating the root.
			mExcludeBackRoot = (curItem != null);
			
			PBRootFragment f = (PBRootFragment)PBRootFragment.newInstance(this, this, curItem);
			f.setOnSelSectionListener(new IPhraseBookSelectListener() {
			
				@Override
				public void onSelectSection(PhraseBookSection section) {
					updateCaption(section.getName());
				}

				@Override
				public void onSelectItem(PhraseBookItem item) {
					
				}
			});
			
			String tag = PBRootFragment.class.getSimpleName();
			ft.replace(R.id.layoutSectionList, f, tag);
			ft.show(f);
			ft.commit();
		}
		
	}
	
	private void updateCaption(String value) {
		TextView tv = (TextView)findViewById(R.id.txtPhraseCaption);
		if (tv != null)
			tv.setText(value);
	}

	@Override
	public int getPlaceholderId() {
		// The pane that showPhrase and OnSearch place their fragments into.
		return R.id.layoutSection;
	}
	
	public IPhrasebookManager getPBManager() {
		return this;
	}
	
	public SearchEdit.ISearchHandler getSearchHandler() {
		return this;
	}
	
	private boolean isPortrait() {
		Configuration config = getResources().getConfiguration();
		return config.orientation == Configuration.ORIENTATION_PORTRAIT;
		
	}
	
	@Override
	protected ToolbarSpinnerAdapter CreatePBSpinnerAdapter() {
		return new ToolbarSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item);
	}
	
	
	@Override
	public void updateActionBar(boolean clear) {
		super.updateActionBar(clear);
	}
	
	@Override
	protected void onChangePhraseBook(String lang) {
		getActivePhraseBook();
		super.onChangePhraseBook(lang);
		updateRoot();
	}
	
	@Override
	public void OnSearch(String filter) {		
		// Results from the active phrasebook replace the placeholder's content under a back-stack
		// entry named after the fragment class, and the caption is cleared.
		PBSearchResultFragment f = PBSearchResultFragment.newInstance(this, getActivePhraseBook().findItems(filter));
		
		updateCaption("");
		
		String tag = f.getClass().getSimpleName();

		FragmentManager fm = getPBFragmentManager();
		if (fm != null) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(getPlaceholderId(), f, tag);
			ft.show(f);
			ft.addToBackStack(tag);
			ft.commit();
		}
	}
	
	@Override
	public Boolean onBackPressed() {
		FragmentManager fm = getPBFragmentManager();
		// Returns false, leaving Back to the caller, when the stack is empty or its top entry is
		// the root. For example, with the stack [search], the search fragment is removed and
		// popped at once. If no current phrase exists, the root is then shown, or created through
		// StartFragment if missing; otherwise false is returned without committing.
		if (fm.getBackStackEntryCount() == 0)
			return false;

		String curTag = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
		if (curTag.compareTo("PBRootFragment") == 0)
			return false;
	
		Fragment f = fm.findFragmentByTag(curTag);
		
		if (f != null) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.remove(f);
			fm.popBackStackImmediate(curTag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			
			Fragment prev = null;
			if (fm.getBackStackEntryCount() > 0) {
				curTag = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
				prev = fm.findFragmentByTag(curTag);			
			}
			
			if (prev != null)
				ft.show(prev);
			else {
				if (fm.getBackStackEntryCount() == 0 && !mExcludeBackRoot) {
					Fragment root = fm.findFragmentByTag("PBRootFragment");
					if (root == null) {
						
						root = PBRootFragment.newInstance(this, this, getCurPhrase());
						
						StartFragment(root, "PBRootFragment", true);
					}
					else
						ft.show(root);
				}
				else if (fm.getBackStackEntryCount() == 0 && mExcludeBackRoot)
					return false;
				
			}
			ft.commit();
		}
		return true;
	}
	
}
