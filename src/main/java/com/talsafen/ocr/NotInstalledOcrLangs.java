/*
 * Lists the OCR language packs offered by the server that are not installed, under one header row
 * whose button installs the ticked packs or stops a running install. onResume filters the server
 * list against the installed packs by language, resets their state and hands the result to
 * OcrDataAdapter through updateContent. Ticking rows fills _selectedForInstall and totals their
 * sizes for the confirmation message. When the installer service broadcasts a finished install,
 * the receiver removes rows now marked Installed and shows the empty-state text once none remain.
 */
package com.talsafen.ocr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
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
import java.util.Iterator;
import java.util.List;

public class NotInstalledOcrLangs extends Fragment implements View.OnClickListener {
	/**
	 * Holds the header string at index 0 followed by OcrLanguageData rows, or nothing.
	 */
	private List<Object> _ocrDataList;
	private OcrDataAdapter _adapter;
	private List<OcrLanguageData> _selectedForInstall;
	/**
	 * Sum of the file sizes of the selected rows, shown in the install warning.
	 */
	private float _selectedSize;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		return inflater.inflate(R.layout.ocr_data_fragment, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		_selectedForInstall = new ArrayList<OcrLanguageData>();
		_selectedSize = 0;
		_ocrDataList = new ArrayList<Object>();
		// Without server data nothing is listed and no adapter is created.
		if (OcrContentManager.getServerOcrData() != null) {
			List<OcrLanguageData> installedLangs = OcrContentManager
			        .getInstalledOcrData(getActivity());
			if (installedLangs != null && !installedLangs.isEmpty()) {
				for (OcrLanguageData serverOcrData : OcrContentManager
				        .getServerOcrData()) {
					boolean isNeed = true;
					for (OcrLanguageData installedOcr : installedLangs) {
						// Languages are compared ignoring case; a server entry matching any
						// installed one is left out.
						if (!installedOcr.getLang().equalsIgnoreCase(
						        serverOcrData.getLang())) {
							continue;
						}
						isNeed = false;
						break;
					}
					if (isNeed) {
						_ocrDataList.add(serverOcrData);
					}
				}
			} else {
				// With nothing installed, every server entry is offered.
				_ocrDataList.addAll(OcrContentManager.getServerOcrData());
			}
			// Listed entries are reset to NotInstalled, which overrides any state they held from
			// earlier runs, except entries of an install that is still running.
			for (Object item : _ocrDataList) {
				if (item instanceof OcrLanguageData
				        && !(OcrContentManager.hasInstallingOcr() && ((OcrLanguageData) item)
				                .getState() == OcrState.Installing)) {
					((OcrLanguageData) item).setState(OcrState.NotInstalled);
				}
			}
			_adapter = new OcrDataAdapter();
			updateContent();
		}
		getActivity().registerReceiver(_installedOcrData,
		        new IntentFilter(OcrInstallerService.ACTION_INSTALLED));
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(_installedOcrData);
	}

	/**
	 * Adds the header at index 0. It is called once per onResume after the list is rebuilt, so
	 * only one header is present. An empty list shows the upper-cased empty-state text instead.
	 */
	private void updateContent() {
		if (!_ocrDataList.isEmpty()) {
			_ocrDataList.add(0,
			        getString(R.string.ocr_header_not_installed));
			((ListView) getActivity().findViewById(R.id.listItems))
			        .setAdapter(_adapter);
		} else {
			TextView tv = (TextView) getActivity().findViewById(
			        R.id.tvNoInstalled);
			tv.setVisibility(View.VISIBLE);
			tv.setText(getResources().getString(R.string.no_new_ocr)
			        .toUpperCase());
		}
	}

	private class OcrDataAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return _ocrDataList.size();
		}

		@Override
		public Object getItem(int position) {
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
			// Returns 0 for the header and 1 for a language row; an out-of-range position counts
			// as a row because getItem then returns null.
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
				Button b = (Button) convertView
				        .findViewById(R.id.btnInstalledHeaderTitle);
				// While any install runs, the button reads cancel and stays enabled so the install
				// can be stopped.
				int u = OcrContentManager.hasInstallingOcr() ? R.string.cancel
				        : R.string.install;
				b.setText(getString(u));
				b.setEnabled(!_selectedForInstall.isEmpty()
				        || OcrContentManager.hasInstallingOcr());
				b.setOnClickListener(NotInstalledOcrLangs.this);
			} else if (item instanceof OcrLanguageData) {
				if (convertView == null) {
					convertView = LayoutInflater.from(getActivity()).inflate(
					        R.layout.ocr_data_item, null);
				}
				OcrLanguageData langData = (OcrLanguageData) item;
				Slid lang = Slid.FromRFCPrefix(langData.getId());
				String langName = getLangName(lang);
				if (langName!=null && !langName.isEmpty()) ((TextView) convertView.findViewById(R.id.idLang)).setText(langName);
				final OcrLanguageData info = (OcrLanguageData) item;
				// A row being installed shows the installing text in place of its size and
				// version.
				boolean inProgress = info.getState() == OcrState.Installing;
				String install_info = String.format(
						getString(R.string.ocr_descr),
						info.getFileSize(), info.getVersion()); 
				((TextView) convertView.findViewById(R.id.idInfo))
						.setText(inProgress ? getString(R.string.ocr_installing) : install_info);
				final CheckBox cbSelect = ((CheckBox) convertView
				        .findViewById(R.id.cbOcrLangItem));
				// No row can be ticked or unticked while any install runs.
				cbSelect.setEnabled(!inProgress
				        && !OcrContentManager.hasInstallingOcr());
				cbSelect.setChecked(_selectedForInstall.contains(item)
				        || inProgress);
				View.OnClickListener l = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The row stays clickable when its checkbox is disabled, so this guard
						// keeps row clicks from changing the selection.
						if (!cbSelect.isEnabled()) {
							return;
						}
						boolean isChecked = cbSelect.isChecked();
						// A checkbox click has already toggled the box; a row click toggles it
						// here.
						if (!(v instanceof CheckBox)) {
							isChecked = !isChecked;
							cbSelect.setChecked(isChecked);
						}
						// Example: ticking packs of 4.0 and 6.5 makes _selectedSize 10.5, and
						// unticking the first brings it back to 6.5.
						if (isChecked) {
							_selectedSize += info.getFileSize();
							_selectedForInstall.add(info);
						} else {
							_selectedSize -= info.getFileSize();
							_selectedForInstall.remove(info);
						}
						notifyDataSetChanged();
					}
				};
				convertView.setOnClickListener(l);
				cbSelect.setOnClickListener(l);
			}
			return convertView;
		}
	};

	@Override
	public void onClick(View v) {
		// While an install runs, the header button asks the installer service to stop instead of
		// starting another.
		if (!OcrContentManager.hasInstallingOcr()) {
			String message = String.format(
			        getString(R.string.ocr_install_warning), _selectedSize);
			Dialogs.show(getActivity(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						// Confirmed rows are marked Installing and redrawn before installation is
						// started, then the selection and size are reset for the next choice.
						for (OcrLanguageData item : _selectedForInstall) {
							item.setState(OcrState.Installing);
						}
						_adapter.notifyDataSetChanged();
						OcrContentManager.installOcrData(getActivity(),
						        _selectedForInstall);
						_selectedSize = 0;
						_selectedForInstall.clear();
					}
				}
			}, getString(R.string.attention), message, new String[] {
			        getString(R.string.resume), getString(R.string.cancel) });
		} else {
			getActivity().sendBroadcast(
			        new Intent(OcrInstallerService.ACTION_STOP));
		}
	}

	private BroadcastReceiver _installedOcrData = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (_ocrDataList != null) {
				// Rows whose state has become Installed are removed through the iterator, so the
				// list is not changed under a for-each loop.
				Iterator<Object> iter = _ocrDataList.iterator();
				while (iter.hasNext()) {
					Object item = iter.next();
					if (item instanceof OcrLanguageData
					        && ((OcrLanguageData) item).getState() == OcrState.Installed)
						iter.remove();
				}
				// Only the header is left, e.g. [header] after its last row was removed, so it is
				// cleared too.
				if (_ocrDataList.size() == 1) {
					_ocrDataList.clear();
				}
				if (_adapter != null) {
					_adapter.notifyDataSetChanged();
				}
			}
			// Shows the empty-state text; unlike updateContent, this does not upper-case it.
			if (_ocrDataList == null || _ocrDataList.isEmpty()) {
				TextView tv = (TextView) getActivity().findViewById(
				        R.id.tvNoInstalled);
				tv.setVisibility(View.VISIBLE);
				tv.setText(R.string.no_new_ocr);
			}

		}
	};
	
	HashMap<Integer, String> mDirName = null;
	/**
	 * Builds the id-to-name map once from R.array.Langs. Each entry names a string array whose
	 * first item is parsed as the numeric id and whose second is the display name. Entries without
	 * a resource id are skipped.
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
	 * Returns null for an id missing from the map; getView then keeps whatever name text the row
	 * already had.
	 */
	private String getLangName(Slid lang) {
		if (mDirName == null) {
			fillLangName();
		}
		return mDirName.get(lang.Id());
	}
}
