/*
 * Shows the phrases of one phrasebook section as a list of phrase, translation and transcription
 * rows, and can filter that list by text. newInstance sets the section, the manager and an
 * optional select listener as plain fields, not in the arguments Bundle. onViewCreated builds the
 * adapter over arrItems. FillList then rebuilds arrItems from the section, applying a whole-word
 * regex when a filter is given, and refreshes the adapter. A tapped row is mapped back to its
 * section index; the item goes to the select listener if there is one, otherwise to a
 * PBPhraseFragment pushed through showPhrase.
 */
package com.talsafen.offlinelib.phrasebook;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.PhraseBookItem;
import com.talsafen.promtservicelib.PhraseBookSection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class PBSectionFragment extends Fragment implements IPBUpdateTitle {
	private PhraseBookSection mSect;
	private ListView lvSection;
	/**
	 * Serves as both the adapter's data and the filter output. Each map holds the three texts plus
	 * the item's index in the section under KEY_ID, because list positions stop matching section
	 * indices once a filter drops rows. It stays null until onViewCreated, and FillList does
	 * nothing while it is null.
	 */
	private ArrayList<HashMap<String, Object>> arrItems;
	IPhrasebookManager mMan;
	IPhraseBookSelectListener mSelectListener;
	static final String ARGUMENT_SECTION_ID = PBSectionFragment.class.getSimpleName() + "_id";
	
	
	SectionContentAdapter adapter;
	SearchView mSearchView;
	
	
	public static Fragment newInstance(PhraseBookSection section, IPhrasebookManager man, IPhraseBookSelectListener selectListener) { 
		PBSectionFragment f = new PBSectionFragment();
		f.setPBSection(section);
		f.setPBManager(man);
		f.setSelectListener(selectListener);
		return f; 
	}
	
	protected void setPBManager(IPhrasebookManager man) {
		mMan = man;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate so the menu flag is set from the start; subclasses can turn
		// the menu off by overriding isNeedOptionsMenu.
		setHasOptionsMenu(isNeedOptionsMenu());
		super.onCreate(savedInstanceState);
	}
	protected Boolean isNeedOptionsMenu() { return true; }
	
	
	protected void setSelectListener(IPhraseBookSelectListener selectListener) {
		mSelectListener = selectListener;
	}
	
	/**
	 * Inflates history_menu and wires its SearchView so that every submit and every keystroke
	 * re-runs FillList with the current text. Returning false from both callbacks leaves
	 * SearchView's default handling in place.
	 */
	protected void AppendSearchMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.history_menu, menu);

		// Get the SearchView
	    SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
	    
	    mSearchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
	    mSearchView.setOnSearchClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
			}
	    	
	    });
	    mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				
				FillList(query);
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				FillList(newText);
				return false;
			}
	    	
	    });
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
	}
	
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// With no manager, every item, Home included, goes to the default handling; with one, Home
		// is routed to the manager's onBackPressed.
		IPhrasebookManager man = getPBManager();
		if (man == null)
			return super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
        	
            case android.R.id.home:

                man.onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

	
	@Override
	public void UpdateTitle() {
		// Needs an attached activity and a section already set.
		getActivity().setTitle(mSect.getName());
		
	}
	
	public void setPBSection(PhraseBookSection sect) {
		mSect = sect;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {        
		View v = inflater.inflate(R.layout.pb_section2, container, false);
		return v;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Rebuilding on becoming visible makes a page show the current filter. Before
		// onViewCreated, arrItems is still null, so this call returns at once.
		if (isVisibleToUser) { //set visible
    		FillList();
    		
    	}
	}

	
	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
				
		
		lvSection = (ListView)v.findViewById(R.id.listViewSection);
		arrItems =  new ArrayList<HashMap<String, Object>>();

		
		// Binds only the three text keys to the row views; KEY_ID is never displayed and is used
		// only to map clicks back to the section.
		adapter = new SectionContentAdapter(getActivity(), arrItems, 
				R.layout.pb_lv_item, 
				new String[] {SectionContentAdapter.KEY_PHRASE, SectionContentAdapter.KEY_TRANSLATION, SectionContentAdapter.KEY_TRANSCRIPTION}, 
				new int[]{R.id.source, R.id.translation, R.id.transcription});
		
		View layoutCaption = v.findViewById(R.id.layoutCaption);
		if (layoutCaption != null) {
			// The caption is shown only when isNeedCaption is true, which here means a tablet.
			layoutCaption.setVisibility(isNeedCaption() ? View.VISIBLE : View.GONE);
			
		}

		lvSection.setAdapter(adapter);
		
		lvSection.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// For example, if a filter leaves section items 2 and 5, tapping position 1 reads
				// KEY_ID 5 and opens mSect.getItem(5).
				HashMap<String, Object> item = arrItems.get(position);
				int index = (Integer)item.get(SectionContentAdapter.KEY_ID);
				onClickPhrase(mSect, mSect.getItem(index));
				

			}

		});
		
		// Initial fill once the adapter is attached; this class passes an empty filter, while the
		// tab subclass passes its parent's filter.
		FillList();
	}
	
	protected boolean isNeedCaption() {
		return PMTUtils.isTablet(getActivity());
	}
	
	/**
	 * Уведомление об обработке нажатого из Activity (в случае перекрытия обработки нажатой кнопки Back 
	 */
	protected void onPBBackPressed() {
		
	}
	
	
	/**
	 * Получение текущего фрагмента, сожержащего фразу или раздел
	 */
	protected Fragment getCurrentFragment() {
		// Finds the fragment tagged with this class's simple name; onClickPhrase hides it before a
		// phrase is shown.
		FragmentManager fm = mMan.getPBFragmentManager();
		fm.beginTransaction();
		return fm.findFragmentByTag(PBSectionFragment.class.getSimpleName());
	}
	
	
	protected IPhrasebookManager getPBManager() {
		return mMan;
	}
	
	/**
	 * On phones the phrase fragment replaces the placeholder's content; on tablets it is added on
	 * top. Both cases record a back-stack entry named after PBPhraseFragment so Back can return.
	 */
	public static void showPhrase(Activity a, PhraseBookItem item, String caption, IPhrasebookManager man) {
		
		PBPhraseFragment pf = PBPhraseFragment.newInstance(man, item);
		
		
		
		// On tablets a null or empty caption becomes a single space, for example "" becomes " ";
		// on phones the caption is passed unchanged.
		pf.setCaption(PMTUtils.isTablet(a) ? ( (caption == null || caption.isEmpty()) ? " " : caption ) : caption);
		
		FragmentTransaction ft = man.getPBFragmentManager().beginTransaction();
		int placeholderId = man.getPlaceholderId();
		Locale.getDefault();
		if (!PMTUtils.isTablet(a) ) {			
			ft.replace(placeholderId, pf, PBPhraseFragment.class.getSimpleName());
			ft.addToBackStack(PBPhraseFragment.class.getSimpleName());
			ft.commit();
		}
		else {
			ft.add(placeholderId, pf, PBPhraseFragment.class.getSimpleName());
			ft.addToBackStack(PBPhraseFragment.class.getSimpleName()).commit();
			
		}

	}
	
	
	/**
	 * A select listener takes precedence. Without one, the current fragment is hidden in its own
	 * committed transaction before the phrase fragment is shown.
	 */
	private void onClickPhrase(PhraseBookSection section, PhraseBookItem item) {
		if (mSelectListener != null) {
			mSelectListener.onSelectItem(item);
		}
		else {
			FragmentManager fm = getPBManager().getPBFragmentManager();		
			FragmentTransaction ft = fm.beginTransaction();
			Fragment cur = getCurrentFragment();
			if (cur != null) {
				ft.hide(cur);
				ft.commit();
			}
			
			String caption = section.getName();
			// When the section's parent has id 0 the caption is blanked: a space on tablets and an
			// empty string on phones. Otherwise the section name is used.
			if (section.getParent().getId() == 0)
				caption = PMTUtils.isTablet(getActivity()) ? " " : "";
			
			showPhrase(getActivity(), item, caption, getPBManager());
		
		}
		
	}

	
	
	private class SectionContentAdapter extends SimpleAdapter { 
		public static final String KEY_PHRASE = "Phrase";
		public static final String KEY_TRANSLATION = "Translation";
		public static final String KEY_ID = "Id";
		public static final String KEY_TRANSCRIPTION = "Transcription";

	    public SectionContentAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, 
	    		int[] to) { 
	        super(context, data, resource, from, to);
	        
	    }

	    
	    @Override 
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	
	        View view;
            // Positions below the subsection count are bound by SimpleAdapter alone; other rows
            // get their three texts set explicitly from arrItems.
            boolean isSection = position < mSect.getSubSectionCount();
	        if (!isSection) {
				view = super.getView(position, convertView, parent); 
	            ((TextView)view.findViewById(R.id.source)).setText(getPhrase(position));
	            ((TextView)view.findViewById(R.id.translation)).setText(getTranslation(position));
	            ((TextView)view.findViewById(R.id.transcription)).setText(getTranscription(position));
	            
	        }
	        else
	        	view = super.getView(position, convertView, parent);

	        return view; 
	    } 
	    
	    private String getPhrase(int position) { 
	    	
			return (String)arrItems.get(position).get(KEY_PHRASE);

	    } 

	    private String getTranslation(int position) { 

			return (String)arrItems.get(position).get(KEY_TRANSLATION);
			
	    } 
	    
	    private String getTranscription(int position) { 

			return (String)arrItems.get(position).get(KEY_TRANSCRIPTION);

	    }
		@Override
		public int getCount() {
			return arrItems.size();
		}
		@Override
		public Object getItem(int position) {
			return null;
		}
		@Override
		public long getItemId(int position) {
			// The id is the list position, not the section index stored under KEY_ID.
			return position;
		} 
	}


	protected void FillList() {
		FillList("");
	}
	
	/**
	 * name must not be null. An empty name leaves pattern null, so every item is kept; otherwise
	 * the lowercased, quoted filter must appear as a whole word anywhere in the text.
	 */
	protected void FillList(String name) {
		if (arrItems == null)
			return;
		Pattern pattern = null;
		if (!name.isEmpty())
			pattern = Pattern.compile(String.format(".*\\b%s\\b.*", Pattern.quote(name.toLowerCase())));
		
		// Cleared and refilled on every call so earlier filter results do not linger; KEY_ID
		// records the loop index i.
		arrItems.clear();
		
		for (int i = 0; i < mSect.getItemCount(); i++) {
			PhraseBookItem item = mSect.getItem(i);
			if ((pattern != null) && !isCheckPBItem(item, name, pattern))
				continue;
			
			HashMap<String, Object> hash = new HashMap<String, Object>();
			hash.put(SectionContentAdapter.KEY_PHRASE, item.getPhrase());
			hash.put(SectionContentAdapter.KEY_TRANSLATION, item.getTranslation());
			hash.put(SectionContentAdapter.KEY_TRANSCRIPTION, item.getTranscription());
			hash.put(SectionContentAdapter.KEY_ID, i);
			arrItems.add(hash);
		}
		// Any exception from the refresh is ignored, and the rebuilt list is kept.
		try {
			adapter.notifyDataSetChanged();
		} catch (Exception e) { }
		
		
	}
	
	/**
	 * Entry point for filtering the list from outside.
	 */
	public void UpdateList(String filter) {
		FillList(filter);
	}
	

	
    
	/**
	 * An item matches if the whole-word pattern is found in its lowercased phrase or translation,
	 * or if its phrase starts with the filter, ignoring case. For example, "tea" matches "green
	 * tea" through the pattern and "teapot" through the prefix test. Any exception, such as a null
	 * phrase, counts as a match, so the item stays in the list.
	 */
	private Boolean isCheckPBItem(PhraseBookItem item, String filter, Pattern pattern) {
		Boolean result = false;
		try {
			
			result = pattern.matcher(item.getPhrase().toLowerCase()).find() || pattern.matcher(item.getTranslation().toLowerCase()).find();
			if (!result)
				result = item.getPhrase().toLowerCase().indexOf(filter.toLowerCase()) == 0;
		}
		catch(Exception ex) {
			result = true;
		}
		return result;
	}
}
