/*
 * Base for the phrasebook's stacked screens: a subclass builds its View in Create, and the host
 * hides, shows, pauses and resumes it. saveView stores the concrete class name plus the subclass's
 * own state in a Bundle. restoreView rebuilds the view by reflection through a constructor that
 * takes that Bundle.
 */
package com.talsafen.offlinelib.phrasebook;

import android.os.Bundle;
import android.view.View;

import java.lang.reflect.Constructor;

public class BaseView {
	private static final String EXTRA_VIEW_CLASS = "pbViewClass"; 
	
    protected View view;
    protected IPhrasebookCallback baseActivity;
    
    /**
     * Only stores the callback and returns null; subclasses are expected to set view and return
     * it.
     */
    public View Create(IPhrasebookCallback baseActivity) {
        this.baseActivity = baseActivity;
        return null;
    }
    
    public void Save(Bundle bundle) {}
    
    public void Resume(boolean isStacked) {}
    
    public void Pause() {}
    
    public void Hide() {
        // Hide and Show need view to have been set by Create.
        view.setVisibility(View.GONE);
    }
    
    public void Show() {
        view.setVisibility(View.VISIBLE);
    }
    
    public View getView() {
        return view;
    }
    
    public static Bundle saveView(BaseView view){
    	Bundle bundle = new Bundle();
    	bundle.putSerializable(EXTRA_VIEW_CLASS, view.getClass().getName());
    	view.Save(bundle);
    	return bundle;
    }
    
    public static BaseView restoreView(Bundle bundle){
    	BaseView view = null;
    	try {
			// The subclass must declare a constructor taking a Bundle; any failure prints the
			// stack trace and returns null.
			Class<?> c = Class.forName(bundle.getString(EXTRA_VIEW_CLASS));
			Constructor<?> cons = c.getDeclaredConstructor(Bundle.class);
			view = (BaseView) cons.newInstance(bundle);
		} catch (Exception e) {			
			e.printStackTrace();
		}
    	
    	return view;
    }
}
