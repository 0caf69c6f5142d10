/*
 * Shows the installed OCR language packs in a list split into an update section and an up-to-date
 * section. Each section is led by a header row whose button acts on the ticked rows. onResume
 * builds fresh selection lists and calls updateContent, which compares the installed packs with
 * the server list and fills _ocrDataList with header strings and OcrLanguageData rows for
 * OcrDataAdapter. Ticking a row adds it to the update or uninstall selection, and the header
 * buttons then start an update, stop a running install, or uninstall in the background. A receiver
 * registered between onResume and onPause rebuilds the list when the installer service reports an
 * install.
 */
package com.talsafen.ocr;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.talsafen.ocr.content.OcrContentManager;
import com.talsafen.ocr.content.OcrContentManager.OcrState;
import com.talsafen.ocr.content.OcrInstallerService;
import com.talsafen.ocr.content.OcrLanguageData;
import com.talsafen.promtservicelib.Dialogs;
import com.talsafen.promtservicelib.R;
import com.talsafen.promtservicelib.Slid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InstalledOcrLangs extends Fragment implements View.OnClickListener {
	/**
	 * Mixed list of String header rows and OcrLanguageData rows; the adapter tells them apart with
	 * instanceof.
	 */
	private List<Object> _ocrDataList;
	private OcrDataAdapter _adapter;
	/**
	 * True when the update section exists; the adapter then treats only the header at position 0
	 * as the update header.
	 */
	private boolean _hasUpdate = false;
	/**
	 * Sum of the file sizes of the rows in _selectedToUpdate, shown in the install warning; for
	 * example ticking updates of 12.5 and 3.0 makes it 15.5.
	 */
	private float _updateSize = 0;
	private static final int TAG_UPDATE = 0;
	private static final int TAG_UNINSTALL = 1;
	private ProgressDialog _progressDialog;
	private List<OcrLanguageData> _selectedToUpdate;
	private List<OcrLanguageData> _selectedToUninstall;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		return inflater.inflate(R.layout.layout_installed, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The adapter, the list and both selections are rebuilt on every resume, so ticks made
		// before a pause are dropped.
		_adapter = new OcrDataAdapter();
		_updateSize = 0;
		_ocrDataList = new ArrayList<Object>();
		_selectedToUpdate = new ArrayList<OcrLanguageData>();
		_selectedToUninstall = new ArrayList<OcrLanguageData>();
		updateContent();
		// Must stay paired with the unregister in onPause, since unregistering a receiver that is
		// not registered throws.
		getActivity().registerReceiver(_updatedOcrData,
		        new IntentFilter(OcrInstallerService.ACTION_INSTALLED));
	}

	@Override
	public void onPause() {
		super.onPause();
		hideProgressDialog();
		getActivity().unregisterReceiver(_updatedOcrData);
	}

	/**
	 * For each server entry whose lang matches an installed entry but whose version differs, the
	 * server entry is marked HasUpdate and listed under the update header. With no installed packs
	 * the empty-state text is shown and the list adapter is removed.
	 */
	private void updateContent() {
		_ocrDataList.clear();
		_hasUpdate = false;
		getActivity().findViewById(R.id.tvNoInstalled).setVisibility(View.GONE);
		List<OcrLanguageData> installedOcrData = OcrContentManager.getInstalledOcrData(getActivity());
		if (installedOcrData == null || installedOcrData.isEmpty()) {
			TextView tv = (TextView) getActivity().findViewById(
			        R.id.tvNoInstalled);
			tv.setVisibility(View.VISIBLE);
			tv.setText(R.string.no_installed_ocr);
			((ListView) getActivity().findViewById(R.id.lvInstalled))
			        .setAdapter(null);
			return;
		}

		List<OcrLanguageData> needUpdateLangList = new ArrayList<OcrLanguageData>();
		if (OcrContentManager.getServerOcrData() != null) {
			for (OcrLanguageData serverOcrData : OcrContentManager
			        .getServerOcrData()) {
				for (OcrLanguageData installedOcr : installedOcrData) {
					// A null lang or version on either side throws here, and only that pair is
					// skipped.
					try {
						if (installedOcr.getLang().equals(
						        serverOcrData.getLang())
						        && !installedOcr.getVersion().equals(
						                serverOcrData.getVersion())) {
							serverOcrData
							        .setState(OcrState.HasUpdate);
							needUpdateLangList.add(serverOcrData);
						}
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				}
			}
		}
		if (!needUpdateLangList.isEmpty()) {
			_ocrDataList.add(getString(R.string.ocr_header_need_update));
			_ocrDataList.addAll(needUpdateLangList);
			_hasUpdate = true;
			// Drops installed entries that equal an update entry by OcrLanguageData.equals, so the
			// rest fall under the up-to-date header.
			installedOcrData.removeAll(needUpdateLangList);
		}
		if (!installedOcrData.isEmpty()) {
			_ocrDataList.add(getString(R.string.ocr_header_updated));
			_ocrDataList.addAll(installedOcrData);
		}
		((ListView) getActivity().findViewById(R.id.lvInstalled))
		        .setAdapter(_adapter);
	}

	/**
	 * The reference is cleared only when the dialog was showing.
	 */
	private void hideProgressDialog() {
		if (_progressDialog != null && _progressDialog.isShowing()) {
			_progressDialog.dismiss();
			_progressDialog = null;
		}
	}

	private class OcrDataAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return _ocrDataList.size();
		}

		@Override
		public Object getItem(int position) {
			// An out-of-range position yields null instead of throwing.
			Object item = null;
			try {
				item = _ocrDataList.get(position);
			} catch (Exception e) {
			}
			return item;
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
			// View type 0 is a header row and 1 a language row, matching getViewTypeCount, so a
			// recycled view is only reused for a row of the same kind.
			return getItem(position) instanceof String ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object item = getItem(position);
			if (item instanceof String) {
				if (convertView == null) {
					convertView = LayoutInflater.from(getActivity()).inflate(
					        R.layout.ocr_data_item_header, null);
				}
				((TextView) convertView.findViewById(R.id.header))
				        .setText((String) item);
				// With updates the list starts with the update header, e.g. [update header, A, B,
				// up-to-date header, C]; the header at position 3 gets the uninstall button.
				boolean isUpdate = _hasUpdate && position == 0;
				Button b = (Button) convertView
				        .findViewById(R.id.btnInstalledHeaderTitle);
				// While an install runs, the update button reads cancel and stays enabled even
				// with nothing selected.
				int headerTitle = OcrContentManager.hasInstallingOcr() ? R.string.cancel
				        : R.string.update;
				b.setText(getString(!isUpdate ? R.string.uninstall : headerTitle));
				b.setEnabled(isUpdate ? !_selectedToUpdate.isEmpty()
				        || OcrContentManager.hasInstallingOcr()
				        : !_selectedToUninstall.isEmpty());
				b.setTag(isUpdate ? TAG_UPDATE : TAG_UNINSTALL);
				b.setOnClickListener(InstalledOcrLangs.this);
			} else if (item instanceof OcrLanguageData) {
				if (convertView == null) {
					convertView = LayoutInflater.from(getActivity()).inflate(
					        R.layout.ocr_data_item, null);
				}
				final OcrLanguageData langData = (OcrLanguageData) item;
				// Rows being installed show as ticked and their checkbox is disabled.
				boolean inProgress = langData.getState() == OcrState.Installing;
				Slid lang = Slid.FromRFCPrefix(langData.getId());
				String langName = getLangName(lang);
				if (langName!=null && !langName.isEmpty()) ((TextView) convertView.findViewById(R.id.idLang)).setText(langName);
				String install_info = String.format(
						getString(R.string.ocr_descr),
						langData.getFileSize(), langData.getVersion()); 
				((TextView) convertView.findViewById(R.id.idInfo))
				.setText(install_info);
				final CheckBox cbSelect = ((CheckBox) convertView
				        .findViewById(R.id.cbOcrLangItem));
				cbSelect.setEnabled(!inProgress);
				cbSelect.setChecked(inProgress
				        || _selectedToUpdate.contains(item)
				        || _selectedToUninstall.contains(item));
				// One listener serves both the checkbox and the whole row. A checkbox click has
				// already toggled the box, so its state is read as is; a row click toggles it
				// here.
				View.OnClickListener l = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						boolean isChecked = cbSelect.isChecked();
						if (!(v instanceof CheckBox)) {
							isChecked = !isChecked;
							cbSelect.setChecked(isChecked);
						}
						// HasUpdate rows feed the update selection and its size total; every other
						// row feeds the uninstall selection.
						if (langData.getState() == OcrState.HasUpdate) {
							if (!isChecked) {
								_selectedToUpdate.remove(langData);
								_updateSize -= langData.getFileSize();
							} else {
								_selectedToUpdate.add(langData);
								_updateSize += langData.getFileSize();
							}
						} else {
							if(!isChecked){
								_selectedToUninstall.remove(langData);
							} else {
								_selectedToUninstall.add(langData);
							}
						}
						// Redraws the headers so their buttons pick up the new enabled state.
						notifyDataSetChanged();
					}
				};
				cbSelect.setOnClickListener(l);
				convertView.setOnClickListener(l);
			}
			return convertView;
		}
	};

	@Override
	public void onClick(View v) {
		// The tag set in getView tells which header button was pressed.
		if ((Integer) v.getTag() == TAG_UPDATE) {
			if (!OcrContentManager.hasInstallingOcr()) {
				String message = String.format(
				        getString(R.string.ocr_install_warning), _updateSize);
				Dialogs.show(getActivity(),
				        new DialogInterface.OnClickListener() {
					        @Override
					        public void onClick(DialogInterface dialog,
					                int which) {
						        // On confirm the selected rows are marked Updating and redrawn
						        // before the install is started, then the selection and size total
						        // are reset.
						        if (which == DialogInterface.BUTTON_POSITIVE) {
							        for (OcrLanguageData item : _selectedToUpdate) {
								        item.setState(OcrState.Updating);
							        }
							        _adapter.notifyDataSetChanged();
							        OcrContentManager.installOcrData(
							                getActivity(), _selectedToUpdate);
							        _updateSize = 0;
							        _selectedToUpdate.clear();
						        }
					        }
				        }, getString(R.string.attention), message, new String[] {
				                getString(R.string.resume),
				                getString(R.string.cancel) });
			} else {
				// A running install is stopped by a broadcast to the installer service instead of
				// starting another.
				getActivity().sendBroadcast(
				        new Intent(OcrInstallerService.ACTION_STOP));
			}
		} else if ((Integer) v.getTag() == TAG_UNINSTALL) {
			Dialogs.show(getActivity(), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						// Rows are marked NotInstalled before the background removal starts.
						for (OcrLanguageData item : _selectedToUninstall) {
							item.setState(OcrState.NotInstalled);
						}
						new AsyncTask<Void, Void, Boolean>() {
							@Override
							protected void onPreExecute() {
								super.onPreExecute();
								_progressDialog = Dialogs.showProgress(
								        getActivity(), R.string.ocr_uninstalling);
							}

							@Override
							protected Boolean doInBackground(Void... params) {
								// Runs off the main thread; the result tells whether removal
								// succeeded.
								return OcrContentManager.uninstallingOcrData(getActivity(), _selectedToUninstall);
							}

							@Override
							protected void onPostExecute(Boolean result) {
								super.onPostExecute(result);
								hideProgressDialog();
								_selectedToUninstall.clear();
								// The fragment may have been detached while the task ran; the
								// dialog and selection are cleared before this check.
								if (getActivity() == null) {
									return;
								}
								if (!result) {
									Dialogs.show(
									        getActivity(),
									        null,
									        getString(R.string.err_unknown),
									        R.string.ocr_fail_uninstall);
								}
								// Rebuilds the list from the current installed data after success
								// or failure.
								updateContent();
							}
						}.execute();
					}
				}
			}, getString(R.string.attention), R.string.ocr_uninstall_warning,
			        new int[] { R.string.resume, R.string.cancel });
		}
	}

	private BroadcastReceiver _updatedOcrData = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Rebuilds both sections from the installed and server data after an install finishes.
			updateContent();
		}
	};
	
	HashMap<Integer, String> mDirName = null;
	/**
	 * Builds, once, a map from numeric language id to display name. Each entry of R.array.Langs
	 * names a string array whose first item is parsed as the id and whose second is the name.
	 * Entries with no resource id are skipped, and the TypedArray is recycled after reading as the
	 * framework requires.
	 */
	private void fillLangName() {
		if (mDirName == null) {
			mDirName = new HashMap<Integer, String>();
			TypedArray ar = getResources().obtainTypedArray(R.array.Langs);
			for (int i = 0; i < ar.length(); i++) {
				int res_id = ar.getResourceId(i, 0);// res_id - идентификатор
													// массива
				if (res_id > 0) {
					String[] s = getResources().getStringArray(res_id);
					mDirName.put(Integer.parseInt(s[0]), s[1]);
					String[] s_short = new String[] { s[2],
					        s.length > 3 ? s[3] : null };
				}
			}
			ar.recycle();
		}
	}

	/**
	 * Loads the map on first use and returns null for an id with no entry; getView then leaves the
	 * row's name text unchanged.
	 */
	private String getLangName(Slid lang) {
		if (mDirName == null) {
			fillLangName();
		}
		return mDirName.get(lang.Id());
	}
}
