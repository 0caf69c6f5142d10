/*
 * Lists one page of the translation history, newest first: page 0 shows every stored entry, page 1
 * reads the favorites store, and any other page shows only history entries that are also
 * favorites. FillList reads the store, reverses it, tags each row with its index in that reversed
 * full list, applies the page and an optional prefix filter, and rebuilds the adapter's backing
 * list. Deletion and favorite toggling in HistorySimpleAdapter come back through the stored index,
 * so they address the stored queue even when rows are filtered out. Selecting a row hands the
 * entry to the host activity's translator screen.
 */
package com.talsafen.offlinelib;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talsafen.promtservicelib.Favorites;
import com.talsafen.promtservicelib.History;
import com.talsafen.promtservicelib.HistoryElement;
import com.talsafen.promtservicelib.PMTUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

public class HistoryFragment extends Fragment {

	private ListView lvHistory;
	private View labelNoRecords;
	private HistorySimpleAdapter adapter;
	/**
	 * Backing list shared with the adapter; FillList clears and refills it in place, so the
	 * adapter always sees the same list object.
	 */
	private ArrayList<HashMap<String, Object>> arrHistory;
	
	private ActionMode mActionMode;
	
	/**
	 * Supplies the current search text when this page becomes visible; it may be null, in which
	 * case an empty filter is used.
	 */
	PagedHistoryFragment mPagedParent;

	static final String ARGUMENT_PAGE_MODE = "arg_historypage_mode";
	static final String HISTORY_ITEM_IDX = "history_item_idx";
	
	/**
	 * Page mode: 0 means the full history, 1 means favorites, and other values mean history
	 * entries that are favorites.
	 */
	private int _iPage = 0;
	
	/**
	 * The parent is set directly on the instance and is not stored in the arguments bundle, so
	 * only the page mode comes back from the arguments.
	 */
	static HistoryFragment newInstance(int history_page, PagedHistoryFragment parent) {
		
		HistoryFragment historyFragment = new HistoryFragment();
		
		historyFragment.setPagedParent(parent);
		
        Bundle args = new Bundle();
        args.putInt(ARGUMENT_PAGE_MODE, history_page);
        historyFragment.setArguments(args);

        return historyFragment;
    }
	
    private void setPagedParent(PagedHistoryFragment parent) {
		mPagedParent = parent;
	}	
	/**
	 * Switches mode and rebuilds the list with no search filter.
	 */
	public void setPage(int index) {
		_iPage = index;
		
		FillList();
	}
    
    @Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) 
    { 
    	View view = inflater.inflate(R.layout.history, container, false); 
    	
    	return (view); 	
    	
    }	
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState); 
    }   
    
	@Override
	public void onDestroy() {
	    super.onDestroy();
	}	

    @SuppressLint("NewApi")
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
		Bundle args = getArguments();
		if( args!=null ) {
			// The page mode from the arguments overrides whatever setPage set before the view
			// existed.
			_iPage = args.getInt(ARGUMENT_PAGE_MODE,0);
		}
		labelNoRecords = (View)view.findViewById(R.id.labelNoRecords);
		
		lvHistory = (ListView)view.findViewById(R.id.listViewHistory);

		lvHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openTranslator(position);
			}
		});
		
		arrHistory = new ArrayList<HashMap<String, Object>>();
	    
		adapter = new HistorySimpleAdapter(getActivity(),
				HistoryFragment.this, arrHistory, R.layout.lv_item_history, new String[]{"source","result","favorite"}, new int[]{R.id.source, R.id.target});			
	    lvHistory.setAdapter(adapter);
	    
	    FillList();
        
    }

	@Override
	public void onStart() {
		super.onStart();	
		
		// Turns the translator's clipboard copy flag off each time this fragment starts.
		TranslatorFragment.enableClipboardCopy = false;
	}	
    
    @SuppressLint("NewApi")
	public void hideActionMode()
    {
    	if (mActionMode != null) {
    		mActionMode.finish();
    		
    		mActionMode = null;
    	}
    }
    
    @Override
    public void setUserVisibleHint(boolean visible)
    {
      super.setUserVisibleHint(visible);
      if (visible)
      {
    	  // Refreshes when the page becomes visible so it reflects changes made on other pages,
    	  // such as favorites toggled in the full history.
    	  FillList(mPagedParent != null ? mPagedParent.getSearchFilterText() : "");
      }
      else {
    	  if (labelNoRecords != null) {
    		  labelNoRecords.setVisibility(View.INVISIBLE);
    	  }
      	}
    }    

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.history_context, menu);
	}
    
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	   AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	   if (item.getItemId() == R.id.menu_view) {
			openTranslator(info.position);
		} else if (item.getItemId() == R.id.menu_share) {
			// Shares the short translation of the visible row; list position and arrHistory index
			// match because the adapter is backed by arrHistory.
			PMTUtils.shareText(getActivity(), (String)
					arrHistory.get(info.position).get("result"));
		} else if (item.getItemId() == R.id.menu_delete) {
			// Deletes by the row's stored index rather than its list position, because a filtered
			// list no longer lines up with the stored queue.
			deleteItems(new int[]{(Integer) arrHistory.get(info.position).get(HISTORY_ITEM_IDX)});
		    return true;
		} else {
	    	return super.onContextItemSelected(item);
	    }
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item is reported as handled, including ones passed to the superclass.
		if (item.getItemId() == R.id.menu_clear) {
			onHistoryClear(null);
		} else {
		    super.onOptionsItemSelected(item);
		}
    	return true;
	}
    
    /**
     * The position is the adapter position, sent as the "pos" extra. The action tells the
     * translator whether the entry came from favorites or history, and the host activity must be a
     * PMTProjActivityBase for the cast to work.
     */
    public void openTranslator(int position) {
        if (adapter != null) {
            Object adapterItem =  adapter.getItem(position);
            HashMap<?,?> adapterItemAsHashMap = null;
            
            if ((adapterItem != null) && (adapterItem instanceof HashMap<?, ?>)) {
            	adapterItemAsHashMap = (HashMap<?,?>) adapterItem;
            }
            
            if (adapterItemAsHashMap != null) {
                Intent sendIntent = new Intent(
                		isFavorites() ? 
                        "com.talsafen.promtservicelib.ACTION_USE_FAVORITES" : "com.talsafen.promtservicelib.ACTION_USE_HISTORY");
                                
                sendIntent.putExtra("result", (String) adapterItemAsHashMap.get("result"));
                sendIntent.putExtra("source", (String) adapterItemAsHashMap.get("source"));
                sendIntent.putExtra("template", (String) adapterItemAsHashMap.get("template"));
                sendIntent.putExtra("pos", position);

                ((PMTProjActivityBase)getActivity()).onDrawerMenuItemClick(DRAWER_MENU_CMD.TRANSLATOR, sendIntent);                
            }        	
        }
    }	
	
    public void onHistoryClear(View v) {
    	// The list is rebuilt only from the dialog's confirm callback, so it stays as it was if
    	// the user backs out.
    	getHistory().clearWithAlert(
				getActivity(),
				new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int id) {
                		FillList();
        			}
				}
    	);
    }
        
    /**
     * The dialog cannot be dismissed without a choice; on "no", the optional listener is told,
     * which the adapter uses to put back a favorite mark it had already cleared.
     */
    public void deleteItemsWithAlert(final int[] position, final DialogInterface.OnCancelListener cancel_listener)  {
            new AlertDialog.Builder(getActivity())
            .setMessage(R.string.del_history_alert)
            .setTitle(R.string.del_history_title)
            .setCancelable(false)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    
                    deleteItems(position);
                }
            })
            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    
                    if (cancel_listener != null) {
                    	cancel_listener.onCancel(dialog);
                    }
                }
            }).show();
    }
    
    public void deleteItemsWithAlert(final int[] position) {
	   	deleteItemsWithAlert(position, null);	
   }
    
    /**
     * Positions are newest-first indices into the full stored queue, so index size-1-p gives the
     * queue slot: with 5 entries, position 0 removes elements[4], the newest. The array is
     * refreshed from the shrinking queue on each pass. Working from the last position to the first
     * keeps earlier positions valid when they are given in ascending order, because removing an
     * older entry lowers both size and slot by one for every newer entry.
     */
    public void deleteItems(int[] position) {
    	try
    	{
	    	Queue<HistoryElement> queue = getHistory().open(getActivity());
	    	
	    	HistoryElement[] elements = new HistoryElement[queue.size()];
	    	
	    	for (int i = position.length-1; i >=0; --i) {
	    		queue.toArray(elements);
	    		
	    		queue.remove(elements[queue.size()-1-position[i]]);
	    	}
	    	
	    	
	    	getHistory().save(getActivity(), queue);

	    	FillList();    		
    	}
    	catch( Exception e ) { e.printStackTrace(); }
    }    
    
    private void FillList() {
    	FillList("");
    }
    
    private boolean isFavorites() {
    	return((_iPage == 1));
    	
    }
    
    /**
     * The favorites store is used only on page 1; pages 0 and 2 and others read the full history.
     */
    History getHistory() {
    	return(isFavorites() ? Favorites.get() : History.get());
    }
    
    
    private void FillList(String soughtText) {
    	try  {
	    	// Only page 0 accepts every entry; other pages keep an entry only if it is a favorite.
	    	Boolean    fillAll = (_iPage == 0);
	    	Queue<HistoryElement> filteredQueue = new LinkedList<HistoryElement>();
	    	
	    	Queue<HistoryElement> queue = getHistory().open(getActivity());
         	
	    	HistoryElement[] elements = new HistoryElement[queue.size()];
	    	queue.toArray(elements);
	    	
	    	// newest entries first
	    	for (int i = queue.size()-1; i>0; --i) {
	    		filteredQueue.add(elements[i]);
	    	}
	    	
	    	if (queue.size() > 0) {
	    		filteredQueue.add(elements[0]);
	    	}
	    	
         	arrHistory.clear();
         	
        	int iItemIndex = 0;
         	
        	if (filteredQueue != null) {
        		while(filteredQueue.peek()!=null) {
        			HistoryElement he = filteredQueue.poll();
	
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("source",he.key);
	    			map.put("result",he.short_translation);
	    			map.put("template",he.template);
	    			
	    			// Checked against the favorites store for every entry, whatever the page, so
	    			// the star in each row reflects favorites.
	    			Boolean isFavorite = ((Favorites) Favorites.get()).isElementExists(getActivity(), he);
	    			
	    			map.put("favorite",isFavorite);
	    			
					// The index counts every entry in newest-first order, including ones dropped
					// by the filters below, so it always matches the stored queue position used by
					// deleteItems and putFavItem.
					map.put(HISTORY_ITEM_IDX, iItemIndex);
					if (fillAll || isFavorite) {
						// The search is a case-sensitive prefix match on either the source text or
						// the short translation; a null or empty filter keeps every entry the page
						// allows.
						if ((soughtText != null) && (!soughtText.isEmpty())) {
							if ((he.key.startsWith(soughtText)) ||
								(he.short_translation.startsWith(soughtText))) {
							
								arrHistory.add(map);
							}
						} else {
							arrHistory.add(map);
						}
					}
					
					++iItemIndex;
        		}
        	}

        	setVisibleListView(arrHistory.size()>0);
        	
        	try{
        		adapter.setCurPage(_iPage);
        		adapter.notifyDataSetChanged();
        	}
        	catch( Exception e ){}
    	}
    	catch( Exception e ) {
    		
    	}
    }

    /**
     * The list and the empty-state label are always shown one at a time.
     */
    private void setVisibleListView(boolean is_visible) {
    	lvHistory.setVisibility(is_visible ? View.VISIBLE : View.INVISIBLE);
    	labelNoRecords.setVisibility(!is_visible ? View.VISIBLE : View.INVISIBLE);
    }
    
    public void UpdateList(String sought_text) {
    	FillList(sought_text);
    }

}
