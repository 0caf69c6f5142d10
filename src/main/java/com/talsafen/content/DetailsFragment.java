/*
 * Shows the details of one language pack, picked by index from LanguagePackHelper: its directions
 * content, up to four optional parts (phrasebooks, two OCR parts, dictionaries), their sizes and
 * the buttons that install, update, cancel or delete them. updateData(int) stores the index and
 * runs runnableUpdateUI on a background thread. That thread reads the pack under _updateLock and
 * derives button resources, enable flags and size totals into shared fields. It then posts a
 * UI-thread pass that copies those fields into the views. Checkbox and label clicks write part
 * selections back to the pack, and part button clicks hand a task to LanguagePackHelper and then
 * refresh. onInitUI has to run before updateData, because it binds the views and creates the
 * runnable.
 */
package com.talsafen.content;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.talsafen.content.engine.ILanguagePack;
import com.talsafen.content.engine.LanguagePackHelper;
import com.talsafen.content.engine.LanguagePackInfo;
import com.talsafen.content.services.ContentInstallerService;
import com.talsafen.promtservicelib.PMTUtils;

import java.net.UnknownHostException;

public class DetailsFragment extends BaseFragment
{
    /**
     * Fields from here to actionBtnEnable are written by the background half of runnableUpdateUI
     * and read by its UI half, both while holding _updateLock. They describe the view state of the
     * pack at pos and only mean something once a pass has run.
     */
    boolean actionBtnVisible;
    boolean cboxEnable;
    boolean contBtnVisible;
    boolean infoAllZipSizeVisible;
    boolean labelLittleSpaceVisible;
    /**
     * Each part has a background drawable id and a string id for its button. A background of -1
     * means the pack has no such part, and the UI pass hides that part's whole row because it
     * tests for a value above zero.
     */
    int pbBtnResBgrd;
    int pbBtnResTxt;
    int ocr1BtnResBgrd;
    int ocr1BtnResTxt;
    int ocr2BtnResBgrd;
    int ocr2BtnResTxt;
    int edBtnResBgrd;
    int edBtnResTxt;
    boolean edBtnEnable;
    boolean pbBtnEnable;
    boolean ocr1BtnEnable;
    boolean ocr2BtnEnable;
    int actionBtnResBkd;
    boolean actionBtnEnable;
    /**
     * Index of the pack whose progress panel was last slid in. It is set when animPushUp ends and
     * reset to -1 when the panel slides out, so the slide-out only plays for the pack that slid
     * the panel in.
     */
    private int progressPos = -1;
    /**
     * Index of the pack on display, -1 until updateData(int) sets it. It is also written into
     * every button and checkbox tag, so click handlers know which pack they act on.
     */
    private int pos = -1;
    /**
     * allSize is the pack's unpacked size plus that of installed and selected parts. allZipSize is
     * the directions download size plus that of selected parts. Both use whatever unit the
     * LanguagePackInfo size getters return.
     */
    float allSize;
    float allZipSize;
    /**
     * Created in onInitUI. Each updateData(int) call runs it on a fresh thread, so several runs
     * can be alive at once, and it relies on _updateLock and updatePass to keep them apart.
     */
    private Runnable runnableUpdateUI;

    /**
     * Formatted download size of each part, built off the UI thread and copied into the size
     * labels by the UI pass.
     */
    String labelPbZipSize;
    String labelOcr1ZipSize;
    String labelOcr2ZipSize;
    String labelEdZipSize;
    String labelDtZipSize;

    /**
     * View references are bound once in onInitUI and are null until then.
     */
    private TextView labelStatusInfo;
    private TextView labelPercent;
    private TextView labelLittleSpace;
    private View layoutDetails;
    private TextView labelDirDescr;
    private View layoutDictionaries;
    private TextView labelNamePb;
    private TextView labelDescrPb;
    private CheckBox cboxPb;
    private Button btnPb;
    private TextView labelZipSizePb;
    private View layoutOcr1;
    private TextView labelNameOcr1;
    private TextView labelDescrOcr1;
    private CheckBox cboxOcr1;
    private Button btnOcr1;
    private TextView labelZipSizeOcr1;
    private View layoutOcr2;
    private TextView labelNameOcr2;
    private TextView labelDescrOcr2;
    private CheckBox cboxOcr2;
    private Button btnOcr2;
    private TextView labelZipSizeOcr2;
    private View layoutPhrasebooks;
    private TextView labelNameEd;
    private TextView labelDescrEd;
    private CheckBox cboxEd;
    private Button btnEd;
    private TextView labelZipSizeEd;
    private View layoutDirections;
    private TextView labelNameDt;
    private TextView labelDescrDt;
    private CheckBox cboxDt;
    private TextView labelZipSizeDt;
    private Button btnAction;
    private TextView infoAllZipSize;
    private TextView infoAllSize;
    private TextView labelAllZipSize;
    private TextView labelAllSize;
    private ScrollView scroll;
    private View layoutProgress;
    private ProgressBar progress;
    private ProgressBar pbUpdate;

    /**
     * push_up slides the progress panel in and push_down slides it out. Their listeners keep
     * progressPos and the panel's visibility in step with the animations.
     */
    private Animation animPushUp;
    private Animation animPushDown;

    /**
     * Held while the background half derives state and while the UI half applies it, so neither
     * sees the other's half-written fields.
     */
    private Object _updateLock = new Object();
    /**
     * Counts background passes, and each pass keeps its own number. Example: passes 5 and 6 both
     * post, and pass 5's UI half sees updatePass 6 and returns without touching the views.
     */
    private int updatePass;

    /**
     * The three top-level looks visibleState can apply: spinner while loading, nothing while
     * offline, or the details layout.
     */
    enum ELayoutState
    {
        Search,
        NoInternet,
        Details
    }

    /**
     * Shared by the part checkboxes and their name labels.
     */
    View.OnClickListener clickedListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // A click on a name label has to toggle its checkbox by hand. A click on the checkbox
            // itself has already toggled it, so only label ids are tested here.
            if (v.getId() == R.id.labelCboxPb)
                cboxPb.setChecked(!cboxPb.isChecked());
            else if (v.getId() == R.id.labelCboxEd)
                cboxEd.setChecked(!cboxEd.isChecked());
            else if (v.getId() == R.id.labelCboxOcr1)
                cboxOcr1.setChecked(!cboxOcr1.isChecked());
            if (v.getId() == R.id.labelCboxOcr2)
                cboxOcr2.setChecked(!cboxOcr2.isChecked());

            // The selection is stored on the pack, and the next UI pass reads it back from there.
            LanguagePackInfo langInfo = LanguagePackHelper.getLanguagePack(pos);
            if (langInfo != null)
            {
                // A label click can toggle a disabled checkbox, so a disabled box is stored as not
                // selected whatever its checked state is.
                langInfo.setSelectedPhrasebooks((cboxPb.isEnabled() ? cboxPb.isChecked() : false));
                langInfo.setSelectedDictionary((cboxEd.isEnabled() ? cboxEd.isChecked() : false));
                langInfo.setSelectedOcr1((cboxOcr1.isEnabled() ? cboxOcr1.isChecked() : false));
                langInfo.setSelectedOcr2((cboxOcr2.isEnabled() ? cboxOcr2.isChecked() : false));
            }
            // Runs only after the pack's selection has been written, so whatever it refreshes sees
            // the new choice.
            updateAllData();

        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // Inflated without attaching; the container only supplies layout parameters, and the
        // fragment framework adds the returned view.
        return inflater.inflate(R.layout.details_fragment, container, false);
    }

    /**
     * Binds views and listeners, loads the progress animations, shows the spinner and builds
     * runnableUpdateUI. Until this has run, runnableUpdateUI is null, so a thread started by
     * updateData(int) has no target and does nothing.
     */
    protected void onInitUI(final Bundle savedInstanceState)
    {
        super.onInitUI(savedInstanceState);
        View root = this.getView();
        if (root != null)
        {
            scroll = (ScrollView) root.findViewById(R.id.scrollRoot);
            pbUpdate = (ProgressBar) root.findViewById(R.id.pbUpdate);
            layoutDetails = root.findViewById(R.id.layoutDetails);
            labelDirDescr = (TextView) root.findViewById(R.id.labelDirDescr);
            // Download Directions Content
            layoutDirections = root.findViewById(R.id.layoutDt);
            // The directions row is always shown. Only its checkbox and size label are hidden
            // later, in button mode.
            layoutDirections.setVisibility(View.VISIBLE);
            cboxDt = (CheckBox) root.findViewById(R.id.cboxDt);
            labelNameDt = (TextView) root.findViewById(R.id.labelCboxDt);
            labelDescrDt = (TextView) root.findViewById(R.id.labelDetailsDt);
            labelZipSizeDt = (TextView) root.findViewById(R.id.infoDt);
            // Download Phrasebooks Content
            layoutPhrasebooks = root.findViewById(R.id.layoutPb);
            btnPb = (Button) root.findViewById(R.id.btnPb);
            // Part buttons act on the index in their tag, which the UI pass sets, not on pos
            // directly.
            btnPb.setOnClickListener(new ClickContentButton());
            labelZipSizePb = (TextView) root.findViewById(R.id.infoPb);
            labelNamePb = (TextView) root.findViewById(R.id.labelCboxPb);
            // Tapping the part name toggles its checkbox through clickedListener.
            labelNamePb.setOnClickListener(clickedListener);
            labelDescrPb = (TextView) root.findViewById(R.id.labelDetailsPb);
            cboxPb = (CheckBox) root.findViewById(R.id.cboxPb);
            cboxPb.setOnClickListener(clickedListener);
            // Download OCR1 Content
            layoutOcr1 = root.findViewById(R.id.layoutOcr1);
            btnOcr1 = (Button) root.findViewById(R.id.btnOcr1);
            btnOcr1.setOnClickListener(new ClickContentButton());
            labelZipSizeOcr1 = (TextView) root.findViewById(R.id.infoOcr1);
            labelNameOcr1 = (TextView) root.findViewById(R.id.labelCboxOcr1);
            labelNameOcr1.setOnClickListener(clickedListener);
            labelDescrOcr1 = (TextView) root.findViewById(R.id.labelDetailsOcr1);
            cboxOcr1 = (CheckBox) root.findViewById(R.id.cboxOcr1);
            cboxOcr1.setOnClickListener(clickedListener);
            // Download OCR2 Content
            layoutOcr2 = root.findViewById(R.id.layoutOcr2);
            btnOcr2 = (Button) root.findViewById(R.id.btnOcr2);
            btnOcr2.setOnClickListener(new ClickContentButton());
            labelZipSizeOcr2 = (TextView) root.findViewById(R.id.infoOcr2);
            labelNameOcr2 = (TextView) root.findViewById(R.id.labelCboxOcr2);
            labelNameOcr2.setOnClickListener(clickedListener);
            labelDescrOcr2 = (TextView) root.findViewById(R.id.labelDetailsOcr2);
            cboxOcr2 = (CheckBox) root.findViewById(R.id.cboxOcr2);
            cboxOcr2.setOnClickListener(clickedListener);
            // Download Dictionaries Content
            layoutDictionaries = root.findViewById(R.id.layoutEd);
            btnEd = (Button) root.findViewById(R.id.btnEd);
            btnEd.setOnClickListener(new ClickContentButton());
            labelZipSizeEd = (TextView) root.findViewById(R.id.infoEd);
            labelNameEd = (TextView) root.findViewById(R.id.labelCboxEd);
            labelNameEd.setOnClickListener(clickedListener);
            labelDescrEd = (TextView) root.findViewById(R.id.labelDetailsEd);
            cboxEd = (CheckBox) root.findViewById(R.id.cboxEd);
            cboxEd.setOnClickListener(clickedListener);

            infoAllZipSize = (TextView) root.findViewById(R.id.infoAllZipSize);
            labelAllZipSize = (TextView) root.findViewById(R.id.labelAllZipSize);
            infoAllSize = (TextView) root.findViewById(R.id.infoAllSize);
            labelAllSize = (TextView) root.findViewById(R.id.labelAllSize);
            labelLittleSpace = (TextView) root.findViewById(R.id.labelLittleSpace);
            // Stays hidden until a background pass finds less free space than allSize.
            labelLittleSpace.setVisibility(View.GONE);
            btnAction = (Button) root.findViewById(R.id.btnAction);
            btnAction.setOnClickListener(new ClickActionButton());

            layoutProgress = (View) root.findViewById(R.id.layoutProgress);
            progress = (ProgressBar) root.findViewById(R.id.progress);
            labelPercent = (TextView) root.findViewById(R.id.labelPercent);
            labelStatusInfo = (TextView) root.findViewById(R.id.labelStatusInfo);

            // The slide-in ends by recording progressPos, which later lets the UI pass slide the
            // panel out for the same pack.
            animPushUp = AnimationUtils.loadAnimation(getActivity(), R.anim.push_up);
            animPushUp.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    progressPos = pos;
                }
            });
            animPushDown = AnimationUtils.loadAnimation(getActivity(), R.anim.push_down);
            animPushDown.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                    // Skips the slide-out if the panel is no longer visible, for example after the
                    // low-space path has set it to GONE.
                    if (layoutProgress.getVisibility() != View.VISIBLE)
                        animation.cancel();
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    // INVISIBLE keeps the panel's space in the layout, unlike GONE.
                    layoutProgress.setVisibility(View.INVISIBLE);
                }
            });
            // Starts in the spinner look. The first UI pass that gets a pack switches to Details
            // with a fade-in.
            visibleState(ELayoutState.Search);
            // Only needed while LanguagePackHelper reports an action in progress; otherwise there
            // is no progress to ask for.
            if (LanguagePackHelper.isHelperStateRunAction())
            {
                // Отсылаем запрос на текущий прогресс
                getActivity().sendBroadcast(new Intent(ContentInstallerService.ACTION_GET_PROGRESS));
            }
        }
        // The background half reads the pack and derives state; the posted UI half applies it to
        // the views.
        runnableUpdateUI = new Runnable()
        {
            public void run()
            {
                final int curPos;
                final int pass;
                final LanguagePackInfo langInfo;
                // The whole derivation runs under the lock, so threads started by quick updateData
                // calls derive one at a time, and the UI half never reads fields mid-write.
                synchronized (_updateLock)
                {
                // pos is copied once, so the derivation and the staleness check later use the same
                // index even if updateData changes pos in the meantime.
                curPos = pos;
                langInfo = LanguagePackHelper.getLanguagePack(curPos);
                // No pack at this index: nothing is derived, nothing is posted and updatePass is
                // unchanged. The views keep their previous look, which is the spinner on first
                // load.
                if (langInfo == null)
                    return;
                // Incremented and read in one step under the lock. This number is what the UI half
                // compares against.
                pass = ++updatePass;
                try
                {
                    // Directions download size. An internal pack has nothing to download, so it
                    // counts as zero both in its label and in allZipSize.
                    float dtFilesSize = langInfo.getZipFilesSize();
                    if (langInfo.isInternal())
                        dtFilesSize = 0;
                    float pbFilesSize = langInfo.getPbFilesSize();
                    float pbZipFilesSize = langInfo.getPbZipFilesSize();
                    float ocr1FilesSize = langInfo.getOcr1FilesSize();
                    float ocr1ZipFilesSize = langInfo.getOcr1ZipFilesSize();
                    float ocr2FilesSize = langInfo.getOcr2FilesSize();
                    float ocr2ZipFilesSize = langInfo.getOcr2ZipFilesSize();
                    float edFilesSize = langInfo.getEdFilesSize();
                    float edZipFilesSize = langInfo.getEdZipFilesSize();

                    // Sizes above zero but below one use details_item_size2. For example, 0.4
                    // truncates to 0 and takes size2, while 3.7 truncates to 3 and takes
                    // details_item_size. Exactly 0 also keeps details_item_size.
                    int resLabel = R.string.details_item_size;
                    if (dtFilesSize > 0.0f && (int) dtFilesSize == 0)
                        resLabel = R.string.details_item_size2;
                    labelDtZipSize = String.format(getString(resLabel), dtFilesSize);
                    resLabel = R.string.details_item_size;
                    if (pbZipFilesSize > 0.0f && (int) pbZipFilesSize == 0)
                        resLabel = R.string.details_item_size2;
                    labelPbZipSize = String.format(getString(resLabel), pbZipFilesSize);
                    resLabel = R.string.details_item_size;
                    if (ocr1ZipFilesSize > 0.0f && (int) ocr1ZipFilesSize == 0)
                        resLabel = R.string.details_item_size2;
                    labelOcr1ZipSize = String.format(getString(resLabel), ocr1ZipFilesSize);
                    resLabel = R.string.details_item_size;
                    if (ocr2ZipFilesSize > 0.0f && (int) ocr2ZipFilesSize == 0)
                        resLabel = R.string.details_item_size2;
                    labelOcr2ZipSize = String.format(getString(resLabel), ocr2ZipFilesSize);
                    resLabel = R.string.details_item_size;
                    if (edZipFilesSize > 0.0f && (int) edZipFilesSize == 0)
                        resLabel = R.string.details_item_size2;
                    labelEdZipSize = String.format(getString(resLabel), edZipFilesSize);

                    // allSize starts with the pack's own unpacked size. Installed parts add theirs
                    // in the switches below, and selected parts add theirs later.
                    allSize = langInfo.getFilesSize();
                    // Defaults before the state switches: action button shown, checkboxes
                    // disabled, download total shown, and checkbox mode (contBtnVisible false).
                    actionBtnVisible = true;
                    cboxEnable = false;
                    infoAllZipSizeVisible = true;
                    contBtnVisible = false;
                    // Each part defaults to an enabled install button, which the switch changes
                    // according to the part's own state.
                    pbBtnEnable = true;
                    pbBtnResBgrd = R.drawable.btn_ext_install;
                    pbBtnResTxt = R.string.button_action_install;
                    switch (langInfo.getPhrasebookState())
                    {
                        // None: the pack has no such part, marked by -1 so the UI pass hides its
                        // row.
                        case None:
                            pbBtnResBgrd = -1;
                            break;
                        case Installed:
                            // Only an installed part adds its unpacked size here.
                            allSize = allSize + pbFilesSize;
                            pbBtnResBgrd = R.drawable.btn_ext_delete;
                            pbBtnResTxt = R.string.button_action_delete;
                            break;
                        case HasUpdates:
                            pbBtnResBgrd = R.drawable.btn_ext_update;
                            pbBtnResTxt = R.string.button_action_update;
                            break;
                        // A part being fetched shows an enabled cancel button. This cancel text is
                        // what the helper-running check and the progress panel test for.
                        case Downloading:
                        case Updating:
                            pbBtnEnable = true;
                            pbBtnResBgrd = R.drawable.btn_ext_cancel;
                            pbBtnResTxt = R.string.button_action_cancel;
                            break;
                        // The canceling and uninstalling cases keep the install background and
                        // only change the text, with the button disabled.
                        case CancelingUpdate:
                        case CancelingInstall:
                            pbBtnEnable = false;
                            pbBtnResTxt = R.string.button_action_canceling;
                            break;
                        case Uninstalling:
                            pbBtnEnable = false;
                            pbBtnResTxt = R.string.button_action_uninstalling;
                            break;
                    }
                    // Same mapping as for phrasebooks, applied to the first OCR part.
                    ocr1BtnEnable = true;
                    ocr1BtnResBgrd = R.drawable.btn_ext_install;
                    ocr1BtnResTxt = R.string.button_action_install;
                    switch (langInfo.getOcr1State())
                    {
                        case None:
                            ocr1BtnResBgrd = -1;
                            break;
                        case Installed:
                            allSize = allSize + ocr1FilesSize;
                            ocr1BtnResBgrd = R.drawable.btn_ext_delete;
                            ocr1BtnResTxt = R.string.button_action_delete;
                            break;
                        case HasUpdates:
                            ocr1BtnResBgrd = R.drawable.btn_ext_update;
                            ocr1BtnResTxt = R.string.button_action_update;
                            break;
                        case Downloading:
                        case Updating:
                            ocr1BtnEnable = true;
                            ocr1BtnResBgrd = R.drawable.btn_ext_cancel;
                            ocr1BtnResTxt = R.string.button_action_cancel;
                            break;
                        case CancelingUpdate:
                        case CancelingInstall:
                            ocr1BtnEnable = false;
                            ocr1BtnResTxt = R.string.button_action_canceling;
                            break;
                        case Uninstalling:
                            ocr1BtnEnable = false;
                            ocr1BtnResTxt = R.string.button_action_uninstalling;
                            break;
                    }
                    // Same mapping again, for the second OCR part.
                    ocr2BtnEnable = true;
                    ocr2BtnResBgrd = R.drawable.btn_ext_install;
                    ocr2BtnResTxt = R.string.button_action_install;
                    switch (langInfo.getOcr2State())
                    {
                        case None:
                            ocr2BtnResBgrd = -1;
                            break;
                        case Installed:
                            allSize = allSize + ocr2FilesSize;
                            ocr2BtnResBgrd = R.drawable.btn_ext_delete;
                            ocr2BtnResTxt = R.string.button_action_delete;
                            break;
                        case HasUpdates:
                            ocr2BtnResBgrd = R.drawable.btn_ext_update;
                            ocr2BtnResTxt = R.string.button_action_update;
                            break;
                        case Downloading:
                        case Updating:
                            ocr2BtnEnable = true;
                            ocr2BtnResBgrd = R.drawable.btn_ext_cancel;
                            ocr2BtnResTxt = R.string.button_action_cancel;
                            break;
                        case CancelingUpdate:
                        case CancelingInstall:
                            ocr2BtnEnable = false;
                            ocr2BtnResTxt = R.string.button_action_canceling;
                            break;
                        case Uninstalling:
                            ocr2BtnEnable = false;
                            ocr2BtnResTxt = R.string.button_action_uninstalling;
                            break;
                    }
                    // Same mapping again, for the dictionary part.
                    edBtnEnable = true;
                    edBtnResBgrd = R.drawable.btn_ext_install;
                    edBtnResTxt = R.string.button_action_install;
                    switch (langInfo.getDictionaryState())
                    {
                        case None:
                            edBtnResBgrd = -1;
                            break;
                        case Installed:
                            allSize = allSize + edFilesSize;
                            edBtnResBgrd = R.drawable.btn_ext_delete;
                            edBtnResTxt = R.string.button_action_delete;
                            break;
                        case HasUpdates:
                            edBtnResBgrd = R.drawable.btn_ext_update;
                            edBtnResTxt = R.string.button_action_update;
                            break;
                        case Downloading:
                        case Updating:
                            edBtnEnable = true;
                            edBtnResBgrd = R.drawable.btn_ext_cancel;
                            edBtnResTxt = R.string.button_action_cancel;
                            break;
                        case CancelingUpdate:
                        case CancelingInstall:
                            edBtnEnable = false;
                            edBtnResTxt = R.string.button_action_canceling;
                            break;
                        case Uninstalling:
                            edBtnEnable = false;
                            edBtnResTxt = R.string.button_action_uninstalling;
                            break;
                    }
                    // Overall action defaults: install look, enabled only while LanguagePackHelper
                    // is not already running an action.
                    labelLittleSpaceVisible = false;
                    actionBtnResBkd = R.drawable.btn_install;
                    actionBtnEnable = !LanguagePackHelper.isHelperStateRunAction();
                    switch (langInfo.getState())
                    {
                        // Checkboxes are enabled only in this state, so parts can be picked only
                        // for a pack that is not installed.
                        case NotInstalled:
                            cboxEnable = true;
                            break;
                        // Installed, HasUpdates, Updating and Internal switch to button mode
                        // (contBtnVisible), where each part has its own button instead of a
                        // checkbox.
                        case Installed:
                            contBtnVisible = true;
                            actionBtnResBkd = R.drawable.btn_delete;
                            infoAllZipSizeVisible = false;
                            break;
                        // HasUpdates hides the overall action button but keeps the part buttons.
                        case HasUpdates:
                            actionBtnVisible = false;
                            contBtnVisible = true;
                            infoAllZipSizeVisible = false;
                            break;
                        // Updating disables the phrasebook and dictionary buttons, then falls
                        // through to Downloading for the enabled cancel look. The OCR buttons keep
                        // what their own switches set.
                        case Updating:
                            contBtnVisible = true;
                            pbBtnEnable = false;
                            edBtnEnable = false;
                        case Downloading:
                            actionBtnResBkd = R.drawable.btn_cancel;
                            actionBtnEnable = true;
                            break;
                        // Uninstalling takes the delete look and hides the download total, then
                        // falls through to the disabled cases.
                        case Uninstalling:
                            actionBtnResBkd = R.drawable.btn_delete;
                            infoAllZipSizeVisible = false;
                        case CancelingUpdate:
                        case CancelingInstall:
                        case Purchasing:
                            actionBtnEnable = false;
                            break;
                        // Internal: button mode with no action button and no download total.
                        case Internal:
                            contBtnVisible = true;
                            actionBtnVisible = false;
                            infoAllZipSizeVisible = false;
                            break;
                        // NotPurchased stays in checkbox mode, with the checkboxes still disabled,
                        // and shows a purchase button.
                        case NotPurchased:
                            actionBtnResBkd = R.drawable.btn_purchase;
                            break;
                    }
                    // While the helper runs an action in button mode, only a part button that
                    // shows cancel stays enabled. Example: during Updating with phrasebooks
                    // Downloading, the phrasebook button is enabled again as cancel, although the
                    // Updating case disabled it.
                    if (LanguagePackHelper.isHelperStateRunAction() && contBtnVisible)
                    {
                        pbBtnEnable = pbBtnResTxt == R.string.button_action_cancel;
                        edBtnEnable = edBtnResTxt == R.string.button_action_cancel;
                        ocr1BtnEnable = ocr1BtnResTxt == R.string.button_action_cancel;
                        ocr2BtnEnable = ocr2BtnResTxt == R.string.button_action_cancel;
                    }
                    // The download total starts from directions. In checkbox mode each selected
                    // part adds both its unpacked and its download size. In button mode selections
                    // are ignored, and allZipSize stays at the directions size.
                    allZipSize = dtFilesSize;
                    if (!contBtnVisible)
                    {
                        if (langInfo.isSelectedPhrasebooks())
                        {
                            allSize = allSize + pbFilesSize;
                            allZipSize = allZipSize + pbZipFilesSize;
                        }
                        if (langInfo.isSelectedDictionary())
                        {
                            allSize = allSize + edFilesSize;
                            allZipSize = allZipSize + edZipFilesSize;
                        }
                        if (langInfo.isSelectedOcr1())
                        {
                            allSize = allSize + ocr1FilesSize;
                            allZipSize = allZipSize + ocr1ZipFilesSize;
                        }
                        if (langInfo.isSelectedOcr2())
                        {
                            allSize = allSize + ocr2FilesSize;
                            allZipSize = allZipSize + ocr2ZipFilesSize;
                        }
                    }
                    // Проверка на наличие места
                    if (langInfo.getState() != ILanguagePack.EContentState.Internal && getFreeSpaceMb() < allSize)
                        labelLittleSpaceVisible = true;
                }
                catch (Exception e)
                {
                    // An exception is only logged. The UI half is still posted afterwards, with
                    // the fields as far as they were set.
                    Log.d("runnableUpdateUI", e.toString());
                }
                }
                // Posted after the lock is released. The UI half takes the lock again, so it waits
                // while another background pass is deriving.
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        synchronized (_updateLock)
                        {
                        // Drops a stale pass: either a newer pass has started, or updateData moved
                        // to another pack after this pass read pos.
                        if (pass != updatePass || curPos != pos)
                            return;
                        visibleState(ELayoutState.Details);
                        labelDirDescr.setText(langInfo.getDescription());

                        // The directions checkbox and size only matter in checkbox mode. INVISIBLE
                        // keeps the row laid out in button mode.
                        cboxDt.setVisibility((contBtnVisible ? View.INVISIBLE : View.VISIBLE));
                        labelZipSizeDt.setVisibility((contBtnVisible ? View.INVISIBLE : View.VISIBLE));
                        labelNameDt.setText(langInfo.getDirName());
                        labelDescrDt.setText(langInfo.getDirDescr());
                        labelZipSizeDt.setText(labelDtZipSize);
                        // Checkbox states are reloaded from the pack, which is where
                        // clickedListener saved them.
                        cboxPb.setChecked(langInfo.isSelectedPhrasebooks());
                        cboxPb.setTag(pos);
                        labelZipSizePb.setText(labelPbZipSize);
                        cboxEd.setChecked(langInfo.isSelectedDictionary());
                        cboxEd.setTag(pos);
                        labelZipSizeEd.setText(labelEdZipSize);
                        cboxOcr1.setChecked(langInfo.isSelectedOcr1());
                        cboxOcr1.setTag(pos);
                        labelZipSizeOcr1.setText(labelOcr1ZipSize);
                        cboxOcr2.setChecked(langInfo.isSelectedOcr2());
                        cboxOcr2.setTag(pos);
                        labelZipSizeOcr2.setText(labelOcr2ZipSize);

                        // Not enough space: all four part buttons are disabled, the action button
                        // stays enabled only for a NotPurchased pack, and the progress panel is
                        // removed.
                        if (labelLittleSpaceVisible)
                        {
                            pbBtnEnable = false;
                            edBtnEnable = false;
                            ocr1BtnEnable = false;
                            ocr2BtnEnable = false;
                            actionBtnEnable = langInfo.getState() == ILanguagePack.EContentState.NotPurchased;
                            // The shortfall shown is allSize minus free space plus 10; for
                            // example, allSize 120 with 100 free shows 30.
                            labelLittleSpace
                                    .setText(String.format(getString(R.string.details_label_little_space), allSize
                                            - getFreeSpaceMb() + 10.0f));

                            layoutProgress.setVisibility(View.GONE);
                        }
                        labelLittleSpace.setVisibility((labelLittleSpaceVisible ? View.VISIBLE : View.GONE));

                        // A positive background id means the pack has this part; the -1 from the
                        // None case hides the row.
                        if (pbBtnResBgrd > 0)
                        {
                            // Checkbox enablement is only set in checkbox mode; in button mode the
                            // box is hidden anyway.
                            if (!contBtnVisible)
                                cboxPb.setEnabled(cboxEnable);
                            cboxPb.setVisibility((contBtnVisible ? View.INVISIBLE : View.VISIBLE));
                            btnPb.setTag(pos);
                            btnPb.setBackgroundResource(pbBtnResBgrd);
                            btnPb.setText(getString(pbBtnResTxt));
                            btnPb.setEnabled(pbBtnEnable);
                            // Button mode shows the part button and hides the checkbox and size
                            // with INVISIBLE. Checkbox mode removes the button with GONE.
                            btnPb.setVisibility((contBtnVisible ? View.VISIBLE : View.GONE));
                            labelZipSizePb.setVisibility((contBtnVisible ? View.INVISIBLE : View.VISIBLE));
                            labelNamePb.setText(langInfo.getPbName());
                            labelDescrPb.setText(langInfo.getPbDescr());
                            layoutPhrasebooks.setVisibility(View.VISIBLE);
                            // The name turns red when the pack reports new content for this part,
                            // and black otherwise.
                            labelNamePb.setTextColor(langInfo.hasNewPhrasebook() ? Color.RED : Color.BLACK);
                        }
                        else
                            layoutPhrasebooks.setVisibility(View.GONE);

                        // Same row rules as for phrasebooks, for the first OCR part.
                        if (ocr1BtnResBgrd > 0)
                        {
                            if (!contBtnVisible)
                                cboxOcr1.setEnabled(cboxEnable);
                            cboxOcr1.setVisibility((contBtnVisible ? View.INVISIBLE : View.VISIBLE));
                            btnOcr1.setTag(pos);
                            btnOcr1.setBackgroundResource(ocr1BtnResBgrd);
                            btnOcr1.setText(getString(ocr1BtnResTxt));
                            btnOcr1.setEnabled(ocr1BtnEnable);
                            btnOcr1.setVisibility((contBtnVisible ? View.VISIBLE : View.GONE));
                            labelZipSizeOcr1.setVisibility((contBtnVisible ? View.INVISIBLE : View.VISIBLE));
                            labelNameOcr1.setText(langInfo.getOcr1Name());
                            labelDescrOcr1.setText(langInfo.getOcr1Descr());
                            layoutOcr1.setVisibility(View.VISIBLE);
                            labelNameOcr1.setTextColor(langInfo.hasNewOcr1() ? Color.RED : Color.BLACK);
                        }
                        else
                            layoutOcr1.setVisibility(View.GONE);

                        // Same row rules, for the second OCR part.
                        if (ocr2BtnResBgrd > 0)
                        {
                            if (!contBtnVisible)
                                cboxOcr2.setEnabled(cboxEnable);
                            cboxOcr2.setVisibility((contBtnVisible ? View.INVISIBLE : View.VISIBLE));
                            btnOcr2.setTag(pos);
                            btnOcr2.setBackgroundResource(ocr2BtnResBgrd);
                            btnOcr2.setText(getString(ocr2BtnResTxt));
                            btnOcr2.setEnabled(ocr2BtnEnable);
                            btnOcr2.setVisibility((contBtnVisible ? View.VISIBLE : View.GONE));
                            labelZipSizeOcr2.setVisibility((contBtnVisible ? View.INVISIBLE : View.VISIBLE));
                            labelNameOcr2.setText(langInfo.getOcr2Name());
                            labelDescrOcr2.setText(langInfo.getOcr2Descr());
                            layoutOcr2.setVisibility(View.VISIBLE);
                            labelNameOcr2.setTextColor(langInfo.hasNewOcr2() ? Color.RED : Color.BLACK);
                        }
                        else
                            layoutOcr2.setVisibility(View.GONE);

                        // Same row rules, for the dictionary part.
                        if (edBtnResBgrd > 0)
                        {
                            if (!contBtnVisible)
                                cboxEd.setEnabled(cboxEnable);
                            cboxEd.setVisibility((contBtnVisible ? View.INVISIBLE : View.VISIBLE));
                            btnEd.setTag(pos);
                            btnEd.setBackgroundResource(edBtnResBgrd);
                            btnEd.setText(getString(edBtnResTxt));
                            btnEd.setEnabled(edBtnEnable);
                            btnEd.setVisibility((contBtnVisible ? View.VISIBLE : View.GONE));
                            labelZipSizeEd.setVisibility((contBtnVisible ? View.INVISIBLE : View.VISIBLE));
                            labelNameEd.setText(langInfo.getEdName());
                            labelDescrEd.setText(langInfo.getEdDescr());
                            layoutDictionaries.setVisibility(View.VISIBLE);
                            labelNameEd.setTextColor(langInfo.hasNewDictionary() ? Color.RED : Color.BLACK);
                        }
                        else
                            layoutDictionaries.setVisibility(View.GONE);

                        // The download total appears only in states that leave
                        // infoAllZipSizeVisible true, and the size label switches its text to
                        // match.
                        labelAllZipSize.setVisibility((infoAllZipSizeVisible ? View.VISIBLE : View.GONE));
                        infoAllZipSize.setVisibility((infoAllZipSizeVisible ? View.VISIBLE : View.GONE));
                        // Both totals always use details_item_size2, unlike the per-part labels,
                        // which pick the format by value.
                        infoAllZipSize.setText(String.format(getString(R.string.details_item_size2), allZipSize));
                        labelAllSize
                                .setText((infoAllZipSizeVisible ? R.string.details_label_size1
                                        : R.string.details_label_size2));
                        infoAllSize.setText(String.format(getString(R.string.details_item_size2), allSize));
                        btnAction.setTag(pos);
                        btnAction.setBackgroundResource(actionBtnResBkd);
                        // The text comes from the pack's own state title, while the background and
                        // enabled state come from the switch in the background half.
                        btnAction.setText(langInfo.getTitleState(getActivity()));
                        btnAction.setEnabled(actionBtnEnable);
                        btnAction.setVisibility((actionBtnVisible ? View.VISIBLE : View.GONE));

                        // Any cancel look means something is downloading or updating, so the
                        // progress panel slides in, once, if it is not already visible.
                        if (actionBtnResBkd == R.drawable.btn_cancel || pbBtnResTxt == R.string.button_action_cancel
                                || edBtnResTxt == R.string.button_action_cancel
                                || ocr1BtnResTxt == R.string.button_action_cancel
                                || ocr2BtnResTxt == R.string.button_action_cancel)
                        {
                            if (layoutProgress.getVisibility() != View.VISIBLE)
                            {
                                // Scrolls to the bottom so the panel is in view as it slides up.
                                // The status label shows the refreshing text until updateProgress
                                // sets its own.
                                scroll.fullScroll(ScrollView.FOCUS_DOWN);
                                labelStatusInfo.setText(R.string.pull_to_refresh_refreshing_label);
                                layoutProgress.startAnimation(animPushUp);
                                layoutProgress.setVisibility(View.VISIBLE);
                            }
                        }
                        else if (progressPos == pos)
                        {
                            // Nothing to cancel, and this pack slid the panel in: reset
                            // progressPos and slide the panel out. animPushDown's end listener
                            // then makes it INVISIBLE.
                            if (layoutProgress.getVisibility() == View.VISIBLE)
                            {
                                progressPos = -1;
                                scroll.fullScroll(ScrollView.FOCUS_DOWN);
                                layoutProgress.startAnimation(animPushDown);
                            }
                        }
                        else if (layoutProgress.getVisibility() == View.VISIBLE)
                            layoutProgress.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }
        };
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // The background colour depends on orientation on tablets, so it is recomputed after a
        // configuration change.
        updateBackgroundColor();
    }

    @Override
    public void updateData()
    {
        // Refreshes the base fragment first, then re-derives the pack at the current index.
        super.updateData();
        updateData(pos);
    }

    public void drawTitle()
    {
        // Обновляем заголовок
        LanguagePackInfo langInfo = LanguagePackHelper.getLanguagePack(pos);
        // Sets the title only when the helper returns a pack for pos; otherwise the current title
        // stays.
        if (langInfo != null)
            super.setTitle(langInfo.getTitle());
    }

    /**
     * Stores the index and starts a new low-priority thread for each call. Calls in quick
     * succession run their refreshes one at a time, and the UI shows only the latest pass for the
     * current index.
     */
    public void updateData(final int pos)
    {
        // Runs on the calling thread and touches the view directly, unlike the derivation started
        // below.
        updateBackgroundColor();
        // Stored before the thread starts, so the runnable reads the new index.
        this.pos = pos;
        Thread select = new Thread(runnableUpdateUI);
        // Minimum priority keeps the derivation from competing with the UI thread for CPU.
        select.setPriority(Thread.MIN_PRIORITY);
        select.start();
    }

    /**
     * Tablets in landscape get the item_purchase_selected colour, and every other case gets 0,
     * which is fully transparent. Any exception, such as getView() returning null before the view
     * exists, is swallowed.
     */
    public void updateBackgroundColor()
    {
        try
        {
            int color = 0;
            if (PMTUtils.isTablet(getActivity()))
            {
                if (!PMTUtils.isPortrait(getActivity()))
                    color = getResources().getColor(R.color.item_purchase_selected);
            }
            this.getView().setBackgroundColor(color);
        }
        catch (Exception e)
        {
        }
    }

    private void visibleState(ELayoutState state)
    {
        // Switches between the spinner look, the offline look and the details layout.
        switch (state)
        {
            case Search:
                layoutDetails.setVisibility(View.GONE);
                pbUpdate.setVisibility(View.VISIBLE);
                pbUpdate.setIndeterminate(true);
                break;
            case NoInternet:
                layoutDetails.setVisibility(View.GONE);
                pbUpdate.setVisibility(View.INVISIBLE);
                pbUpdate.setIndeterminate(false);
                break;
            case Details:
                layoutDetails.setVisibility(View.VISIBLE);
                // Fades in only on the switch away from a visible spinner. Later refreshes find
                // the spinner already GONE and do not animate again.
                if (pbUpdate.getVisibility() == View.VISIBLE)
                {
                    Animation anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
                    layoutDetails.startAnimation(anim);
                }
                pbUpdate.setVisibility(View.GONE);
                pbUpdate.setIndeterminate(false);
                break;
        }
    }

    public void updateProgress(int contentPos, int percent, String info)
    {
        // Only progress for the pack on display is shown; other indexes are ignored. It touches
        // views directly, so it has to be called on the UI thread.
        if (contentPos == pos)
        {
            // A percent of zero or more gives a determinate bar and a figure, for example 42 shows
            // "42 %". A negative percent switches to an indeterminate bar and hides the figure.
            if (percent >= 0)
            {
                progress.setIndeterminate(false);
                progress.setProgress(percent);
                labelPercent.setVisibility(View.VISIBLE);
                labelPercent.setText(String.valueOf(percent).concat(" %"));
            }
            else
            {
                progress.setIndeterminate(true);
                labelPercent.setVisibility(View.INVISIBLE);
            }
            labelStatusInfo.setText(info);
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // Content Button
    public class ClickContentButton implements View.OnClickListener
    {
        public void onClick(View v)
        {
            // Acts on the index stored in the button's tag rather than on pos, and does nothing
            // when that index is -1.
            int contentPos = objToInt(v.getTag());
            if (contentPos != -1)
            {
                // Maps the clicked button to its part.
                ILanguagePack.ETask task = null;
                if (v.getId() == R.id.btnPb)
                    task = ILanguagePack.ETask.Phrasebooks;
                else if (v.getId() == R.id.btnEd)
                    task = ILanguagePack.ETask.Dictionaries;
                else if (v.getId() == R.id.btnOcr1)
                    task = ILanguagePack.ETask.Ocr1;
                else if (v.getId() == R.id.btnOcr2)
                    task = ILanguagePack.ETask.Ocr2;
                try
                {
                    // A true result from startAction triggers a refresh so the buttons show the
                    // new state; false leaves the view as it is.
                    if (LanguagePackHelper.startAction(getActivity(), contentPos, task))
                        updateData();
                }
                catch (UnknownHostException e)
                {
                    // An unknown host during startAction is shown as a network error toast, and
                    // the view is not refreshed.
                    android.widget.Toast.makeText(getActivity(), R.string.error_access_network, Toast.LENGTH_LONG)
                            .show();
                }

            }
        }
    }

}
