/*
 * Tablet variant of the translator fragment that puts the source and target direction spinners,
 * the topic spinner and the swap button into a custom view inflated into the action bar. onInitUI
 * first asks the hosting activity to confirm the data location, then inflates the bar view, runs
 * the base initialization and rebuilds the bar, which reloads directions and topics on a
 * background thread. setOrientationBtn re-inflates the main layout into the fragment's root view
 * while carrying over the current history item, full-screen state and FAB visibility. Full-screen
 * result mode hides the action bar, source pane and FAB, and that state is read back from the
 * action bar's visibility. Swipes animate the result card to step through history or to clear the
 * fields.
 */
package com.talsafen.offlinelib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.util.Log;

import com.talsafen.promtservicelib.HistoryElement;

public class TranslatorFragmentTablet extends TranslatorFragment {

    @Override
    protected void setActionMode(ActionMode mode) {
    }

    @Override
    protected void highlightSource(Boolean highlight) {
        // The only visual highlight of the source on tablets is showing or hiding the floating
        // action button.
        this.showFAB(highlight);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    /**
     * True only when a custom view is set and it contains the source spinner, so a custom view
     * built from some other layout counts as absent.
     */
    private boolean isActionBarCustomViewExist() {
        View customView = getActionBar().getCustomView();
        return (customView == null) ? false : (customView.findViewById(R.id.spinnerInDir) != null);
    }

    @Override
    public void updateActionBar(boolean inited) {
            // With inited false the base behaviour runs; with true the custom bar view is rebuilt
            // and directions and topics are reloaded asynchronously.
            if(!inited)
                super.updateActionBar(inited);
            else
                RebuildActionBar(true);
    }

    /**
     * Each call inflates a fresh dir_toolbar_content view, so the inherited spinner and swap
     * fields must be re-read from it afterwards. The getSpinner and getSwapButton methods search
     * the action bar's current custom view, so they only work after this has run.
     */
    private void createCustomView() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View customView = layoutInflater.inflate(R.layout.dir_toolbar_content, null);

        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(customView);

        Toolbar parent =(Toolbar) customView.getParent();

        // Read after setCustomView, which attaches the view to the bar and so gives it layout
        // params; the inflated view had none because it was inflated with a null root. Widening to
        // MATCH_PARENT lets the spinners span the bar.
        ViewGroup.LayoutParams lp = customView.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        customView.setLayoutParams(lp);

        // The getters also bind the arrow images and the swap button to their click handlers, so
        // listeners always point at the newly inflated children.
        spinnerInDir = getSpinnerInDir();
        spinnerOutDir = getSpinnerOutDir();
        spinnerTpl = getSpinnerTopics();
        ibSwap = getSwapButton();
    }

    /**
     * Recreates the bar view, re-enables the spinner listeners and refreshes the menu before the
     * asynchronous reload starts.
     */
    private void RebuildActionBar(boolean inited){
        createCustomView();
        setEnableSpinnersListener(true);
        // Ensure the options menu is recreated.
        invalidateOptionsMenu();

        // getConnector runs off the UI thread; spinner contents are refreshed back on the UI
        // thread. If getConnector throws, updateDirsAndTopics is skipped and the error is logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
            try {
                getConnector();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateDirsAndTopics();
                    }
                });
            } catch (Exception e) {
                Log.e("TranslatorFragmentTablet", "getConnector failed", e);
            }
            }
        }).start();
    }

    @Override
    protected boolean isNeedWebViewScroll(){
          // Tablets always let the result web view scroll.
          return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }
    /**
     * Applies the translator colours to all three spinners and the active swap icon; the icon is
     * skipped if the bar layout has no imageSwap view.
     */
    protected void updateSpinners(){
        int color_res=R.color.tb_color_translator;
        int fontColor_res=R.color.dir_toolbar_active_text_color;
        setSpinnersBgColor(color_res);
        setSpinnersTextColor(fontColor_res);

        ImageView image = (ImageView) getActionBar().getCustomView().findViewById(R.id.imageSwap);
        if (image != null)
            image.setImageResource(R.drawable.reverse2_active);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onInitUI(Bundle savedInstanceState) {
        // When checkDataLocation returns false, nothing is built now; the dialog listener re-runs
        // onInitUI(null) on click, so initialization resumes later without saved state.
        PMTProjActivityBase activity = (PMTProjActivityBase) getActivity();
        if (!activity.checkDataLocation(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TranslatorFragmentTablet.this.onInitUI(null);
            }
        })) {
            return;
        }

        // Runs before the base initialization so the spinner and swap fields already point at the
        // bar's views when super.onInitUI uses them.
        createCustomView();
        super.onInitUI(savedInstanceState);
        // This calls RebuildActionBar, which inflates the bar view a second time and starts the
        // background reload of directions and topics.
        updateActionBar(true);
        updateSpinners();
    }

    @Override
    protected void startTutorial() {
        PMTProjActivityBase activity = (PMTProjActivityBase) getActivity();
        activity.startTutorial();
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void onSetActiveCard(ActiveCard card) {
    }

    @Override
    protected ToolbarSpinnerAdapter CreateTopicsSpinnerAdapter() {
        // Topics use the platform simple item layout for the closed spinner, while source and
        // target use toolbar_spinner_item_actionbar closed and the simple layout only for the
        // dropdown.
        return new ToolbarTopicsSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item);
    }

    @Override
    protected ToolbarSpinnerAdapter CreateSrcSpinnerAdapter() {
        ToolbarSpinnerAdapter spinnerInDirAdapter = new ToolbarSpinnerAdapter(getActivity(), R.layout.toolbar_spinner_item_actionbar);
        spinnerInDirAdapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
        return  spinnerInDirAdapter;
    }

    @Override
    protected ToolbarSpinnerAdapter CreateTrgSpinnerAdapter() {
        ToolbarSpinnerAdapter spinnerOutDirBaseAdapter = new ToolbarSpinnerAdapter(getActivity(), R.layout.toolbar_spinner_item_actionbar);
        spinnerOutDirBaseAdapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
        return spinnerOutDirBaseAdapter;
    }

    @Override
    protected Spinner getSpinnerInDir() {
        // When present, the arrow image beside the spinner forwards taps to performClick so it
        // opens the same dropdown; each call sets a new listener on the current view.
        final Spinner spn = (Spinner) getActionBar().getCustomView().findViewById(R.id.spinnerInDir);
        ImageView image = (ImageView) getActionBar().getCustomView().findViewById(R.id.buttonSpinerInDir);
        if (image != null)
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    spn.performClick();
                }
            });
        return spn;
    }

    @Override
    protected ImageButton getSwapButton() {
        // Returns null if the bar layout has no imageSwap view; otherwise clicks are routed to
        // onSwapDirection.
        ImageButton image = (ImageButton) getActionBar().getCustomView().findViewById(R.id.imageSwap);
        if (image != null)
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSwapDirection(v);
                }
            });
        return image;
    }

    @Override
    protected int getSourceViewBgColor() {
            return R.color.translation_fragment_background;
    }

    @Override
    protected int getTargetViewBgColor() {
        return R.color.translation_fragment_edittext_background;
    }

    @Override
    protected Spinner getSpinnerOutDir() {
        final Spinner spn = (Spinner) getActionBar().getCustomView().findViewById(R.id.spinnerOutDir);
        ImageView image = (ImageView) getActionBar().getCustomView().findViewById(R.id.buttonSpinerOutDir);
        if (image != null)
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    spn.performClick();
                }
            });
        return spn;
    }

    @Override
    protected Spinner getSpinnerTopics() {
        final Spinner spn = (Spinner) getActionBar().getCustomView().findViewById(R.id.spinnerTpl);
        ImageView image = (ImageView) getActionBar().getCustomView().findViewById(R.id.buttonSpinerTpl);
        if (image != null)
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    spn.performClick();
                }
            });

        return spn;
    }

    @Override
    protected boolean isTrgFullScreen() {
        // Full-screen state is not stored; it is derived from whether the action bar is hidden, so
        // anything else hiding the bar also reads as full screen.
        return !getActionBar().isShowing();
    }

    @Override
    protected void setTrgFullScreen(boolean set) {
        // Portrait pins the result pane to the top of the parent, landscape to the left.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setTrgFullScreenPort(set);
        } else {
            setTrgFullScreenLand(set);
        }
        ImageView im = (ImageView) findViewById(R.id.ibShowTrans);
        im.setImageResource(set ? R.drawable.result_collapse : R.drawable.result_show);
    }




    /**
     * Entering hides the bar, source pane and FAB, zeroes the result margins and aligns it to the
     * parent top; leaving shows them again and clears the rule by passing 0 as the anchor.
     */
    private void setTrgFullScreenPort(boolean fullScreen) {
        View layoutSrc = findViewById(R.id.layoutSrc);
        View layoutFab = findViewById(R.id.layoutFab);
        if (fullScreen) {
            getActionBar().hide();
            layoutSrc.setVisibility(View.GONE);

            layoutFab.setVisibility(View.GONE);
        } else {
            getActionBar().show();
            layoutSrc.setVisibility(View.VISIBLE);

            layoutFab.setVisibility(View.VISIBLE);
        }

        View layoutResult = findViewById(R.id.layoutResult);
        RelativeLayout.LayoutParams lpResult =
                (RelativeLayout.LayoutParams) layoutResult.getLayoutParams();
        if (fullScreen) {
            lpResult.setMargins(0, 0, 0, 0);
            lpResult.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutResult.setLayoutParams(lpResult);
        } else {
            lpResult.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            layoutResult.setLayoutParams(lpResult);
        }
    }

    /**
     * Same as the portrait case, but the result pane is aligned to the parent's left edge instead
     * of its top.
     */
    private void setTrgFullScreenLand(boolean fullScreen) {
        View layoutSrc = findViewById(R.id.layoutSrc);
        View layoutFab = findViewById(R.id.layoutFab);
        if (fullScreen) {
            getActionBar().hide();
            layoutSrc.setVisibility(View.GONE);

            layoutFab.setVisibility(View.GONE);
        } else {
            getActionBar().show();
            layoutSrc.setVisibility(View.VISIBLE);

            layoutFab.setVisibility(View.VISIBLE);
        }

        View layoutResult = findViewById(R.id.layoutResult);
        RelativeLayout.LayoutParams lpResult =
                (RelativeLayout.LayoutParams) layoutResult.getLayoutParams();
        if (fullScreen) {
            lpResult.setMargins(0, 0, 0, 0);
            lpResult.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutResult.setLayoutParams(lpResult);
        } else {
            lpResult.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            layoutResult.setLayoutParams(lpResult);
        }
    }

    /**
     * The new children are attached directly to viewGroup because it is passed as the inflate
     * root.
     */
    private void populateViewForOrientation(LayoutInflater inflater, ViewGroup viewGroup) {
        viewGroup.removeAllViewsInLayout();
        inflater.inflate(R.layout.main, viewGroup);
    }

    @Override
    protected void ToggleTrgFullScreen(boolean set) {
        super.ToggleTrgFullScreen(set);
    }

    @Override
    public void setOrientationBtn() {
        // Rebuild only a visible fragment, and only when checkDataLocation() returns true.
        if (!isVisible()) {
            return;
        }
        PMTProjActivityBase activity = (PMTProjActivityBase) getActivity();
        if (!activity.checkDataLocation()){
            return;
        }

        // The current history element is kept only when both the source text and the target HTML
        // are non-empty, so it can be shown again in the new layout.
        HistoryElement he = null;
        if (getEditText().length() > 0 && !getTargetHtm().isEmpty()) {
            he = getCurHistoryElement();
        }
        // Read before the layout is replaced, because the freshly inflated layoutFab loses this
        // state.
        boolean isFabVisible = findViewById(R.id.layoutFab).getVisibility() == View.VISIBLE;

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = getView();
        // The fragment's root view must be a ViewGroup for this cast.
        populateViewForOrientation(inflater, (ViewGroup) view);
        boolean inited = false;
        RebuildActionBar(inited);
        // onInitUI rebuilds the bar once more and re-runs the data location check.
        onInitUI(null);

        // If the action bar is still hidden at this point, the full-screen layout rules are
        // re-applied to the newly inflated views.
        if (isTrgFullScreen()) {
            setTrgFullScreen(true);
        }
        if (he != null) {
            showHistoryItem(he, -1);
        }

        showFAB(isFabVisible);
    }

    @Override
    protected void onSwipeRight() {
        // Nothing happens when there is no next history element. Otherwise the card slides out to
        // the right over 500 ms, the element is shown at the end, and the card slides in from the
        // left over another 500 ms, so the swipe takes about 1 s.
        final HistoryElement he = getNextHistoryElement();
        if (he != null) {
            final View view = findViewById(R.id.cvTrg);
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.out_right
            );
            animation.setDuration(500);

            // вот здесь описываем что нам делать когда закончится анимация исчезновения
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) { }
                @Override public void onAnimationRepeat(Animation animation) { }

                // применяем анимацию появления
                @Override
                public void onAnimationEnd(Animation animation) {
                    showHistoryItem(he, -1);
                    Animation ani = AnimationUtils.loadAnimation(getContext(), R.anim.in_left);
                    ani.setDuration(500);
                    ani.setAnimationListener(new Animation.AnimationListener() {
                        @Override public void onAnimationStart(Animation animation) { }
                        @Override public void onAnimationEnd(Animation animation) { }
                        @Override public void onAnimationRepeat(Animation animation) { }
                    });
                    view.startAnimation(ani);
                }
            });
            // Start Animation!
            view.startAnimation(animation);
        }

    }

    @Override
    protected void onSwipeLeft() {
        // The history buffer is cleared at once, but the text fields are cleared only when the 500
        // ms slide-out ends; no slide-in animation follows.
        clearHistoryBuf();
            final View view = findViewById(R.id.cvTrg);
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.out_left
            );
            animation.setDuration(500);

            // вот здесь описываем что нам делать когда закончится анимация исчезновения
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) { }
                @Override public void onAnimationRepeat(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation) {
                    clearTextFields(true);
                }
            });
            // Start Animation!
            view.startAnimation(animation);
    }


    @Override
    public void onAppConnected() {
    }

}
