/*
 * Runs a phrasebook screen that shows its pages as child fragments, keeps track of the active
 * phrase book, and puts a language spinner in the support action bar. newInstance picks the tablet
 * or phone subclass from the device type. The installed phrase books are loaded once into a cached
 * list. FillLangs fills the spinner from that list, and getSelLang finds the position of the
 * active book in it. A broadcast receiver is registered in onResume and unregistered in onPause;
 * when content is installed, removed or updated, it drops the cache and refills the spinner.
 * Picking a spinner entry saves the language pair to shared preferences and switches the active
 * book.
 */
package com.talsafen.offlinelib.phrasebook;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.talsafen.analytics.Tracker;
import com.talsafen.content.services.ContentInstallerService;
import com.talsafen.drawermenu.DrawerMenuActivity;
import com.talsafen.offlinelib.BaseFragment;
import com.talsafen.offlinelib.R;
import com.talsafen.offlinelib.ToolbarSpinnerAdapter;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.PhraseBook;
import com.talsafen.promtservicelib.PhraseBookItem;
import com.talsafen.promtservicelib.SpinnerData;
import com.talsafen.promtservicelib.phrasebook.PhraseBookHelper;
import com.talsafen.promtservicelib.phrasebook.PhraseBookInfo;
import com.talsafen.promtservicelib.phrasebook.PhraseBookInstallerService;
import com.talsafen.promtservicelib.phrasebook.ShowTextActivity;

import java.util.List;

public class PBFragment extends BaseFragment implements
        IPhrasebookManager, SearchEdit.ISearchHandler {

    /**
     * Null until a default book, a spinner choice or an incoming phrase sets it; the install
     * receiver clears it back to null.
     */
    PhraseBook mActivePhraseBook = null;

    @Override
    public FragmentManager getPBFragmentManager() {
        // Child fragments live in this fragment's own child manager, so their back stack is
        // separate from the activity's.
        return getChildFragmentManager();
    }

    @Override
    public int getPlaceholderId() {
        // Container id that child fragments are added to; StartFragment and showPhrase both use
        // it.
        return 0;
    }

    @Override
    public PhraseBook getActivePhraseBook() {
        return mActivePhraseBook;
    }

    @Override
    public void setActivePhraseBook(PhraseBook phraseBook) {
        mActivePhraseBook = phraseBook;
    }

    public static PBFragment newInstance(Context c) {
        // Creates the tablet subclass on tablets and the phone subclass otherwise, so callers
        // never get a plain PBFragment.
        return PMTUtils.isTablet(c) ? new PBTabletFragment2() : new PBPhoneFragment2();
    }

    @Override
    public void OnSearch(String searchQuery) {

    }

    @Override
    public void OnClear() {

    }

    @Override
    public void showBookItem(PhraseBookItem item) {
        Bundle b = new Bundle();
        // ShowTextActivity receives only the translation text, under the "target" extra.
        b.putString("target", item.getTranslation());
        final Intent intent = new Intent(getActivity(), ShowTextActivity.class);
        intent.putExtras(b);
        getContext().startActivity(intent);
    }

    protected boolean blockPhraseBook = false;
    /**
     * When true, emptying the child back stack returns false instead of opening a fresh root page.
     */
    protected boolean mExcludeBackRoot = false;

    /**
     * Returns false when the host should handle Back: the child stack is empty, the top entry is
     * the root page, or the stack empties while mExcludeBackRoot is set. Otherwise it removes the
     * top page. For example, with a stack of [root, section, phrase], it pops "phrase"
     * inclusively, two entries remain, and the section fragment is shown. If no fragment carries
     * the top entry's tag, it does nothing and still returns true.
     */
    @Override
    public Boolean onBackPressed() {
        Boolean handled = true;
        FragmentManager fm = getPBFragmentManager();
        if (fm.getBackStackEntryCount() == 0) {
            return  false;
        }
        else {
            FragmentManager.BackStackEntry be = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1);
            String tag = be.getName();
            // Back-stack names double as fragment tags, because StartFragment and showPhrase use
            // the same string for both.
            if (tag.compareTo(PBRootFragment.class.getSimpleName()) == 0) {
                handled = false;
            } else {
                Fragment f = fm.findFragmentByTag(tag);
                if (f != null) {
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.remove(f);
                    // Pops every entry down to and including the newest one named tag, before the
                    // remove transaction is committed.
                    fm.popBackStackImmediate(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    Fragment top = null;
                    // Only with two or more entries left is the new top fragment re-shown; with
                    // exactly one left, only the remove is committed.
                    if (fm.getBackStackEntryCount() >= 2) {
                        be = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1);
                        tag = be.getName();
                        top = fm.findFragmentByTag(tag);
                    }
                    if (top != null) {
                        ft.show(top);
                    } else {
                        if (fm.getBackStackEntryCount() == 0 && !mExcludeBackRoot) {
                            StartFragment(PBRootFragment.newInstance(this, this, getCurPhrase()), PBRootFragment.class.getSimpleName(), true);
                        } else if (fm.getBackStackEntryCount() == 0 && mExcludeBackRoot) {
                            // Returns before commit, so the pending remove transaction is dropped.
                            return false;
                        }
                    }
                    ft.commit();
                }
            }
        }
        return handled;
    }

    public Boolean back() {
        return onBackPressed();
    }

    /**
     * Adds fr under TAG and records a back-stack entry of the same name, which onBackPressed
     * depends on. With clearStack, pops are queued once per existing entry; popBackStack is
     * asynchronous, so the count stays fixed while the loop runs.
     */
    protected void StartFragment(Fragment fr, String TAG, Boolean clearStack) {

        FragmentManager fm = getPBFragmentManager();

        if (fm == null)
            return;

        if (clearStack) {
            for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
                fm.popBackStack();
            }
        }

        FragmentTransaction ft = fm.beginTransaction();

        // Hides the current top page so that only the new fragment is visible in the shared
        // container.
        if (fm.getBackStackEntryCount() > 0) {
            String prev_tTag = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
            Fragment f = fm.findFragmentByTag(prev_tTag);
            if (f != null)
                ft.hide(f);
        }

        ft.add(getPlaceholderId(), fr, TAG);

        ft.show(fr);

        ft.addToBackStack(TAG);
        ft.commit();
    }


    @Override
    public void updateActionBar(boolean isVisible) {
        // The hidden case is left to the base class; the custom toolbar is set up only when the
        // fragment is shown.
        if (!isVisible) {
            super.updateActionBar(isVisible);
            return;
        }
        ActionBar ab = getActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowCustomEnabled(true);
        ab.setDisplayShowTitleEnabled(true);

        // The toolbar is inflated only when the current custom view lacks the spinner, so the
        // spinner and its listener are not created again on each call.
        if (!isActionBarCustomViewExist()) {
            LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v;
            v = inflator.inflate(R.layout.pb_toolbar, null);
            ab.setCustomView(v);

                mSpinner = (Spinner) v.findViewById(R.id.spinnerLangs);
                mSpinner.setAdapter(mLangSpinnerAdapter);
                mSpinner
                        .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                            @Override
                            public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                                // Ignores selections made while the fragment is hidden, for
                                // example when the adapter is reset.
                                if (!isVisible())
                                    return;
                                SpinnerData sd = (SpinnerData) parent.getItemAtPosition(position);
                                parent.getSelectedItemId();
                                parent.getSelectedItemPosition();
                                final SharedPreferences p = getSharedPreferences("PromtPhraseBookPref", Context.MODE_PRIVATE);

                                // Spinner values look like "SRC-TGT", so swapping '-' for '_'
                                // gives an enum constant name. valueOf throws
                                // IllegalArgumentException when no constant matches.
                                PhraseBook.Lang el = PhraseBook.Lang.valueOf(sd.value.replace("-", "_"));
                                // commit() writes synchronously, so the saved pair is on disk
                                // before the book switches.
                                p.edit().
                                        putString("pmt_source", el.getSource()).
                                        putString("pmt_target", el.getTarget()).commit();

                                onChangePhraseBook(sd.value);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }

                        });

                mSpinner.setBackgroundResource(R.drawable.combobox2_pb_style);
                updateSpinnerAdapter();

        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The adapter must exist before FillLangs runs. The base CreatePBSpinnerAdapter returns
        // null, so an override has to supply one.
        mLangSpinnerAdapter = CreatePBSpinnerAdapter();

        // A default book is looked up only when at least one phrase book is installed.
        if (getInstalledPhraseBooks().size() > 0) {
            setActivePhraseBook(PhraseBookHelper.getDefaultPhraseBook(getContext(), false));
        }
        if (getUserVisibleHint()) {
            updateActionBar(true);
            FillLangs();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with registration in onResume. unregisterReceiver throws if the
        // receiver is not registered.
        unregisterReicever();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refills on each resume, so the spinner shows the installed list as currently cached.
        FillLangs();
        registerReicever();

        Tracker.eventShowScreen(Tracker.Screen.Phrasebook.name());
    }

    private void registerReicever() {
        IntentFilter f = new IntentFilter();
        f.addAction(PhraseBookInstallerService.ACTION_INSTALLED);
        f.addAction(ContentInstallerService.ACTION_INSTALLED);
        f.addAction(ContentInstallerService.ACTION_UNINSTALLED);
        f.addAction(ContentInstallerService.ACTION_UPDATED);
        getActivity().registerReceiver(_updatedPhraseBook, f);
    }

    private void unregisterReicever() {
        getActivity().unregisterReceiver(_updatedPhraseBook);
    }

    private ToolbarSpinnerAdapter mLangSpinnerAdapter;

    /**
     * Reads "phraseId" and the language pair from the argument intent. A missing or zero id means
     * there is no phrase, and null is returned. As a side effect, it also makes that pair's book
     * the active one.
     */
    protected PhraseBookItem getCurPhrase() {
        PhraseBookItem pbItem = null;
        Bundle b = null;
        Intent intent = getMyArguments(true);

        if (intent != null)
            b = intent.getExtras();

        if (b != null) {
            int phraseId = b.getInt("phraseId");
            if (phraseId != 0) {

                PhraseBook.Lang l = PhraseBook.Lang.parseLang(
                        b.getString("pmt_source"),
                        b.getString("pmt_target"));
                setActivePhraseBook(PhraseBookHelper.getPhraseBook(getContext(), l));
                pbItem = (PhraseBookHelper.getPhraseBook(getContext(), l)
                        .getItem(phraseId));
            }
        }
        return pbItem;
    }

    protected boolean showCurPhrase() {
        PhraseBookItem pbItem = getCurPhrase();
        if (pbItem != null) {
            showPhrase("", pbItem);
            return true;
        }
        return false;
    }

    /**
     * Replaces the container's contents rather than adding to them. The tag and the back-stack
     * name are both the PBPhraseFragment simple name.
     */
    protected void showPhrase(String caption, PhraseBookItem pbItem) {
        PBPhraseFragment f = PBPhraseFragment.newInstance(this, pbItem);
        f.setCaption(caption);
        getPBFragmentManager().beginTransaction()
                .replace(getPlaceholderId(), f, PBPhraseFragment.class.getSimpleName())
                .addToBackStack(PBPhraseFragment.class.getSimpleName())
                .commit();
    }


    List<PhraseBookInfo> _installedPhraseBooks = null;

    /**
     * Loads lazily and then keeps the list until the install receiver sets it back to null.
     */
    List<PhraseBookInfo> getInstalledPhraseBooks() {
        if (_installedPhraseBooks == null)
            _installedPhraseBooks = PhraseBookHelper.getInstalledPhraseBook(getContext());
        return _installedPhraseBooks;
    }

    /**
     * Rebuilds the spinner items as uppercase "SOURCE-TARGET" values and selects position sel.
     * mSpinner must already have been created by updateActionBar.
     */
    protected void FillLangs(int sel) {
        mLangSpinnerAdapter.clear();

        List<PhraseBookInfo> installedPhraseBooks = getInstalledPhraseBooks();

        for (int i = 0; i < installedPhraseBooks.size(); i++) {
            PhraseBookInfo info = installedPhraseBooks.get(i);

            String val = String.format("%s-%s", info.getSource(), info.getTarget()).toUpperCase();
            SpinnerData val2 = new SpinnerData(info.getTitle(getResources()), val, val);
            mLangSpinnerAdapter.add(val2);
        }

        mLangSpinnerAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mLangSpinnerAdapter.notifyDataSetChanged();

        updateSpinnerAdapter();
        mSpinner.setSelection(sel);
     }

    /**
     * Returns the position in the installed list whose "SRC-TGT" matches the active book's
     * language, compared in upper case. If several match, the last one wins. It returns 0 when
     * there is no active book or no match.
     */
    protected int getSelLang() {
        int selPos = 0;

        List<PhraseBookInfo> installedPhraseBooks = getInstalledPhraseBooks();

        if (getActivePhraseBook() == null)
            return selPos;
        String cmp = getActivePhraseBook().getLang().toString().toUpperCase();
        for (int i = 0; i < installedPhraseBooks.size(); i++) {
            PhraseBookInfo info = installedPhraseBooks.get(i);
            if (cmp.compareTo(String.format("%s-%s", info.getSource(), info.getTarget()).toUpperCase()) == 0) {
                selPos = i;
            }
        }
        return selPos;
    }

    protected void FillLangs() {
        FillLangs(getSelLang());
    }

    protected void updateSpinnerAdapter() {
        // Text colour and size are reapplied and the adapter is set again, so the spinner redraws
        // with the current items.
        mLangSpinnerAdapter.setTextColor(getResources().getColor(R.color.tb_title_color));
        mLangSpinnerAdapter.setTextSize(20);

        mSpinner.setAdapter(mLangSpinnerAdapter);
    }

    private Spinner mSpinner;

    private BroadcastReceiver _updatedPhraseBook = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The old position is read before the active book is cleared and the cache reset, so
            // it indexes the previous list.
            int sel = getSelLang();
            setActivePhraseBook(null);

            // updating list of installed phraseBooks
            _installedPhraseBooks = null;
            // Clamps into the new list. For example, sel 2 with two books left gives min(2,1)=1;
            // with none left, min(2,-1)=-1, which max raises to 0.
            FillLangs(Math.max(0, Math.min(sel, getInstalledPhraseBooks().size() - 1)));
        }
    };
    protected SearchView mSearchView;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.phrasebook_menu, menu);
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem sview = menu.findItem(R.id.action_search);
        mSearchView =
                (SearchView) MenuItemCompat.getActionView(sview);

        mSearchView.setOnSearchClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                OnSearch(query);
                // Returning false leaves the SearchView to run its default submit behaviour after
                // OnSearch.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
    }

    /**
     * Expects "SRC-TGT". With fewer than two parts after splitting on '-', the active book stays
     * unchanged.
     */
    protected void onChangePhraseBook(String val) {
        String[] l = val.split("-");
        if (l.length >= 2) {
            setActivePhraseBook(PhraseBookHelper.getPhraseBook(getContext(), PhraseBook.Lang.parseLang(l[0], l[1])));
        }
    }

    protected ToolbarSpinnerAdapter CreatePBSpinnerAdapter() {
        return null;
    }

    /**
     * Counts the custom view as present only if it contains the language spinner; a custom view
     * from another screen does not count.
     */
    private boolean isActionBarCustomViewExist() {
        View curActionBarView = getActionBar().getCustomView();

        return curActionBarView != null && curActionBarView.findViewById(R.id.spinnerLangs) != null;
    }

    protected ActionBar getActionBar() {
        // The host activity must be a DrawerMenuActivity, or the cast throws ClassCastException.
        return ((DrawerMenuActivity) getActivity()).getSupportActionBar();
    }
}
