/*
 * Spinner adapter for translation directions. The closed spinner shows spinnerTextSelected, and
 * the drop-down shows "spinnerText (spinnerTextSelected)" while short items are on, which is the
 * default, or spinnerTextSelected alone when they are off.
 */
package com.talsafen.offlinelib;

import android.content.Context;

import com.talsafen.promtservicelib.SpinnerData;

import java.util.ArrayList;

public class ToolbarDirSpinnerAdapter extends ToolbarSpinnerAdapter {
    private boolean mShortItems = true;

    public ToolbarDirSpinnerAdapter(Context context, int resource) {
        super(context, resource);
    }

    public ToolbarDirSpinnerAdapter(Context context, int resource, ArrayList objects) {
        super(context, resource, objects);
    }
    public void setShortItems (boolean shortItems)
    {
        mShortItems = shortItems;
    }

    @Override
    public String getItemText(int position, Boolean isDropDown) {
        // For example, a spinnerText of "English-German" and a spinnerTextSelected of "EN-DE" give
        // "English-German (EN-DE)" in the drop-down and "EN-DE" in the closed spinner.
        SpinnerData data = getItem(position);
        return !isDropDown ? data.spinnerTextSelected :
                mShortItems ? String.format("%s (%s)", data.spinnerText, data.spinnerTextSelected) : data.spinnerTextSelected;
    }
}
