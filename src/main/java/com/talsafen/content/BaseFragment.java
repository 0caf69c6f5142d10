/*
 * Base fragment that forwards activity-level calls to its host: running on the UI thread, view
 * lookup, receiver registration and the title. For free space, the details pane and purchase
 * updates it casts the host to ContentActivity and delegates to it. onActivityCreated calls the
 * onInitUI hook once the host activity's views exist, so subclasses can build their UI with
 * findViewById. The nested click listener reads a list position from the clicked view's tag and
 * starts the language-pack action for it. On success it broadcasts an update.
 */
package com.talsafen.content;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

import com.talsafen.content.engine.ILanguagePack;
import com.talsafen.content.engine.LanguagePackHelper;
import com.talsafen.content.services.ContentInstallerService;

import java.net.UnknownHostException;

public class BaseFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The hook runs here rather than in onCreate because findViewById below searches the
        // activity's layout, which is only ready once the activity has been created.
        this.onInitUI(savedInstanceState);
    }

    protected void onInitUI(Bundle savedInstanceState) {}

    protected void runOnUiThread(Runnable action) {
        getActivity().runOnUiThread(action);
    }

    /**
     * Searches the whole activity hierarchy, not just this fragment's view, so it can reach views
     * that belong to the other frame as well.
     */
    protected View findViewById(int id) {
        return getActivity().findViewById(id);
    }

    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        return getActivity().registerReceiver(receiver, filter);
    }

    protected void unregisterReceiver(BroadcastReceiver receiver) {
        getActivity().unregisterReceiver(receiver);
    }

    /**
     * Needs the fragment to be attached to a ContentActivity; the cast fails for any other host
     * activity.
     */
    public void calcFreeSpace() {
        ((ContentActivity)getActivity()).calcFreeSpace();
    }

    public float getFreeSpaceMb() {
        return ((ContentActivity)getActivity()).getFreeSpaceMb();
    }

    /**
     * When the fragment is detached, getActivity() is null and the call does nothing.
     */
    public void updateMemoryInfo() {
        if (getActivity() != null) {
            ((ContentActivity)getActivity()).updateMemoryInfo();
        }
    }

    public void updateDetailsFragment(int pos, boolean animate) {
        if (getActivity() != null) {
            ((ContentActivity)getActivity()).updateDetailsFragment(pos, animate);
        }
    }

    /**
     * A null title is ignored and the current activity title is kept.
     */
    public void setTitle(CharSequence title) {
        if (title != null) {
            getActivity().setTitle(title);
        }
    }

    /**
     * Reads the same EXTRA_POS key that ContentActivity.start puts in its intent; onCreate passes
     * those intent extras to PurchaseFragment as its arguments. Returns -1 when there are no
     * arguments or the key is missing.
     */
    protected int getPosExtra() {
        int res = -1;
        Bundle args = getArguments();
        if (args != null) {
            res = args.getInt("EXTRA_POS", -1);
        }
        return res;
    }
    
    /**
     * Refreshes indirectly: ContentActivity's contentReceiver handles ACTION_UPDATED by calling
     * updateData on both fragments.
     */
    public void updateAllData() {
        getActivity().sendBroadcast(new Intent(ContentInstallerService.ACTION_UPDATED));
    }

    protected void updateData() {}

    public void updatePurchaseData(boolean local, boolean restore) {
        ((ContentActivity)getActivity()).updatePurchaseData(local, restore);
    }

    /**
     * Example: a tag of Integer 3 gives 3, while a null tag or the String "3" gives -1.
     */
    protected int objToInt(Object ob) {
        int res = -1;
        if ((ob != null) && (ob instanceof Integer)) {
            res = (Integer) ob;
        }
        return res;
    }

    public class ClickActionButton implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // A view without an Integer tag yields pos -1, which is still passed to startAction.
            int pos = objToInt(v.getTag());
            try {
                // A true result means an action was started, so every registered screen is
                // refreshed; false shows a short "no action" toast.
                if (LanguagePackHelper.startAction(getActivity(), pos, ILanguagePack.ETask.All)) {
                    updateAllData();
                }
                else {
                    Toast.makeText(
                        getActivity(), 
                        R.string.error_no_action, 
                        Toast.LENGTH_SHORT
                    ).show();
                }
            }
            catch (UnknownHostException ex) {
                // A missing network is reported with a longer toast than the no-action case.
                Toast.makeText(
                    getActivity(), 
                    R.string.error_access_network, 
                    Toast.LENGTH_LONG
                ).show();
            }
        }
    }

}
