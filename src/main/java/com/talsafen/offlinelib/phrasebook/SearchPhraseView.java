/*
 * Lists phrase book entries that match a search pattern, with an empty-result message and an
 * optional caption. Create inflates the layout, looks up the widgets and then runs Search with the
 * stored pattern; Search can be called again later to replace the results. Each row gets a speak
 * button tagged with its row position, and that position indexes into arrItems. Save stores the
 * pattern, the caption flag and searchEditID so that the Bundle constructor can rebuild the view.
 */
package com.talsafen.offlinelib.phrasebook;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.PhraseBookItem;
import com.talsafen.promtservicelib.TTSEngine;

import java.util.ArrayList;

public class SearchPhraseView extends BaseView {
	
	private Bundle bundle;
	/**
	 * Holds the last pattern searched; Search updates it so that Save persists the newest query.
	 */
	private String searchPattern;
	private boolean enableCaption;

	private ListView listPhrases;
    private TextView tvCaption;
	private TextView phraseNotFound;
	private ArrayList<PhraseBookItem> arrItems;
	/**
	 * Taken from UniqueID for a new view and read back from the Bundle after a restore; here it is
	 * only saved and restored.
	 */
	private int searchEditID;
	
	public SearchPhraseView(String searchPattern, boolean enableCaption) {
		this.searchPattern = searchPattern;
		this.enableCaption = enableCaption;
		this.searchEditID = UniqueID.get(); 
	}
	
	public SearchPhraseView(Bundle bundle) {
		this.bundle = bundle;
		// Unlike the other views, the restored values are read right away in the constructor
		// instead of in Create.
		searchPattern = bundle.getString("searchPattern");
		enableCaption = bundle.getBoolean("enableCaption");
		searchEditID = this.bundle.getInt("searchEditID");
	}

	@Override
	public View Create(IPhrasebookCallback xbaseActivity) {
		super.Create(xbaseActivity);
		view = View.inflate(baseActivity.getActivity(), R.layout.pb_search_phrases, null);

		// tvCaption stays null when the caption is disabled; Search checks enableCaption before
		// touching it.
		if (enableCaption) {
			tvCaption = (TextView) view.findViewById(R.id.caption);
		} else {
			view.findViewById(R.id.layoutCaption).setVisibility(View.GONE);
		}
		
		listPhrases = (ListView) view.findViewById(R.id.listPhrases);
		listPhrases.setClickable(true);
		listPhrases.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter has exactly one row per item, so the click position indexes arrItems
				// directly.
				baseActivity.onClickPhrase(arrItems.get(position));
			}
		});
		
		phraseNotFound = (TextView) view.findViewById(R.id.phraseNotFound);

		// Runs only after listPhrases and phraseNotFound are found, because Search uses both of
		// them.
		Search(searchPattern);
		
		return view;
	}

	@Override
	public void Save(Bundle bundle) {
		bundle.putString("searchPattern", searchPattern);
		bundle.putBoolean("enableCaption", enableCaption);
		bundle.putInt("searchEditID", searchEditID);
	}
	
	@Override
	public void Pause(){
		baseActivity.stop();
	}	
	
	/**
	 * Usable only after Create. It replaces arrItems, sets a fresh adapter and switches between
	 * the list and the not-found text. For example, zero matches hides the list and shows the
	 * message.
	 */
	public void Search(String searchPattern) {
	
		arrItems = baseActivity.getPhraseBook().findItems(searchPattern);
		PhraseListAdapter adapter = new PhraseListAdapter();
		listPhrases.setAdapter(adapter);
		if (enableCaption)
			tvCaption.setText(baseActivity.getActivity().getString(R.string.search_result));
		if (arrItems.size() > 0) {
			phraseNotFound.setVisibility(View.GONE);
			listPhrases.setVisibility(View.VISIBLE);
		} else {
			phraseNotFound.setVisibility(View.VISIBLE);
			listPhrases.setVisibility(View.GONE);
		}
		// Stored last, so Save writes the pattern whose results are on screen.
		this.searchPattern = searchPattern;
	}

	private class PhraseListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return arrItems.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null; the click handlers read arrItems directly instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is not reused.
			View view = baseActivity.getActivity().getLayoutInflater().inflate(
					R.layout.pb_phrase_line, parent, false);
			PhraseBookItem item = arrItems.get(position);
            TextView tvNameReleased = (TextView) view.findViewById(R.id.source);
			tvNameReleased.setText(item.getPhrase());
            tvNameReleased = (TextView) view.findViewById(R.id.translation);
            tvNameReleased.setText(item.getTranslation());
            tvNameReleased = (TextView) view.findViewById(R.id.transcription);
            tvNameReleased.setText(item.getTranscription());

			View sv = view.findViewById(R.id.layoutSpeak);	
			sv.setOnClickListener(onSpeakClick);
			// The tag carries the row position so that the one shared onSpeakClick can find the
			// right item.
			sv.setTag(position);

			// audio state: 0 - unknown, 1 - recording exists, 2 - no recording
			boolean soundExist;
			// Same audio cache as in PhraseView: state 0 is probed once and stored in the item as
			// 1 or 2.
			if (item.getIsAudio() == 0) {
				soundExist = baseActivity.isExists(item.getLang(), item.getId());
				item.setIsAudio(soundExist ? (byte) 1 : (byte) 2);
			} else
				soundExist = item.getIsAudio() == 1;

			soundExist = soundExist || TTSEngine.isLangAvailable(item.getLang().getTarget());
			sv.setVisibility(soundExist ? View.VISIBLE : View.GONE);
			
			return view;
		}
	}
	
	private View.OnClickListener onSpeakClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try{
				// Unboxes the Integer position tag; any playback error is printed and then
				// ignored.
				baseActivity.play(arrItems.get((Integer) v.getTag()));
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	};	
}
