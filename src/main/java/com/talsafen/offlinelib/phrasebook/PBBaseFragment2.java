/*
 * Base fragment for phrasebook screens that hand navigation to an IPhrasebookManager supplied by
 * the host. Back and the Home action go to that manager; if it does not handle back, the activity
 * switches to the translator drawer entry. The fragment also plays phrases from audio or
 * text-to-speech, and one language pair speaks its transcription instead of the translation.
 */
package com.talsafen.offlinelib.phrasebook;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;
import android.view.View;

import com.talsafen.offlinelib.BaseFragment;
import com.talsafen.offlinelib.DRAWER_MENU_CMD;
import com.talsafen.offlinelib.PMTProjActivityBase;
import com.talsafen.promtservicelib.PhraseBook;
import com.talsafen.promtservicelib.PhraseBookAudio;
import com.talsafen.promtservicelib.TTSEngine;

import java.io.IOException;

public class PBBaseFragment2 extends BaseFragment {
    
    /**
     * Must be set through setPBManager before back, Home or getPBFragmentManager is used.
     */
    IPhrasebookManager mManager;
    
    
    private PhraseBookAudio.Player pbAudio;
    
    /**
     * Kept from onAttach for the drawer fallback, where it is cast to PMTProjActivityBase.
     */
    Activity mAct = null;
    @Override
    public void onAttach(Activity activity) 
    {
        super.onAttach(activity);
        mAct = activity;
    }

    public void setPBManager(IPhrasebookManager obj)
    {
        mManager = obj;
    }
    
    public IPhrasebookManager getPBManager()
    {
        return mManager;
    }
    
    public Boolean onPBBackPressed()
    {
        return mManager.onBackPressed();
    }
    
    public Boolean back()
    {
        return onPBBackPressed();
    }

    public FragmentManager getPBFragmentManager()
    {
        return mManager.getPBFragmentManager();
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
        
            case android.R.id.home:
            {
                handled = onPBBackPressed();
                if(!handled && mAct != null)
                    ((PMTProjActivityBase)(mAct)).onDrawerMenuItemClick(DRAWER_MENU_CMD.TRANSLATOR, null);
               
                
                // Home is always reported as handled, whether the manager took it or the drawer
                // switched to the translator.
                handled = true;
                break;
            }
            default:
                handled = super.onOptionsItemSelected(item);
        }
        
        return handled;
    }
    
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) { 

        // The player is created only once the view exists, so stop, play and isExists need
        // onViewCreated to have run.
        pbAudio = new PhraseBookAudio.Player(getContext(), new PhraseBookAudio.APKExtractor(getContext()));
    }
    
    public void stop() {
        pbAudio.stop();
        TTSEngine.speakStop();
    }

    public boolean isExists(PhraseBook.Lang lang, int id) {
        return pbAudio.isExists(lang, id);
    }
    
    public void play(com.talsafen.promtservicelib.PhraseBookItem item) throws IOException {
        
        if(item.getIsAudio() == 1)
            pbAudio.play(item);
        else{
            // Items of the RU_AR pair speak their transcription in the source language; all other
            // items speak the translation in the target language.
            if(isSpeakTranscription(item))
                TTSEngine.speakText(null, item.getTranscription(), item.getLang().getSource(), null, null);
            else
                TTSEngine.speakText(null, item.getTranslation(), item.getLang().getTarget(), null, null);
        }
    }
    
    /**
     * Subclasses can override this to choose which items speak their transcription.
     */
    protected boolean isSpeakTranscription(com.talsafen.promtservicelib.PhraseBookItem item){
        return item.getLang() == PhraseBook.Lang.RU_AR;
    }
    
}
