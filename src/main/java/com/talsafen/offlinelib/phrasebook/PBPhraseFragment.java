/*
 * Shows one phrasebook item with its phrase, translation and transcription, plus an optional
 * caption row. The item and caption are read only in onViewCreated, so they must be set before the
 * view is built; newInstance sets the item together with the manager. The text is right-aligned
 * for Arabic on either side. The item's audio availability is worked out once and stored on the
 * item, and it decides, together with TTS support, whether the speak control is shown. The show
 * control hands the item back to the manager.
 */
package com.talsafen.offlinelib.phrasebook;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.PhraseBook;
import com.talsafen.promtservicelib.PhraseBookItem;
import com.talsafen.promtservicelib.TTSEngine;

public class PBPhraseFragment extends PBBaseFragment2 {
	
    /**
     * The item is set here because onViewCreated uses it without a null check.
     */
    public static PBPhraseFragment newInstance(IPhrasebookManager manager, PhraseBookItem phraseBookItem) {
    	PBPhraseFragment fragment = new PBPhraseFragment();
    	fragment.setPBManager(manager);
        fragment.setPBItem(phraseBookItem);

		return fragment;
    }

	public PBPhraseFragment() {
		super();
	}
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pb_phrase, container, false);
	}

	private PhraseBookItem phraseBookItem;
    private View vLayoutCaption;
    private TextView tvCaption;
    private TextView tvSource;
    private TextView tvTranslation;
    private TextView tvTranscription;

	private Bundle bundle;
	private String caption;

	/**
	 * Takes effect only if called before onViewCreated, the only place caption is read.
	 */
	public void setCaption(String caption) {
		this.caption = caption;
	}

	private void setPBItem(PhraseBookItem item) {
    	this.phraseBookItem = item;
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

      vLayoutCaption = view.findViewById(R.id.layoutCaption);
      tvCaption = (TextView)view.findViewById(R.id.caption);
        tvSource = (TextView)view.findViewById(R.id.source);
        tvTranslation = (TextView)view.findViewById(R.id.translation);
        tvTranscription = (TextView)view.findViewById(R.id.transcription);

        // init UI
        tvSource.setText(phraseBookItem.getPhrase());
        tvTranslation.setText(phraseBookItem.getTranslation());
        tvTranscription.setText(phraseBookItem.getTranscription());
		// A null or empty caption hides the whole caption row.
		if (caption != null && !caption.isEmpty()) {
			vLayoutCaption.setVisibility(View.VISIBLE);
			tvCaption.setText(caption);
		} else {
			vLayoutCaption.setVisibility(View.GONE);
		}

	    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tvTranslation.getLayoutParams();
	    // For RU_AR the translation is right-aligned, and for AR_RU the source is; every other
	    // pair stays left-aligned.
	    if (PhraseBook.Lang.RU_AR == phraseBookItem.getLang())
		    lp.gravity = Gravity.RIGHT;
	    else
		    lp.gravity = Gravity.LEFT;
	    tvTranslation.setLayoutParams(lp);

	    lp = (LinearLayout.LayoutParams) tvSource.getLayoutParams();
	    if (PhraseBook.Lang.AR_RU == phraseBookItem.getLang())
		    lp.gravity = Gravity.RIGHT;
	    else
		    lp.gravity = Gravity.LEFT;
	    tvSource.setLayoutParams(lp);

	    View viewSpeak = view.findViewById(R.id.labelSpeak);
        viewSpeak.setOnClickListener(onSpeakClick);
        view.findViewById(R.id.labelShow).setOnClickListener(onShowClick);

	    // есть ли аудио: 0 - не определено, 1 - есть, 2 - нет
	    if (phraseBookItem.getIsAudio() == 0)
		    // определяем наличие аудио в ресурсах
		    phraseBookItem.setIsAudio(isExists(phraseBookItem.getLang(), phraseBookItem.getId()) ? (byte) 1 : (byte) 2);

		    // This runs whether or not the flag was just set: the item is speakable with recorded
		    // audio, with TTS support for the target language, or when isSpeakTranscription
		    // accepts it.
		    boolean isSpeakable = (phraseBookItem.getIsAudio() == 1)
				    || (TTSEngine.isLangAvailable(phraseBookItem.getLang().getTarget()))
				    || isSpeakTranscription(phraseBookItem);
		    viewSpeak.setVisibility(isSpeakable ? View.VISIBLE : View.GONE);

    }

	private View.OnClickListener onSpeakClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
	            // Playback failures are printed and swallowed so that a tap cannot crash the
	            // screen.
	            play(phraseBookItem);
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }
    };

	private View.OnClickListener onShowClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The manager decides how the item is shown; this fragment only passes it along.
			getPBManager().showBookItem(phraseBookItem);
		}
	};
}
