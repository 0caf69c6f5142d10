/*
 * Hosts the phrasebook screens as a stack of BaseView objects inside one placeholder layout. A
 * click on a phrase or section pauses, hides and pushes the current view, then adds the new one.
 * Back removes the current view and shows the previous one again. The fragment also saves the
 * views into instance state, resets when the default phrasebook changes on resume, and plays
 * phrases from bundled audio or text-to-speech.
 */
package com.talsafen.offlinelib.phrasebook;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.talsafen.offlinelib.BaseFragment;
import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.PhraseBook;
import com.talsafen.promtservicelib.PhraseBookAudio;
import com.talsafen.promtservicelib.PhraseBookSection;
import com.talsafen.promtservicelib.TTSEngine;
import com.talsafen.promtservicelib.phrasebook.PhraseBookHelper;
import com.talsafen.promtservicelib.phrasebook.ShowTextActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Stack;

@SuppressLint("NewApi")
public class PBBaseFragment extends BaseFragment implements IPhrasebookCallback {
	
	private final String BUNDLE_CUR_VIEW = "currentView";
	private final String BUNDLE_STACK_VIEW = "viewStack";
    protected final String BUNDLE_TOP_LEVEL_SECTIONS = "topLevelSections";
	
    private PhraseBook curPhraseBook;
    protected ViewGroup viewPlaceHolder;
    protected BaseView currentView;
    /**
     * Views beneath the current one, oldest at the bottom; the current view itself is not on the
     * stack.
     */
    protected Stack<BaseView> views = new Stack<BaseView>();
    
    private PhraseBookAudio.Player pbAudio;
    
    protected android.support.v7.widget.SearchView mSearchView;
    
    /**
     * Set when another activity is opened to show a phrase, so the next resume tells the current
     * view it is returning from a stacked screen; cleared after that one use.
     */
    private boolean isStacked = false;
    
    @Override
    protected void onInitUI(Bundle savedInstanceState) {
    	super.onInitUI(savedInstanceState);
    	
        viewPlaceHolder = (ViewGroup) findViewById(R.id.viewPlaceHolder);
        
        pbAudio = new PhraseBookAudio.Player(getContext(), new PhraseBookAudio.APKExtractor(getContext()));
        
        // A phrasebook named by the pmt_source and pmt_target extras is set first, but the default
        // phrasebook replaces it below whenever any phrasebook is installed.
        Intent intent = getMyArguments(false);
        if (intent != null && intent.hasExtra("pmt_source") && intent.hasExtra("pmt_target")) {
            String source = intent.getStringExtra("pmt_source");
            String target = intent.getStringExtra("pmt_target");
            PhraseBook.Lang lang = PhraseBook.Lang.parseLang(source, target);
            setPhraseBook(PhraseBookHelper.getPhraseBook(getContext(), lang));
        }
        
        // With no phrasebook installed, the root view is not initialized and the phrasebook stays
        // as set from the extras, if any.
        if(PhraseBookHelper.getInstalledPhraseBook(getContext()).size() > 0)
        {
            setPhraseBook(PhraseBookHelper.getDefaultPhraseBook(getContext(), false));
            initRootView(savedInstanceState);
        }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        
    }
    
    public void onResume() {
        super.onResume();
        
        invalidateOptionsMenu();
        
        PhraseBook pb = PhraseBookHelper.getDefaultPhraseBook(getContext(), false);
        // A change of default phrasebook clears the placeholder and the view stack. Otherwise the
        // current view is resumed, which requires a current view to exist.
        if(!pb.equals(curPhraseBook)) {
            setPhraseBook(pb);
            initRootView(null);
            invalidateOptionsMenu();
        } else {
            currentView.Resume(isStacked);
            isStacked = false;
        }
    }

    
    @Override
    public void onPause() {
        super.onPause();
        // Requires a current view to be set.
        currentView.Pause();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Each view is saved with its class name so restoreView can rebuild it; the stack is saved
        // from bottom to top.
        outState.putBundle(BUNDLE_CUR_VIEW, BaseView.saveView(currentView));
        
        ArrayList<Bundle> bundles = new ArrayList<Bundle>();
        for(int i=0; i<views.size(); i++){
        	Bundle b = BaseView.saveView(views.get(i));
        	bundles.add(b);
        }
        outState.putParcelableArrayList(BUNDLE_STACK_VIEW, bundles);
    }
    
    public void initRootView(Bundle savedInstanceState) {
        if(viewPlaceHolder != null) {
            // Clears the shown views and the stack. With saved state, only the current view is
            // rebuilt here, and this method does not add it to the placeholder.
            viewPlaceHolder.removeAllViews();
            views.clear();

            if (savedInstanceState != null) {
                currentView = BaseView.restoreView(savedInstanceState.getBundle(BUNDLE_CUR_VIEW));
            }
        }
    }
    
    public void restoreViewStack(Bundle savedInstanceState){
    	if(savedInstanceState != null) {
    		// Rebuilds the stacked views from bottom to top, creating and hiding each one so that
    		// only the current view stays visible. The saved list must be present and every class
    		// restorable.
    		ArrayList<Bundle> bundles = savedInstanceState.getParcelableArrayList(BUNDLE_STACK_VIEW);
    		for(int i=0; i<bundles.size(); i++){
    			BaseView v = BaseView.restoreView(bundles.get(i));
    			v.Create(this);
    			v.Hide();
    			viewPlaceHolder.addView(v.getView());
    			views.push(v);
    		}
    	}
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.phrasebook_menu, menu);
        
        // The search action view is set up only on API 11 and up.
        if(PMTUtils.isAPI11plus()) {
            MenuItem searchItem = menu.findItem(R.id.action_search);
            mSearchView = (android.support.v7.widget.SearchView) 
                    MenuItemCompat.getActionView(searchItem);     
    
    		setupSearchView();
        }
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) 
        {
        	default:
        		return super.onOptionsItemSelected(item);
        }
    }
    
    public void setupSearchView(){
        if (mSearchView != null) {
	        mSearchView.setIconifiedByDefault(true);
	        mSearchView.setQueryHint(getString(R.string.phrase_to_search_hint));
        }
    }
    
    protected String getPhraseBookTitle() {
        // Null until a phrasebook has been set.
        return curPhraseBook != null ? curPhraseBook.getLang().toString() : null;
    }
    

    public void onSelectPhrasebook(View v) {
        
    }
    
	@Override
	public PhraseBook getPhraseBook() {
		return curPhraseBook;
	}
	
	public void setPhraseBook(PhraseBook pb){
		curPhraseBook = pb;
	}

	@Override
	public void onClickPhrase(com.talsafen.promtservicelib.PhraseBookItem item) {
		PhraseView v = new PhraseView(item, null);
		showView(v);		
	}

	@Override
	public void onClickSection(PhraseBookSection item) {
		SectionView v = new SectionView(item);
		showView(v);
	}
	
	@Override
	public void onClickPhrase(com.talsafen.promtservicelib.PhraseBookItem item, String search) {
		PhraseView v = new PhraseView(item, search);
		showView(v);
	}
	
	/**
	 * The outgoing view stays in the placeholder, only hidden, so back can show it again; with no
	 * current view, the new one is simply added.
	 */
	protected void showView(BaseView v) {
        if(currentView != null){
        	currentView.Pause();
            currentView.Hide();
            views.push(currentView);
        }
		currentView = v;
		viewPlaceHolder.addView(currentView.Create(this));
	}
	
	@Override
	public void onClickShow(com.talsafen.promtservicelib.PhraseBookItem item) {
		Bundle bundle = new Bundle();
		bundle.putString("target", item.getTranslation());
		Intent intent = new Intent(getActivity(), ShowTextActivity.class);
		intent.putExtras(bundle);
		getContext().startActivity(intent);
		
		// Marks the next resume as a return from the shown text.
		isStacked = true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}
	
	public boolean back(){
		try {
			// Returns false at the root so the caller can handle back itself.
			if(views.empty())
				return false;
			
			// The current view's layout is removed because it is discarded; the popped view is
			// resumed as stacked and then shown.
			viewPlaceHolder.removeView(currentView.getView());
			currentView = views.pop();
			currentView.Resume(true);
			currentView.Show();
		} catch (Exception e) {
			// Any exception during the switch is reported as back not handled.
			return false;
		}
		return true;
	}
	
	public boolean onSearchPhrase(String text) {
		// Only a search view takes the query; true means the query was passed on.
		if(currentView instanceof SearchPhraseView) {
			((SearchPhraseView) currentView).Search(text);
			return true;
		} else {
			return false;
		}
	}

	
	////////////////// AUDIO //////////////////
	
	@Override
	public void play(com.talsafen.promtservicelib.PhraseBookItem item) throws IOException {
		
		// Items flagged with audio play through the audio player; other items have their
		// translation spoken by TTS in the target language.
		if(item.getIsAudio() == 1)
			pbAudio.play(item);
		else
			TTSEngine.speakText(null, item.getTranslation(), item.getLang().getTarget(), null, null); 
	}
	
	@Override
	public void stop() {
		// Stops both sources, since either may be playing.
		pbAudio.stop();
		TTSEngine.speakStop();
	}
	
	@Override
	public boolean isExists(PhraseBook.Lang lang, int id) {
		return pbAudio.isExists(lang, id);
	}
	
}
