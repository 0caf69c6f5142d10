/*
 * Shows a two-tab history screen. onCreate fills mTabs with one HistoryPagerItem per tab, and
 * onViewCreated builds a ViewPager over that list through HistoryFragmentPagerAdapter and links
 * SlidingTabLayout to the pager. The options menu adds a search box and a clear action. The
 * adapter records whichever page the pager marks as primary, and the search listener, the clear
 * action and its dialog callback all reach that page through getCurrentFragment. mTabs must be
 * filled before the view is created, because the page count, the titles and the tab colors are all
 * read from it by position.
 */
package com.talsafen.offlinelib;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.talsafen.analytics.Tracker;
import com.talsafen.drawermenu.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;

public class PagedHistoryFragment extends BaseFragment {
    /**
     * Describes one tab: its title, its indicator and divider colors, and the mode and parent
     * passed to the page it creates.
     */
    static class HistoryPagerItem {
        private final CharSequence mTitle;
        private final int mIndicatorColor;
        private final int mDividerColor;
        private final int mMode;
        private PagedHistoryFragment mPagedParent;

        HistoryPagerItem(PagedHistoryFragment pagedParent, CharSequence title, int mode, int indicatorColor, int dividerColor) {
            mTitle = title;
            mIndicatorColor = indicatorColor;
            mDividerColor = dividerColor;
            mMode = mode;
            mPagedParent = pagedParent;
        }

        /**
         * Builds a new page for this tab. The adapter calls it from getItem, so it runs only when
         * the child fragment manager has no fragment for that position yet.
         */
        Fragment createFragment() {
            return HistoryFragment.newInstance(mMode , mPagedParent);
        }

        CharSequence getTitle() {
            return mTitle;
        }

        int getIndicatorColor() {
            return mIndicatorColor;
        }

        int getDividerColor() {
            return mDividerColor;
        }
    }

    private HistoryFragmentPagerAdapter mAdapter;
    private ViewPager mViewPager;
    private SlidingTabLayout mSlidingTabLayout;
    PagerAdapter pagerAdapter;

    /**
     * Tab descriptors in page order; position i in the pager, the tab strip and the colorizer all
     * index this list.
     */
    private List<HistoryPagerItem> mTabs = new ArrayList<HistoryPagerItem>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_history, container, false);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clearing first means a repeated onCreate on the same instance still leaves exactly two
        // tabs instead of appending duplicates.
        mTabs.clear();

        // The first tab passes mode 0 to HistoryFragment.newInstance and the second passes mode 1;
        // both use the same indicator and divider colors.
        mTabs.add(new HistoryPagerItem(this,
                getResources().getString(R.string.tabAllTrans),
                0,
                getResources().getColor(R.color.pager_history_indicator),
                getResources().getColor(R.color.pager_history_divider)));



        mTabs.add(new HistoryPagerItem(this,
                getResources().getString(R.string.tabFav),
                1,
                getResources().getColor(R.color.pager_history_indicator),
                getResources().getColor(R.color.pager_history_divider)));

        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    /**
     * The view argument is not read, which is why onOptionsItemSelected can pass null. The clear
     * request and its confirmation go through the current page's history object, and the listener
     * runs after the user answers the dialog.
     */
    public void onHistoryClear(View view){
        mAdapter.getCurrentFragment().getHistory().clearWithAlert(getActivity(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                    // mCurItem stays null until the pager has set a primary page, so the refresh
                    // is skipped then; otherwise the list is reloaded with an empty filter.
                    if(mAdapter.getCurrentFragment() != null){
                        mAdapter.getCurrentFragment().UpdateList("");
                    }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The clear item is handled here and every other item goes to the base class, but true is
        // returned for all items either way.
        if(item.getItemId() == R.id.menu_clear){
            onHistoryClear(null);
        }else{
            super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.history_menu, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        // The SearchView is kept in mSearchView so getSearchFilterText can read the query later;
        // the field stays null until the menu is first created.
        mSearchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        //this is the text view inside the SearchView
        SearchView.SearchAutoComplete textView = (SearchView.SearchAutoComplete) mSearchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        if(textView != null) {
            textView.setTextColor(Color.WHITE);
        }
        mSearchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { }
        });
        // Each keystroke and each submit re-filters the current page with the full query text, so
        // the list follows the box as the user types.
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                if (mAdapter.getCurrentFragment() != null)
                    mAdapter.getCurrentFragment().UpdateList(newText);
                // Returning false leaves SearchView to carry out its own default handling as well.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                if (mAdapter.getCurrentFragment() != null)
                    mAdapter.getCurrentFragment().UpdateList(query);
                return false;
            }
        });

            int iTitleColor = getResources().getColor(R.color.tb_title_color);
            MenuItem mi;
            // The filter puts the title color's red, green and blue bytes on the matrix diagonal
            // as per-channel multipliers and leaves alpha unchanged; for 0xFF336699 the
            // multipliers are 51, 102 and 153.
            if ((mi = menu.findItem(R.id.menu_clear)) != null) {
                // tint the clear icon with the toolbar title color
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(new float[]{
                        (iTitleColor >> 0x10) & 0xFF, 0, 0, 0, 0,
                        0, (iTitleColor >> 0x8) & 0xFF, 0, 0, 0,
                        0, 0, (iTitleColor >> 0x0) & 0xFF, 0, 0,
                        0, 0, 0, 1, 0});
                mi.getIcon().setColorFilter(filter);

            }
    }

    /**
     * Returns the query currently in the search box, or an empty string when the menu has not been
     * created yet.
     */
    public String getSearchFilterText(){

        if(mSearchView != null){
            return mSearchView.getQuery().toString();
        }
        return "";
    }

    android.support.v7.widget.SearchView mSearchView;

    @Override
    public void onResume() {
        super.onResume();
        invalidateOptionsMenu();
        Tracker.eventShowScreen(Tracker.Screen.History.name());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // The child fragment manager is used because the pages are nested inside this fragment, so
        // they are saved and restored along with it.
        mAdapter = new HistoryFragmentPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mAdapter);
        mViewPager.setBackgroundColor(getResources().getColor(R.color.pager_history_backgroud));

        mSlidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
        // Each tab is inflated from history_tab_text, and its title goes into the
        // history_tab_title view.
        mSlidingTabLayout.setCustomTabView(R.layout.history_tab_text, R.id.history_tab_title);

        mSlidingTabLayout.setViewPager(mViewPager);
        mSlidingTabLayout.setBackgroundColor(getResources().getColor(R.color.pager_history_backgroud));
        mSlidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {



            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // Colors are looked up by position in mTabs. This holds because the pager's count comes
        // from the same list.
        mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return mTabs.get(position).getIndicatorColor();
            }

            @Override
            public int getDividerColor(int position) {
                return mTabs.get(position).getDividerColor();
            }
        });
    }
    /**
     * Supplies pages and titles from mTabs and tracks which page is primary, so the fragment can
     * send search and clear requests to it.
     */
    class HistoryFragmentPagerAdapter extends FragmentPagerAdapter {

        /**
         * The page the pager last reported as primary; null until the first setPrimaryItem call.
         */
        HistoryFragment mCurItem = null;

        HistoryFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mTabs.get(position).createFragment();
        }

        public HistoryFragment getCurrentFragment(){
            return mCurItem;
        }

        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return super.isViewFromObject(view, o);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // The pager calls this whenever the selected page changes, so mCurItem follows both
            // swipes and tab taps.
            mCurItem = (HistoryFragment)object;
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
}
