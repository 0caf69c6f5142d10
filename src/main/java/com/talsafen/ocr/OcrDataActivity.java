package com.talsafen.ocr;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.talsafen.ocr.content.OcrContentManager;
import com.talsafen.promtservicelib.Dialogs;
import com.talsafen.promtservicelib.R;

/**
 * OCR data manager: tab 0 lists the installed languages (InstalledOcrLangs), tab 1 those the
 * server offers (NotInstalledOcrLangs). The server list is loaded first; extra DEF_TAB picks the
 * starting tab. Only the current tab's fragment is shown, since both look their views up in the
 * activity by the same ids. The action bar (the manifest's theme) has the up button.
 */
public class OcrDataActivity extends AppCompatActivity {

	public static final String DEF_TAB = "DEF_TAB";

	private TabLayout _tabs;
	private ProgressDialog _progress;
	private boolean _destroyed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ocr_data_activity);
		setTitle(R.string.details_ocr);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		_tabs = (TabLayout) findViewById(R.id.ocr_tabs);
		for (String title : getResources().getStringArray(R.array.ocr_data_tabs))
			_tabs.addTab(_tabs.newTab().setText(title), false);

		_progress = Dialogs.showProgress(this);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				OcrContentManager.checkForNewOcrData(getApplicationContext(), null);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (isFinishing() || _destroyed)
					return;
				if (_progress != null && _progress.isShowing())
					_progress.dismiss();
				_progress = null;
				_tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
					@Override
					public void onTabSelected(TabLayout.Tab tab) {
						showTab(tab.getPosition());
					}

					@Override
					public void onTabUnselected(TabLayout.Tab tab) {
					}

					@Override
					public void onTabReselected(TabLayout.Tab tab) {
					}
				});
				_tabs.getTabAt(getIntent().getIntExtra(DEF_TAB, 0) == 1 ? 1 : 0).select();
			}
		}.execute();
	}

	@Override
	protected void onDestroy() {
		_destroyed = true;
		if (_progress != null && _progress.isShowing())
			_progress.dismiss();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void showTab(int position) {
		Fragment f = position == 0 ? new InstalledOcrLangs() : new NotInstalledOcrLangs();
		getSupportFragmentManager().beginTransaction().replace(R.id.ocr_tab_content, f).commitAllowingStateLoss();
	}
}
