/*
 * Lists the phrase items returned by a search, each row showing phrase, translation and
 * transcription, with a notice when the list is empty. Tapping a row adds a PBPhraseFragment for
 * that item to the manager's placeholder, hides this fragment and pushes the change on the back
 * stack, so Back returns to the results. The list given to newInstance drives the row count, the
 * row texts and click lookups. The map list built by FillList only feeds the SimpleAdapter's base
 * binding.
 */
package com.talsafen.offlinelib.phrasebook;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.PhraseBookItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PBSearchResultFragment extends PBBaseFragment2 {

    /**
     * Must be set before onViewCreated, because the adapter and click handler index into it by
     * position.
     */
    ArrayList<PhraseBookItem> mResults;

    public static PBSearchResultFragment newInstance(IPhrasebookManager manager, ArrayList<PhraseBookItem> results) {
        PBSearchResultFragment fragment = new PBSearchResultFragment();
        fragment.setPBManager(manager);
        fragment.setResults(results);
        return fragment;
    }

    private void setResults(ArrayList<PhraseBookItem> results) {
        mResults = results;
    }

    /**
     * Rebuilt by FillList with one map per result, in the same order as mResults.
     */
    private ArrayList<HashMap<String, Object> > arrItems;

    private ListView lvSection;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        View v = inflater.inflate(R.layout.pb_section2, container, false);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        lvSection = (ListView) view.findViewById(R.id.listViewSection);

        arrItems = new ArrayList<HashMap<String, Object>>();

        String[] from = new String[] {"Phrase", "Translation", "Transcription"};

        // The from keys match the KEY_ constants used in FillList, so each map value binds to the
        // view at the same index in the id array.
        adapter = new SearchContentAdapter(getActivity(), arrItems, R.layout.pb_lv_item,
                from, new int[] {R.id.source, R.id.translation, R.id.transcription});

        lvSection.setAdapter(adapter);

        lvSection.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The clicked position indexes mResults directly, which holds because rows are
                // produced from it in order.
                onClickPhrase(mResults.get(i));
            }
        });

        View noRecords = findViewById(R.id.noRecords);
        // The notice is shown only when the search returned no items.
        noRecords.setVisibility((mResults.size()==0?View.VISIBLE:View.GONE));

        FillList();

        View layoutCaption = view.findViewById(R.id.layoutCaption);
        if (layoutCaption != null) {
            layoutCaption.setVisibility(View.VISIBLE);
            TextView text = (TextView)layoutCaption.findViewById(R.id.caption);
            if (text != null) {
                text.setText(getContext().getResources().getString(R.string.search_result));
            }
        }
    }

    /**
     * Clears and refills arrItems from mResults so both lists keep the same length and order, then
     * asks the adapter to redraw.
     */
    private void FillList() {

        arrItems.clear();
        HashMap<String, Object> hm;
        PhraseBookItem pi;
        for (int i = 0; i < mResults.size(); i++) {
            pi=mResults.get(i);
            hm = new HashMap<>();

            hm.put(SearchContentAdapter.KEY_PHRASE, pi.getPhrase());
            hm.put(SearchContentAdapter.KEY_TRANSLATION, pi.getTranslation());
            hm.put(SearchContentAdapter.KEY_TRANSCRIPTION, pi.getTranscription());

            arrItems.add(hm);
        }

        try {
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    private class SearchContentAdapter extends SimpleAdapter {

        public final static String KEY_PHRASE = "Phrase";
        public final static String KEY_TRANSLATION = "Translation";
        public final static String KEY_TRANSCRIPTION = "Transcription";

        public SearchContentAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
                                    String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        /**
         * super.getView binds the text from the map list, and the texts are then set again from
         * mResults at the same position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            convertView = super.getView(position, convertView, parent);

            PhraseBookItem pi=mResults.get(position);

            TextView tv = convertView.findViewById(R.id.source);
            tv.setText(pi.getPhrase());

            tv = convertView.findViewById(R.id.translation);
            tv.setText(pi.getTranslation());

            tv = convertView.findViewById(R.id.transcription);
            tv.setText(pi.getTranscription());

            return convertView;
        }

        /**
         * The count follows mResults rather than arrItems.
         */
        @Override
        public int getCount() {
            return mResults.size();
        }

        @Override
        public Object getItem(int position) {

            return null;
        }

        @Override
        public long getItemId(int position) {

            return position;
        }
    }

    /**
     * Opens the phrase page with "search result" as its caption.
     */
    private void onClickPhrase(PhraseBookItem pi) {
        String caption = getContext().getResources().getString(R.string.search_result);
        PBPhraseFragment fragment = PBPhraseFragment.newInstance(getPBManager(), pi);
        fragment.setCaption(caption);
        //start
        FragmentTransaction fmtran = getPBManager().getPBFragmentManager().beginTransaction();
        // Hides this results fragment, found by its class-name tag, so the phrase page covers it,
        // and the back stack entry shows it again on Back.
        Fragment fg = getCurrentFragment();
        if (fg!=null) fmtran.hide(fg);

        int containerId = R.id.layoutRoot;
        if (getPBManager()!=null) containerId = getPBManager().getPlaceholderId();
        fmtran.show(fragment).add(containerId,  fragment, PBPhraseFragment.class.getSimpleName()).addToBackStack(PBPhraseFragment.class.getSimpleName()).commit();
    }

    /**
     * Looks this fragment up by its class-name tag in the phrase book fragment manager, and
     * returns null if it was added under another tag.
     */
    protected Fragment getCurrentFragment() {
        FragmentManager fm = getPBFragmentManager();
        fm.beginTransaction();
        return fm.findFragmentByTag(PBSearchResultFragment.class.getSimpleName());
    }

    SearchContentAdapter adapter;

}
