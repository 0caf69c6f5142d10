/*
 * Lists the subsections of the phrase book's root section, each with an image, a name and a
 * description, and highlights one selected row by inflating a different layout for it. A click
 * records the position, redraws the rows and forwards the subsection to the callback. select lets
 * a caller move the highlight from outside. Save and the Bundle constructor carry only the
 * selected position.
 */
package com.talsafen.offlinelib.phrasebook;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.PhraseBookSection;

public class TopLevelSectionsView extends BaseView {

	private PhraseBookSection rootSection;
	private ListView listSections;
	private int posSelected;

	public TopLevelSectionsView() {
		// -1 matches no row, so nothing is highlighted at first.
		posSelected = -1;
	}

	public TopLevelSectionsView(Bundle bundle) {
		posSelected = bundle.getInt("posSelected");
	}

	@Override
	public View Create(IPhrasebookCallback xbaseActivity) {
		super.Create(xbaseActivity);

        // The root section is fetched again on every Create.
        rootSection = baseActivity.getPhraseBook().getRootSection();

		view = baseActivity.getActivity().getLayoutInflater().inflate(R.layout.pb_top_level_sections, null);

		listSections = (ListView) view.findViewById(R.id.listSections);
		listSections.setClickable(true);
		listSections.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				posSelected = position;
				// Redraws the rows so that getView picks the selected layout for the new position.
				listSections.invalidateViews();
				baseActivity.onClickSection(rootSection.getSubSection(position));
			}
		});

		SectionListAdapter adapter = new SectionListAdapter();
		listSections.setAdapter(adapter);

		return view;
	}

	@Override
	public void Save(Bundle bundle) {
		bundle.putInt("posSelected", posSelected);
	}

	/**
	 * Safe to call before Create: it only records the index, and the highlight is applied when
	 * rows are bound.
	 */
	public void select(int index) {
		posSelected = index;
		if (listSections != null)
			listSections.invalidateViews();
	}

	// section image is the drawable "t<sectionId>", falling back to t700
	private int getListImage(PhraseBookSection section) {
		// getIdentifier returns 0 when no drawable has that name. For example, section id 12 looks
		// for "t12".
		int resID = baseActivity.getActivity().getResources().getIdentifier(
				"t" + section.getId(), "drawable",
				baseActivity.getActivity().getPackageName());
		return resID == 0 ? R.drawable.t700 : resID;
	}

	private class SectionListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return rootSection.getSubSectionCount();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			PhraseBookSection section = rootSection.getSubSection(position);
            // The layout depends on the selection, so convertView is skipped and every row is
            // inflated fresh.
            int rowLayoutId = position == posSelected ? R.layout.pb_section_selected_line : R.layout.pb_section_line;
            View view = baseActivity.getActivity().getLayoutInflater().inflate(rowLayoutId, parent, false);

			ImageView iv = (ImageView) view.findViewById(R.id.section_image);
			iv.setImageResource(getListImage(section));
			TextView tvNameReleased = (TextView) view.findViewById(R.id.section_name);
			tvNameReleased.setText(section.getName());
            tvNameReleased = (TextView) view.findViewById(R.id.section_description);
            tvNameReleased.setText(section.getDescription());

            return view;
		}
	}
}
