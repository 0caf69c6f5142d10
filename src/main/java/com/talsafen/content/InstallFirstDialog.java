/*
 * Shows a non-cancelable dialog that searches on a background thread for the first language pack's
 * content, then lets the user choose which of its Pb, Ed and Ocr parts to install. show() builds
 * the dialog, binds the views, draws the SEARCHING state, registers a connectivity receiver and
 * starts the search. The search result, network changes and checkbox clicks each update the shared
 * state and hasConnection fields and then call updateUI, which derives every view's text and
 * visibility from those fields. The install button hands the selection to
 * LanguagePackHelper.startAction, and finish() unregisters the receiver and dismisses the dialog.
 */
package com.talsafen.content;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talsafen.content.engine.ILanguagePack;
import com.talsafen.content.engine.LanguagePackHelper;
import com.talsafen.content.engine.LanguagePackInfo;
import com.talsafen.promtservicelib.PMTNetUtils;

import java.net.UnknownHostException;

public class InstallFirstDialog
{
    /**
     * Stages of the search. updateUI draws the views for the last three stages and leaves them
     * untouched on NONE.
     */
    enum EState {
        NONE,
        SEARCHING,
        CONTENT_FOUND,
        CONTENT_NOT_FOUND
    }

    private Activity mActivity;
    private AlertDialog mDialog;

    private TextView labelInfo;
    private TextView labelNotFound;
    private View layoutPb, layoutEd, layoutOcr;
    private CheckBox cboxPb, cboxEd, cboxOcr;
    private TextView labelCboxPb, labelCboxEd, labelCboxOcr;
    private TextView labelPbDetails, labelEdDetails, labelOcrDetails;
    private TextView infoPb, infoEd, infoOcr;
    private ProgressBar pbarSearch;
    private View layoutContent;
    private Button btnAction;
    private View btnClose;

    /**
     * Written by the search thread and by changeNetwork. It starts at SEARCHING, so the first
     * updateUI call in show() displays the progress bar.
     */
    private EState state = EState.SEARCHING;
    /**
     * Last known connectivity. changeNetwork acts only when this value flips.
     */
    private boolean hasConnection = false;

    public InstallFirstDialog(Activity activity) {
        mActivity = activity;
    }

    /**
     * Runs on every connectivity broadcast but acts only when the state differs from the cached
     * value, so repeated broadcasts with the same state redraw nothing. Regaining the network
     * after a failed search asks LanguagePackHelper to check for new packs and starts a fresh
     * search thread. Losing the network only redraws, which greys the info text and disables the
     * install button.
     */
    private void changeNetwork() {
        boolean hasConnection = PMTNetUtils.isNetworkConnected(mActivity);
        if (this.hasConnection != hasConnection) {
            this.hasConnection = hasConnection;
            if (this.hasConnection && state == EState.CONTENT_NOT_FOUND) {
                state = EState.SEARCHING;
                LanguagePackHelper.startCheckNewLangPack(mActivity, true);
                startSearch();
            }
            try {
                updateUI();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Computes every displayed value into locals first, starting from hidden rows and "0" sizes,
     * then applies them in one pass. The view fields must already be bound by show(). Callers are
     * show(), the search result posted to the UI thread, network changes and checkbox clicks.
     */
    private void updateUI() {
        int infoText = 0;
        int infoColor = Color.BLACK;
        boolean isSearch = false;
        int actionText = R.string.button_action_install;
        int actionImg = R.drawable.btn_install;
        int pbVisible = View.GONE, edVisible = View.GONE, ocrVisible = View.GONE;
        String pbInfo = "0", edInfo = "0", ocrInfo = "0";
        String pbDetails = null, edDetails = null, ocrDetails = null;
        // isValidContent enables the install button. It ends up true only in CONTENT_FOUND with at
        // least one box checked and a connection present.
        boolean isValidState = true, isValidContent = false;

        switch (state)
        {
            case SEARCHING:
                infoText = R.string.first_dialog_info_searching;
                isSearch = true;
                break;
            case CONTENT_NOT_FOUND:
                // This state has no text of its own, so labelInfo keeps whatever it last showed.
                // All rows stay hidden, so labelNotFound appears.
                infoText = 0;
                break;
            case CONTENT_FOUND:
                infoText = R.string.first_dialog_info_found_ok;
                isValidContent = cboxPb.isChecked() || cboxEd.isChecked() || cboxOcr.isChecked();

                // Only pack 0 is considered, and only when it is internal. Otherwise every row
                // stays hidden and labelNotFound shows. A row appears only for a part whose state
                // is NotInstalled.
                LanguagePackInfo lang = LanguagePackHelper.getLanguagePack(0);
                if (lang != null && lang.isInternal()) {
                    if (lang.getPhrasebookState() == ILanguagePack.EContentState.NotInstalled) {
                        pbVisible = View.VISIBLE;
                        float size = lang.getPbZipFilesSize();
                        // An unchecked part counts as size 0, so the row shows what the current
                        // selection would download.
                        if (!cboxPb.isChecked()) {
                            size = 0;
                        }
                        // sizes below 1 use a separate format
                        int resId = R.string.details_item_size;
                        // True only when 0 < size < 1. For example, 0.4 truncates to 0 and picks
                        // details_item_size2, while 2.5 (truncates to 2) and 0 (unchecked) keep
                        // details_item_size.
                        if (!(size <= 0 || (int) size != 0)) {
                            resId = R.string.details_item_size2;
                        }
                        pbInfo = String.format(mActivity.getString(resId), size);
                        pbDetails = lang.getTitleAllPhrasebooks(mActivity);
                    }
                    if (lang.getDictionaryState() == ILanguagePack.EContentState.NotInstalled) {
                        edVisible = View.VISIBLE;
                        float size = lang.getEdZipFilesSize();
                        if (!cboxEd.isChecked()) {
                            size = 0;
                        }
                        int resId = R.string.details_item_size;
                        if (!(size <= 0 || (int) size != 0)) {
                            resId = R.string.details_item_size2;
                        }
                        edInfo = String.format(mActivity.getString(resId), size);
                        edDetails = lang.getTitleAllDictionaries(mActivity);
                    }
                    // Both Ocr parts share one row and one checkbox. Only the parts still
                    // NotInstalled add to the sum: Ocr1 not installed at 3.0 with Ocr2 installed
                    // gives 3.0.
                    if (lang.getOcr1State() == ILanguagePack.EContentState.NotInstalled
                            || lang.getOcr2State() == ILanguagePack.EContentState.NotInstalled) {
                        ocrVisible = View.VISIBLE;
                        float size1 = 0, size2 = 0;
                        if (lang.getOcr1State() == ILanguagePack.EContentState.NotInstalled) {
                            size1 = lang.getOcr1ZipFilesSize();
                        }
                        if (lang.getOcr2State() == ILanguagePack.EContentState.NotInstalled) {
                            size2 = lang.getOcr2ZipFilesSize();
                        }
                        float size = size1 + size2;
                        if (!cboxOcr.isChecked()) {
                            size = 0;
                        }
                        int resId = R.string.details_item_size;
                        if (!(size <= 0 || (int) size != 0)) {
                            resId = R.string.details_item_size2;
                        }
                        ocrInfo = String.format(mActivity.getString(resId), size);
                        ocrDetails = lang.getTitleAllOcr(mActivity);
                    }
                }
                break;
            default:
                isValidState = false;
        }

        // Without a connection, the gray not-internet text overrides any state text and the
        // install button is disabled, even if content was found.
        if (!hasConnection) {
            infoText = R.string.first_dialog_info_not_internet;
            infoColor = Color.GRAY;
            isValidContent = false;
        }

        if (isValidState) {
            // A zero id (CONTENT_NOT_FOUND with a connection) leaves labelInfo's earlier text and
            // color unchanged.
            if (infoText != 0) {
                labelInfo.setText(infoText);
                labelInfo.setTextColor(infoColor);
            }
            // While searching, the rows keep their old values because layoutContent is hidden
            // anyway. The visibility locals hold View constants, and View.VISIBLE is 0, so "== 0"
            // means visible. labelNotFound shows only when no row is visible.
            if (!isSearch) {
                layoutPb.setVisibility(pbVisible == 0 ? View.VISIBLE : View.GONE);
                infoPb.setText(pbInfo);
                layoutEd.setVisibility(edVisible == 0 ? View.VISIBLE : View.GONE);
                infoEd.setText(edInfo);
                layoutOcr.setVisibility(ocrVisible == 0 ? View.VISIBLE : View.GONE);
                infoOcr.setText(ocrInfo);
                labelNotFound.setVisibility(pbVisible != 0 && edVisible != 0 && ocrVisible != 0
                        ? View.VISIBLE : View.GONE);
            }
            if (pbDetails != null) {
                labelPbDetails.setText(pbDetails);
                labelPbDetails.setVisibility(View.VISIBLE);
            } else {
                labelPbDetails.setVisibility(View.GONE);
            }
            if (edDetails != null) {
                labelEdDetails.setText(edDetails);
                labelEdDetails.setVisibility(View.VISIBLE);
            } else {
                labelEdDetails.setVisibility(View.GONE);
            }
            if (ocrDetails != null) {
                labelOcrDetails.setText(ocrDetails);
                labelOcrDetails.setVisibility(View.VISIBLE);
            } else {
                labelOcrDetails.setVisibility(View.GONE);
            }
            pbarSearch.setVisibility(isSearch ? View.VISIBLE : View.GONE);
            layoutContent.setVisibility(isSearch ? View.GONE : View.VISIBLE);
            btnAction.setText(actionText);
            btnAction.setEnabled(isValidContent);
            // The background is set only when the button is enabled. A disabled button keeps
            // whatever background it last had.
            if (isValidContent) {
                btnAction.setBackgroundResource(actionImg);
            }
            btnClose.setVisibility(View.VISIBLE);

            // Forces a redraw of the whole dialog window after the batch of changes.
            mDialog.getWindow().getDecorView().invalidate();
        }
    }

    /**
     * Runs searchRunnable on a new low-priority thread named after the class. Each call starts its
     * own thread; both show() and a reconnect in changeNetwork call this.
     */
    private void startSearch() {
        Thread t = new Thread(searchRunnable);
        t.setPriority(Thread.MIN_PRIORITY);
        t.setName(InstallFirstDialog.class.getSimpleName());
        t.start();
    }

    /**
     * The state stays SEARCHING while loading; any exception ends in CONTENT_NOT_FOUND.
     * Only a completed load sets CONTENT_FOUND. The UI is refreshed only while the dialog is
     * showing; after dismissal the result is dropped.
     */
    private Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            EState result = EState.CONTENT_NOT_FOUND;
            try {
                // The helper call's normal return is the only signal that content was found.
                LanguagePackHelper.loadDetailsLangPack(mActivity, false, false, true);
                result = EState.CONTENT_FOUND;
            } catch (Exception e) {
                e.printStackTrace();
            }
            state = result;

            // The state is stored even after dismissal. Views are touched only through
            // runOnUiThread, because this code runs on the search thread.
            if (mDialog.isShowing()) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            updateUI();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            }
        }
    };

    /**
     * Registered in show() and unregistered in finish(). It ignores null intents and actions and
     * forwards only connectivity broadcasts, matching the action case-insensitively.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                final String action = intent.getAction();
                if (action == null)
                    return;

                if (action.equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    changeNetwork();
                }
            }
        }
    };

    /**
     * Shared by the three checkboxes and their labels. A checkbox toggles itself before this runs,
     * while a label click toggles its box here. The checked states are then copied into pack 0's
     * selection when its state is Internal, with Ocr1 and Ocr2 both following the single Ocr box,
     * and updateUI recomputes sizes and the button. Clicks do nothing unless both the Pb and Ed
     * boxes are enabled.
     */
    View.OnClickListener clickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (cboxPb.isEnabled() && cboxEd.isEnabled()) {
                if (v.getId() == R.id.labelCboxPb) {
                    cboxPb.setChecked(!cboxPb.isChecked());
                } else if (v.getId() == R.id.labelCboxEd) {
                    cboxEd.setChecked(!cboxEd.isChecked());
                } else if (v.getId() == R.id.labelCboxOcr) {
                    cboxOcr.setChecked(!cboxOcr.isChecked());
                }
                LanguagePackInfo lang = LanguagePackHelper.getLanguagePack(0);
                if (lang != null && lang.getState() == ILanguagePack.EContentState.Internal) {
                    lang.setSelectedPhrasebooks(cboxPb.isChecked());
                    lang.setSelectedDictionary(cboxEd.isChecked());
                    lang.setSelectedOcr1(cboxOcr.isChecked());
                    lang.setSelectedOcr2(cboxOcr.isChecked());
                }
                try {
                    updateUI();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Binds every view field, so it must run before any other method touches them. A null activity
     * makes it a no-op.
     */
    public void show() {
        if (mActivity == null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setIcon(mActivity.getApplicationInfo().icon);
        builder.setTitle(mActivity.getApplicationInfo().labelRes);
        builder.setCancelable(false);

        View content = View.inflate(mActivity, R.layout.install_first_dialog, null);
        builder.setView(content);

        // Views are looked up through the window after builder.show(), once the inflated content
        // is attached.
        mDialog = builder.show();
        Window w = mDialog.getWindow();
        labelInfo = (TextView) w.findViewById(R.id.labelInfo);
        pbarSearch = (ProgressBar) w.findViewById(R.id.pbarSearch);
        labelNotFound = (TextView) w.findViewById(R.id.labelNotFound);
        layoutContent = w.findViewById(R.id.layoutContent);

        // The shared layout's Dt row is not used by this dialog and is hidden.
        View dt = w.findViewById(R.id.layoutDt);
        dt.setVisibility(View.GONE);

        layoutPb = w.findViewById(R.id.layoutPb);
        cboxPb = (CheckBox) w.findViewById(R.id.cboxPb);
        cboxPb.setOnClickListener(clickedListener);
        labelCboxPb = (TextView) w.findViewById(R.id.labelCboxPb);
        labelCboxPb.setOnClickListener(clickedListener);
        labelPbDetails = (TextView) w.findViewById(R.id.labelDetailsPb);
        infoPb = (TextView) w.findViewById(R.id.infoPb);

        layoutEd = w.findViewById(R.id.layoutEd);
        cboxEd = (CheckBox) w.findViewById(R.id.cboxEd);
        cboxEd.setOnClickListener(clickedListener);
        labelCboxEd = (TextView) w.findViewById(R.id.labelCboxEd);
        labelCboxEd.setOnClickListener(clickedListener);
        labelEdDetails = (TextView) w.findViewById(R.id.labelDetailsEd);
        infoEd = (TextView) w.findViewById(R.id.infoEd);

        layoutOcr = w.findViewById(R.id.layoutOcr);
        cboxOcr = (CheckBox) w.findViewById(R.id.cboxOcr);
        cboxOcr.setOnClickListener(clickedListener);
        labelCboxOcr = (TextView) w.findViewById(R.id.labelCboxOcr);
        labelCboxOcr.setOnClickListener(clickedListener);
        labelOcrDetails = (TextView) w.findViewById(R.id.labelDetailsOcr);
        infoOcr = (TextView) w.findViewById(R.id.infoOcr);

        // The close button may be missing from the layout, so its listener is attached only when
        // the view is found.
        btnClose = w.findViewById(R.id.btn_close);
        if (btnClose != null) {
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        btnAction = (Button) w.findViewById(R.id.btn_install);
        btnAction.setOnClickListener(new ClickActionButton());

        // Seeds the connection flag before the first draw and before the receiver is registered,
        // so changeNetwork compares against a current value.
        hasConnection = PMTNetUtils.isNetworkConnected(mActivity);
        try {
            updateUI();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mActivity.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // The search starts last, after views and hasConnection are set, so its updateUI call has
        // everything it reads.
        startSearch();
    }

    /**
     * Starts the install task for every selected part of pack 0. The dialog closes only when
     * startAction returns true. An UnknownHostException shows a toast and leaves the dialog open
     * for another try.
     */
    private class ClickActionButton implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                if (LanguagePackHelper.startAction(mActivity, 0, ILanguagePack.ETask.All)) {
                    finish();
                }
            } catch (UnknownHostException e) {
                Toast.makeText(mActivity, R.string.error_access_network, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Undoes show(): it drops the receiver so no connectivity callback reaches a dismissed dialog,
     * then dismisses the dialog.
     */
    private void finish() {
        if (mActivity != null)
            mActivity.unregisterReceiver(mReceiver);
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }
}
