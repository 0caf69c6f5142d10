package com.talsafen.offlinelib;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talsafen.promtservicelib.SpinnerData;

import java.util.ArrayList;

/**
 * Spinner adapter for toolbar spinners. The closed spinner shows getItemText(position, false) in the
 * colour and size set by setTextColor/setTextSize; the drop-down shows getItemText(position, true)
 * in the drop-down layout's own style. By default the closed spinner shows the item's
 * spinnerTextSelected and the drop-down its spinnerText, as SpinnerData describes them.
 */
public class ToolbarSpinnerAdapter extends ArrayAdapter<SpinnerData> {
    protected Context mCtx;
    private Integer mTextColor = null;
    private float mTextSize = 0;

    public ToolbarSpinnerAdapter(Context context, int resource) {
        super(context, resource);
        mCtx = context;
    }

    public ToolbarSpinnerAdapter(Context context, int resource, ArrayList objects) {
        super(context, resource, objects);
        mCtx = context;
    }

    public void setTextColor(int colour) {
        mTextColor = colour;
    }

    /** Size in sp. */
    public void setTextSize(float size) {
        mTextSize = size;
    }

    protected String getItemText(int position, Boolean isDropDown) {
        SpinnerData data = getItem(position);
        return isDropDown ? data.spinnerText : data.spinnerTextSelected;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView tv = findText(view);
        if (tv != null) {
            tv.setText(getItemText(position, false));
            if (mTextColor != null)
                tv.setTextColor(mTextColor);
            if (mTextSize > 0)
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
        }
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        TextView tv = findText(view);
        if (tv != null)
            tv.setText(getItemText(position, true));
        return view;
    }

    private static TextView findText(View view) {
        if (view instanceof TextView)
            return (TextView) view;
        View tv = view.findViewById(android.R.id.text1);
        return tv instanceof TextView ? (TextView) tv : null;
    }
}
