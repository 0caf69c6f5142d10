/*
 * Extends SimpleAdapter over maps built by addArrayItem, each holding an icon, a title, an entry
 * id and a selectable flag. Rows whose icon is 0 are spacers: disabled, given their own view type,
 * and stretched to fill the height the other rows leave in the list. mSelectItem holds the current
 * entry id, and getView tints the icon and title and changes the background of the row whose id
 * matches it, if that entry is selectable.
 */
package com.talsafen.drawermenu;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.talsafen.promtservicelib.PMTUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MySimpleAdapter extends SimpleAdapter {
	public static final String KEY_IMG = "KEY_IMG";
	public static final String KEY_TITLE = "KEY_TITLE";
	public static final String KEY_ID = "KEY_ID";
	public static final String KEY_SELECTED = "KEY_SELECTED";
	
	/**
	 * An entry id, compared with each row's KEY_ID, not a position.
	 */
	int mSelectItem = 0;
	/**
	 * Taken from the first spacer's params before they are resized; getHeightSpace assumes every
	 * other row has this height.
	 */
	int itemHeight = 0;
	int active_color = R.color.lv_item_selected_color;
	Context _ctx = null;
	List<? extends Map<String, ?>> mData;
	
	public MySimpleAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		mData = data;
		_ctx = context;
	}
	
	public void setSelect(int item) {
		mSelectItem = item;
	}
	/**
	 * A header row reports -1, which is mapped to the first entry.
	 */
	public int getId(int pos) {
		if (pos == -1) pos = 0;
		return (Integer)mData.get(pos).get(KEY_ID);
	}
	private boolean isSpaceItem(int pos) {
		// KEY_IMG must hold an Integer; 0 marks a spacer row.
		return (Integer)mData.get(pos).get(KEY_IMG)==0;
	}
	private String getTitle(int pos) {
		return (String)mData.get(pos).get(KEY_TITLE);
	}	
	
	/**
	 * If ids repeat, the first match decides; an id not present yields true.
	 */
	public boolean hasSelected(int id) {
		boolean res = true;
		
		for (Map<String, ?> item : mData) {
			if ((Integer)item.get(KEY_ID) == id) {
				res = (Boolean)item.get(KEY_SELECTED);
				break;
			}
		}
		
		return res;
	}

	@Override
	public boolean isEnabled(int position) {
		if (isSpaceItem(position)) return false;
		return super.isEnabled(position);
	}	

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return isSpaceItem(position) ? 1 : 0;
	}
	
	// height left for the spacer item after all other items, dividers and the header
	private int getHeightSpace(ViewGroup parent) {
		int ndividerHeight = 1;
		
		int h = parent.getHeight();

		if (parent instanceof ListView) {
			ndividerHeight = ((ListView)parent).getDividerHeight();
		}
		int header = 0;
		if (parent instanceof ListView) {
			View vHeader = (View)parent.findViewById(R.id.lvHeader);
			if (vHeader != null) header = vHeader.getHeight();
		} 
		// Example: list height 800, 6 rows, divider 1, itemHeight 96, header 100 gives 800 − 5×97
		// − 100 = 215 px for the spacer.
		h = h - (getCount()-1) * (ndividerHeight+itemHeight) - header;
		
		return h;
	}
	
	public void setActiveItemColor(int color) {
		active_color = color;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Below API 11, recycled views are dropped and every row is built fresh.
		if (!PMTUtils.isAPI11plus()) convertView = null;
		
		View v = super.getView(position, convertView, parent);

		if (isSpaceItem(position) && v != null) {
			ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
			// Records the inflated height once, before it is overwritten with the spacer height
			// below.
			if (itemHeight == 0) itemHeight = layoutParams.height;
			layoutParams.height = getHeightSpace(parent);
			// If the other rows already overflow the list, the spacer keeps a 20 px minimum.
			if (layoutParams.height < 20) layoutParams.height = 20;
			// A fresh spacer uses the divider layout but takes the params sized above; a recycled
			// one is already a spacer view, because spacers have their own view type.
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater)_ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_view_divider,null);
			}
			v.setLayoutParams(layoutParams);
		}		
		
		int color = R.color.lv_item_color;
		int background = R.color.lv_item_background;
		
		// A row is highlighted only when its id is current and the entry is selectable.
		if (getId(position) == mSelectItem && hasSelected(getId(position))) {
			background = R.color.lv_item_selected;
			color = active_color;
		}
  
		// MULTIPLY tints the icon toward the chosen color.
		PorterDuffColorFilter f = new PorterDuffColorFilter(_ctx.getResources().getColor(color),
					android.graphics.PorterDuff.Mode.MULTIPLY);

		ImageView iv = (ImageView) v.findViewById(R.id.iconItem);
			if (iv != null) iv.setColorFilter(f);

		TextView tv = (TextView) v.findViewById(R.id.titleItem);
			if (tv != null) tv.setTextColor(_ctx.getResources().getColor(color));

		v.setBackgroundResource(background);

		return v;
	}
	
	public static void addArrayItem(ArrayList<HashMap<String, Object>> list, int img, String title, int id, boolean selected) {
		HashMap<String, Object> obj = new HashMap<String, Object>();
		obj.put(KEY_IMG, img);
		obj.put(KEY_TITLE, title);
		obj.put(KEY_ID, id);
		obj.put(KEY_SELECTED, selected);
		list.add(obj);		
	}
}
