/*
 * Spinner adapter for topics. The drop-down shows each item's string form, while the closed
 * spinner shows a localized default-topic string for the item whose value equals "General"
 * ignoring case.
 */
package com.talsafen.offlinelib;

import android.content.Context;

public class ToolbarTopicsSpinnerAdapter extends ToolbarSpinnerAdapter {
    public ToolbarTopicsSpinnerAdapter(Context ctx, int spinnerId) {
        super (ctx, spinnerId);
    }
    @Override
    protected String getItemText (int position, Boolean isDropDown)
    {
        // Only the closed spinner swaps the text; any value other than "General" shows its own
        // string.
        String sCur = getItem(position).toString();
        return isDropDown?sCur
                :
                getItem(position).value.compareToIgnoreCase("General")==0?mCtx.getResources ().getString(R.string.default_topic_selected)
                        :sCur;
    }
}
