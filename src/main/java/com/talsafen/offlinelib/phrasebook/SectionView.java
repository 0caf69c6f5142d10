/*
 * Shows one phrasebook section: its name, then a list that puts its subsections first and its
 * phrases after them. Every list position is mapped the same way: a position below
 * getSubSectionCount() is a subsection, and any other position is the item at position minus that
 * count. Clicks open a subsection or a phrase through the callback, and speak buttons play the
 * item. Save keeps the section id and the list's view id; after a restore, the section is looked
 * up again by id in Create.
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
import com.talsafen.promtservicelib.PhraseBookSection;
import com.talsafen.promtservicelib.TTSEngine;

public class SectionView extends BaseView {

	private Bundle bundle;
	private PhraseBookSection section;
	private TextView tvSectionName;
	private ListView listSectionContent;
	
	/**
	 * View id given to the list; it comes from UniqueID for a new view and from the Bundle after a
	 * restore, so it stays the same across save and restore.
	 */
	private int listID;

	public SectionView(PhraseBookSection section) {
		this.section = section;
		listID = UniqueID.get();
	}

	public SectionView(Bundle bundle) {
		this.bundle = bundle;
		listID = this.bundle.getInt("listID");
	}

	@Override
	public View Create(IPhrasebookCallback xbaseActivity) {
		super.Create(xbaseActivity);
		view = View.inflate(baseActivity.getActivity(), R.layout.pb_section, null);

		if (bundle != null) {
			// Restored case: the section is looked up by the id that Save wrote.
			section = xbaseActivity.getPhraseBook().getSection(bundle.getInt("sectionId"));
		}

		tvSectionName = (TextView) view.findViewById(R.id.section_name);
		tvSectionName.setText(section.getName());

		listSectionContent = (ListView) view.findViewById(R.id.listSectionContent);
		listSectionContent.setId(listID);
		listSectionContent.setClickable(true);
		listSectionContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// subsections come first, phrases follow them
				if (position < section.getSubSectionCount()) {
					baseActivity.onClickSection(section.getSubSection(position));
				} else {
					// For example, with 3 subsections, position 5 maps to item index 2.
					int itemIndex = position - section.getSubSectionCount();
					// Passes the section name along as the caption for the phrase.
					baseActivity.onClickPhrase(section.getItem(itemIndex), section.getName());
				}
			}
		});

		SectionContentAdapter adapter = new SectionContentAdapter();
		listSectionContent.setAdapter(adapter);
		
		return view;
	}

	@Override
	public void Save(Bundle bundle) {
		bundle.putInt("sectionId", section.getId());
		bundle.putInt("listID", listID);
	}

	@Override
	public void Pause() {
		// Any exception from stopping playback is ignored.
		try {
			baseActivity.stop();
		} catch (Exception e) {
		}
	}

	/**
	 * Stores the adapter row position, not the item index; the subsection count is subtracted when
	 * the click happens. For example, row 4 with 3 subsections plays item 1.
	 */
	class OnSpeakClick implements View.OnClickListener {
		private int index;

		public OnSpeakClick(int index) {
			this.index = index;
		}

		public void onClick(View v) {
			try{
				baseActivity.play(section.getItem(index - section.getSubSectionCount()));
			}
			catch(Exception e){}

		}
	}

	private class SectionContentAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Total rows: every subsection plus every phrase.
			return section.getSubSectionCount() + section.getItemCount();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Type 0 is a subsection row and type 1 is a phrase row, so a recycled convertView
			// always comes from the same layout.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return position < section.getSubSectionCount() ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position < section.getSubSectionCount()) {
				View view = convertView;
				// Reusing convertView relies on the view-type split above, which keeps a phrase
				// row from arriving here.
				if (view == null) {
					view = baseActivity.getActivity().getLayoutInflater().inflate(
							R.layout.pb_section_line2, parent, false);
				}
				TextView tvSectionName = (TextView) view.findViewById(R.id.section_name);
				tvSectionName.setText(section.getSubSection(position).getName());
				TextView tvSectionDescription = (TextView) view.findViewById(R.id.section_description);
				tvSectionDescription.setText(section.getSubSection(position).getDescription());
				return view;
			}

            View view = convertView;
			if (view == null) {
				view = baseActivity.getActivity().getLayoutInflater().inflate(
						R.layout.pb_phrase_line, parent, false);
			}
			// Same offset as the click handler: the position minus the number of subsections.
			PhraseBookItem item = section.getItem(position	- section.getSubSectionCount());
            TextView tvNameReleased = (TextView) view.findViewById(R.id.source);
            tvNameReleased.setText(item.getPhrase());
            tvNameReleased = (TextView) view.findViewById(R.id.translation);
            tvNameReleased.setText(item.getTranslation());
            tvNameReleased = (TextView) view.findViewById(R.id.transcription);
            tvNameReleased.setText(item.getTranscription());

			// audio state: 0 - unknown, 1 - recording exists, 2 - no recording
			boolean soundExist;
			if (item.getIsAudio() == 0) {
				soundExist = baseActivity.isExists(item.getLang(), item.getId());
				item.setIsAudio(soundExist ? (byte) 1 : (byte) 2);
			} else
				soundExist = item.getIsAudio() == 1;

			View sv = view.findViewById(R.id.layoutSpeak);	
			// A new listener is created on each bind, so a recycled row plays the item at its
			// current position.
			sv.setOnClickListener(new OnSpeakClick(position));
			soundExist = soundExist || TTSEngine.isLangAvailable(item.getLang().getTarget());
			sv.setVisibility(soundExist ? View.VISIBLE : View.GONE);
			
			return view;
		}
	}
}
