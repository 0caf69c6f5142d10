/*
 * Shows the subsections of one phrasebook section as swipeable tabs under a sliding tab strip.
 * newInstance returns this pager only when the section has subsections, and a plain section
 * fragment otherwise. The setters must run before onCreate, because onCreate builds one tab entry
 * per subsection with the select listener and manager. onViewCreated attaches a state-saving pager
 * adapter over the child fragment manager and jumps to the preselected subsection when it finds
 * it. The adapter also remembers which tab fragment is the current primary item.
 */
package com.talsafen.offlinelib.phrasebook;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talsafen.drawermenu.SlidingTabLayout;
import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.PhraseBookSection;

import java.util.ArrayList;
import java.util.List;

public class PBPagedFragment extends PBBaseFragment2

        implements IPBUpdateTitle {

    private PhraseBookSection mSection;
    IPhraseBookSelectListener mSelectListener;
    SearchView mSearchView;
    PagerAdapter pagerAdapter;
    private SearchEdit.ISearchHandler searchHandler;

    /**
     * A leaf section with no subsections skips the pager, and the search handler and preselection
     * are not used in that case.
     */
    static Fragment newInstance(PhraseBookSection ss, PhraseBookSection ssPreSelected, IPhrasebookManager man,
                                SearchEdit.ISearchHandler searchHandler, IPhraseBookSelectListener selectListener) {
        Fragment ret;
        if (ss.getSubSectionCount() > 0) {
            PBPagedFragment ins = new PBPagedFragment();
            ins.setPBSection(ss);
            ins.setPBManager(man);
            ins.setSearchHandler(searchHandler);
            ins.setSelectListener(selectListener);
            ins.setPreSelectedSection(ssPreSelected);
            ret = ins;
        } else {
            ret = PBSectionFragment.newInstance(ss, man, selectListener);
        }
        return ret;
    }

    public void setSelectListener(IPhraseBookSelectListener selectListener) {
        mSelectListener = selectListener;
    }

    public void setSearchHandler(SearchEdit.ISearchHandler searchHandler) {
        this.searchHandler = searchHandler;
    }

    /**
     * Matched against tab sections by getId in onViewCreated; null keeps the first tab.
     */
    public void setPreSelectedSection(PhraseBookSection ssPreSelected) {
        mSectPreSelected = ssPreSelected;
    }

    public void setPBSection(PhraseBookSection ss) {
        mSection = ss;
    }

    @Override
    public Boolean onPBBackPressed() {
        return super.onPBBackPressed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.tab_phrase_section, container, false);
        return rootView;
    }

    @Override
    public void UpdateTitle() {
        // The title comes from the whole section, not from the selected tab.
        getActivity().setTitle(mSection.getName());
    }

    private PBFragmentPagerAdapter mAdapter;
    private ViewPager mViewPager;
    private SlidingTabLayout mSlidingTabLayout;

    /**
     * Holds what a tab needs to build its fragment on demand, plus the tab's title.
     */
    public static class PBPagedItem {
        private PhraseBookSection mSect;
        private final CharSequence mTitle;
        private final int mId;
        private PBPagedFragment mPagedParent;
        private IPhraseBookSelectListener mListener;
        private IPhrasebookManager mMan;

        PBPagedItem(CharSequence title, int id, PhraseBookSection ss, PBPagedFragment pagedParent,
                    IPhraseBookSelectListener selectListener, IPhrasebookManager manager) {
            mTitle = title;
            mId = id;
            mSect = ss;
            mPagedParent = pagedParent;
            mListener = selectListener;
            mMan = manager;
        }

        Fragment createFragment() {
            // Builds a new fragment on each call; the pager adapter decides when to call it.
            return PBTabSectionFragment.newInstance(mSect, mPagedParent, mMan, mListener);
        }

        CharSequence getTitle() {
            return mTitle;
        }
    }

    private Fragment getActiveFragment() {
        return mAdapter.getCurrentFragment();
    }

    /**
     * Being a state pager, it can destroy off-screen tab fragments and keep only their saved
     * state, calling getItem again when a tab comes back.
     */
    class PBFragmentPagerAdapter extends FragmentStatePagerAdapter {

        PBFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mTabs.get(position).createFragment();
        }

        /**
         * Stays null until the pager first sets a primary item.
         */
        Fragment mCurItem = null;

        public Fragment getCurrentFragment() {
            return mCurItem;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return super.isViewFromObject(view, object);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // Records the visible tab's fragment, which getActiveFragment returns.
            mCurItem = (Fragment) object;
        }

        @Override
        public void startUpdate(ViewGroup container) {
            super.startUpdate(container);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabs.get(position).getTitle();
        }
    }

    /**
     * One entry per subsection, in subsection order; a tab's position equals its subsection index.
     */
    private List<PBPagedItem> mTabs = new ArrayList<PBPagedItem>();
    private PhraseBookSection mSectPreSelected = null;

    public String getSearchFilterText(){
        // Returns an empty string when no search view has been set.
        return mSearchView!=null ? mSearchView.getQuery().toString(): "" ;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clearing first stops a repeat onCreate from appending duplicate tabs.
        mTabs.clear();
        //create tabs
        for (int i = 0; i < mSection.getSubSectionCount(); i++) {
            PhraseBookSection ss = mSection.getSubSection(i);
            ss.getName();
            // mManager comes from the base class and must be set before this point for tab
            // fragments to receive it.
            mTabs.add(new PBPagedItem(ss.getName(), i, ss, this, mSelectListener, mManager));
        }
    }


    /**
     * Adds no menu items while this pager is shown, and the base class menu code is not called.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // The child manager keeps the tab fragments nested inside this fragment's lifecycle.
        mAdapter = new PBFragmentPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mAdapter);
        mViewPager.setBackgroundColor(getResources().getColor(R.color.tb_color_phrase));
        if (mSectPreSelected != null) {
            // The first tab whose section id matches is selected; if none matches, the pager stays
            // on tab 0.
            for (int i = 0; i < mTabs.size(); i++) {
                if (mTabs.get(i).mSect.getId() == mSectPreSelected.getId()) {
                    mViewPager.setCurrentItem(i);
                    break;
                }
            }
        }
        mSlidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);

        // Tabs use the phrasebook tab layout, whose text view is looked up by pb_tab_title.
        mSlidingTabLayout.setCustomTabView(R.layout.pb_tab_text, R.id.pb_tab_title);
        mSlidingTabLayout.setViewPager(mViewPager);
        mSlidingTabLayout.setBackgroundColor(getResources().getColor(R.color.tb_color_phrase));
        mSlidingTabLayout
                .setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageScrolled(int position, float positionOffset,
                                               int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });

        mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {
                // All tabs share one indicator and divider colour, whatever the position.
                return getResources().getColor(R.color.pager_history_indicator);
            }

            @Override
            public int getDividerColor(int position) {
                return getResources().getColor(R.color.tb_color_phrase);
            }
        });

    }

}
