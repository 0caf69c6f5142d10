/*
 * Shows the top-level sections of the active phrase book as a list. Tapping a row puts a
 * PBPagedFragment for that section into the manager's placeholder, and only phones push it on the
 * back stack. On view creation it loads the default book if any is installed, attaches a search
 * box to the handler passed at construction, and on tablets selects a section automatically:
 * either the first one or the one holding a passed phrase item, which is then shown and dropped.
 * The manager owns the active book, while rootSection caches its root and must be refreshed
 * whenever the book changes. posSelected decides which row uses the highlighted layout.
 */
package com.talsafen.offlinelib.phrasebook;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.PhraseBook;
import com.talsafen.promtservicelib.PhraseBookItem;
import com.talsafen.promtservicelib.PhraseBookSection;
import com.talsafen.promtservicelib.phrasebook.PhraseBookHelper;
import com.talsafen.promtservicelib.phrasebook.PhraseBookInfo;

import java.util.List;

public class PBRootFragment extends PBBaseFragment2 implements IPBUpdateTitle {

    /**
     * Filled lazily by getInstalledPhraseBooks and only assigned there, so the list reflects the
     * books installed when it was first read.
     */
    List<PhraseBookInfo> _installedPhraseBooks;

    //elements
    private View layoutSearchPhrase;
    private ListView listSections;
    private PhraseBookSection rootSection;
    /**
     * Index of the highlighted row in listSections. The adapter compares each position with it,
     * and -1 matches no row.
     */
    private int posSelected=-1;
    private Button phraseBookSelect = null;

    // Search Edit
    private SearchEdit searchEdit = null;

    // Search handler. Passed from Fragment
    private SearchEdit.ISearchHandler mSearchHandler=null;

    // Phrase book item. Passed from Fragment and used only on tablet start
    private PhraseBookItem mPhraseBookItem=null;

    /**
     * The manager, handler and optional item are stored in plain fields through setters, not in
     * the arguments Bundle.
     */
    public static Fragment newInstance(IPhrasebookManager manager, SearchEdit.ISearchHandler handler, PhraseBookItem pi) {
        PBRootFragment fragment = new PBRootFragment();
        fragment.setPBManager(manager);
        fragment.setSearchHandler(handler);
        fragment.setPhraseBookItem(pi);
        return fragment;
    }

    /**
     * Queries PhraseBookHelper on the first call only and returns the cached list afterwards.
     */
    List<PhraseBookInfo> getInstalledPhraseBooks() {
        if (_installedPhraseBooks==null) {
            _installedPhraseBooks = PhraseBookHelper.getInstalledPhraseBook(getContext());
        }
        return _installedPhraseBooks;
    }

    private void setSearchHandler(SearchEdit.ISearchHandler handler) {
        mSearchHandler = handler;
    }
    private void setPhraseBookItem(PhraseBookItem pi) {
        mPhraseBookItem = pi;
    }

    @Override
    public void UpdateTitle() {
        getActivity().setTitle(getActivity().getResources().getString(R.string.phrase_book_title));
    }

    @Override
    public Boolean onPBBackPressed() {
        return super.onPBBackPressed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.pb_root, container, false);

        return v;
    }

    // Section Listener
    private IPhraseBookSelectListener mSelectSectionListener=null;
    public void setOnSelSectionListener(IPhraseBookSelectListener listener) {
        mSelectSectionListener = listener;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The default book is looked up only when at least one book is installed, and
        // setPhraseBook dereferences whatever is returned.
        if (getInstalledPhraseBooks().size()>0) {
            setPhraseBook(PhraseBookHelper.getDefaultPhraseBook(getContext(), false));
        }

        view.setFocusableInTouchMode(true); // Needed to let this layout listen for BACK key events
        view.requestFocus();

		layoutSearchPhrase = view.findViewById(R.id.layoutSearchPhrase);
		layoutSearchPhrase.setVisibility(View.GONE);

        phraseBookSelect = (Button)view.findViewById(R.id.phraseBookSelect);
        // The picker button appears only with two or more installed books, and it is hidden again
        // below when there is no title.
        phraseBookSelect.setVisibility(getInstalledPhraseBooks().size()>1?View.VISIBLE:View.GONE);
        phraseBookSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSelectPhrasebook(view);
            }
        });
        // The title is null when the manager has no active book, which hides the button.
        String pbTitle = getPhraseBookTitle();
        if (!TextUtils.isEmpty(pbTitle)) {
            phraseBookSelect.setText(pbTitle);
        } else
            phraseBookSelect.setVisibility(View.GONE);

		searchEdit = new SearchEdit(getContext());
		searchEdit.Attach(layoutSearchPhrase);
        searchEdit.setOnSearchHandler(mSearchHandler);

        // Null when there is no active book, in which case the adapter reports zero rows.
        rootSection = getPhraseBook() != null ? getPhraseBook().getRootSection() : null;
        listSections = (ListView) view.findViewById(R.id.listSections);
        listSections.setClickable(true);
        listSections.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        listSections.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                updateSelection(position);
            }
        });
        listSections.setAdapter(new SectionListAdapter());

        // On tablets a section is always chosen at start when a root exists, so the content pane
        // is filled.
        if (PMTUtils.isTablet(getContext()) && rootSection != null) {
            if (mPhraseBookItem==null) {
                updateSelection(0);
            } else {
                int nSel = 0;
                String subId = "";
                // Finds the section holding the passed item. A section whose parent is null or has
                // id 0 is selected itself. A deeper section selects its parent and passes its own
                // name as subId, so an item in "Greetings" under parent 5 gives sectionId 5 and
                // subId "Greetings".
                PhraseBookSection section_id = getPhraseBook().getPhraseBookItemSection(mPhraseBookItem.getId());
                if (section_id!=null) {
                    PhraseBookSection parentSection = section_id.getParent();
                    int sectionId;
                    if (parentSection==null) {
                        sectionId = section_id.getId();
                    } else if (parentSection.getId()==0) {
                        sectionId = section_id.getId();
                    } else {
                        sectionId = parentSection.getId();
                        subId = section_id.getName();
                    }
                    // find the top-level section to select
                    for (nSel=0; nSel<rootSection.getSubSectionCount(); nSel++)
                        if (rootSection.getSubSection(nSel).getId()==sectionId)
                            break;
                    // When no top-level section matches, nSel equals the count and no row is
                    // selected, but the phrase is still shown below.
                    if (nSel<rootSection.getSubSectionCount())
                        updateSelection(nSel);
                }
                // The item is cleared after use so it applies only to this first view creation.
                PBSectionFragment.showPhrase(getActivity(), mPhraseBookItem, subId, getPBManager());
                mPhraseBookItem=null;
            }
        }
    }

    /**
     * Records the row, redraws the list so the highlighted layout moves, notifies the listener and
     * then swaps the placeholder content. It needs a non-null rootSection and a position within
     * its subsection count.
     */
    private void updateSelection(int position) {
        posSelected = position;
        listSections.invalidateViews();

        if (mSelectSectionListener!=null) {
            mSelectSectionListener.onSelectSection(rootSection.getSubSection(position));
        }

        FragmentManager fragmentManager = getPBFragmentManager();
        if (fragmentManager!=null) {
            Fragment fgRoot = fragmentManager.findFragmentByTag("PBRootFragment");
            FragmentTransaction tranzaction = fragmentManager.beginTransaction();
            // The root is hidden only when it sits in the same placeholder that is about to be
            // replaced. Otherwise it stays visible beside the new content.
            if (fgRoot.getId() == mManager.getPlaceholderId()) {
                tranzaction.hide(fgRoot);
            }
            Fragment fgPaged = PBPagedFragment.newInstance(rootSection.getSubSection(position),null, mManager, mSearchHandler, null);
            tranzaction.replace(mManager.getPlaceholderId(), fgPaged, fgPaged.getClass().getSimpleName());
            // On phones the transaction goes on the back stack so Back returns to this list, while
            // tablets replace the content without history.
            if (!PMTUtils.isTablet(getContext())) {
                tranzaction.addToBackStack(fgPaged.getClass().getSimpleName());
            }
            tranzaction.commit();
        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Resets the action bar title each time this fragment's menu becomes visible, for example
        // after returning from a child page.
        if (menuVisible == true) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getActivity().getString(R.string.phrase_book_title));
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Does the same when the fragment becomes visible to the user inside a pager.
        if (isVisibleToUser) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getActivity().getString(R.string.phrase_book_title));
        }
    }

    /**
     * Rows come straight from rootSection's subsections. Each call inflates a new view and ignores
     * convertView, because selected and unselected rows use different layouts.
     */
    private class SectionListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return rootSection != null ? rootSection.getSubSectionCount() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // view
            PhraseBookSection section=rootSection.getSubSection(position);
            // With posSelected at -1 no row gets the selected layout.
            int resId = (position==posSelected?R.layout.pb_section_selected_line:R.layout.pb_section_line);
            convertView = getActivity().getLayoutInflater().inflate(resId, parent, false);

            // imageView
            ImageView imageView=convertView.findViewById(R.id.section_image);
            int imageId = getListImage(section);
            // A value of 0 from getListImage means the book's version shows no images, so the icon
            // is removed from the layout.
            if (imageId == 0) {
                imageView.setVisibility(View.GONE);
            } else {
                imageView.setImageResource(imageId);
                imageView.setVisibility(View.VISIBLE);
            }
            // name
            ((TextView)convertView.findViewById(R.id.section_name)).setText(section.getName());
            // description
            ((TextView)convertView.findViewById(R.id.section_description)).setText(section.getDescription());
            // pointer
            ((ImageView)convertView.findViewById(R.id.section_pointer_image)).setImageResource(R.drawable.pb_top_level_sections_pointer);

            return convertView;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    //Root

    public PhraseBook getPhraseBook() {
        return mManager.getActivePhraseBook();
    }

    PhraseBookInfo _pbi=null;

    /**
     * The cached info is reused only while its source and target match the active book's
     * languages, compared case-insensitively. Otherwise it is looked up again. This needs an
     * active phrase book.
     */
    PhraseBookInfo getPhraseBookInfo() {
        if (_pbi == null) {
            _pbi = PhraseBookHelper.getInstalledPhraseBookInfo(getContext(), getPhraseBook().getLang().getSource(), getPhraseBook().getLang().getTarget());
        } else if (!_pbi.getSource().equalsIgnoreCase(getPhraseBook().getLang().getSource()) ||
                   !_pbi.getTarget().equalsIgnoreCase(getPhraseBook().getLang().getTarget()) ) {
            _pbi = PhraseBookHelper.getInstalledPhraseBookInfo(getContext(), getPhraseBook().getLang().getSource(), getPhraseBook().getLang().getTarget());
        }
        return _pbi;
    }

    /**
     * Returns an empty string when there is no active book or no installed info for it.
     */
    public String getPhraseBookVersion() {
        String version = "";
        if (getPhraseBook()!=null) {
            PhraseBookInfo pbi = getPhraseBookInfo();
            if (pbi != null)
                version=pbi.getVersion();
        }
        return version;
    }

    /**
     * Keeps rootSection in step with the manager's active book, and newPhraseBook must not be
     * null.
     */
    public void setPhraseBook(PhraseBook newPhraseBook) {
        mManager.setActivePhraseBook(newPhraseBook);
        rootSection = newPhraseBook.getRootSection();
    }

    protected String getPhraseBookTitle() {
        return mManager.getActivePhraseBook() != null ? mManager.getActivePhraseBook().getLang().toString() : null;
    }

    /**
     * Picks a section icon from the drawable resources by name. Versions containing ".e." get 0,
     * meaning no image. Otherwise a version starting with "2." tries "t2_<id>" first, then
     * "t<id>", and finally t700. For example, version "2.1" with section id 12 tries t2_12, then
     * t12, then t700.
     */
    private int getListImage(PhraseBookSection section) {
        String prefix = "t";
        int imageId;
        String version = getPhraseBookVersion();
        if (version.contains(".e.")) {
            imageId=0;
        } else {
            if (!version.isEmpty() && version.startsWith("2.")) {
                prefix = "t2_";
            }
            imageId = getActivity().getResources()
                    .getIdentifier(prefix + section.getId(), "drawable",
                            getActivity().getPackageName());
            if (imageId == 0) {
                imageId = getActivity().getResources()
                        .getIdentifier("t" + section.getId(), "drawable",
                                getActivity().getPackageName());
                if (imageId == 0) {
                    imageId = R.drawable.t700;
                }
            }
        }
        return imageId;
    }

    public void onSelectPhrasebook(View v) {
        // After a language is picked, that book becomes active, the section list and button text
        // are refreshed, and the options menu is rebuilt.
        PhraseBookHelper.selectPhraseBook(getContext(), new PhraseBookHelper.ISelectPhraseBookListener() {
            @Override
            public void onSelectPhraseBook(PhraseBook.Lang lang) {
                setPhraseBook(PhraseBookHelper.getPhraseBook(getContext(), lang));
                // refresh root view
                ((SectionListAdapter)listSections.getAdapter()).notifyDataSetChanged();
                if (phraseBookSelect!=null)
                    phraseBookSelect.setText(lang.toString());
                // refresh menu
                invalidateOptionsMenu();
            }
        });
    }
}
