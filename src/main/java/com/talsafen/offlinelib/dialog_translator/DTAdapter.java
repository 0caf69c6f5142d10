/*
 * Binds a list of dialog-translator entries to ListView rows, showing each entry in one of two
 * containers chosen by its type. Each row shows the source and the short translation. Tapping the
 * speak icon speaks the translation, and a long press copies the short translation to the
 * clipboard. The star adds or removes the entry's history element in the shared Favorites store.
 */
package com.talsafen.offlinelib.dialog_translator;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talsafen.offlinelib.PMTProjActivityBase;
import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.Favorites;
import com.talsafen.promtservicelib.HistoryElement;
import com.talsafen.promtservicelib.IPromtConnector;
import com.talsafen.promtservicelib.PMTUtils;

import java.util.ArrayList;

public class DTAdapter extends BaseAdapter
{
    /**
     * Backing list, held by the reference passed to the constructor; positions index straight into
     * it.
     */
    ArrayList<DTItem> _items;
    LayoutInflater _inflater;
    Context _context;
    /**
     * Used only to read the maximum history size when a favorite is added, so it must be a
     * PMTProjActivityBase for that cast to succeed.
     */
    Activity _activity;
    IPromtConnector _conn;
    
    public DTAdapter(Activity activity,  Context context, IPromtConnector conn, ArrayList<DTItem> items)
    {
        _conn = conn;
        _items = items;
        _context = context;
        _activity = activity;
        _inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return _items.size();
    }
    
    @Override
    public Object getItem(int position) {
        return _items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the slot, not the entry, if the list is
        // reordered.
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;
        // Recycled rows are reused as they are; both type containers are set below because a
        // recycled row may have shown the other type.
        if (rowView == null) {
            rowView = _inflater.inflate(R.layout.lv_item_dt, parent, false);
        }
        
        final DTItem item = (DTItem)getItem(position);

        // Each row layout holds both a First and a Second container; the one matching the item's
        // type is shown and the other hidden. For example, a Second item hides typeFirst and fills
        // typeSecond.
        View typeView = rowView.findViewById(item.type == DTItemType.First ? R.id.typeFirst : R.id.typeSecond);
        rowView.findViewById(item.type == DTItemType.First ? R.id.typeSecond : R.id.typeFirst).setVisibility(View.GONE);
        
        typeView.setVisibility(View.VISIBLE);
        
        TextView txtView = (TextView)typeView.findViewById(R.id.source);
        txtView.setText(item.source);

        txtView = (TextView)typeView.findViewById(R.id.target);
        txtView.setText(item.short_translation);

        ImageView speak = (ImageView)typeView.findViewById(R.id.speak);
        // The speak icon is optional in the layout, so its listener is set only when the icon is
        // present.
        if(speak != null) 
        {
            speak.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    item.speakTranslation(_context);
                }
            });
        }

        // A fresh history element is built on every bind; this renders the translation HTML and
        // looks up the favorite state.
        HistoryElement hist = item.getHistoryElement(_context, _conn);
        
        ImageView fav = (ImageView)typeView.findViewById(R.id.fav);
        // The element rides on the star's tag, so the click handler works on the element built for
        // this binding.
        fav.setTag(hist);
        

        typeView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                PMTUtils.setClipboardText(_context, item.short_translation);
                Toast.makeText(_context, R.string.copy_text_alert,  Toast.LENGTH_SHORT).show();
                // Returning false leaves the long press unconsumed, so other long-press handling
                // can still run.
                return false;
            }
        });

        if(fav != null) 
        {
            // The star image comes from the Favorites store's current contents at bind time.
            boolean isFav = ((Favorites) Favorites.get()).isElementExists(_context, hist);
            fav.setImageResource(isFav == true ? R.drawable.dt_star_filled : R.drawable.dt_star);
            
            fav.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    
                    HistoryElement hist = (HistoryElement)v.getTag();
                    
                    ((Favorites) Favorites.get()).isElementExists(_context, hist);
                    
                    // The flag is flipped and then drives both the image and the store. True adds
                    // the element, capped at the activity's maximum history count; false removes
                    // it.
                    hist.favorite = !hist.favorite;
                    
                    ((ImageView)v).setImageResource(hist.favorite ? R.drawable.dt_star_filled : R.drawable.dt_star);
                    if(hist.favorite == true)
                        Favorites.get().add(_context, hist, ((PMTProjActivityBase)(_activity)).getMaxHisoryItems());
                    else
                        ((Favorites) Favorites.get()).remove(_context,  hist);

                }
            });
        }
        
        return rowView;

    }

}
