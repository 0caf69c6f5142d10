package com.talsafen.promtservicelib.phrasebook;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.talsafen.promtservicelib.Dialogs;
import com.talsafen.promtservicelib.R;

/**
 * Phrase book manager: tab 0 lists the installed books (InstalledPhraseBookFragment), tab 1 the
 * books the server offers (NotInstalledPhraseBookFragment). Only the selected tab's fragment
 * exists, because both fragments look their views up through the activity.
 *
 * Extras: "extraTabIndex" (int) picks the tab; "extraNotify" (from the installer's notification)
 * picks tab 1 while books are being installed, tab 0 afterwards. The server list is loaded once
 * (PhraseBookHelper.checkForNewPhraseBook) when it is not known yet.
 */
public class PhraseBookActivity extends AppCompatActivity {
  public static final String EXTRA_TAB_INDEX = "extraTabIndex";
  public static final String EXTRA_NOTIFY = "extraNotify";

  private static final int TAB_INSTALLED = 0;
  private static final int TAB_NOT_INSTALLED = 1;

  private TabLayout _tabs;
  private ProgressDialog _progress;
  private boolean _destroyed = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.phrasebook_manager);

    Toolbar toolbar = (Toolbar) findViewById(R.id.pb_manager_toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setTitle(R.string.phrase_book_title);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    _tabs = (TabLayout) findViewById(R.id.pb_manager_tabs);
    _tabs.addTab(_tabs.newTab().setText(R.string.pb_header_updated));
    _tabs.addTab(_tabs.newTab().setText(R.string.pb_header_not_installed));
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

    selectTab(savedInstanceState != null ? savedInstanceState.getInt(EXTRA_TAB_INDEX, TAB_INSTALLED) : getTabIndex(getIntent()));

    if (PhraseBookHelper.getServerPhraseBooks() == null) {
      loadServerPhraseBooks();
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    selectTab(getTabIndex(intent));
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt(EXTRA_TAB_INDEX, _tabs.getSelectedTabPosition());
  }

  @Override
  protected void onDestroy() {
    _destroyed = true;
    Dialogs.closeProgress(_progress);
    _progress = null;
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

  private int getTabIndex(Intent intent) {
    if (intent.getBooleanExtra(EXTRA_NOTIFY, false)) {
      return PhraseBookHelper.hasInstallingPhraseBook() ? TAB_NOT_INSTALLED : TAB_INSTALLED;
    }
    return intent.getIntExtra(EXTRA_TAB_INDEX, TAB_INSTALLED) == TAB_NOT_INSTALLED ? TAB_NOT_INSTALLED : TAB_INSTALLED;
  }

  private void selectTab(int index) {
    TabLayout.Tab tab = _tabs.getTabAt(index);
    if (tab.isSelected()) {
      showTab(index);
    } else {
      tab.select();
    }
  }

  /** Puts a new fragment of the tab in the frame; the fragment reads the lists when it resumes. */
  private void showTab(int index) {
    Fragment fragment = index == TAB_NOT_INSTALLED ? new NotInstalledPhraseBookFragment() : new InstalledPhraseBookFragment();
    getSupportFragmentManager().beginTransaction()
            .replace(R.id.pb_manager_content, fragment)
            .commitAllowingStateLoss();
  }

  /** Loads the server list in the background, then shows the selected tab again. */
  private void loadServerPhraseBooks() {
    _progress = Dialogs.showProgress(this, R.string.loading_alert);
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        PhraseBookHelper.checkForNewPhraseBook(getApplicationContext(), null);
        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        Dialogs.closeProgress(_progress);
        _progress = null;
        if (!_destroyed && !isFinishing()) {
          showTab(_tabs.getSelectedTabPosition());
        }
      }
    }.execute();
  }
}
