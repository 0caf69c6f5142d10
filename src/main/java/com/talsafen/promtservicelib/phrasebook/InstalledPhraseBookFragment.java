/*
 * Lists the installed phrase books in two groups. Books whose server entry has the same source and
 * target but a different version go under an update header, and all others go under an uninstall
 * header. A click on a row adds the book to one of two selection lists, chosen by the row's state.
 * The header button then starts an update, broadcasts a stop while an install is running, or runs
 * an uninstall in a background task. Every field is rebuilt on each resume. The adapter reads the
 * fragment's lists directly, so each change is followed by notifyDataSetChanged or a fresh
 * setAdapter.
 */
package com.talsafen.promtservicelib.phrasebook;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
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
import java.util.List;

public class InstalledPhraseBookFragment extends Fragment implements OnClickListener {
    private InstalledAdapter _adapter;
    /**
     * Mixed rows: String entries are group headers and PhraseBookInfo entries are books; the
     * adapter picks the view type by that class.
     */
    private List<Object> _phraseBookList;
    private List<PhraseBookInfo> _selectedToUpdate;
    private List<PhraseBookInfo> _selectedToUninstall;
    private ProgressDialog _progressDialog;
    /**
     * Stored as the header button's tag in getView and read back in onClick to choose between
     * update and uninstall.
     */
    private final static int TAG_UPDATE = 0;
    private final static int TAG_UNINSTALL = 1;
    /**
     * True when the list starts with the need-update header; getView relies on it to tell that
     * header, at position 0, from the uninstall header.
     */
    private boolean _hasUpdate = false;
    /**
     * Running total of getFileSize over the books selected for update, shown in the confirmation
     * message.
     */
    private float _updateSize = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_installed, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Selections and the size total start empty on every resume, so nothing picked before a
        // pause survives it.
        _adapter = new InstalledAdapter();
        _phraseBookList = new ArrayList<>();
        _selectedToUpdate = new ArrayList<>();
        _selectedToUninstall = new ArrayList<>();
        _updateSize = 0;
        updateContent();
        // Registered here and unregistered in onPause, so the list is rebuilt on install
        // broadcasts only while the fragment is resumed.
        getActivity().registerReceiver(_updatedPhraseBook, new IntentFilter(PhraseBookInstallerService.ACTION_INSTALLED));
    }

    @Override
    public void onPause() {
        super.onPause();
        hideProgressDialog();
        getActivity().unregisterReceiver(_updatedPhraseBook);
    }

    /**
     * Rebuilds _phraseBookList from the installed books and the server books, then sets the
     * adapter again so the ListView redraws from scratch.
     */
    private void updateContent() {
        _phraseBookList.clear();
        _hasUpdate = false;
        // Hidden first so an empty message left over from an earlier call goes away once books
        // exist.
        getActivity().findViewById(R.id.tvNoInstalled).setVisibility(View.GONE);
        List<PhraseBookInfo> installedPhraseBook = PhraseBookHelper.getInstalledPhraseBook(getActivity());
        // With nothing installed, the message is shown and the list's adapter is removed, so no
        // old rows remain visible.
        if (installedPhraseBook == null || installedPhraseBook.isEmpty()) {
            TextView noContent = (TextView) getActivity().findViewById(R.id.tvNoInstalled);
            noContent.setVisibility(View.VISIBLE);
            noContent.setText(R.string.no_installed_pb);
            ((ListView) getActivity().findViewById(R.id.lvInstalled)).setAdapter(null);
            return;
        }

        List<PhraseBookInfo> needUpdate = new ArrayList<>();
        if (PhraseBookHelper.getServerPhraseBooks() != null) {
            for (PhraseBookInfo serverVersion : PhraseBookHelper.getServerPhraseBooks()) {
                for (PhraseBookInfo localVersion : installedPhraseBook) {
                    // A book with a null source, target or version throws here; only that pair is
                    // skipped and the loops go on.
                    try {
                        if (localVersion.getSource().equals(serverVersion.getSource()) && localVersion.getTarget().equals(serverVersion.getTarget())
                                && !localVersion.getVersion().equals(serverVersion.getVersion())) {
                            // The server entry, not the local one, is marked and listed. Example:
                            // local en-ru version 1 against server en-ru version 2 lists the
                            // server's version 2 under the update header.
                            serverVersion.setState(PhraseBookState.HasUpdate);
                            needUpdate.add(serverVersion);
                        }
                    } catch (NullPointerException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        // Order is the update header, its books, then the other header and the rest; getView
        // depends on the update header being at position 0.
        if (!needUpdate.isEmpty()) {
            _phraseBookList.add(getString(R.string.pb_header_need_update));
            _phraseBookList.addAll(needUpdate);
            _hasUpdate = true;
            // Drops the local copies of books now listed for update; matching uses
            // PhraseBookInfo.equals.
            installedPhraseBook.removeAll(needUpdate);
        }
        if (!installedPhraseBook.isEmpty()) {
            _phraseBookList.add(getString(R.string.pb_header_updated));
            _phraseBookList.addAll(installedPhraseBook);
        }
        ((ListView) getActivity().findViewById(R.id.lvInstalled)).setAdapter(_adapter);
    }

    private class InstalledAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return _phraseBookList.size();
        }

        @Override
        public Object getItem(int position) {
            return _phraseBookList.get(position);
        }

        @Override
        public int getViewTypeCount() {
            // Type 0 is a header and type 1 is a book, so a recycled convertView always has the
            // layout its branch casts to.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return (getItem(position) instanceof String) ? 0 : 1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Object phraseBook = getItem(position);
            if (phraseBook instanceof String) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_installed_header, null);
                }
                ((TextView) convertView.findViewById(R.id.tvInstalledHeaderTitle)).setText((String) phraseBook);
                // The second header, when both exist, is never at position 0, so it always gets
                // the uninstall role.
                boolean isUpdateHeader = (_hasUpdate && position == 0);
                Button btnUpdate = (Button) convertView.findViewById(R.id.btnInstalledHeaderTitle);
                // The update header reads Cancel while any install runs and Update otherwise; the
                // other header always reads Uninstall.
                int header = isUpdateHeader ? PhraseBookHelper.hasInstallingPhraseBook() ? R.string.cancel : R.string.update : R.string.uninstall;
                btnUpdate.setText(getString(header));
                // Enabled only when its group has a selection, or for the update header also while
                // an install runs, so Cancel can be pressed.
                btnUpdate.setEnabled(isUpdateHeader ? PhraseBookHelper.hasInstallingPhraseBook() || !_selectedToUpdate.isEmpty() : !_selectedToUninstall.isEmpty());
                btnUpdate.setTag(isUpdateHeader ? TAG_UPDATE : TAG_UNINSTALL);
                btnUpdate.setOnClickListener(InstalledPhraseBookFragment.this);
            } else {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_installed, null);
                }
                final PhraseBookInfo info = (PhraseBookInfo) phraseBook;
                final boolean isInstalling = info.getState() == PhraseBookState.Installing;
                String title = info.getTitle(getActivity().getResources());
                ((TextView) convertView.findViewById(R.id.tvPhraseBookTitle)).setText(title);
                String descr = String.format(getString(R.string.pb_descr), info.getFileSize(), info.getVersion());
                ((TextView) convertView.findViewById(R.id.tvPhraseBookDescr)).setText(descr);
                final CheckBox cbSelect = (CheckBox) convertView.findViewById(R.id.cbPhraseBookItem);
                cbSelect.setEnabled(!isInstalling);
                // A book being installed is shown checked and cannot be changed; other rows
                // reflect whether they are in either selection list.
                cbSelect.setChecked(isInstalling ? true : _selectedToUpdate.contains(phraseBook) || _selectedToUninstall.contains(phraseBook) ? true : false);
                OnClickListener ocl = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean isSelected = cbSelect.isChecked();
                        // A click on the row itself toggles the checkbox; the checkbox toggles on its own
                        if (!(v instanceof CheckBox)) {
                            isSelected = !isSelected;
                            cbSelect.setChecked(isSelected);
                        }
                        // The row's state picks the list: HasUpdate books go to the update
                        // selection and change the size total, and every other state goes to
                        // uninstall. Example: selecting updates of size 2.5 and 1.5 gives 4.0;
                        // unchecking the first leaves 1.5.
                        if (info.getState() == PhraseBookState.HasUpdate) {
                            if (isSelected) {
                                _selectedToUpdate.add(info);
                                _updateSize += info.getFileSize();
                            } else {
                                _selectedToUpdate.remove(info);
                                _updateSize -= info.getFileSize();
                            }
                        } else {
                            if (isSelected) {
                                _selectedToUninstall.add(info);
                            } else {
                                _selectedToUninstall.remove(info);
                            }
                        }
                        // Redraws so the header buttons re-check whether any selection exists.
                        notifyDataSetChanged();
                    }
                };
                cbSelect.setOnClickListener(ocl);
                // Both the checkbox and the whole row share one listener; the instanceof check
                // above tells which was clicked.
                convertView.setOnClickListener(ocl);
            }
            return convertView;
        }
    }

    private void hideProgressDialog() {
        if (_progressDialog != null && _progressDialog.isShowing()) {
            _progressDialog.dismiss();
            // Cleared after dismissing so a later call, such as the one in onPause, does nothing.
            _progressDialog = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (((Integer) v.getTag()) == TAG_UPDATE) {
            // With no install running, this asks for confirmation showing the selected size;
            // otherwise the same button acts as Cancel and tells the installer service to stop.
            if (!PhraseBookHelper.hasInstallingPhraseBook()) {
                String message = String.format(getString(R.string.pb_install_warning), _updateSize);
                Dialogs.show(getActivity(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // States are set before the install starts so the redraw already shows
                            // these rows as updating; afterwards the selection and its total are
                            // reset.
                            for (PhraseBookInfo info : _selectedToUpdate) {
                                info.setState(PhraseBookState.Updating);
                            }
                            _adapter.notifyDataSetChanged();
                            PhraseBookHelper.installPhraseBook(getActivity(), _selectedToUpdate);
                            _selectedToUpdate.clear();
                            _updateSize = 0;
                        }
                    }
                }, getString(R.string.attention), message, new String[]{getString(R.string.resume), getString(R.string.cancel)});
            } else {
                getActivity().sendBroadcast(new Intent(PhraseBookInstallerService.ACTION_STOP));
            }
        } else if (((Integer) v.getTag()) == TAG_UNINSTALL) {
            // The uninstall marks the selected books NotInstalled. The task then shows a progress
            // dialog on the UI thread, removes the files off that thread, and on return hides the
            // dialog and rebuilds the list.
            DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        for (PhraseBookInfo info : _selectedToUninstall) {
                            info.setState(PhraseBookState.NotInstalled);
                        }
                        // Read here: the uninstall may start after the fragment left its activity.
                        final Context context = getActivity().getApplicationContext();
                        new AsyncTask<Void, Void, Boolean>() {
                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                _progressDialog = Dialogs.showProgress(getActivity(), R.string.pb_uninstalling);
                            }

                            @Override
                            protected Boolean doInBackground(Void... params) {
                                // Runs off the UI thread and uses the application context captured
                                // above, not the activity.
                                return PhraseBookHelper.uninstallingPhraseBook(context, _selectedToUninstall);
                            }

                            @Override
                            protected void onPostExecute(Boolean result) {
                                super.onPostExecute(result);
                                hideProgressDialog();
                                // A screen left or turned meanwhile has no activity; its new
                                // fragment lists the books when it resumes.
                                if (getActivity() == null)
                                    return;
                                // A false result only adds an error dialog; the list is rebuilt
                                // and push channels re-registered either way.
                                if (!result) {
                                    Dialogs.show(getActivity(), null, getString(R.string.err_unknown), R.string.pb_fail_uninstall);
                                }
                                updateContent();
                                // Re-registers push channels from the books that remain after the
                                // uninstall.
                                PromtPush.registersChannels(getActivity(), PhraseBookHelper.getPbPushChannels(getActivity()));
                            }
                        }.execute();
                    }
                }
            };
            Dialogs.show(getActivity(), ocl, getString(R.string.attention), R.string.pb_uninstall_warning, R.string.resume, R.string.cancel);
        }
    }

    /**
     * Rebuilds the whole list each time the installer service reports a finished install, which
     * also drops a group that has become empty.
     */
    private BroadcastReceiver _updatedPhraseBook = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateContent();
        }
    };

}
