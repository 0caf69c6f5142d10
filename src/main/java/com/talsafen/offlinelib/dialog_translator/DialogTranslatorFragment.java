/*
 * Runs a two-sided conversation translator in which each side speaks or types in one of two chosen
 * languages and sees its phrase translated into the other. The active pair lives in the tags of
 * the two language labels (_tvSrc, _tvTrg) and is mirrored into the shared preferences file that
 * the host activity also reads. A mic or keyboard tap checks the direction's data and network
 * state, then collects text through a speech dialog, a recognizer result or the input pane.
 * runTranslationTask translates off the UI thread through a lazily created connector and appends
 * the result to the cached dialog list, the history and optionally speech. onViewCreated must
 * finish wiring before any handler reads the tags.
 */
package com.talsafen.offlinelib.dialog_translator;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talsafen.drawermenu.DrawerMenuActivity;
import com.talsafen.offlinelib.BaseFragment;
import com.talsafen.offlinelib.PMTProjActivityBase;
import com.talsafen.offlinelib.R;
import com.talsafen.offlinelib.SpeechDialog;
import com.talsafen.offlinelib.ToolbarSpinnerAdapter;
import com.talsafen.promtservicelib.History;
import com.talsafen.promtservicelib.HistoryElement;
import com.talsafen.promtservicelib.IForvoConnector;
import com.talsafen.promtservicelib.IOfflineDictionary;
import com.talsafen.promtservicelib.IPromtActivityHelperCallback;
import com.talsafen.promtservicelib.IPromtConnector;
import com.talsafen.promtservicelib.IPromtServiceListener;
import com.talsafen.promtservicelib.PMTActivityHelper;
import com.talsafen.promtservicelib.PMTNetUtils;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.Pair;
import com.talsafen.promtservicelib.PromtServiceException;
import com.talsafen.promtservicelib.Slid;
import com.talsafen.promtservicelib.SpinnerData;
import com.talsafen.promtservicelib.WordInfo;
import com.talsafen.promtservicelib.WordTranlationResultParser;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Helpers called unqualified below, such as getSystemService, getSharedPreferences, runOnUiThread
 * and findViewById, come from BaseFragment or its supertypes.
 */
public class DialogTranslatorFragment extends BaseFragment {
    Spinner spinnerInDir;
    Spinner spinnerOutDir;
    /**
     * onActivityResult checks this code and the next one for recognizer results that carry
     * RecognizerIntent.EXTRA_RESULTS; they map to the first and second side.
     */
    protected int VOICE_RECOGNITION_REQUEST_CODE_SRC = 991;
    protected int VOICE_RECOGNITION_REQUEST_CODE_TRG = 992;
    /**
     * Given to SpeechDialog as its target request code, so the dialog's result arrives in
     * onActivityResult under this value.
     */
    protected int SPEECH_DLG_RESULT = 993;
    /**
     * Created on first use inside _helperCB.getConnector while connectorLock is held. It stays
     * null if creation throws, so the next call tries again.
     */
    IPromtConnector _connector = null;
    DTAdapter _adapter;
    ListView _lvContent;
    SpeechRecognizer _speechRecognizer;
    /**
     * Loaded in onViewCreated. It supplies the list adapter's items and is saved after every add
     * or clear, capped by the activity's maximum history count.
     */
    DialogTranslatorCache _cache;
    View _viewMicSrc;
    View _viewMicTrg;
    TextView _tvSrc;
    TextView _tvTrg;
    PMTActivityHelper _helper;
    ToolbarSpinnerAdapter adapterSrc;
    ToolbarSpinnerAdapter adapterTrg;
    private Spinner mTopicSpinner;
    /**
     * Read from a resource flag. When true, showing the fragment again does not switch the window
     * to resize mode.
     */
    private boolean isSmallScreen = false;

    ArrayList<HashMap<String, Object>> _content;


    /**
     * Permission request codes, one per side; onRequestPermissionsResult maps MIC_0 to the first
     * language and MIC_1 to the second.
     */
    public static final int MY_PERMISSIONS_MIC_0 = 10010;
    public static final int MY_PERMISSIONS_MIC_1 = 10011;

    private View _viewRoot;


    public static DialogTranslatorFragment newInstance(Context context) {
        DialogTranslatorFragment f = new DialogTranslatorFragment();

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching it; onViewCreated then does all the wiring.
        return inflater.inflate(R.layout.dialog_translator, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * The host's ad is hidden while this screen is up, so it is shown again when the fragment goes
     * away.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ((PMTProjActivityBase)getActivity()).showAd();
    }

    /**
     * The window mode, the ad, the spinner styling and any open mode popup follow visibility.
     * Hiding switches to pan mode and shows the ad. Showing hides the ad and uses resize mode
     * unless the screen is small.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            ((PMTProjActivityBase)getActivity()).showAd();
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        } else {
            ((PMTProjActivityBase) getActivity()).hideAd();

            if (!isSmallScreen) {
                getActivity().getWindow()
                        .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        }
        // updateSpinnerAdapter dereferences mTopicSpinner, which only updateActionBar(true)
        // assigns.
        updateSpinnerAdapter();
        // An open input-mode popup is closed so it does not stay above another screen.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onViewCreated(final View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        // Resize mode keeps the input pane and its button above the soft keyboard.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        isSmallScreen = getResources().getBoolean(R.bool.smallScreen);

        setHasOptionsMenu(true);
        // Must be created before updateActionBar and fillTopics below, since both put items into
        // or bind this adapter.
        mLangSpinnerAdapter = createTopicsSpinnerAdapter();
        ((PMTProjActivityBase)getActivity()).hideAd();
        // The mic views and _helper must be set before fillDirs: its setActiveDirection changes
        // the mics' visibility, and its direction lists are filled through _helper.
        _viewMicSrc = root.findViewById(R.id.micSrc);
        _viewMicTrg = root.findViewById(R.id.micTrg);
        _helper = new PMTActivityHelper(_helperCB);
        _viewRoot = root;

        // The toolbar and the language lists are built only when the fragment is visible to the
        // user; otherwise the label tags that hold the language ids remain unset.
        if (getUserVisibleHint()) {
            updateActionBar(true);
            fillDirs(root);
            fillTopics();
        }


        // The cache must be loaded before updateHelp, which shows the help view only while the
        // cache is empty.
        _cache = DialogTranslatorCache.load(getContext());
        _lvContent = (ListView) root.findViewById(R.id.listContent);
        _adapter = new DTAdapter(getActivity(), getContext(), getConn(), _cache.getArray());
        _lvContent.setAdapter(_adapter);
        helpView = root.findViewById(R.id.helpView);
        updateHelp();
        setColors(root);

        // The first side's mic first checks that the direction's language data is current; the
        // check shows its own toast on failure. Online translation then needs a network. The
        // speech dialog opens at once only if the mic permission is already held. Otherwise a
        // grant reported under MY_PERMISSIONS_MIC_0 opens it later from onResume.
        _viewMicSrc.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {


                if (!checkDirVersion(getFirstLangID(), getSecondLangID()))
                    return;

                if (!getConn().isTranslateOffline() && !PMTNetUtils.isNetworkConnected(getContext())) {
                    showNoNetworkMsg();
                } else {
                    // The typing pane is closed first so it does not stay open under the speech
                    // dialog.
                    hideInputPane(root);


                    if (SpeechDialog.checkDynamicPermissions(DialogTranslatorFragment.this, MY_PERMISSIONS_MIC_0))
                        showSpeechDlg(getFirstLangID(), R.color.dialog_translator_0);


                }
            }
        });

        // Same flow as the first mic with the languages swapped, so the direction checked is
        // second to first. This side also refreshes the help view.
        _viewMicTrg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkDirVersion(getSecondLangID(), getFirstLangID()))
                    return;


                if (!getConn().isTranslateOffline() && !PMTNetUtils.isNetworkConnected(getContext())) {
                    showNoNetworkMsg();
                } else {
                    hideInputPane(root);
                    updateHelp();

                    if (SpeechDialog.checkDynamicPermissions(DialogTranslatorFragment.this, MY_PERMISSIONS_MIC_1))
                        showSpeechDlg(getSecondLangID(), R.color.dialog_translator_1);

                }
            }
        });


        // Opens the typing pane tagged as the first side. The OK button and the Enter handler read
        // that tag to choose the translation direction.
        keyboardSrc = root.findViewById(R.id.keyboardSrc);
        keyboardSrc.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {

                if (!checkDirVersion(getFirstLangID(), getSecondLangID()))
                    return;

                if (!getConn().isTranslateOffline() && !PMTNetUtils.isNetworkConnected(getContext())) {
                    showNoNetworkMsg();
                } else {

                    showInputPane(root, DTItemType.First);
                    helpView.setVisibility(View.GONE);

                }
            }
        });

        // Returning true consumes the long press, so no further long-click handling runs on this
        // view.
        keyboardSrc.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });


        keyboardTrg = root.findViewById(R.id.keyboardTrg);
        keyboardTrg.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                if (!checkDirVersion(getSecondLangID(), getFirstLangID()))
                    return;

                if (!getConn().isTranslateOffline() && !PMTNetUtils.isNetworkConnected(getContext())) {
                    showNoNetworkMsg();
                } else {

                    showInputPane(root, DTItemType.Second);
                    helpView.setVisibility(View.GONE);

                }
            }
        });


        keyboardTrg.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });


        // Closing the pane hides the keyboard; the help view reappears only if the dialog is still
        // empty.
        root.findViewById(R.id.closeInputPane).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInputPane(root);
                updateHelp();
            }
        });

        // Swaps the two languages. Both ids are read before setActiveDirection overwrites the
        // tags. Example: first A and second B become first B and second A. The topic list is then
        // rebuilt for the new pair.
        root.findViewById(R.id.logo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int inLangId = getFirstLangID();
                int outLangId = getSecondLangID();

                // getLangName with an adapter returns "" when the id is not among that adapter's
                // items, so the label may come out blank.
                _tvSrc.setText(getLangName(outLangId, adapterSrc));
                setActiveDirection(outLangId, inLangId);
                _tvTrg.setText(getLangName(inLangId, adapterTrg));

                fillTopics();


            }
        });


        FloatingActionButton fab = (FloatingActionButton) root.findViewById(R.id.ok);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pane's tag is the side passed to showInputPane. The text is still readable
                // after hideInputPane, which hides the pane without clearing it.
                DTItemType type = (DTItemType) root.findViewById(R.id.inputPane).getTag();
                EditText editSrc = (EditText) root.findViewById(R.id.editSrc);
                hideInputPane(root);
                runTranslationTask(editSrc.getText().toString(), type);
            }
        });

        final EditText tvSrc = (EditText) root.findViewById(R.id.editSrc);

        // Treats a typed Enter as submit. onTextChanged records where a single inserted newline
        // landed, and afterTextChanged removes it and translates. Example: "hi" plus Enter gives
        // start 2 and count 1, so _iEnterPos becomes 2, delete(2, 3) leaves "hi", and "hi" is
        // translated. A pasted chunk containing a newline has a count above 1 and is not treated
        // as submit.
        tvSrc.addTextChangedListener(new TextWatcher() {

            int _iEnterPos = -1;

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count == 1 && s.charAt(start) == '\n') {
                    _iEnterPos = start;
                }
            }

            public void afterTextChanged(Editable s) {
                if (_iEnterPos != -1) {

                    // Enter key submits the input: drop the newline and translate
                    int iEnterPos = _iEnterPos;
                    // Reset before deleting: Editable.delete calls this watcher again, and a stale
                    // position would delete and submit a second time.
                    _iEnterPos = -1;
                    s = s.delete(iEnterPos, iEnterPos + 1);
                    DTItemType type = (DTItemType) root.findViewById(R.id.inputPane).getTag();
                    EditText editSrc = (EditText) root.findViewById(R.id.editSrc);
                    hideInputPane(root);
                    runTranslationTask(editSrc.getText().toString(), type);


                }

                // The OK button appears only while there is text, so the button path never submits
                // an empty field. After an Enter this check sees the text with the newline already
                // removed.
                root.findViewById(R.id.ok).setVisibility((s.length() > 0) ? View.VISIBLE : View.GONE);

            }
        });

    }

    /**
     * The target fragment and request code route the dialog's result to onActivityResult under
     * SPEECH_DLG_RESULT. The dialog gets the language id, its native name and the side's color.
     */
    protected void showSpeechDlg(int iLangId, int iColorId) {
        SpeechDialog sd = new SpeechDialog();
        sd.setTargetFragment(this, SPEECH_DLG_RESULT);
        sd.Initialize(iLangId, getLangName(iLangId));
        sd.setPrimaryColor(iColorId);
        sd.show(getFragmentManager(), "Speech");


    }

    /**
     * A speech dialog recorded by onRequestPermissionsResult is opened here, once the fragment is
     * resumed and dialog transactions can be committed. The flag is cleared so the dialog opens
     * only once.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (_showSpeechDlg) {
            showSpeechDlg(_showSpeechDlg_langId, _showSpeechDlg_color);
            _showSpeechDlg = false;
        }
    }

    /**
     * Pending speech-dialog request: set after a mic permission grant and used by onResume.
     */
    boolean _showSpeechDlg = false;
    int _showSpeechDlg_langId = 0;
    int _showSpeechDlg_color = 0;

    /**
     * The other codes fall through and do nothing. A grant only records which side's language and
     * color to use, so the dialog itself opens in onResume.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_MIC_0:
            case MY_PERMISSIONS_MIC_1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {


                    // The language is read from the current labels when the grant arrives, not
                    // when the mic was tapped.
                    _showSpeechDlg_langId = requestCode == MY_PERMISSIONS_MIC_0 ? getFirstLangID() : getSecondLangID();
                    _showSpeechDlg_color = requestCode == MY_PERMISSIONS_MIC_0 ? R.color.dialog_translator_0 : R.color.dialog_translator_1;
                    _showSpeechDlg = true;
                } else if (permissions.length > 0) {
                    // A cancelled request has empty arrays. If the system will not show a
                    // rationale, asking again does nothing, so the app's own no-permission dialog
                    // is shown instead.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {
                        PMTProjActivityBase.showNoPermissionDialog(getActivity(), getString(R.string.no_permission_mic), 10008, null);
                    }
                }
                break;
        }
    }


    PopupWindow popupWindow;

    /**
     * Shows a small popup for choosing keyboard or mic input for one side. Any open popup is
     * dismissed first, so at most one is tracked in popupWindow.
     */
    public void popupWindowsort(View anchorView, final DTItemType type) {

        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }


        LayoutInflater layoutInflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View popupView = layoutInflater.inflate(R.layout.dialog_translator_popup, null);

        popupView.findViewById(R.id.modeKeyboard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setModeKeyboard(type);
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });

        popupView.findViewById(R.id.modeMic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setModeMic(type);
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });


        popupWindow = new PopupWindow(
                popupView,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);

        // The empty background lets outside touches close the popup; older platform versions
        // ignore setOutsideTouchable without one.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        // The offsets are raw pixels. A vertical offset of -250 lifts the popup over its anchor,
        // and the second side is also shifted 50 pixels left.
        if (type == DTItemType.First) {
            popupWindow.showAsDropDown(anchorView, 0, -250);
        } else {
            popupWindow.showAsDropDown(anchorView, -50, -250);
        }
    }

    /**
     * Stores mode 0 for the side and shows the voice icon. The keyboard view must be an ImageView,
     * or the cast fails.
     */
    private void setModeMic(DTItemType type) {

        ImageView imageView;
        if (type == DTItemType.First) {
            imageView = (ImageView) keyboardSrc;
            setInputMode0(0);
        } else {
            imageView = (ImageView) keyboardTrg;
            setInputMode1(0);
        }
        imageView.setImageResource(R.drawable.ic_dialog_voice);

    }

    /**
     * Stores mode 1 for the side and shows the keyboard icon. These are the only writers of the
     * two mode preferences.
     */
    private void setModeKeyboard(DTItemType type) {

        ImageView imageView;
        if (type == DTItemType.First) {
            imageView = (ImageView) keyboardSrc;
            setInputMode0(1);
        } else {
            imageView = (ImageView) keyboardTrg;
            setInputMode1(1);
        }
        imageView.setImageResource(R.drawable.ic_dialog_keyboard);
    }


    /**
     * Opens the typing pane for one side. The tag records the side for the submit paths, the text
     * is cleared, and the keyboard opens only if the field took focus. The bubble background and
     * the tail on the speaker's side follow the side's color.
     */
    private void showInputPane(View root, DTItemType type) {
        View inputPane = root.findViewById(R.id.inputPane);
        inputPane.setVisibility(View.VISIBLE);
        inputPane.setTag(type);
        EditText editSrc = (EditText) inputPane.findViewById(R.id.editSrc);
        // Clearing the text also fires the watcher, which hides the OK button until something is
        // typed.
        editSrc.setText("");
        if (editSrc.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editSrc, InputMethodManager.SHOW_IMPLICIT);
        }
        inputPane.findViewById(R.id.paneContent).setBackgroundDrawable(getResources().
                getDrawable(type == DTItemType.First ? R.drawable.shape_dialog_translator_0 : R.drawable.shape_dialog_translator_1));

        int viewId = type == DTItemType.First ? R.id.ballonTail0 : R.id.ballonTail1;
        inputPane.findViewById(viewId).setVisibility(View.VISIBLE);
        viewId = type == DTItemType.First ? R.id.ballonTail1 : R.id.ballonTail0;
        inputPane.findViewById(viewId).setVisibility(View.GONE);

        FloatingActionButton fab = (FloatingActionButton) root.findViewById(R.id.ok);
        fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), type == DTItemType.First ? R.color.dialog_translator_0 : R.color.dialog_translator_1)));
        // Hidden again explicitly, because its tint was just changed for this side.
        fab.setVisibility(View.GONE);
    }

    /**
     * Hides the keyboard for whichever view holds focus, if any, then hides the pane. The typed
     * text stays in the field until showInputPane clears it.
     */
    private void hideInputPane(View root) {

        View focused = getActivity().getCurrentFocus();
        if (focused != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(focused
                    .getWindowToken(), 0);
        }
        View inputPane = root.findViewById(R.id.inputPane);
        inputPane.setVisibility(View.GONE);
    }

    private View keyboardSrc;
    private View keyboardTrg;
    private View helpView;

    /**
     * Tints the first side's icons and label with color 0 and the second side's with color 1,
     * using multiply filters. Each icon is null-checked, but both label TextViews must exist.
     */
    private void setColors(View root) {
        PorterDuffColorFilter filterSrc = new PorterDuffColorFilter(getResources().getColor(R.color.dialog_translator_0), PorterDuff.Mode.MULTIPLY);
        ImageView v = (ImageView) root.findViewById(R.id.micSrc);
        if (v != null)
            v.setColorFilter(filterSrc);
        v = (ImageView) root.findViewById(R.id.keyboardSrc);
        if (v != null)
            v.setColorFilter(filterSrc);
        v = (ImageView) root.findViewById(R.id.langSrcButton);
        if (v != null)
            v.setColorFilter(filterSrc);

        PorterDuffColorFilter filterTrg = new PorterDuffColorFilter(getResources().getColor(R.color.dialog_translator_1), PorterDuff.Mode.MULTIPLY);
        v = (ImageView) root.findViewById(R.id.micTrg);
        if (v != null)
            v.setColorFilter(filterTrg);
        v = (ImageView) root.findViewById(R.id.langTrgButton);
        if (v != null)
            v.setColorFilter(filterTrg);
        v = (ImageView) root.findViewById(R.id.keyboardTrg);
        if (v != null)
            v.setColorFilter(filterTrg);

        TextView tv = (TextView) root.findViewById(R.id.langSrc);
        tv.setTextColor(getResources().getColor(R.color.dialog_translator_0));
        tv = (TextView) root.findViewById(R.id.langTrg);
        tv.setTextColor(ContextCompat.getColor(getContext(), R.color.dialog_translator_1));
    }

    // OPTIONS MENU

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.dialog_translator_menu, menu);
    }

    /**
     * The clear item asks for confirmation first. The superclass result is returned, so this item
     * is not reported as consumed here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_clear) {
            clearDialog();
        }

        return super.onOptionsItemSelected(item);
    }

    // OPTIONS MENU END

    private void updateHelp() {
        // Help is shown only while the dialog cache has no items.
        helpView.setVisibility(_cache.size() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The confirmation cannot be dismissed by back or an outside touch. Only "yes" empties the
     * cache, saves it, refreshes the list and brings back the help.
     */
    private void clearDialog() {


        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.clear_dialog_alert)
                .setTitle(R.string.clear_dialog_title)
                .setCancelable(false)
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();

                                _cache.clear();
                                _cache.save(getContext(), ((PMTProjActivityBase)getActivity()).getMaxHisoryItems());
                                _adapter.notifyDataSetChanged();
                                updateHelp();
                            }
                        }
                );
        builder.setNegativeButton(R.string.no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Recognizer results use the first match in the list; the request code picks the side.
        if ((requestCode == VOICE_RECOGNITION_REQUEST_CODE_SRC
                || requestCode == VOICE_RECOGNITION_REQUEST_CODE_TRG)
                && data != null) {
            ArrayList<String> matches = data
                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

            if (matches == null || matches.size() == 0) {
                return;
            }
            runTranslationTask(matches.get(0), requestCode == VOICE_RECOGNITION_REQUEST_CODE_SRC ? DTItemType.First : DTItemType.Second);
        } else if ((requestCode != VOICE_RECOGNITION_REQUEST_CODE_SRC
                && requestCode != VOICE_RECOGNITION_REQUEST_CODE_TRG
                || data != null)
                && resultCode == Activity.RESULT_OK && requestCode == SPEECH_DLG_RESULT) {
            String sSpeech = data.getStringExtra(SpeechDialog.RESULT_TEXT);
            int langId = data.getIntExtra(SpeechDialog.RESULT_LANG, 0);

            if (sSpeech != null && !sSpeech.isEmpty()) {
                runTranslationTask(sSpeech, langId == getFirstLangID() ? DTItemType.First : DTItemType.Second);
            }
        }


        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The bar may be missing from the layout; bringToFront draws it above the list while visible.
     */
    private void showProgress(boolean show) {
        ProgressBar pb = (ProgressBar) findViewById(R.id.progress);
        if (pb != null) {
            pb.setVisibility(show ? View.VISIBLE : View.GONE);
            if (show) {
                pb.bringToFront();
            }
        }
    }

    /**
     * Spoken playback of translations defaults to on when the preference was never written.
     */
    private boolean isNeedSpeakTranslation() {
        SharedPreferences sp = getActivity().getApplicationContext().getSharedPreferences(
                "PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);

        return sp.getBoolean("PREF_DIALOG_SPEAK_TRANSLATION", true);
    }

    /**
     * Input mode of the first side: 0 (voice) unless setModeKeyboard stored 1.
     */
    private int getInputMode0() {
        SharedPreferences sp = getActivity().getApplicationContext().getSharedPreferences(
                "PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);

        return sp.getInt("DialogInpMode0", 0);
    }

    private int getInputMode1() {
        SharedPreferences sp = getActivity().getApplicationContext().getSharedPreferences(
                "PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);

        return sp.getInt("DialogInpMode1", 0);
    }

    /**
     * apply writes asynchronously, unlike the commit calls used for language and template
     * preferences.
     */
    private void setInputMode0(int iMode) {
        SharedPreferences sp = getActivity().getApplicationContext().getSharedPreferences(
                "PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);

        sp.edit().putInt("DialogInpMode0", iMode).apply();
    }

    private void setInputMode1(int iMode) {
        SharedPreferences sp = getActivity().getApplicationContext().getSharedPreferences(
                "PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);

        sp.edit().putInt("DialogInpMode1", iMode).apply();
    }

    /**
     * The direction id is built on the UI thread from the current labels. For First it is first to
     * second, otherwise second to first. The task uses this id even if the pair changes before it
     * finishes. Resources are read here while the fragment is attached.
     */
    protected void runTranslationTask(final String src, final DTItemType type) {
        int iTmpDirId = (type == DTItemType.First)
                ? Slid.MakeDirId(Slid.FromId(getFirstLangID()), Slid.FromId(getSecondLangID()))
                : Slid.MakeDirId(Slid.FromId(getSecondLangID()), Slid.FromId(getFirstLangID()));

        final int dirId = iTmpDirId;
        // Read here: the task may finish its work after the fragment has left its activity.
        final Resources resources = getResources();

        showProgress(true);

        AsyncTask<Object, Void, Pair<String, String>> _taskTranslation = new AsyncTask<Object, Void, Pair<String, String>>() {

            @Override
            protected Pair<String, String> doInBackground(Object... params) {
                String src = (String) params[0];
                DTItemType type = (DTItemType) params[1];

                // translate returns the connector's text and whether it was a single word; any
                // failure gives ("", false).
                Pair<String, Boolean> result = translate(src, type);

                String trans = "";

                if (result.right) { // is word
                    // For a word, the raw result is parsed and the first translation of the first
                    // word entry is shown. If the parser reports nothing to show, the displayed
                    // translation stays "".
                    WordTranlationResultParser parser = new WordTranlationResultParser(resources, R.array.PartsSpeech);
                    boolean canShow = parser.parseResult(src, result.left, Integer.toString(dirId));
                    if (canShow) {
                        WordInfo wi = parser.getWordsInfo().get(0);
                        ArrayList<String> wts = wi.getTranslations();
                        trans = wts.get(0);
                    }
                } else {
                    trans = result.left;
                }

                // left is the raw connector result and right is the text shown in the dialog.
                return new Pair<String, String>(result.left, trans);
            }

            @Override
            protected void onPostExecute(Pair<String, String> result) {
                super.onPostExecute(result);
                // The screen was left or turned while translating: this fragment has no activity.
                if (getActivity() == null)
                    return;

                // The item records the source text, both results, the direction, the active
                // template and the side.
                DTItem item = DTItem.Create(src, result.left, result.right, dirId, getConn().getActiveTpl(), type);

                _cache.add(item);
                // Saved right after the add, so a restart restores the dialog up to the activity's
                // history limit.
                _cache.save(getContext(), ((PMTProjActivityBase)getActivity()).getMaxHisoryItems());
                _adapter.notifyDataSetChanged();


                updateHelp();

                // The same entry also goes into the shared history list.
                HistoryElement historyElement = item.getHistoryElement(getContext(), _connector);
                History.get().add(getContext(), historyElement, ((PMTProjActivityBase)getActivity()).getMaxHisoryItems());

                showProgress(false);

                // Speaking happens last, once the list and the progress bar are updated.
                if(isNeedSpeakTranslation()){
                    item.speakTranslation(getContext());
                }
            }
        };
        // The argument order matches how doInBackground reads params[0] and params[1].
        _taskTranslation.execute(src, type);
    }


    /**
     * Gives PMTActivityHelper its connector, context, resources and the three spinners. Apart from
     * these and its private preference helpers, every member returns null or false or does
     * nothing.
     */
    IPromtActivityHelperCallback _helperCB = new IPromtActivityHelperCallback() {
        @Override
        public IPromtConnector getConnector() {
            // The lock keeps two threads from creating two connectors: translate calls this on the
            // task's background thread, and click handlers call it on the UI thread.
            synchronized (connectorLock) {
                if (_connector == null) {
                    try {
                        // The listener is attached only when a connector is created, not on later
                        // calls.
                        _connector = createConnector();
                        _connector.setListner(_psListener);
                    } catch (Exception e) {
                        // The failure is not stored, so the next call tries to create the
                        // connector again.
                        return null;
                    }
                }
                return _connector;
            }
        }

        @Override
        public IForvoConnector getForvoConnector() {
            return null;
        }

        @Override
        public SharedPreferences getPerferences() {
            return null;
        }

        @Override
        public Resources getResources() {
            return getActivity().getResources();
        }

        @Override
        public Context getContext() {
            return getActivity();
        }

        @Override
        public Activity getActivity() {
            return DialogTranslatorFragment.this.getActivity();
        }

        @Override
        public void onInitApp() {

        }

        @Override
        public void onUpdateSourceText(String text) {

        }

        @Override
        public void onTranslateResult(String src, String trg, boolean isFromInput, boolean isFullTranslation) {

        }

        @Override
        public IOfflineDictionary getOfflineDictionary() {
            return null;
        }

        @Override
        public Object getOfflineDictionarySync() {
            return null;
        }

        @Override
        public boolean isOfflineDictionaryInstalled() {
            return false;
        }

        @Override
        public boolean isOfflineDictionaryAllowed() {
            return false;
        }

        @Override
        public boolean isOfflineDictionaryEnabled() {
            return false;
        }

        @Override
        public void showOfflineDictionarySettings() {

        }

        @Override
        public boolean isOfflineDictionaryExists(int srcId, int trgId) {
            return false;
        }

        @Override
        public void setVisibleLinkEDToResult(boolean bVisible) {

        }

        @Override
        public void alertEconomyTrafficDialogTwo(Context context, int layoutId, Runnable continueProcess) {

        }

        @Override
        public Spinner getInDirCtrl() {
            return spinnerInDir;
        }

        @Override
        public Spinner getOutDirCtrl() {
            return spinnerOutDir;
        }

        @Override
        public Spinner getTplCtrl() {
            return mTopicSpinner;
        }

        @Override
        public String getTplCode() {
            return null;
        }

        @Override
        public String getSource() {
            return null;
        }

        @Override
        public void showAlert(String message) {

        }

        @Override
        public void showPhraseBookItem(int iSrc, String pSrc, String pTrg) {

        }

        @Override
        public void onChangeAuthData(String username, String password) {

        }

        @Override
        public Pair<String, String> getAuthData() {
            return null;
        }

        @Override
        public void showLoginAndPasswordDialog(String packUrl) {

        }

        @Override
        public void showServerConnectionDialog(String message) {

        }

        @Override
        public void onAppConnected() {

        }

        // Reads the saved input language; the argument is returned when nothing is stored.
        private int loadInLangToPref(int langId) {
            SharedPreferences sp = getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);
            langId = sp.getInt("PREF_IN_LANG", langId);
            return langId;
        }

        private int loadOutLangToPref(int langId) {
            SharedPreferences sp = getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);
            langId = sp.getInt("PREF_OUT_LANG", langId);
            return langId;
        }

        // commit writes synchronously, so the value is on disk when the method returns.
        private void saveInLangToPref(int langId) {
            SharedPreferences sp = getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);
            sp.edit().putInt("PREF_IN_LANG", langId).commit();
        }

        private void saveOutLangToPref(int langId) {
            SharedPreferences sp = getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);
            sp.edit().putInt("PREF_OUT_LANG", langId).commit();
        }

    };

    /**
     * The host must be a DrawerMenuActivity; any other activity fails the cast.
     */
    protected ActionBar getActionBar() {
        return ((DrawerMenuActivity) getActivity()).getSupportActionBar();
    }

    /**
     * True only when the current custom view contains the topic spinner.
     */
    private boolean isActionBarCustomViewExist() {
        View customView = getActionBar().getCustomView();
        return (customView != null && customView.findViewById(R.id.spinnerTopics) != null);
    }


    /**
     * Hiding defers to the base class. Showing inflates a new toolbar each time and rebinds
     * mTopicSpinner to the single shared adapter, so the list keeps its items across calls.
     */
    @Override
    public void updateActionBar(boolean isVisible) {
        if (!isVisible) {
            super.updateActionBar(isVisible);
        } else {

            ActionBar actionBar = getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);

            LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflator.inflate(R.layout.dialog_translator_toolbar, null);

            actionBar.setCustomView(v);


            mTopicSpinner = (Spinner) v.findViewById(R.id.spinnerTopics);
            mTopicSpinner.setAdapter(mLangSpinnerAdapter);

            // A chosen topic becomes the connector's active template and is saved under PREF_TPL;
            // the host then reapplies the current pair and refreshes its templates.
            mTopicSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    SpinnerData tpl = (SpinnerData) parent.getItemAtPosition(position);

                    id = parent.getSelectedItemId();
                    position = parent.getSelectedItemPosition();

                    getConn().setActiveTpl(tpl.value);


                    SharedPreferences sp = getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);
                    sp.edit().putString("PREF_TPL", tpl.value).commit();


                    ((PMTProjActivityBase)getActivity()).setActiveDirection(getFirstLangID(), getSecondLangID());
                    ((PMTProjActivityBase) getActivity()).updateTemplates(getFirstLangID(), getSecondLangID());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            updateSpinnerAdapter();
        }
    }


    private ToolbarSpinnerAdapter mLangSpinnerAdapter;

    /**
     * One adapter is created per view and reused; fillTopics clears and refills it instead of
     * replacing it.
     */
    ToolbarSpinnerAdapter createTopicsSpinnerAdapter() {
        ToolbarSpinnerAdapter adapter = new ToolbarSpinnerAdapter(getActivity(),
                android.R.layout.simple_spinner_item);

        return adapter;
    }


    /**
     * Requires updateActionBar(true) to have run, since mTopicSpinner is assigned only there.
     */
    protected void updateSpinnerAdapter() {

        updateSpinnerAppereance();
        mTopicSpinner.setAdapter(mLangSpinnerAdapter);
    }

    protected void updateSpinnerAppereance() {


        mTopicSpinner.setBackgroundResource(R.drawable.combobox2_dt_style);
        // Color and size are set on the adapter, so they apply to the items it creates from then
        // on.
        mLangSpinnerAdapter.setTextColor(getResources().getColor(R.color.tb_title_color));
        mLangSpinnerAdapter.setTextSize(16);
    }


    /**
     * Guards lazy creation of _connector in _helperCB.getConnector.
     */
    Object connectorLock = new Object();

    /**
     * Runs on the translation task's thread. The connector is set to the side's direction before
     * each call because both sides share one connector. Code 4001 brings a need-update toast on
     * the UI thread. Either failure also brings a network toast when online translation is needed
     * and there is no network. Both then return ("", false).
     */
    private Pair<String, Boolean> translate(String text, DTItemType type) {

        try {
            if (type == DTItemType.First) {
                getConn().setActiveDirection(getFirstLangID(), getSecondLangID(), false);
            } else {
                getConn().setActiveDirection(getSecondLangID(), getFirstLangID(), false);
            }
            return getConn().translateSimple(text);
        } catch (final PromtServiceException e) {

            if (e.getCode() == 4001) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), getString(R.string.err_need_update_langdata), Toast.LENGTH_LONG).show();
                    }
                });
            }

            if (!getConn().isTranslateOffline() && !PMTNetUtils.isNetworkConnected(getActivity())) {
                showNoNetworkMsg();
            }
        } catch (final Exception e) {
            if (!getConn().isTranslateOffline() && !PMTNetUtils.isNetworkConnected(getActivity())) {
                showNoNetworkMsg();
            }

        }


        return new Pair<String, Boolean>("", false);

    }

    /**
     * Posts to the UI thread, so translate can call it from the background.
     */
    protected void showNoNetworkMsg() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(),
                        getActivity().getString(R.string.err_network_unavailable),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns false and shows a need-update toast when the connector rejects the direction's data
     * version; the caller then stops.
     */
    boolean checkDirVersion(int id1, int id2) {

        boolean bResult = true;

        if (!getConn().checkDirVersion(id1, id2)) {
            bResult = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), getString(R.string.err_need_update_langdata), Toast.LENGTH_LONG).show();
                }
            });
        }

        return bResult;
    }


    /**
     * Refills the topic list for the current pair and preselects the saved template, with "" as
     * fallback. The auto-translate-on-template-change flag is off while the helper fills the list
     * and restored in finally even if filling throws. Example: the flag was never stored, so bPrev
     * reads true; it is false during the fill, and true is then written.
     */
    public void fillTopics() {

        // Topics(templates)

        mLangSpinnerAdapter.clear();


        SharedPreferences sp = getSharedPreferences(
                "PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);


        boolean bPrev = sp.getBoolean("PREF_AUTO_TR_TPL_CHANGED", true);
        try {
            sp.edit().putBoolean("PREF_AUTO_TR_TPL_CHANGED", false).commit();
            _helper.fillTeplateList(getFirstLangID(), getSecondLangID(), loadTplPref(""), mLangSpinnerAdapter);
        } finally {
            sp.edit().putBoolean("PREF_AUTO_TR_TPL_CHANGED", bPrev).commit();
        }
        updateSpinnerAppereance();


    }

    /**
     * Every connector use goes through the callback, so the first caller creates it; a failed
     * creation yields null.
     */
    IPromtConnector getConn() {
        return _helperCB.getConnector();
    }


    // DIALOG TRANSLATOR

    IPromtServiceListener _psListener = new IPromtServiceListener() {
        @Override
        public PMTActivityHelper getHelper() {
            return null;
        }

        @Override
        public void onChangedServiceData() {

        }

        @Override
        public void onChangeDirection() {

        }

        @Override
        public void setRTLGravity(boolean isRTLGravity) {

        }
    };

    /**
     * Dropping the cached map makes getDirs reread the connector's directions. Uses the root saved
     * in onViewCreated.
     */
    public void updateDirs() {
        _mapDirs = null;
        fillDirs(_viewRoot);
    }

    /**
     * Builds both language lists from languages that have directions both ways and restores the
     * saved pair. fillDirectionList returns the preselected id, or -1 when none could be chosen,
     * in which case the labels get no language.
     */
    private void fillDirs(View root) {

        ArrayList<Integer> arrInputLangs = getInputLangsList(0);

        // Whatever the locale's language, defaultInLang ends up as English's id: a different id is
        // replaced, and an equal one already is.
        int defaultInLang = PMTUtils.getLocaleLang();
        if (defaultInLang != Slid.English.Id())
            defaultInLang = Slid.English.Id();


        _tvSrc = (TextView) root.findViewById(R.id.langSrc);
        _tvTrg = (TextView) root.findViewById(R.id.langTrg);
        adapterSrc = new ToolbarSpinnerAdapter(getActivity(), R.layout.dir_spinner);
        adapterTrg = new ToolbarSpinnerAdapter(getActivity(), R.layout.dir_spinner);

        int fromLangId = _helper.fillDirectionList(
                arrInputLangs, null, loadInLangToPref(defaultInLang), adapterSrc);

        if (-1 != fromLangId) {

            // The target list is built from the same two-way languages; -1 as the fallback means
            // no saved output language is preferred.
            ArrayList<Integer> arrOutputLangs = getInputLangsList(0);

            int toLangId = _helper.fillDirectionList(
                    arrOutputLangs, null, loadOutLangToPref(-1), adapterTrg);

            // Sets the label tags that every later getFirstLangID and getSecondLangID call reads.
            setActiveDirection(fromLangId, toLangId);

            _tvSrc.setText(getLangName(fromLangId, adapterSrc));
            _tvTrg.setText(getLangName(toLangId, adapterTrg));
        }

        _tvSrc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSrc(v);
            }
        });
        _tvTrg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickTrg(v);
            }
        });
        // The arrow buttons are optional in the layout and open the same menus as the labels.
        View btSrc = root.findViewById(R.id.langSrcButton);
        if (btSrc != null) {
            btSrc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickSrc(v);
                }
            });
        }

        View btTrg = root.findViewById(R.id.langTrgButton);
        if (btTrg != null) {
            btTrg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickTrg(v);
                }
            });

        }
    }

    /**
     * Lists the source languages and greys those with no direction into the current second
     * language. Picking the second language itself swaps the pair; picking one with no direction
     * takes the connector's first output language for it. Example: first A, second B, pick B, so
     * the pair becomes B to A. The target list, labels and topics are then rebuilt.
     */
    private void onClickSrc(View v) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), v);
        popupMenu.getMenuInflater().inflate(R.menu.lang_menu, popupMenu.getMenu());

        fillLangMenu(popupMenu.getMenu(), adapterSrc);
        colorLangMenu(popupMenu.getMenu(), getSecondLangID(), true);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                int inLangId = item.getItemId();
                int outLangId = getSecondLangID();

                if (inLangId == outLangId) {
                    outLangId = getFirstLangID(); // swap fromLangId and toLangId
                }
                if (!isDirExist(inLangId, outLangId)) {

                    ArrayList<Integer> arrLangs = getConn().getOutputLangs(inLangId);
                    if (arrLangs.size() > 0)
                        outLangId = arrLangs.get(0);

                }

                _tvSrc.setText(getLangName(inLangId, adapterSrc));
                int toLangId = _helper.fillDirectionList(
                        getInputLangsList(0), null, outLangId, adapterTrg);
                setActiveDirection(inLangId, toLangId);
                // Read after setActiveDirection, so this is the id fillDirectionList chose.
                _tvTrg.setText(getLangName(getSecondLangID(), adapterTrg));

                fillTopics();


                return true;
            }
        });

        popupMenu.show();
    }

    /**
     * The target list is refilled first with the current second language selected, so the menu
     * mirrors it. Languages with no direction from the current first language are greyed. Picking
     * the first language swaps the pair; a missing direction replaces the input with the first
     * language in the connector's output list for the chosen one.
     */
    private void onClickTrg(View v) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), v);
        popupMenu.getMenuInflater().inflate(R.menu.lang_menu, popupMenu.getMenu());


        _helper.fillDirectionList(
                getInputLangsList(0), null, getSecondLangID(), adapterTrg);

        fillLangMenu(popupMenu.getMenu(), adapterTrg);
        colorLangMenu(popupMenu.getMenu(), getFirstLangID(), false);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                int inLangId = getFirstLangID();
                int outLangId = item.getItemId();

                if (inLangId == outLangId) {
                    inLangId = getSecondLangID(); // swap fromLangId and toLangId
                }

                if (!isDirExist(inLangId, outLangId)) {

                    ArrayList<Integer> arrLangs = getConn().getOutputLangs(outLangId);
                    if (arrLangs.size() > 0)
                        inLangId = arrLangs.get(0);

                }


                setActiveDirection(inLangId, outLangId);

                _tvTrg.setText(getLangName(getSecondLangID(), adapterTrg));
                _tvSrc.setText(getLangName(inLangId, adapterSrc));

                fillTopics();


                return true;
            }
        });

        popupMenu.show();
    }


    /**
     * Lazy map from direction id to its prefix; updateDirs clears it.
     */
    HashMap<Integer, String> _mapDirs = null;

    private HashMap<Integer, String> getDirs() {
        if (_mapDirs != null)
            return _mapDirs;

        _mapDirs = new HashMap<Integer, String>();


        ArrayList<Integer> arrDirections = getConn().getDirections();

        for (int i = 0; i < arrDirections.size(); ++i) {
            int id = arrDirections.get(i);
            String pref = Slid.PrefixFromDirId(id);

            _mapDirs.put(id, pref);
        }

        return _mapDirs;
    }


    /**
     * A direction exists when its id, built from the two languages, is among the connector's
     * directions.
     */
    private boolean isDirExist(int iInput, int iOutput) {
        return getDirs().containsKey(Slid.MakeDirId(Slid.FromId(iInput), Slid.FromId(iOutput)));
    }

    /**
     * Collects each direction's source language when the reverse direction also exists, without
     * duplicates, in the connector's order. Example: A to B, B to A and A to C give [A, B]; C has
     * no way back to A. The argument is not read.
     */
    private ArrayList<Integer> getInputLangsList(int iOutput) {

        ArrayList<Integer> tmpArray = new ArrayList<Integer>();

        ArrayList<Integer> arrDirections = getConn().getDirections();

        // only languages available in both directions are offered
        for (int i = 0; i < arrDirections.size(); ++i) {
            int id = arrDirections.get(i);
            if (!getDirs().containsKey(id))
                continue;
            String pref = getDirs().get(id);
            if (getDirs().containsKey(Slid.MakeDirId(Slid.GetTarget(pref), Slid.GetSource(pref))) &&
                    !tmpArray.contains(Slid.GetSource(pref).Id()))
                tmpArray.add(Slid.GetSource(pref).Id());
        }
        return tmpArray;
    }


    /**
     * The tags are Integers set only by setActiveDirection. Before that they are null, and
     * unboxing throws NullPointerException.
     */
    private int getSecondLangID() {
        return (int) _tvTrg.getTag();
    }

    private int getFirstLangID() {
        return (int) _tvSrc.getTag();
    }


    /**
     * Saves the pair, then sets the tags, then has the host apply it with both auto-translate
     * flags off, restoring them in finally. The defaults differ: the language flag reads false
     * when missing, the template flag true.
     */
    private void setActiveDirection(int inLangId, int outLangId) {

        SharedPreferences sp = getSharedPreferences(
                "PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);
        sp.edit().putInt("PREF_IN_LANG", inLangId).commit();
        sp.edit().putInt("PREF_OUT_LANG", outLangId).commit();

        _tvSrc.setTag(inLangId);
        _tvTrg.setTag(outLangId);

        boolean bPrev = sp.getBoolean("PREF_AUTO_TR_LANG_CHANGED", false);
        boolean bPrev2 = sp.getBoolean("PREF_AUTO_TR_TPL_CHANGED", true);
        try {
            sp.edit().putBoolean("PREF_AUTO_TR_LANG_CHANGED", false).commit();
            sp.edit().putBoolean("PREF_AUTO_TR_TPL_CHANGED", false).commit();

            ((PMTProjActivityBase) getActivity()).setActiveDirection(inLangId, outLangId);
        } finally {
            sp.edit().putBoolean("PREF_AUTO_TR_LANG_CHANGED", bPrev).commit();
            sp.edit().putBoolean("PREF_AUTO_TR_TPL_CHANGED", bPrev2).commit();
        }


        // INVISIBLE keeps the mic's layout space when recognition is unavailable.
        _viewMicSrc.setVisibility(PMTProjActivityBase.isEnableRecognize() ? View.VISIBLE : View.INVISIBLE);
        _viewMicTrg.setVisibility(PMTProjActivityBase.isEnableRecognize() ? View.VISIBLE : View.INVISIBLE);

    }


    /**
     * The language's name as written in its own locale.
     */
    private String getLangName(int langId) {
        Slid sl = Slid.FromId(langId);
        return sl.Locale().getDisplayLanguage(sl.Locale());
    }

    /**
     * The short form is the upper-cased prefix, with "ZH" for both Chinese variants. The long form
     * capitalizes the native name in its locale and appends the prefix. Example: a name "español"
     * with prefix "es" gives "Español (ES)".
     */
    private String getLangName(int langId, boolean bIncludePrefix) {
        Slid slid = Slid.FromId(langId);
        String sPrefix = slid.RFCPrefix().toUpperCase();
        if (Slid.TChinese == slid || Slid.Chinese == slid)
            sPrefix = "ZH";

        if (bIncludePrefix) {
            String displayLanguage = slid.Locale().getDisplayLanguage(slid.Locale());
            if (displayLanguage != null && !displayLanguage.isEmpty()) {
                displayLanguage = displayLanguage.substring(0, 1).toUpperCase(slid.Locale()) + displayLanguage.substring(1);
            }

            displayLanguage = String.format("%s (%s)", displayLanguage, sPrefix);
            return displayLanguage;
        }
        return sPrefix;
    }


    /**
     * Item values are strings holding language ids. The short prefix is returned only if the id is
     * in the adapter, otherwise "".
     */
    private String getLangName(int langId, ToolbarSpinnerAdapter adapter) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (Integer.valueOf(adapter.getItem(i).value).intValue() == langId) {
                return getLangName(langId, false);
            }
        }
        return "";
    }

    /**
     * Each item's menu id is the language id, which the menu handlers read back with getItemId.
     */
    private void fillLangMenu(Menu menu, ToolbarSpinnerAdapter adapter) {
        String langName;

        for (int i = 0; i < adapter.getCount(); i++) {
            langName = getLangName(Integer.parseInt(adapter.getItem(i).value), true);
            menu.add(Menu.NONE, Integer.parseInt(adapter.getItem(i).value), 0, langName);
        }
    }

    /**
     * isOutput true means langId is the output side, so each item is tested as input into it. The
     * item equal to langId stays normal, since picking it swaps the pair. Greyed items can still
     * be picked.
     */
    private void colorLangMenu(Menu menu, int langId, boolean isOutput) {


        // languages without a direction to/from langId are greyed out
        for (int i = 0; i < menu.size(); i++) {

            MenuItem item = menu.getItem(i);
            boolean isVisible = isOutput ?
                    isDirExist(item.getItemId(), langId) :
                    isDirExist(langId, item.getItemId());

            if (langId == item.getItemId()) isVisible = true;

            if (!isVisible) {
                SpannableString s = new SpannableString(item.getTitle());
                s.setSpan(new ForegroundColorSpan(Color.GRAY), 0, s.length(), 0);
                item.setTitle(s);
            }
        }
    }


    /**
     * Returns the saved input language, or langId when none is stored.
     */
    private int loadInLangToPref(int langId) {
        SharedPreferences sp = getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);
        langId = sp.getInt("PREF_IN_LANG", langId);
        return langId;
    }

    /**
     * Returns the saved output language; fillDirs passes -1 so that a missing value yields no
     * preferred language.
     */
    private int loadOutLangToPref(int langId) {
        SharedPreferences sp = getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);
        langId = sp.getInt("PREF_OUT_LANG", langId);
        return langId;
    }



    /**
     * PREF_TPL is written by the topic spinner's selection listener.
     */
    private String loadTplPref(String defTpl) {
        SharedPreferences sp = getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);

        return sp.getString("PREF_TPL", defTpl);
    }

    // DIALOG TRANSLATOR END

    protected IPromtConnector createConnector() throws PromtServiceException {
        return ((PMTProjActivityBase) getActivity()).createConnector();
    }


}
