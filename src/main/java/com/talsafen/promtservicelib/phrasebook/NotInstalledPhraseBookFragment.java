/*
 * Lists the server phrase books that are not installed, under one header whose button installs the
 * selected books or, while an install runs, broadcasts a stop. The list is built in onResume from
 * PhraseBookHelper's server and installed lists, and selections reset there too. Each row click
 * adds or removes a book and adjusts the total size shown in the confirmation. A receiver, active
 * between onResume and onPause, drops rows whose state has become Installed. When no rows remain
 * it shows the empty message.
 */
package com.talsafen.promtservicelib.phrasebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.talsafen.promtservicelib.Dialogs;
import com.talsafen.promtservicelib.R;
import com.talsafen.promtservicelib.phrasebook.PhraseBookInfo.PhraseBookState;
import com.talsafen.push.PromtPush;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NotInstalledPhraseBookFragment extends Fragment implements OnClickListener {
    private NotInstalledAdapter _adapter;
    private List<Object> _phraseBookList;
    private List<PhraseBookInfo> _selectedForInstall;
    /**
     * Sum of getFileSize over _selectedForInstall, shown in the install confirmation.
     */
    private float _selectedSize;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_installed, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        _selectedForInstall = new ArrayList<>();
        _selectedSize = 0;
        _phraseBookList = new ArrayList<>();
        // With no server list nothing is listed, no adapter is created here, and updateContent is
        // not called; the receiver checks for a null adapter.
        if (PhraseBookHelper.getServerPhraseBooks() != null) {
            List<PhraseBookInfo> installedPhraseBook = PhraseBookHelper.getInstalledPhraseBook(getActivity());
            if (installedPhraseBook != null && !installedPhraseBook.isEmpty()) {
                for (PhraseBookInfo info : PhraseBookHelper.getServerPhraseBooks()) {
                    // Membership uses PhraseBookInfo.equals against the installed entries.
                    if (!installedPhraseBook.contains(info)) {
                        _phraseBookList.add(info);
                    }
                }
            } else {
                _phraseBookList.addAll(PhraseBookHelper.getServerPhraseBooks());
            }
            // Every listed book is forced to NotInstalled, including one left in another state
            // from an earlier visit.
            for (Object object : _phraseBookList) {
                if (object instanceof PhraseBookInfo) {
                    ((PhraseBookInfo) object).setState(PhraseBookState.NotInstalled);
                }
            }
            _adapter = new NotInstalledAdapter();
            updateContent();
        }
        getActivity().registerReceiver(_installedPhraseBook, new IntentFilter(PhraseBookInstallerService.ACTION_INSTALLED));
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(_installedPhraseBook);
    }

    /**
     * Puts the single header at index 0; it runs once per resume after the list is rebuilt, so
     * only one header is added.
     */
    private void updateContent() {
        if (!_phraseBookList.isEmpty()) {
            _phraseBookList.add(0, getString(R.string.pb_header_not_installed));
            ((ListView) getActivity().findViewById(R.id.lvInstalled)).setAdapter(_adapter);
        } else {
            TextView noContent = (TextView) getActivity().findViewById(R.id.tvNoInstalled);
            noContent.setVisibility(View.VISIBLE);
            noContent.setText(R.string.no_new_pb);
        }
    }

    private class NotInstalledAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return _phraseBookList.size();
        }

        @Override
        public Object getItem(int position) {
            // An out-of-range position yields null instead of throwing; null matches neither
            // branch in getView, which then returns convertView unchanged.
            Object object = null;
            try {
                object = _phraseBookList.get(position);
            } catch (Exception ex) {
            }
            return object;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return (getItem(position) instanceof String) ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Object phraseBook = getItem(position);
            if (phraseBook instanceof String) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_installed_header, null);
                }
                ((TextView) convertView.findViewById(R.id.tvInstalledHeaderTitle)).setText((String) phraseBook);
                Button btnUpdate = (Button) convertView.findViewById(R.id.btnInstalledHeaderTitle);
                // Reads Cancel while any install runs and Install otherwise; it is enabled with a
                // selection or while an install runs.
                btnUpdate.setText(getString(PhraseBookHelper.hasInstallingPhraseBook() ? R.string.cancel : R.string.install));
                btnUpdate.setEnabled(!_selectedForInstall.isEmpty() || PhraseBookHelper.hasInstallingPhraseBook());
                btnUpdate.setOnClickListener(NotInstalledPhraseBookFragment.this);
            } else if (phraseBook instanceof PhraseBookInfo) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_installed, null);
                }
                final PhraseBookInfo info = (PhraseBookInfo) phraseBook;
                final boolean isInstalling = info.getState() == PhraseBookState.Installing;
                String title = info.getTitle(getActivity().getResources());
                ((TextView) convertView.findViewById(R.id.tvPhraseBookTitle)).setText(title);
                String descr = String.format(getString(R.string.pb_descr), info.getFileSize(), info.getVersion());
                ((TextView) convertView.findViewById(R.id.tvPhraseBookDescr)).setText(isInstalling ? getString(R.string.pb_installing) : descr);
                final CheckBox cbSelect = (CheckBox) convertView.findViewById(R.id.cbPhraseBookItem);
                // Disabled for a book being installed and for every row while any install runs, so
                // the selection cannot change mid-install.
                cbSelect.setEnabled(!isInstalling && !PhraseBookHelper.hasInstallingPhraseBook());
                cbSelect.setChecked(_selectedForInstall.contains(phraseBook) || isInstalling ? true : false);
                OnClickListener ocl = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row click is ignored too, because the row has no disabled state of
                        // its own.
                        if (!cbSelect.isEnabled()) {
                            return;
                        }
                        boolean isSelected = cbSelect.isChecked();
                        // A click on the row itself toggles the checkbox; the checkbox toggles on its own
                        if (!(v instanceof CheckBox)) {
                            isSelected = !isSelected;
                            cbSelect.setChecked(isSelected);
                        }
                        // Adding or removing adjusts the total by the book's size. Example:
                        // selecting 3.0 and 1.0 gives 4.0, and unselecting the 3.0 book leaves
                        // 1.0.
                        if (isSelected) {
                            _selectedSize += info.getFileSize();
                            _selectedForInstall.add(info);
                        } else {
                            _selectedSize -= info.getFileSize();
                            _selectedForInstall.remove(info);
                        }
                        // Redraws so the header button re-checks whether the selection is empty.
                        notifyDataSetChanged();
                    }
                };
                convertView.setOnClickListener(ocl);
                cbSelect.setOnClickListener(ocl);
            }
            return convertView;
        }
    }

    @Override
    public void onClick(View v) {
        // Without a running install, confirm and then start one; otherwise send the installer
        // service its stop action.
        if (!PhraseBookHelper.hasInstallingPhraseBook()) {
            String message = String.format(getString(R.string.pb_install_warning), _selectedSize);
            Dialogs.show(getActivity(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // States are set first so the redraw shows these rows as installing with
                        // their checkboxes disabled; the selection and its total are reset after
                        // handing the list over.
                        for (PhraseBookInfo info : _selectedForInstall) {
                            info.setState(PhraseBookState.Installing);
                        }
                        _adapter.notifyDataSetChanged();
                        PhraseBookHelper.installPhraseBook(getActivity(), _selectedForInstall);
                        _selectedSize = 0;
                        _selectedForInstall.clear();
                    }
                }
            }, getString(R.string.attention), message, new String[]{getString(R.string.resume), getString(R.string.cancel)});
        } else {
            getActivity().sendBroadcast(new Intent(PhraseBookInstallerService.ACTION_STOP));
        }
    }

    private BroadcastReceiver _installedPhraseBook = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (_adapter != null) {
                // Drops each book whose state is now Installed; the iterator's remove avoids
                // modifying the list during the loop.
                Iterator<Object> iterator = _phraseBookList.iterator();
                while (iterator.hasNext()) {
                    Object next = iterator.next();
                    if (next instanceof PhraseBookInfo && ((PhraseBookInfo) next).getState() == PhraseBookState.Installed) {
                        iterator.remove();
                    }
                }
                // Only the header is left
                if (_phraseBookList.size() == 1) {
                    _phraseBookList.clear();
                }
                _adapter.notifyDataSetChanged();
            }
            // This also covers a null adapter with an empty list, which shows the no-new-books
            // message.
            if (_phraseBookList == null || _phraseBookList.isEmpty()) {
                TextView noContent = (TextView) getActivity().findViewById(R.id.tvNoInstalled);
                noContent.setVisibility(View.VISIBLE);
                noContent.setText(R.string.no_new_pb);
            }
            // Re-registers push channels for the installed books after each install broadcast.
            PromtPush.registersChannels(getActivity(), PhraseBookHelper.getPbPushChannels(getActivity()));
        }
    };

}
