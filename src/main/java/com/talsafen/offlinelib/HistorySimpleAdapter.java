/*
 * Binds history rows to the source and translation text views and adds two interactive icons per
 * row: a favorite star and a popup menu for view, share and delete. Rows are HashMaps built by
 * HistoryFragment, carrying "favorite" and the row's index in the newest-first stored list. The
 * star toggle edits the row map, then updates the favorites store through putFavItem, which turns
 * that index back into a queue slot. _page must be kept equal to the fragment's page with
 * setCurPage, since it chooses which store putFavItem reads.
 */
package com.talsafen.offlinelib;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.PopupMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.talsafen.promtservicelib.Favorites;
import com.talsafen.promtservicelib.History;
import com.talsafen.promtservicelib.HistoryElement;
import com.talsafen.promtservicelib.PMTUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class HistorySimpleAdapter extends SimpleAdapter {
    HistoryFragment mFragment;
    Context mCtx;
    int _page;
    
    public HistorySimpleAdapter(Context context, HistoryFragment parent, List<? extends Map<String, ?>> data,
            int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        
        _page = 0;
        
        mCtx = context;
        mFragment = parent;
    }
        
    
    public void setCurPage(int index) {
    	_page = index;
    }
    
    /**
     * Returns an empty string when the row has no "result" key.
     */
    private String getItemResult(int position) {
        String res = "";
        
        HashMap<?,?> item = (HashMap<?, ?>) getItem(position);
        
        if (item.containsKey("result")) {
        	res = (String) item.get("result");
        }
        
        return (res);
    }

    /**
     * Rows without a "favorite" key count as not favorite.
     */
    private Boolean IsFavItem(int position) {
        Boolean res = false;
        
        HashMap<?,?> item = (HashMap<?, ?>) getItem(position);
        
        if (item.containsKey("favorite")) {
        	res = (Boolean) item.get("favorite");
        }
        
        return (res);
    }
    
    /**
     * Returns the row's stored newest-first index, or 0 when the row has no "favorite" key.
     */
    private int getItemIndex(int position) {
        int res = 0;
        
        HashMap<?,?> item = (HashMap<?, ?>) getItem(position);
        
        if (item.containsKey("favorite")) {
        	res = (Integer) item.get(HistoryFragment.HISTORY_ITEM_IDX);
        }
        
        return (res);    	
    }
    
    private History getActiveHistory() {
    	return (_page==1) ? Favorites.get() : History.get();
    }
    
    /**
     * Finds a row by stored index instead of position, so the lookup still works when filtering
     * has moved the row; returns null when no row has that index.
     */
    private HashMap<?,?> findItemByIndex(int index) {
        for (int i = 0; i < getCount(); i++) {
            HashMap<?,?> item = (HashMap<?, ?>) getItem(i);
            if (Integer.valueOf(index).equals(item.get(HistoryFragment.HISTORY_ITEM_IDX))) {
                return item;
            }
        }
        return null;
    }
    
    /**
     * The index is newest-first, so slot length-1-index is used: with 3 stored entries, index 0
     * maps to elements[2]. On the favorites page, clearing the star asks to delete the entry;
     * cancelling sets the row's mark back and redraws the star in the passed row view. On other
     * pages, clearing removes the entry from favorites at once and setting adds it, capped by the
     * host activity's maximum history size.
     */
    private void putFavItem(final int position, final Boolean isFav, final View curView) {
    	Queue<HistoryElement> queue = getActiveHistory().open(mCtx);
    	
    	HistoryElement[] elements = new HistoryElement[queue.size()];
    	
    	queue.toArray(elements);
    	
		if (!isFav) {
			if (_page==1) {
				mFragment.deleteItemsWithAlert(
					new int[] {position},
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
	        		        HashMap item = (HashMap) findItemByIndex(position);
	        		        
	        		        // deletion cancelled: restore the favorite mark
	        		        if (item != null && item.containsKey("favorite")) {
	        		        	item.put("favorite", !isFav);
	        		        }
	        		        
	        		        ImageView favIcon = (ImageView) curView.findViewById(R.id.favorite);
	        	            if (favIcon != null) {
	        	                favIcon.setImageResource(!isFav
	        	                		? R.drawable.favorite_on : R.drawable.favorite_off);
	        	            }       		        
			            }
					}
				);
			} else {
				((Favorites) Favorites.get()).remove(mCtx, elements[elements.length-1-position]);
			}
		} else {
			Favorites.get().add(mCtx, elements[elements.length-1-position], 
					((PMTProjActivityBase)mFragment.getActivity()).getMaxHisoryItems());
		}
	}
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        
        getItemId(position);
        
        int color_filter = R.color.history_item_src;

        // Both row icons are tinted by multiplying with the source text color.
        int clrValue = mCtx.getResources().getColor(color_filter);
        
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(clrValue, PorterDuff.Mode.MULTIPLY);
        
        ImageView iconView = null;
        
        iconView = (ImageView) view.findViewById(R.id.favorite);
        if (iconView!=null) {        	
        	iconView.setImageResource(IsFavItem(position)
        			?  R.drawable.favorite_on : R.drawable.favorite_off);
            iconView.setColorFilter(colorFilter);
    
            // The row map is flipped before the icon is redrawn, so the redraw and the putFavItem
            // call both read the new state.
            iconView.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
                    
                    ImageView fito = (ImageView) v; 
                    final Boolean  isFav = IsFavItem(position);
                    
                    HashMap item = (HashMap) getItem(position);
        		    if (item.containsKey("favorite")) {
        		        	item.put("favorite", !isFav);
        		    }
        		    
                    fito.setImageResource( IsFavItem(position) ?
                            R.drawable.favorite_on : R.drawable.favorite_off
                    );

                    
                    putFavItem(
                    	getItemIndex(position), IsFavItem(position),
                    	view);
        		}
            });
        }
        
        iconView = (ImageView) view.findViewById(R.id.history_item_menu);
        if (iconView != null) {
	        iconView.setColorFilter(colorFilter);
	        iconView.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(final View v) {
                    // The popup actions use the adapter position for view and share, while delete
                    // goes through the stored index.
                    PopupMenu popup = new PopupMenu(mCtx, v);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.history_item_menu, popup.getMenu());

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item.getItemId() == R.id.menu_history_view) {
                                ShowTranslator(position);
                                
                            } else if (item.getItemId() == R.id.menu_history_share) {
                                ShareTranslation(position);
                                
                            } else if (item.getItemId() == R.id.menu_history_delete) {
                                DeleteItem(position);
                            } else {
                                return false;
                            }
                            return true;
                        }
                    });

                    popup.show();
	    		}
	        });
        }
        
        
        return (view);
    }    
    
    
    private void ShareTranslation(int position) {
		PMTUtils.shareText(mCtx, getItemResult(position));
    }
    
    private void ShowTranslator(int position) {
    	mFragment.openTranslator(position);    	
    }
    
    /**
     * Passes the stored index, not the position, because the fragment's deletion works on the full
     * stored queue.
     */
    private void DeleteItem(int position) {
		mFragment.deleteItemsWithAlert(new int[] {getItemIndex(position)});
	}
    
}
