/*
 * Shows one phrasebook entry with its phrase, translation, transcription and an optional caption,
 * and wires the speak and show labels to the phrasebook callback. It is built either directly from
 * an item and caption, or from a saved Bundle. In the Bundle case the item and caption are
 * resolved only inside Create, through the callback's phrase book, so Create has to run before
 * Save. Save writes the item id and caption back under the two keys below so that the same view
 * can be rebuilt later.
 */
package com.talsafen.offlinelib.phrasebook;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.PhraseBookItem;
import com.talsafen.promtservicelib.TTSEngine;

public class PhraseView extends BaseView {

	/**
	 * Bundle keys shared by Save and the restoring path in Create; the id key holds the item id,
	 * which is looked up again with getPhraseBook().getItem.
	 */
	public final static String ITEM_PHRASE_ID     = "phraseId";
	public final static String ITEM_CAPTION       = "caption";
	
	private String caption;
	private PhraseBookItem phraseBookItem;
	/**
	 * Set only by the Bundle constructor; when it is non-null, Create fills phraseBookItem and
	 * caption from it.
	 */
	private Bundle bundle;
	
	private View vLayoutCaption;
    private TextView tvCaption;
	private TextView tvSource;
	private TextView tvTranslation;
	private TextView tvTranscription;
	
	public PhraseView(PhraseBookItem phraseBookItem, String caption) {
		this.phraseBookItem = phraseBookItem;
		this.caption = caption;
	}

	public PhraseView(Bundle bundle) {
		this.bundle = bundle;
	}

	@Override
	public View Create(IPhrasebookCallback xbaseActivity) {
		super.Create(xbaseActivity);
		view = View.inflate(baseActivity.getActivity(), R.layout.pb_phrase, null);
		
		if (bundle != null) {
			// Restored case: the entry is fetched again by its saved id, and the caption comes
			// back as whatever was saved, including null.
			phraseBookItem = xbaseActivity.getPhraseBook().getItem(bundle.getInt(ITEM_PHRASE_ID));
			caption = bundle.getString(ITEM_CAPTION);
		}

		vLayoutCaption = view.findViewById(R.id.layoutCaption);
		tvCaption = (TextView) view.findViewById(R.id.caption);
		tvSource = (TextView) view.findViewById(R.id.source);
		tvTranslation = (TextView) view.findViewById(R.id.translation);
		tvTranscription = (TextView) view.findViewById(R.id.transcription);
		
		tvSource.setText(phraseBookItem.getPhrase());
		tvTranslation.setText(phraseBookItem.getTranslation());
        tvTranscription.setText(phraseBookItem.getTranscription());
		// A null caption leaves the caption layout with the visibility it was inflated with.
		if (caption != null) {
            vLayoutCaption.setVisibility(View.VISIBLE);
			tvCaption.setText(caption);
		}
		
		View viewSpeak = view.findViewById(R.id.labelSpeak);
		viewSpeak.setOnClickListener(onSpeakClick);
		View viewShow = view.findViewById(R.id.labelShow);
		viewShow.setOnClickListener(onShowClick);
		
		// audio state: 0 - unknown, 1 - recording exists, 2 - no recording
		boolean soundExist;
		// The first view that sees state 0 asks isExists and stores 1 or 2 in the item, so later
		// views of the same item skip the check. For example, state 0 with isExists true stores 1.
		if (phraseBookItem.getIsAudio() == 0) {
			soundExist = baseActivity.isExists(phraseBookItem.getLang(), phraseBookItem.getId());
			phraseBookItem.setIsAudio(soundExist ? (byte) 1 : (byte) 2);
		} else
			soundExist = phraseBookItem.getIsAudio() == 1;

		// The speak label also shows when no recording exists but TTSEngine reports the target
		// language available. For example, state 2 with speech available still shows it.
		soundExist = soundExist || TTSEngine.isLangAvailable(phraseBookItem.getLang().getTarget());
		viewSpeak.setVisibility(soundExist ? View.VISIBLE : View.GONE);

		return view;
	}

	@Override
	public void Save(Bundle bundle) {
		// Needs phraseBookItem, so call it after the item constructor or after Create has resolved
		// the item from a Bundle.
		bundle.putInt(ITEM_PHRASE_ID, phraseBookItem.getId());
		bundle.putString(ITEM_CAPTION, caption);
	}
	
	@Override
	public void Pause() {
		baseActivity.stop();
	}

	private View.OnClickListener onSpeakClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try{
				// Playback errors are printed and swallowed, so a failed play leaves the view
				// unchanged.
				baseActivity.play(phraseBookItem);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	};
	
	private View.OnClickListener onShowClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			baseActivity.onClickShow(phraseBookItem);
		}
	};
}
