/*
 * Base fragment for the app's screens. It forwards common Activity calls such as titles, services,
 * threads, results and drawer commands to the host activity, and it gives subclasses an onInitUI
 * hook. It also holds an Intent that acts as a one-shot argument slot.
 */
package com.talsafen.offlinelib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talsafen.drawermenu.DrawerMenuActivity;
import com.talsafen.promtservicelib.PMTUtils;

public class BaseFragment extends Fragment {
	/**
	 * Written by setMyArguments and read by getMyArguments, which can clear it after reading.
	 */
	protected Intent	mArguments;

    public BaseFragment(){

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Options menus are enabled only on API 11 and above, and before super.onCreate runs.
        if ( PMTUtils.isAPI11plus() ) // Android 3.0 and over
            setHasOptionsMenu(true);

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onInitUI runs only after the host activity exists, so subclasses can safely call
        // getActivity() and getView() there.
        onInitUI( savedInstanceState );

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Clears items left by the activity or earlier fragments, so each fragment inflates its
        // menu into an empty one.
        if ( menu != null )
            menu.clear();
        super.onCreateOptionsMenu( menu, inflater );
    }


    protected void onInitUI( Bundle savedInstanceState ) {

    }

	public void setMyArguments( Intent arg ) {
		mArguments	= arg;
	}

	/**
	 * Returns a copy, so callers cannot change the stored Intent. Any exception from the copy is
	 * swallowed and null is returned. With delAfterGet the field is cleared in finally, even when
	 * the copy failed.
	 */
	public Intent getMyArguments( boolean delAfterGet ) {
		Intent res  = null;

		try {
            res = new Intent(mArguments);
		} catch ( Exception e ) {


		} finally {
			if ( delAfterGet )
				mArguments = null;
		}

		return res;
	}

	/**
	 * Has an effect only on API 11 and above; on older devices it does nothing.
	 */
	@SuppressLint("NewApi")
	public void invalidateOptionsMenu() {
        if ( PMTUtils.isAPI11plus() )
            getActivity().invalidateOptionsMenu();
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Overrides the support Fragment's getContext and returns the host activity, which is null
     * while the fragment is detached.
     */
    public Context getContext() {
        return getActivity();

    }

    /**
     * Returns null rather than throwing when the view is not created yet, because the exception is
     * caught and logged.
     */
    protected View findViewById(int id){
        View v=null;
        try{
            v = getView().findViewById(id);
        }catch (Exception e){
            e.printStackTrace();
        }
        return v;
    }

    protected Object getSystemService( String name){
        return getContext().getSystemService(name);
    }

    protected void setTitle (int resId){
        getActivity().setTitle(resId);
    }

    /**
     * Starts the activity through the host activity, so the result goes to the activity's
     * onActivityResult and not to this fragment.
     */
    public void startActivityForResult(Intent intent, int requestCode){
        getActivity().startActivityForResult(intent, requestCode);
    }

    /**
     * Uses Fragment's own method, so the result is delivered to this fragment's onActivityResult.
     */
    public void startActivityForResult2(Intent intent, int requestCode){
       super.startActivityForResult(intent, requestCode);
    }

    /**
     * Assumes the host is a PMTProjActivityBase; any other host throws ClassCastException.
     */
    protected void onDrawerMenuItemClick( int resId, Intent intent ) {
        ((PMTProjActivityBase)getActivity()).onDrawerMenuItemClick(resId, intent);
    }

    protected void onDrawerMenuItemClick( DRAWER_MENU_CMD cmd, Intent intent ) {
        ((PMTProjActivityBase)getActivity()).onDrawerMenuItemClick(cmd, intent);
    }

    protected void runOnUiThread( Runnable run ){
        getActivity().runOnUiThread(run);
    }
    protected boolean hasWindowFocus(){
        return getActivity().hasWindowFocus();
    }


    protected void checkUpdates(){
        ((PMTProjActivityBase)getActivity()).checkUpdates();
    }

     /**
      * The force argument is ignored; the call always goes to the DrawerMenuActivity host.
      */
     public void updateActionBar( boolean force ) {
        ((DrawerMenuActivity)getActivity()).ResoreActionBar ();
    }
    protected SharedPreferences getSharedPreferences (String key, int flag ){
        return getActivity().getSharedPreferences(key, flag);
    }
}
