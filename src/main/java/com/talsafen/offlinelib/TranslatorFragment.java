/*
 * Runs the translation screen: a source text box, source-language, target-language and topic
 * spinners, and a WebView that shows the translated HTML, with phone and tablet subclasses
 * supplying the spinners, swap button, colors and adapters. onInitUI binds the views and listeners
 * and creates a PMTActivityHelper; onInitApp later fills the language and topic lists from the
 * connector. onTranslateClickHandler sends the trimmed source text to helper.translate, and
 * onTranslateResult turns the reply into a HistoryElement, stores it in History and renders it
 * through updateTranslation. The isCompleteTranslation flag gates new requests, mBlockTextChanged
 * mutes the text watcher during writes made in code, and the mHistory fields hold a snapshot of
 * History that swipes step through. Spinner listeners are detached around every selection made in
 * code and reattached by posting, so onSpinnersItemSelected reacts only to the user.
 */
package com.talsafen.offlinelib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.talsafen.analytics.Tracker;
import com.talsafen.content.ContentActivity;
import com.talsafen.content.engine.OfflineDictionaryController;
import com.talsafen.drawermenu.DrawerMenuActivity;
import com.talsafen.promtservicelib.Favorites;
import com.talsafen.promtservicelib.History;
import com.talsafen.promtservicelib.HistoryElement;
import com.talsafen.promtservicelib.IForvoConnector;
import com.talsafen.promtservicelib.IOfflineDictionary;
import com.talsafen.promtservicelib.IOfflineDictionaryInstallation;
import com.talsafen.promtservicelib.IPromtActivityHelperCallback;
import com.talsafen.promtservicelib.IPromtConnector;
import com.talsafen.promtservicelib.IPromtServiceListener;
import com.talsafen.promtservicelib.PMTActivityHelper;
import com.talsafen.promtservicelib.PMTNetUtils;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.Pair;
import com.talsafen.promtservicelib.PromtJavaScript;
import com.talsafen.promtservicelib.PromtServiceException;
import com.talsafen.promtservicelib.Slid;
import com.talsafen.promtservicelib.SpinnerData;
import com.talsafen.promtservicelib.TTSEngine;
import com.talsafen.promtservicelib.phrasebook.PhraseBookHelper;
import com.talsafen.promtservicelib.phrasebook.ShowTextActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.i2p.android.ext.floatingactionbutton.FloatingActionButton;

/**
 * Abstract base for the phone and tablet translator fragments; it acts as the helper's callback
 * and as the connector's listener, so most of its public methods are called from the
 * promtservicelib side rather than from the views.
 */
public abstract class TranslatorFragment extends BaseFragment implements IPromtActivityHelperCallback, IPromtServiceListener {

    /**
     * Intent extra read by getExternalSendTo on ACTION_SEND; when it equals VALUE_EXTRA_TRANSLATE
     * the launch is tracked as an opening from a notification, otherwise as an external send, and
     * both cases translate at once.
     */
    public final static String EXTRA_TRANSLATE = "com.talsafen.offline.extra.TRANSLATE";
    public static final int VALUE_EXTRA_TRANSLATE = 1;

    protected static final int PROVIDER_TAG = 1;

    /**
     * Created in onInitUI and destroyed and nulled in onDestroy; translation, swapping, and
     * filling the direction and topic lists are all delegated to it.
     */
    private PMTActivityHelper helper = null;
    /**
     * Built lazily by getConnector under connectorLock, given this fragment as its listener, and
     * closed in onDestroy.
     */
    private IPromtConnector connector_ = null;

    protected Spinner spinnerInDir, spinnerOutDir, spinnerTpl;
    protected WebViewEx webViewFrame;
    protected ImageButton ibSwap;
    private ImageButton ibTranslate;
    private ImageButton ibClrText;
    private ImageButton ibMic;
    private ImageButton ibPhoto;
    private ViewFlipper mViewFlipper;

    /**
     * Assigned in onInitUI from the private "PMT_FREE_SHARED_PREF_NAME" file; it holds the saved
     * languages and topic, the clipboard paste mode, the auto-translate switches and the last
     * clipboard text.
     */
    public SharedPreferences prefsUser;

    protected EditTextEx edText;
    /**
     * Trimmed copy of the text last written through setSourceText; this, not the live box content,
     * is what helper.translate receives and what getSource returns.
     */
    private String textSource;

    protected enum ActionMode {
        Unknown, Normal, Highlighted
    }

    /**
     * True only while setSourceText is writing into edText, so that the text watcher skips
     * highlightSource for text set in code; subclasses can also set it through BlockTextChanged.
     */
    private boolean mBlockTextChanged = false;
    /**
     * Set from the isWordTranslate argument of each complete result and exposed through
     * isWordTranslation.
     */
    private boolean mIsWordTranslation = false;

    private FloatingActionButton fabTranslate;

    protected enum ActiveCard {
        Unknown, Src, Trg
    }

    /**
     * The four tracking fields are refreshed by fillTrackParams right before each Tracker event
     * that takes them, so they reflect the spinners at that moment.
     */
    String src;
    String trg;
    String template;
    String userDir;

    /**
     * Request code given to SpeechDialog as its target-fragment code; onActivityResult accepts a
     * result only when the code matches it.
     */
    protected int SPEECH_DLG_RESULT = 993;

    /**
     * Picks the tablet subclass when PMTUtils.isTablet reports a tablet, the phone subclass
     * otherwise.
     */
    public static TranslatorFragment newInstance(Context context) {
        return PMTUtils.isTablet(context) ? new TranslatorFragmentTablet() : new TranslatorFragmentPhone();
    }

    /**
     * Created in onInitUI; the source box, the target card and the web view all forward their
     * touch events to it so that flings anywhere on those views become swipes.
     */
    GestureDetectorCompat mGestDetector;
    /**
     * The three adapters are created on first use through the abstract Create methods and then
     * reused, so each spinner keeps a single adapter instance.
     */
    ToolbarSpinnerAdapter mSA_Src;
    ToolbarSpinnerAdapter mSA_Trg;
    ToolbarSpinnerAdapter mSA_Topics;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Removes any views already inside the container before inflating; the layout is inflated
        // without attaching, and the fragment manager adds it.
        setHasOptionsMenu(false);

        container.removeAllViews();
        return inflater.inflate(R.layout.main, container, false);
    }

    protected abstract int getSourceViewBgColor();

    protected abstract int getTargetViewBgColor();

    protected abstract Spinner getSpinnerInDir();

    protected abstract Spinner getSpinnerOutDir();

    protected abstract Spinner getSpinnerTopics();

    protected abstract ImageButton getSwapButton();

    protected abstract boolean isTrgFullScreen();

    protected abstract void setTrgFullScreen(boolean bFullScreen);

    protected abstract void startTutorial();

    protected abstract ToolbarSpinnerAdapter CreateTopicsSpinnerAdapter();

    protected abstract ToolbarSpinnerAdapter CreateSrcSpinnerAdapter();

    protected abstract ToolbarSpinnerAdapter CreateTrgSpinnerAdapter();

    /**
     * Hook for subclasses; setActiveCard calls it only when the active card actually changes.
     */
    protected void onSetActiveCard(ActiveCard activeCard) {
    }

    /**
     * Ignores repeated requests for the card that is already active, so onSetActiveCard fires once
     * per real change; mActiveCard starts as Unknown, so the first call always fires.
     */
    private void setActiveCard(ActiveCard cardType) {
        if (mActiveCard != cardType) {
            mActiveCard = cardType;
            onSetActiveCard(cardType);
        }
    }

    /**
     * Takes a snapshot of the History queue into an array the first time it is needed and resets
     * the position to 0; the snapshot stays fixed until clearHistoryBuf drops it.
     */
    HistoryElement[] getHistoryArray() {
        if (mHistory == null) {
            mHistoryQ = History.get().getElements(this.getActivity());

            mHistory = new HistoryElement[mHistoryQ.size()];
            mHistoryQ.toArray(mHistory);

            mHistoryPosition = 0;
        }
        return mHistory;
    }

    /**
     * Steps one element further back in the snapshot. With 5 elements and mHistoryPosition 3, the
     * test 5 > 4 passes, the position becomes 4 and array index 0 is returned; at position 4 the
     * test 5 > 5 fails and null is returned without moving.
     */
    HistoryElement getNextHistoryElement() {
        getHistoryArray();

        if (getHistoryArray().length > mHistoryPosition + 1) {
            mHistoryPosition++;
            return getCurHistoryElement();
        }

        return null;
    }

    protected boolean isNeedWebViewScroll() {
        return true;
    }

    /**
     * An element opened explicitly from history or favorites in _curHistoryElement takes
     * precedence. Otherwise the position counts back from the end of the snapshot: with 5
     * elements, position 0 gives index 4 and position 2 gives index 2; a position at or past the
     * length gives null.
     */
    protected HistoryElement getCurHistoryElement() {

        if (_curHistoryElement != null) return _curHistoryElement;

        if (getHistoryArray().length <= mHistoryPosition) return null;

        return getHistoryArray()[mHistory.length - mHistoryPosition - 1];
    }

    /**
     * Inflates the translation card layout into mPrevView on the first call only; later calls keep
     * the same view.
     */
    private void setHistoryView(HistoryElement curHistoryElement) {
        if (mPrevView == null)
            mPrevView = getActivity().getLayoutInflater().inflate(R.layout.translation_card, null);
    }

    /**
     * Resets the position and re-reads History right away, so elements added since the last
     * snapshot become reachable by swiping.
     */
    protected void clearHistoryBuf() {
        mHistoryPosition = 0;
        mHistory = null;
        getHistoryArray();
    }

    /**
     * Goes back to the next older history entry. The explicit element is cleared first so that the
     * lookup follows the position; when there is no older entry nothing animates.
     */
    protected void onSwipeRight() {
        _curHistoryElement = null;

        final HistoryElement element = getNextHistoryElement();
        if (element == null) return;

        // The content slides out to the right over 500 ms; only once that ends is the entry shown,
        // with position -1 so that the position already advanced by getNextHistoryElement is kept,
        // and the content then slides in from the left.
        Animation hideAnim = AnimationUtils.loadAnimation(getContext(), R.anim.out_right);
        hideAnim.setDuration(500);
        hideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showHistoryItem(element, -1);
                Animation showAnim = AnimationUtils.loadAnimation(getContext(), R.anim.in_left);
                showAnim.setDuration(500);
                showAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                findViewById(R.id.layoutMainContent).startAnimation(showAnim);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        findViewById(R.id.layoutMainContent).startAnimation(hideAnim);
    }

    /**
     * Starts a fresh translation: clears the source and the result, returns the history position
     * to 0 and switches to Normal mode before the result panel slides out to the left.
     */
    protected void onSwipeLeft() {
        _curHistoryElement = null;
        clearTextFields(true);
        clearHistoryBuf();
        setActionMode(ActionMode.Normal);

        Animation hideAnim = AnimationUtils.loadAnimation(getContext(), R.anim.out_left);
        hideAnim.setDuration(500);
        hideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            // The panel becomes GONE only when the 500 ms animation ends, so the slide stays
            // visible to the user.
            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.layoutResult).setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        findViewById(R.id.layoutResult).startAnimation(hideAnim);
    }

    private void onSwipeUp() {
    }

    protected void onSwipeDown() {
    }

    private int mHistoryPosition = 0;
    HistoryElement[] mHistory = null;
    Queue<HistoryElement> mHistoryQ = null;

    HistoryElement _curHistoryElement = null;
    View mPrevView = null;

    /**
     * Only onFling acts; every callback returns false, and the touch listeners that feed this
     * detector also return false, so the views still handle the same touches normally.
     */
    GestureDetector.OnGestureListener mGestListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {
        }

        @Override
        public boolean onFling(MotionEvent motionEventDown, MotionEvent motionEventUp, float v, float v2) {

            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();

            // A horizontal swipe needs more than 100 px/s of speed and travel beyond a third of
            // the screen width, so on a 1080 px wide screen the finger must move more than 360 px;
            // a vertical swipe needs more than a fifth of the height, 384 px on a 1920 px screen.
            int width = metrics.widthPixels / 3;
            int height = metrics.heightPixels / 5;

            float dx = Math.abs(motionEventDown.getX() - motionEventUp.getX());
            float dy = Math.abs(motionEventDown.getY() - motionEventUp.getY());

            float fx = Math.abs(v);
            float fy = Math.abs(v2);

            // The horizontal test comes first, so a diagonal fling that passes both tests counts
            // only as a left or right swipe.
            if (fx > 100 && dx > width) {
                // The up point lying left of the down point means the finger moved left.
                if (motionEventDown.getX() > motionEventUp.getX()) {
                    onSwipeLeft();
                } else {
                    onSwipeRight();
                }
                return false;
            } else if (fy > 100 && dy > height) {
                if (motionEventDown.getY() > motionEventUp.getY()) {
                    onSwipeUp();
                } else {
                    onSwipeDown();
                }
                return false;
            }

            return false;
        }
    };

    protected ToolbarSpinnerAdapter getTopicsSpinnerAdapter() {
        if (mSA_Topics == null)
            mSA_Topics = CreateTopicsSpinnerAdapter();
        return mSA_Topics;
    }

    protected ToolbarSpinnerAdapter getSrcSpinnerAdapter() {
        if (mSA_Src == null)
            mSA_Src = CreateSrcSpinnerAdapter();
        return mSA_Src;
    }

    protected ToolbarSpinnerAdapter getTrgSpinnerAdapter() {
        if (mSA_Trg == null)
            mSA_Trg = CreateTrgSpinnerAdapter();
        return mSA_Trg;
    }

    /**
     * isInitApp becomes true at the end of onInitApp's UI work, and onResume pastes from the
     * clipboard only after that; isCompleteTranslation gates onTranslateClickHandler and is set by
     * every text change and by each result.
     */
    private boolean isInitApp = false;
    private boolean isPasteText = true;
    private boolean isCompleteTranslation = false;

    /* ******************************************************************* */
    /* EVENTS */
    /* ******************************************************************* */

    protected ActionBar getActionBar() {
        // Assumes the host activity is a DrawerMenuActivity; the cast throws otherwise.
        return ((DrawerMenuActivity) getActivity()).getSupportActionBar();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onInitUI(Bundle savedInstanceState) {
        super.onInitUI(savedInstanceState);

        // When the network check fails, setup stops here; the dialog button's listener runs
        // onInitUI(null) again, so the whole setup is retried from the start.
        if (!((PMTProjActivityBase) getActivity()).checkNetworkConnection(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int paramInt) {
                onInitUI(null);
            }
        })) return;

        // The data-location check works the same way: a failed check stops setup, and its dialog
        // retries onInitUI.
        if (!((PMTProjActivityBase) getActivity()).checkDataLocation(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int paramInt) {
                onInitUI(null);
            }
        })) return;

        // Every step below sits in one try block, so an exception at any point leaves the rest
        // unbound and is only printed.
        try {
            prefsUser = getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);

            spinnerInDir = getSpinnerInDir();
            spinnerOutDir = getSpinnerOutDir();
            spinnerTpl = getSpinnerTopics();

            ibTranslate = (ImageButton) findViewById(R.id.btTranslate);
            ibClrText = (ImageButton) findViewById(R.id.ibCleareText);
            ibMic = (ImageButton) findViewById(R.id.ibMic);
            ibPhoto = (ImageButton) findViewById(R.id.ibPhoto);

            edText = (EditTextEx) findViewById(R.id.edText);
            ibSwap = getSwapButton();
            fabTranslate = (FloatingActionButton) findViewById(R.id.fabTranslate);

            // Leaving the keyboard with the back key returns the screen to Normal mode.
            edText.setOnEditTextImeBackListener(new EditTextImeBackListener() {

                @Override
                public void onImeBack(EditTextEx ctrl, String text) {
                    setActionMode(ActionMode.Normal);
                }
            });

            if (fabTranslate != null) {
                fabTranslate.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onTranslateClickHandler(v);
                    }
                });
            }
            edText.setOnClickListener(onSrcEditClick);
            edText.addTextChangedListener(onTextChangedHandler);
            edText.setOnFocusChangeListener(onFocusChangeListener);
            // A touch on the source box makes the source card active and, when the box has text,
            // switches to Highlighted mode; returning false lets the EditText still move the
            // cursor and take focus.
            edText.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    setActiveCard(ActiveCard.Src);
                    if (edText.getText().length() > 0) {
                        setActionMode(ActionMode.Highlighted);
                    }
                    mGestDetector.onTouchEvent(event);

                    return false;
                }
            });

            webViewFrame = (WebViewEx) findViewById(R.id.resWebView);

            // JavaScript is enabled and a PromtJavaScript bound to this fragment is exposed to the
            // loaded page as jsObj, so scripts in the translation HTML can reach it.
            webViewFrame.getSettings().setJavaScriptEnabled(true);
            webViewFrame.addJavascriptInterface(new PromtJavaScript(this), "jsObj");

            webViewFrame.getSettings().setSupportZoom(false);
            webViewFrame.getSettings().setBuiltInZoomControls(false);

            // Subclasses that return false from isNeedWebViewScroll get a web view that neither
            // scrolls nor takes focus.
            if (!isNeedWebViewScroll()) {
                webViewFrame.setScrollContainer(false);
                webViewFrame.setFocusable(false);
                webViewFrame.setFocusableInTouchMode(false);
                webViewFrame.setNoScrollMode(true);
            }

            // the result view uses the same font size (in sp) as the source edit box
            float fontPx = edText.getTextSize();
            // Converts the box's pixel size back to sp for the web view. For example, 48 px at a
            // scaledDensity of 3.0 gives 16 sp, so the default font size becomes 16.
            float fontSp = fontPx / (float) getResources().getDisplayMetrics().scaledDensity;
            webViewFrame.getSettings().setDefaultFontSize(Math.round(fontSp));

            mGestDetector = new GestureDetectorCompat(this.getActivity(), mGestListener);

            ((CardView) findViewById(R.id.cvTrg)).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    setActiveCard(ActiveCard.Trg);
                    setActionMode(ActionMode.Normal);
                    mGestDetector.onTouchEvent(event);
                    return false;
                }
            });

            ((CardView) findViewById(R.id.cvSrc)).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    setActiveCard(ActiveCard.Src);
                    return false;
                }
            });

            // The color resource comes from the subclass, so the phone and tablet layouts can
            // differ.
            webViewFrame.setBackgroundColor(getResources().getColor(getTargetViewBgColor()));

            ViewGroup.LayoutParams lp = webViewFrame.getLayoutParams();
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            webViewFrame.setLayoutParams(lp);

            // On API levels 16 to 18 only, every view under the parent of scrollMain, or under
            // cvTrg when scrollMain is absent, plus the web view itself, is switched to a software
            // layer.
            if (Build.VERSION_CODES.JELLY_BEAN == android.os.Build.VERSION.SDK_INT ||
                    Build.VERSION_CODES.JELLY_BEAN_MR1 == Build.VERSION.SDK_INT ||
                    Build.VERSION_CODES.JELLY_BEAN_MR2 == Build.VERSION.SDK_INT) {
                if (findViewById(R.id.scrollMain) != null) {
                    List<View> allv = getAllChildrenBFS((FrameLayout) findViewById(R.id.scrollMain).getParent());

                    for (View v : allv) {
                        ViewCompat.setLayerType(v, View.LAYER_TYPE_SOFTWARE, null);
                    }
                } else if (findViewById(R.id.cvTrg) != null) {
                    List<View> allv = getAllChildrenBFS(findViewById(R.id.cvTrg));

                    for (View v : allv) {
                        ViewCompat.setLayerType(v, View.LAYER_TYPE_SOFTWARE, null);
                    }
                }

                ViewCompat.setLayerType(webViewFrame, View.LAYER_TYPE_SOFTWARE, null);
            }

            // Only on API 8 or lower: this listener keeps the last touch point and, once an event
            // lands more than 20 px from it on either axis, sends a left-shift key event to the
            // web view.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                webViewFrame.setOnTouchListener(new View.OnTouchListener() {
                    private float lastTouchY = -1;
                    private float lastTouchX = -1;

                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            // A down event seeds the reference point only when it is unset (-1);
                            // otherwise the earlier point is kept.
                            lastTouchX = lastTouchX == -1 ? event.getX() : lastTouchX;
                            lastTouchY = lastTouchY == -1 ? event.getY() : lastTouchY;
                        }

                        boolean moved = moved(event);

                        if (moved) {
                            KeyEvent e = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0);
                            e.dispatch(webViewFrame);
                        }

                        // After a move the reference is cleared to -1 so the next down event seeds
                        // it again; otherwise it follows the finger. For example, from (100,100)
                        // an event at (100,125) has a dy of 25 > 20 and counts as moved, while
                        // steps of under 20 px per event never do.
                        lastTouchX = moved ? -1 : event.getX();
                        lastTouchY = moved ? -1 : event.getY();

                        return false;
                    }

                    private boolean moved(MotionEvent event) {
                        return Math.abs(event.getX() - lastTouchX) > 20 || Math.abs(event.getY() - lastTouchY) > 20;
                    }
                });
            }

            // The WebViewEx's custom touch listener marks the target card active, leaves
            // Highlighted mode and feeds swipes to the gesture detector; returning false keeps the
            // web view's own handling.
            webViewFrame.setCustomOnTouchListener(new View.OnTouchListener() {
                LinearLayout.LayoutParams par;
                final Point mSize = new Point();
                final Point mStartPosition = new Point();

                RelativeLayout.LayoutParams parms;
                RelativeLayout.LayoutParams parmsStart;

                float dx = 0, dy = 0, x = 0, y = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    setActiveCard(ActiveCard.Trg);
                    setActionMode(ActionMode.Normal);
                    mGestDetector.onTouchEvent(event);
                    return false;
                }
            });

            // The result buttons stay hidden until updateTranslation shows them for a result.
            showTransButtons(false);

            ImageView ivShowTrans = (ImageView) findViewById(R.id.ibShowTrans);
            if (ivShowTrans != null) {
                ivShowTrans.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ToggleTrgFullScreen();
                    }
                });
            }

            ImageView ivShareTranslate = (ImageView) findViewById(R.id.ibShareTranslate);
            if (ivShareTranslate != null) {
                ivShareTranslate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getText4Share returns null when no history element is current, and then
                        // the share does nothing.
                        String text = getText4Share();
                        if (text != null) {
                            Tracker.eventShowScreen(Tracker.Screen.SendTo.name());
                            PMTUtils.shareTextForResult(getActivity(), text);
                        }
                    }
                });
            }

            ImageView ivCopyTranslate = (ImageView) findViewById(R.id.ibCopyTranslate);
            if (ivCopyTranslate != null) {
                ivCopyTranslate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Copies the same text that sharing would send and confirms with a short
                        // toast.
                        String text = getText4Share();
                        if (text != null) {
                            PMTUtils.setClipboardText(getContext(), text);
                            Toast.makeText(getContext(), R.string.copy_text_alert, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            ImageView ivSpeakTrans = (ImageView) findViewById(R.id.ibSpeakTrans);
            if (ivSpeakTrans != null) {
                ivSpeakTrans.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String text = getText4Share();
                        if (text != null) {
                            // Speaks the translation in the target language given by its RFC
                            // prefix, and only when the TTS engine reports that language as
                            // available.
                            String lang = Slid.FromId(getTargetLangID()).RFCPrefix();
                            if (TTSEngine.isLangAvailable(lang)) {
                                TTSEngine.speakText(null, text, lang, null, null);
                                Tracker.eventSpeakText(text.length());
                            }
                        }
                    }
                });
            }

            ImageView ivSpeakSrc = (ImageView) findViewById(R.id.ibSpeakSrc);
            if (ivSpeakSrc != null) {
                ivSpeakSrc.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Speaks the whole box text in the current source language, under the same
                        // TTS availability check.
                        String text = edText.getText().toString();
                        if (text != null) {
                            String lang = Slid.FromId(getSourceLangID()).RFCPrefix();
                            if (TTSEngine.isLangAvailable(lang)) {
                                TTSEngine.speakText(null, text, lang, null, null);
                                Tracker.eventSpeakText(text.length());
                            }
                        }
                    }
                });
            }

            ImageView ivPhoto = (ImageView) findViewById(R.id.ibPhoto);
            if (ivPhoto != null) {
                ivPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPhotoActivity();
                    }
                });
            }

            ImageView ivFavTrans = (ImageView) findViewById(R.id.ibFavTrans);
            if (ivFavTrans != null) {
                ivFavTrans.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggles the favorite flag on the current element, swaps the star icon,
                        // and saves the whole mHistoryQ snapshot so that the flag persists in
                        // History; the element is then added to Favorites, capped by the
                        // activity's history limit, or removed from it.
                        HistoryElement element = getCurHistoryElement();
                        if (element != null) {
                            element.favorite = !element.favorite;
                            ((ImageView) v).setImageResource(element.favorite
                                    ? R.drawable.result_star_filled : R.drawable.result_star);
                            History.get().save(getContext(), mHistoryQ);
                            if (element.favorite) {
                                Favorites.get().add(getContext(), element,
                                        ((PMTProjActivityBase) getActivity()).getMaxHisoryItems());
                            } else {
                                ((Favorites) Favorites.get()).remove(getContext(), element);
                            }
                        }
                    }
                });
            }

            final ImageView ivLogo = (ImageView) findViewById(R.id.textResLogo);
            if (ivLogo != null) {
                ivLogo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tag holds the ProviderInfo that updateTranslation stored; with no
                        // tag nothing opens.
                        ProviderInfo info = null;
                        if (ivLogo.getTag() != null)
                            info = (ProviderInfo) ivLogo.getTag();
                        if (info != null) {
                            // Opens the provider's Russian page when the device locale language is
                            // "ru", its international page otherwise.
                            String url = getResources().getConfiguration().locale.getLanguage()
                                    .compareToIgnoreCase("ru") == 0 ? info.getUrlRu() : info.getUrlInt();
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        }
                    }
                });
            }

            onTabletRightMarginChange(getView());

            // The helper is created only after all views are bound; the language lists are filled
            // later in onInitApp, not here.
            helper = new PMTActivityHelper(this);
            helper.initApp(((PMTProjActivityBase) getActivity()).isNeedInitDlg(), false);

            setEditTextMaxLines();
            setActionMode(ActionMode.Normal);

            // When the fragment's arguments carry an intent that getExternalSendTo handles,
            // enableClipboardCopy becomes false, so the next onResume skips one clipboard paste
            // and the incoming text is not replaced; the field is static and shared by every
            // instance.
            enableClipboardCopy = !getExternalSendTo(getMyArguments(true));

            Tracker.eventShowScreen(Tracker.Screen.Translator.name());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Breadth-first walk that returns the root first and then each level in order; views that are
     * not ViewGroups are leaves. A root with children A, which holds a1, and B yields [root, A, B,
     * a1].
     */
    private List<View> getAllChildrenBFS(View v) {
        List<View> visited = new ArrayList<>();
        List<View> unvisited = new ArrayList<>();
        unvisited.add(v);

        while (!unvisited.isEmpty()) {
            View child = unvisited.remove(0);
            visited.add(child);
            if (!(child instanceof ViewGroup)) continue;
            ViewGroup group = (ViewGroup) child;
            final int childCount = group.getChildCount();
            for (int i = 0; i < childCount; i++)
                unvisited.add(group.getChildAt(i));
        }

        return visited;
    }

    protected String getEditText() {
        return edText.getText().toString();
    }

    protected void setEditText(String text) {
        edText.setText(text);
    }

    /**
     * Prefers the text joined from the shareText links in the current translation HTML; when none
     * are found it falls back to the element's short_translation, and with no current element it
     * returns null.
     */
    private String getText4Share() {
        HistoryElement element = getCurHistoryElement();
        if (element == null)
            return null;

        String text = getCopyAndShareText(element.translation);
        if (text.isEmpty())
            text = element.short_translation;
        return text;
    }

    /******
     * SRC / TRG Cards Implementation
     *******/
    private View.OnClickListener onSrcEditClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.hasFocus()) {
                setActionMode(ActionMode.Highlighted);
            }
        }
    };

    /**
     * Opens the history screen through the drawer-menu command.
     */
    private View.OnClickListener onHistoryClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            onDrawerMenuItemClick(DRAWER_MENU_CMD.HISTORY, null);
        }
    };
    /**
     * Opens the phrasebook through the drawer-menu command.
     */
    private View.OnClickListener onPhrasebookClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            onDrawerMenuItemClick(DRAWER_MENU_CMD.PHRASEBOOK, null);
        }
    };

    /**
     * Opens ShowTextActivity on the UI thread with the share text, the current orientation and,
     * when asked, an "autoclose" extra of "1", and waits for a result under request code 289; any
     * exception is only printed.
     */
    protected void ToggleTrgFullScreen(final boolean bAutoClose) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bundle b = new Bundle();
                    String text = getText4Share();
                    b.putString("target", text);

                    if (bAutoClose) b.putString("autoclose", "1");
                    final int orientation = getResources().getConfiguration().orientation;
                    b.putInt("orientation", orientation);

                    Intent intent = new Intent(TranslatorFragment.this.getActivity(), ShowTextActivity.class);
                    intent.putExtras(b);

                    Tracker.eventShowScreen(Tracker.Screen.FullScreen.name());
                    startActivityForResult(intent, 289);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    protected void ToggleTrgFullScreen() {
        ToggleTrgFullScreen(false);
    }

    /**
     * Reads whether layoutSrc currently carries the parent-bottom rule, meaning it fills its
     * parent, and passes that to setSrcFullScreen, which flips it; the length check keeps the rule
     * lookup inside the array. The icon becomes source_show once the box has shrunk.
     */
    private void ToggleSrcFullScreen() {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) findViewById(R.id.layoutSrc).getLayoutParams();
        Boolean bCollapsed = false;
        if (lp.getRules().length > 12)  // RelativeLayout.ALIGN_PARENT_BOTTOM
            bCollapsed = lp.getRules()[12] != 0;
        setSrcFullScreen(bCollapsed);
        ImageView iv = (ImageView) findViewById(R.id.ibShowSrc);
        iv.setImageResource(bCollapsed ? R.drawable.source_show : R.drawable.source_collapse);
        setActiveCard(ActiveCard.Src);
    }

    /**
     * With false, layoutSrc gets both parent-top and parent-bottom rules, the card fills its
     * parent, the box allows 200 lines, and the translation toolbar and action bar hide. With
     * true, those rules are removed, the card wraps its content with at most 5 lines, the toolbar
     * returns, and the action bar reappears unless the mode is Highlighted.
     */
    protected void setSrcFullScreen(Boolean bFullScreen) {
        View scv = findViewById(R.id.cvSrc);
        ViewGroup.LayoutParams clp = scv.getLayoutParams();
        View rl1 = findViewById(R.id.layoutSrc);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rl1.getLayoutParams();

        if (!bFullScreen) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            rl1.setLayoutParams(lp);

            clp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            edText.setMaxLines(200);
        } else {
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            rl1.setLayoutParams(lp);

            clp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            edText.setMaxLines(5);
        }
        scv.setLayoutParams(clp);

        View tb = findViewById(R.id.toolbarTrans);
        if (!bFullScreen) {
            if (tb != null) tb.setVisibility(View.GONE);
            getActionBar().hide();
        } else {
            if (tb != null) tb.setVisibility(View.VISIBLE);
            if (mActionMode != ActionMode.Highlighted)
                getActionBar().show();
        }
    }

    /**
     * Converts dp to pixels for the current display; for example, 8 dp at a density of 2.0 gives
     * 16 px.
     */
    protected float Dip2Pixels(int x) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, x, getContext().getResources().getDisplayMetrics());
    }

    private void onTabletRightMarginChange(View v) {
    }

    public void setOrientationBtn() {

    }

    public void setEditTextMaxLines() {
    }

    /**
     * Static, so creation of the connector is serialized across every instance of this fragment.
     */
    private static Object connectorLock = new Object();

    /**
     * HTML currently loaded into the web view; clearTextFields resets it to "".
     */
    private String mTargetHtml = "";

    public static boolean enableClipboardCopy = true;

    /**
     * Records the text as the last clipboard text first, so the same clipboard content is not
     * offered again. It then sets it as the source, clears the old result and resets the history
     * snapshot.
     */
    private void copyTextFromClipboard(String cpText) {
        prefsUser.edit().putString("PREF_LAST_CLIPBOARD_TEXT", cpText).commit();

        setSourceText(cpText);
        clearTextFields(false);
        clearHistoryBuf();

        fillTrackParams();
        Tracker.eventBufferInsert(cpText.length(), template, src, trg, userDir);

        // Plain text is translated right away, after marking a translation pending; a URL, tested
        // in lowercase, is only placed in the box and highlighted.
        if (!PMTNetUtils.isURL(cpText.toLowerCase(Locale.getDefault()))) {
            isCompleteTranslation = true;
            onTranslateClickHandler(null);
        } else {
            highlightSource(true);
        }
    }

    /**
     * Acts only while the fragment is visible to the user. Under PREF_AUTO_PASTE_CLIPBOARD2, mode
     * "2" pastes only into an empty box, "1" always pastes and "4" asks first; when the preference
     * is absent, the last clause's default of "4" makes the test pass and the asking path is
     * taken.
     */
    public void setClipboardText() {
        if (!getUserVisibleHint()) return;

        try {
            if (isPasteText && ((edText.getText().length() == 0 && prefsUser.getString("PREF_AUTO_PASTE_CLIPBOARD2", "2").compareTo("2") == 0) ||
                    prefsUser.getString("PREF_AUTO_PASTE_CLIPBOARD2", "2").compareTo("1") == 0 ||
                    prefsUser.getString("PREF_AUTO_PASTE_CLIPBOARD2", "4").equalsIgnoreCase("4"))) {
                String cpText = PMTUtils.getClipboardText(getContext(), false);
                // The clipboard text must be non-empty, differ from the box content and differ
                // from the last clipboard text already handled, so each clipboard value is offered
                // once; any exception is ignored.
                if (cpText != null && cpText.length() > 0 && !cpText.equals(edText.getText().toString())
                        && !(cpText.compareTo(prefsUser.getString("PREF_LAST_CLIPBOARD_TEXT", "")) == 0)) {
                    if (prefsUser.getString("PREF_AUTO_PASTE_CLIPBOARD2", "4").equalsIgnoreCase("4"))
                        checkClipboardPaste(cpText);
                    else copyTextFromClipboard(cpText);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Marks the text as handled before asking, so dismissing the popup also stops the same text
     * from being offered again; only a click on the popup pastes and translates it.
     */
    private void checkClipboardPaste(final String cpText) {
        prefsUser.edit().putString("PREF_LAST_CLIPBOARD_TEXT", cpText).commit();

        PopupMsg.show(getActivity(), R.string.clipboard_text_request2, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyTextFromClipboard(cpText);
            }
        });
    }

    /**
     * Every preference write uses commit, so the values are on disk before the call returns.
     */
    public void saveBothLangToPref(int langIn, int langOut) {
        SharedPreferences.Editor editor = prefsUser.edit();
        editor.putInt("PREF_IN_LANG", langIn);
        editor.putInt("PREF_OUT_LANG", langOut);
        editor.commit();
    }

    private void saveInLangToPref(int langIn) {
        prefsUser.edit().putInt("PREF_IN_LANG", langIn).commit();
    }

    private void saveOutLangToPref(int langOut) {
        prefsUser.edit().putInt("PREF_OUT_LANG", langOut).commit();
    }

    private void saveTplPref(String tplName) {
        prefsUser.edit().putString("PREF_TPL", tplName).commit();
    }

    private int loadInLangToPref(int def) {
        return prefsUser.getInt("PREF_IN_LANG", def);
    }

    private int loadOutLangToPref(int def) {
        return prefsUser.getInt("PREF_OUT_LANG", def);
    }

    private String loadTplPref(String def) {
        return prefsUser.getString("PREF_TPL", def);
    }

    /**
     * userDir combines the saved source and target languages as "<source>-<target>", with 0 used
     * when a preference is missing, while src and trg come from the current spinner selections and
     * template from the connector's active topic.
     */
    private void fillTrackParams() {
        final String trgCurrentLang = PMTUtils.getLocaleToDirId(prefsUser.getInt("PREF_OUT_LANG", 0)).getLanguage();
        userDir = PMTUtils.getLocaleToDirId(prefsUser.getInt("PREF_IN_LANG", 0)).getLanguage();
        userDir += "-" + trgCurrentLang;
        template = getTplCode();
        src = PMTUtils.getLocaleToDirId(getSourceLangID()).getLanguage();
        trg = PMTUtils.getLocaleToDirId(getTargetLangID()).getLanguage();
    }

    /**
     * Parses the selected item's value as an int; an empty spinner gives -1 and a non-numeric
     * value throws NumberFormatException.
     */
    public int getTargetLangID() {
        return spinnerOutDir.getCount() > 0 ? Integer.parseInt(((SpinnerData) spinnerOutDir.getSelectedItem()).value) : -1;
    }

    public int getSourceLangID() {
        return spinnerInDir.getCount() > 0 ? Integer.parseInt(((SpinnerData) spinnerInDir.getSelectedItem()).value) : -1;
    }

    protected String getTargetHtm() {
        return mTargetHtml;
    }

    /**
     * Stops any speech, replaces the web view content with an empty HTML document, hides the
     * result header and forgets the stored HTML; the source text is cleared only when asked.
     */
    protected void clearTextFields(boolean clearSourceText) {
        if (clearSourceText) setSourceText("");

        TTSEngine.speakStop();

        webViewFrame.loadData("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><html><body></body></html>", "text/html",
                "utf-8");

        View headerView = findViewById(R.id.layoutResHeader);
        if (headerView != null)
            headerView.setVisibility(View.GONE);
        mTargetHtml = "";
    }

    protected void setSpinnersBgColor(int res) {
        // All three spinners share the same Drawable instance.
        Drawable backgound = getResources().getDrawable(res);
        spinnerInDir.setBackgroundDrawable(backgound);
        spinnerOutDir.setBackgroundDrawable(backgound);
        spinnerTpl.setBackgroundDrawable(backgound);
    }

    protected void setSpinnersTextColor(int res) {
        // Each spinner without an adapter is first given its cached ToolbarSpinnerAdapter; only
        // ToolbarSpinnerAdapters are recolored and refreshed.
        SpinnerAdapter adapter = spinnerInDir.getAdapter();
        if (adapter == null) {
            spinnerInDir.setAdapter(getSrcSpinnerAdapter());
            adapter = spinnerInDir.getAdapter();
        }
        if (adapter instanceof ToolbarSpinnerAdapter) {
            ((ToolbarSpinnerAdapter) adapter).setTextColor(getResources().getColor(res));
            ((ToolbarSpinnerAdapter) adapter).notifyDataSetChanged();
        }

        adapter = spinnerOutDir.getAdapter();
        if (adapter == null) {
            spinnerOutDir.setAdapter(getTrgSpinnerAdapter());
            adapter = spinnerOutDir.getAdapter();
        }
        if (adapter instanceof ToolbarSpinnerAdapter) {
            ((ToolbarSpinnerAdapter) adapter).setTextColor(getResources().getColor(res));
            ((ToolbarSpinnerAdapter) adapter).notifyDataSetChanged();
        }

        adapter = spinnerTpl.getAdapter();
        if (adapter == null) {
            spinnerTpl.setAdapter(getTopicsSpinnerAdapter());
            adapter = spinnerTpl.getAdapter();
        }
        if (adapter instanceof ToolbarSpinnerAdapter) {
            ((ToolbarSpinnerAdapter) adapter).setTextColor(getResources().getColor(res));
            ((ToolbarSpinnerAdapter) adapter).notifyDataSetChanged();
        }
    }

    /**
     * A null string is ignored and textSource keeps its old value. The text is trimmed, and the
     * write is wrapped in mBlockTextChanged so the watcher skips highlighting, although the
     * watcher still marks a translation as pending.
     */
    private void setSourceText(String str) {
        if (str != null) {
            textSource = str.trim();
            mBlockTextChanged = true;
            edText.setText(textSource);
            mBlockTextChanged = false;
        }
    }

    enum EControl {SPINNER_TPL, SPINNER_IN_DIR, SPINNER_OUT_DIR}

    /**
     * Listeners are detached for the whole method and reattached in finally, including after the
     * early return, so the spinner updates made here do not call back into it.
     */
    private void onSpinnersItemSelected(EControl iControl) {
        boolean isTranslate;
        try {
            setEnableSpinnersListener(false);
            if (iControl == EControl.SPINNER_TPL) {
                // A topic change activates the new topic on the connector and auto-translates
                // according to PREF_AUTO_TR_TPL_CHANGED, which defaults to true.
                getConnector().setActiveTpl(((SpinnerData) spinnerTpl.getSelectedItem()).value);
                isTranslate = prefsUser.getBoolean("PREF_AUTO_TR_TPL_CHANGED", true);

                fillTrackParams();
                Tracker.eventTemplateChange(template, src, trg, userDir);

                saveTplPref(((SpinnerData) spinnerTpl.getSelectedItem()).value);
            } else {
                if (iControl == EControl.SPINNER_IN_DIR) {
                    final int inLang = getSourceLangID();
                    final int outLang = getTargetLangID();

                    // When the connector's active direction already matches both spinners, nothing
                    // else happens.
                    Pair<Integer, Integer> check = getConnector().getActiveDirection();
                    if (check != null && check.left.intValue() == inLang && check.right.intValue() == outLang)
                        return;

                    // change directions
                    helper.fillDirectionList(getConnector().getOutputLangs(inLang), spinnerOutDir, getTargetLangID(), getTrgSpinnerAdapter());
                    getConnector().setActiveDirection(inLang, getTargetLangID(), false);
                    updateTemplates(inLang, getTargetLangID());
                    fillTrackParams();
                    Tracker.eventSrcLangChange(template, src, trg, userDir);

                    // Swapping is disabled while the source is set to automatic detection.
                    ibSwap.setEnabled(getSourceLangID() != Slid.Auto.Id());
                    saveInLangToPref(getSourceLangID());
                } else if (iControl == EControl.SPINNER_OUT_DIR) {
                    final int inLang = getSourceLangID();

                    getConnector().setActiveDirection(inLang, getTargetLangID(), false);
                    updateTemplates(getSourceLangID(), getTargetLangID());
                    fillTrackParams();
                    Tracker.eventTrgLangChange(template, src, trg, userDir);

                    saveOutLangToPref(getTargetLangID());
                }
                // Language changes auto-translate according to PREF_AUTO_TR_LANG_CHANGED, which
                // defaults to false; without translation the source is highlighted so the
                // translate button appears.
                isTranslate = prefsUser.getBoolean("PREF_AUTO_TR_LANG_CHANGED", false);
            }

            if (isTranslate) {
                isCompleteTranslation = true;
                onTranslateClickHandler(null);
            } else highlightSource(true);
        } finally {
            setEnableSpinnersListener(true);
        }
    }

    /**
     * The highlight applies only when the box has text. The delimiter takes the active color and a
     * height of 3 dp instead of 2 dp (6 px instead of 4 px at density 2.0), the source card
     * becomes active, and the floating translate button is shown or hidden to match.
     */
    protected void highlightSource(Boolean isSet) {
        isSet = isSet && edText.getText().length() > 0;

        View topView = findViewById(R.id.edTextToolsDelimeter);

        if (topView != null) {
            int color = getResources().getColor(isSet ? R.color.translation_fragment_delimeter_active_color : R.color.translation_fragment_delimeter_color);
            topView.setBackgroundColor(color);
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, isSet ? 3 : 2, getResources().getDisplayMetrics());
            ViewGroup.LayoutParams lp = topView.getLayoutParams();
            lp.height = padding;
            topView.setLayoutParams(lp);
        }

        if (isSet)
            setActiveCard(ActiveCard.Src);

        showFAB(isSet);
    }

    /**
     * Showing always brings the button layout to the front. When it is already VISIBLE and should
     * show, or already GONE and should hide, nothing animates; any other state gets a 350 ms fade.
     */
    protected void showFAB(final boolean show) {
        final View view = findViewById(R.id.layoutFab);

        if (show)
            view.bringToFront();
        if ((view.getVisibility() == View.VISIBLE && show) || (view.getVisibility() == View.GONE && !show))
            return;

        Animation hideAnim = AnimationUtils.loadAnimation(getContext(), show ? R.anim.abc_fade_in : R.anim
                .abc_fade_out);
        hideAnim.setDuration(350);
        hideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Visibility changes only when the fade ends, and the view is looked up again in
                // case the layout has gone.
                View fab = findViewById(R.id.layoutFab);
                if (fab != null)
                    fab.setVisibility(show ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(hideAnim);
    }

    /**
     * Protected so that subclasses can keep the current mode here; getActionMode and
     * setSrcFullScreen read it.
     */
    protected ActionMode mActionMode = ActionMode.Unknown;

    /**
     * Does nothing in this base class and leaves mActionMode as it is; every mode change in this
     * class goes through this call, so a subclass override receives all of them.
     */
    protected void setActionMode(ActionMode aMode) {
    }

    protected ActionMode getActionMode() {
        return mActionMode;
    }

    /**
     * Posts the enable or disable to the UI thread, so it is safe to call from onInitApp's error
     * path; a RuntimeException there is only printed.
     */
    private void enabledControls(final boolean enable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    spinnerInDir.setEnabled(enable);
                    spinnerOutDir.setEnabled(enable);
                    spinnerTpl.setEnabled(enable);
                    ibTranslate.setEnabled(enable);
                    edText.setEnabled(enable);
                    ibSwap.setEnabled(enable);
                    ibMic.setEnabled(enable);
                } catch (RuntimeException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * The empty document is loaded before the result, which is loaded with the asset folder as
     * base URL so that relative references in it resolve there; the star shows whether Favorites
     * already holds this element.
     */
    protected void updateTranslation(HistoryElement d) {
        webViewFrame.loadData("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><html><body></body></html>", "text/html",
                "utf-8");
        webViewFrame.loadDataWithBaseURL("file:///android_asset/", d.translation, "text/html", "utf-8", null);
        mTargetHtml = d.translation;

        showTransButtons(true);
        View saveTrans = findViewById(R.id.ibFavTrans);

        ((ImageView) saveTrans).setImageResource(
                ((Favorites) Favorites.get()).isElementExists(getContext(), d)
                        ? R.drawable.result_star_filled : R.drawable.result_star);

        // HTML containing a headerText class counts as a word translation: the result header and
        // the provider logo are then hidden.
        boolean wordTranslate = d.translation.indexOf("class=\"headerText\"") != -1;

        View headerView = findViewById(R.id.layoutResHeader);
        if (headerView != null) {
            TextView headerText = (TextView) findViewById(R.id.textResHeader);

            headerView.setVisibility(wordTranslate ? View.GONE : View.VISIBLE);
            String title = helper.getTransDirectionText(getConnector().getActiveDirection(),
                    getConnector().isTranslationProviderSupported() ? R.string.translate_title1 : R.string.translate_title);


            ImageView logo = (ImageView) findViewById(R.id.textResLogo);

            // The provider logo and its tag, which the logo click handler reads, are set only when
            // the connector supports translation providers; an unknown provider id leaves the
            // previous image.
            if (getConnector().isTranslationProviderSupported()) {
                logo.setVisibility(wordTranslate ? View.GONE : View.VISIBLE);
                ProviderInfo pi = ProviderInfo.fromId(d.provider);
                logo.setTag(pi);

                if (pi != null)
                    logo.setImageResource(pi.getLogoResId());
            } else {
                logo.setVisibility(View.GONE);
            }

            headerText.setText(title);
        }

        // A speakText link in the HTML is passed on as true to updateTranslateButtons, which then
        // hides the speak and full-screen buttons.
        boolean isUtterance = d.translation.indexOf("<a href=\"javascript:speakText(") != -1;
        updateTranslateButtons(isUtterance);
    }

    /**
     * Returns false for null, for a direction whose input or output language list is empty, which
     * also offers to install the content, and for any exception. Otherwise it sets direction,
     * topic and source with the spinner listeners detached, renders the element and restores its
     * URL.
     */
    protected boolean showHistoryItem(HistoryElement d, int pos) {
        if (d == null)
            return false;
        try {
            ArrayList<Integer> trgLangList = getConnector().getOutputLangs(d.srcId);
            ArrayList<Integer> srcLangList = getConnector().getInputLangs(d.trgId);

            if (trgLangList.size() == 0 || srcLangList.size() == 0) {
                PMTUtils.Direction dir = new PMTUtils.Direction(d.srcId, d.trgId);
                ContentActivity.showInstallDialog(getContext(), dir.getTitle(getResources()));
                return false;
            }

            // Marks a translation as pending before writing the source, so the user can translate
            // the restored text again.
            isCompleteTranslation = true;
            hideKeyboard();
            setSourceText(d.key);
            setEnableSpinnersListener(false);
            getConnector().setActiveDirection(d.srcId, d.trgId, false);
            helper.changeDirection(getConnector().getActiveDirection());
            helper.fillTeplateList(d.srcId, d.trgId, d.template, getTopicsSpinnerAdapter());
            getConnector().setActiveTpl(d.template);
            setEnableSpinnersListener(true);

            updateTranslation(d);

            // Position -1 keeps the current history position, as the swipe path does.
            if (pos != -1)
                mHistoryPosition = pos;

            getConnector().setTrTextUrl(d.url);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        // Runs in its own try so that a failure here does not change the result of a successful
        // restore.
        try {
            setActiveCard(ActiveCard.Trg);
            showFAB(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    public boolean getHistoryItem(Intent srcData) {
        return getHistoryItem(srcData, false);
    }

    /**
     * The position is -1 only when the intent has no extras; extras without "pos" give 0 from
     * getInt. The element comes from Favorites or History depending on the flag and is kept in
     * _curHistoryElement so that it takes precedence as the current element.
     */
    public boolean getHistoryItem(Intent srcData, boolean bFavorites) {
        if (srcData == null) return false;
        int mHistoryPosition = -1;
        try {
            Bundle bundle = srcData.getExtras();
            if (bundle != null)
                mHistoryPosition = bundle.getInt("pos");
        } catch (Exception ex) {
        }

        History hist = bFavorites ? Favorites.get() : History.get();

        try {
            _curHistoryElement = hist.getElement(getContext(), srcData);
            if (_curHistoryElement != null)
                return showHistoryItem(_curHistoryElement, mHistoryPosition);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true when the action was handled. ACTION_SEND writes EXTRA_TEXT into the box and
     * translates it; a null text leaves the box as it was. The history and favorites actions
     * restore an element, and ACTION_VIEW with recognizer results shows the speech result dialog.
     * Anything else, including ACTION_VIEW without results, returns false.
     */
    public boolean getExternalSendTo(Intent intent) {
        if (intent == null) return false;
        final String action = intent.getAction();

        if (action != null) {
            if (action.equals(Intent.ACTION_SEND)) {
                String elementText = intent.getStringExtra(Intent.EXTRA_TEXT);
                setSourceText(elementText);
                isCompleteTranslation = true;

                if (intent.getIntExtra(EXTRA_TRANSLATE, 0) == VALUE_EXTRA_TRANSLATE) {
                    Tracker.eventOpenAppOfNotify(elementText != null ? elementText.length() : 0);
                    onTranslateClickHandler(null);
                } else {
                    Tracker.eventExternalSendTo(elementText != null ? elementText.length() : 0);
                    onTranslateClickHandler(null);
                }
                updateActionBar(true);
                return true;
            } else if (action.equalsIgnoreCase("com.talsafen.promtservicelib.ACTION_USE_HISTORY")) {
                getHistoryItem(intent);
                return true;
            } else if (action.equalsIgnoreCase("com.talsafen.promtservicelib.ACTION_USE_FAVORITES")) {
                getHistoryItem(intent, true);
                return true;
            } else if (action.equalsIgnoreCase(Intent.ACTION_VIEW)) {
                final Bundle extras = intent.getExtras();
                if (extras != null) {
                    ArrayList<String> matches = extras.getStringArrayList(RecognizerIntent.EXTRA_RESULTS);
                    if (matches != null && matches.size() > 0) {
                        showSpeechResultDlg(matches);
                        isCompleteTranslation = true;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    boolean _orinetationListenerEnabled = true;

    public void setEnabledOrientationListener(boolean bValue) {
        _orinetationListenerEnabled = bValue;
    }

    /**
     * Detaching happens at once. Reattaching is posted to each spinner's message queue, so it
     * happens after the work already queued there rather than in the middle of the current change.
     */
    public void setEnableSpinnersListener(boolean bValue) {
        Log.d(getClass().getCanonicalName(), String.format("setEnableSpinnersListener (%s)", Boolean.toString(bValue)));
        try {
            if (!bValue) {
                spinnerInDir.setOnItemSelectedListener(null);
                spinnerOutDir.setOnItemSelectedListener(null);
                spinnerTpl.setOnItemSelectedListener(null);
            } else {
                spinnerInDir.post(new Runnable() {
                    @Override
                    public void run() {
                        spinnerInDir.setOnItemSelectedListener(TranslatorFragment.this.onSpinnerChangedListener);
                    }
                });
                spinnerOutDir.post(new Runnable() {
                    @Override
                    public void run() {
                        spinnerOutDir.setOnItemSelectedListener(TranslatorFragment.this.onSpinnerChangedListener);
                    }
                });
                spinnerTpl.post(new Runnable() {
                    @Override
                    public void run() {
                        spinnerTpl.setOnItemSelectedListener(TranslatorFragment.this.onSpinnerChangedListener);
                    }
                });
            }
        } catch (Exception ex) {
            Log.d(getClass().getCanonicalName(), String.format("setEnableSpinnersListener FAILED: %s", ex.toString()));
        }
    }

    public AdapterView.OnItemSelectedListener onSpinnerChangedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {

        }

        // Dispatches on which spinner fired; a RuntimeException from the handler is ignored so the
        // selection itself still stands.
        @Override
        public void onItemSelected(AdapterView<?> adapter, View spinner, int position, long id) {
            try {
                if (adapter.equals(spinnerTpl))
                    onSpinnersItemSelected(EControl.SPINNER_TPL);
                else if (adapter.equals(spinnerInDir))
                    onSpinnersItemSelected(EControl.SPINNER_IN_DIR);
                else if (adapter.equals(spinnerOutDir))
                    onSpinnersItemSelected(EControl.SPINNER_OUT_DIR);
            } catch (RuntimeException ex) {
            }
        }

    };

    public View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean focus) {
            if (v instanceof EditText) {
                if (v.getId() == edText.getId()) {
                }
            }
        }
    };

    public TextWatcher onTextChangedHandler = new TextWatcher() {

        private int _iEnterPos = -1;

        // Every change, including those made in code, marks a translation as pending; only changes
        // made outside setSourceText also highlight the source.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!mBlockTextChanged)
                highlightSource(true);

            isCompleteTranslation = true;
            // hasText is true when the box is empty: then the translate button is disabled, the
            // clear button hidden and the hint restored; otherwise the hint is cleared.
            boolean hasText = edText.getText().length() <= 0;
            ibTranslate.setEnabled(!hasText);
            ibClrText.setVisibility(hasText ? View.INVISIBLE : View.VISIBLE);
            if (!hasText)
                edText.setHint("");
            else
                edText.setHint(R.string.edit_text_hint);

            // remember a typed line break so that it triggers translation instead of staying in the text
            if (s.length() != 0) {
                // With PREF_AUTO_TR_ENTER on, which is the default, a single inserted newline is
                // recorded. Typing Enter at the end of "hello" gives start 5 and count 1, so
                // position 5 is stored.
                if (prefsUser.getBoolean("PREF_AUTO_TR_ENTER", true)) {
                    if (count == 1 && (s.charAt((start)) == '\n')) {
                        _iEnterPos = start;
                    }
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The recorded newline is removed and a translation starts; the position is cleared
            // before the delete so that the watcher call caused by the delete, which has count 0,
            // does not repeat it. The text style is reset after every change.
            if (_iEnterPos != -1) {
                int iPos = _iEnterPos;
                _iEnterPos = -1;

                s.delete(iPos, iPos + 1);
                onTranslateClickHandler(null);
            }
            edText.setTextAppearance(getActivity(), R.style.normalText);
        }
    };

    public View.OnKeyListener onTextKeyListener = new View.OnKeyListener() {

        // An Enter key-down starts a translation and consumes the key.
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean handled = false;
            // If the event is a key-down event on the "enter" button
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                onTranslateClickHandler(null);
                handled = true;
            }
            return handled;
        }
    };

    /**
     * Set when the microphone permission is granted and cleared by onResume after it shows the
     * dialog.
     */
    boolean _showSpeechDlg = false;

    public void showSpeechResultDlg(ArrayList<String> matches) {
        try {
            PMTActivityHelper.showSpeechResultDlg(getActivity(), matches, edText);
        } catch (Exception ex) {
        }
    }

    /**
     * Needs recognition to be enabled and the dynamic permission check under code 10010 to pass;
     * when the permission is missing, the answer arrives in onRequestPermissionsResult.
     */
    public void onInputVoice(View v) {
        if (PMTProjActivityBase.isEnableRecognize() && SpeechDialog.checkDynamicPermissions(this, 10010)) {
            showSpeechDlg();
        }
    }

    /**
     * Closes any open popup, such as the clipboard question, when the fragment pauses.
     */
    @Override
    public void onPause() {
        super.onPause();
        PopupMsg.close(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // the dialog is shown here because the permission result arrives before the fragment is resumed
        if (_showSpeechDlg) {
            showSpeechDlg();
            _showSpeechDlg = false;
        }

        // After initialization, each resume checks the clipboard unless one check was suppressed,
        // and then re-arms the check.
        if (isInitApp) {
            if (enableClipboardCopy)
                setClipboardText();
            enableClipboardCopy = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 10010:
                // A result of 0 is PackageManager.PERMISSION_GRANTED; the dialog is deferred to
                // onResume. When denied and no rationale should be shown, a dialog explains that
                // the microphone permission is missing.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    _showSpeechDlg = true;
                    break;
                }
                if (permissions.length > 0
                        && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {
                    PMTProjActivityBase.showNoPermissionDialog(getActivity(), getString(R.string.no_permission_mic),
                            10008, null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The dialog targets this fragment with SPEECH_DLG_RESULT and receives the source language id
     * and the label of the selected source item, so the spinner needs a selection.
     */
    protected void showSpeechDlg() {
        SpeechDialog dlg = new SpeechDialog();
        dlg.setTargetFragment(this, SPEECH_DLG_RESULT);
        dlg.Initialize(getSourceLangID(), ((SpinnerData) spinnerInDir.getSelectedItem()).spinnerText, false);
        dlg.setPrimaryColor(R.color.dialog_translator_0);
        dlg.show(getFragmentManager(), "Speech");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result of -1 is Activity.RESULT_OK; non-empty recognized text is wrapped in a one-item
        // list and offered through the speech result dialog, which receives the source box.
        if (resultCode == -1 && requestCode == SPEECH_DLG_RESULT) {
            String text = data.getStringExtra(SpeechDialog.RESULT_TEXT);
            data.getIntExtra(SpeechDialog.RESULT_LANG, 0);
            if (text != null && !text.isEmpty()) {
                ArrayList<String> matches = new ArrayList<>();
                matches.add(text);
                showSpeechResultDlg(matches);
            }
        }
    }

    /**
     * Toggles the result button row, the speak button and the header text together; any of them
     * missing from the layout is skipped.
     */
    protected void showTransButtons(boolean bShow) {
        View transButtons = findViewById(R.id.transButtons);
        if (transButtons != null)
            transButtons.setVisibility(bShow ? View.VISIBLE : View.GONE);

        View speakTrans = findViewById(R.id.ibSpeakTrans);
        if (speakTrans != null)
            speakTrans.setVisibility(bShow ? View.VISIBLE : View.GONE);

        View resHeader = findViewById(R.id.textResHeader);
        if (resHeader != null)
            resHeader.setVisibility(bShow ? View.VISIBLE : View.GONE);
    }

    /**
     * Clears source and result, resets the history snapshot, removes the highlight, which also
     * hides the floating button, and hides the result buttons, then focuses the box with the
     * keyboard shown; RuntimeExceptions are ignored.
     */
    public void onEditTextRemove(View v) {
        try {
            clearTextFields(true);
            clearHistoryBuf();
            highlightSource(false);
            showTransButtons(false);

            if (edText.requestFocus()) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(edText,
                        InputMethodManager.SHOW_IMPLICIT);
                setActionMode(ActionMode.Highlighted);
            }

            Tracker.eventClearText();
        } catch (RuntimeException ex) {
        }
    }

    /**
     * Translates only when a translation is pending and the box is not empty. The flag is cleared
     * after the text is set again (which marks a translation pending) and before the request, so
     * further clicks do nothing until onTranslateResult sets it again. A RuntimeException restores
     * it.
     */
    public void onTranslateClickHandler(View v) {
        try {
            if (isCompleteTranslation && edText.getText().toString().length() > 0) {
                clearTextFields(false);
                clearHistoryBuf();
                hideKeyboard();
                // Writing the box's own text back trims it and copies it into textSource, which is
                // what the helper receives along with whether the fragment is visible.
                setSourceText(edText.getText().toString());
                isCompleteTranslation = false;
                helper.translate(textSource, isVisible());
            }
        } catch (RuntimeException ex) {
            isCompleteTranslation = true;
        }
    }

    /**
     * Hides the soft keyboard for the source box's window and returns to Normal mode.
     */
    public void hideKeyboard() {
        PMTUtils.hideKeyboard(getContext(), edText.getApplicationWindowToken());
        setActionMode(ActionMode.Normal);
    }

    /**
     * Fills the topics with the saved topic, or "" when none is saved, as the preferred choice,
     * then activates and saves whatever ends up selected and saves both languages; the topic
     * spinner is expected to have a selected item after filling.
     */
    public void updateTemplates(int inLang, int outLang) {
        helper.fillTeplateList(inLang, outLang, loadTplPref(""), getTopicsSpinnerAdapter());
        String tpl = ((SpinnerData) spinnerTpl.getSelectedItem()).value;
        getConnector().setActiveTpl(tpl);
        saveTplPref(tpl);
        saveBothLangToPref(inLang, outLang);
    }

    /**
     * Swaps through the helper with the spinner listeners detached, then refreshes topics and
     * direction and translates when PREF_AUTO_TR_LANG_CHANGED is on. Exceptions are ignored, and
     * the listeners are reattached outside the try, so that happens on every path.
     */
    public void onSwapDirection(View v) {
        setEnableSpinnersListener(false);
        try {
            helper.SwapDirection(getTrgSpinnerAdapter());
            updateTemplates(getSourceLangID(), getTargetLangID());
            onChangeDirection();
            if (prefsUser.getBoolean("PREF_AUTO_TR_LANG_CHANGED", false))
                onTranslateClickHandler(null);

            fillTrackParams();
            Tracker.eventLangRevert(template, src, trg, userDir);
        } catch (NumberFormatException ex) {
        } catch (RuntimeException ex) {
        }
        setEnableSpinnersListener(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Blocks the clipboard paste on the next resume after a configuration change.
        enableClipboardCopy = false;
        onTabletRightMarginChange(getView());
        setOrientationBtn();
        setEditTextMaxLines();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // The options menu exists only from API 11 on; the microphone item is shown only when
        // recognition is enabled.
        if (PMTUtils.isAPI11plus()) {
            super.onCreateOptionsMenu(menu, menuInflater);
            menuInflater.inflate(R.menu.main_menu, menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu paramMenu) {
        super.onPrepareOptionsMenu(paramMenu);
        try {
            if (PMTUtils.isAPI11plus())
                paramMenu.findItem(R.id.menu_mic).setVisible(PMTProjActivityBase.isEnableRecognize());
        } catch (Exception ex) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Every item counts as handled, including those passed on to the superclass.
        if (menuItem.getItemId() == R.id.menu_mic) {
            onInputVoice(null);
        } else {
            super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onHiddenChanged(boolean hiden) {
        // On becoming visible the action bar is updated, the clipboard checked and the argument
        // intent handled again; on hiding, any popup is closed.
        super.onHiddenChanged(hiden);
        updateActionBar(!hiden);

        if (!hiden) {
            setClipboardText();
            getExternalSendTo(getMyArguments(true));
        } else {
            PopupMsg.close(false);
        }

        if (!hiden)
            Tracker.eventShowScreen(Tracker.Screen.Translator.name());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the connector and the helper and nulls both, so nothing keeps using them after
        // destruction.
        if (connector_ != null) {
            connector_.close();
            connector_ = null;
        }

        if (helper != null) {
            helper.destroy();
            helper = null;
        }
    }

    @Override
    public PMTActivityHelper getHelper() {
        return helper;
    }

    @Override
    public IPromtConnector getConnector() {
        // Creates the connector on first use and registers this fragment as its listener. A failed
        // creation returns null and leaves the field null, so the next call tries again.
        synchronized (connectorLock) {
            if (connector_ == null) {
                try {
                    connector_ = createConnector();
                    connector_.setListner(this);
                } catch (Exception er) {
                    return null;
                }
            }
            return connector_;
        }
    }

    @Override
    public IForvoConnector getForvoConnector() {
        // Relies on the connector also implementing IForvoConnector; the cast throws otherwise.
        return (IForvoConnector) getConnector();
    }

    @Override
    public SharedPreferences getPerferences() {
        return prefsUser;
    }

    @Override
    public Object getOfflineDictionarySync() {
        return PMTApplication.getOfflineDictionarySync();
    }

    @Override
    public IOfflineDictionary getOfflineDictionary() {
        return PMTApplication.getOfflineDictionary();
    }

    @Override
    public boolean isOfflineDictionaryEnabled() {
        // Both offline-dictionary switches return true unconditionally in this class.
        return true;
    }

    @Override
    public boolean isOfflineDictionaryAllowed() {
        return true;
    }

    @Override
    public void showOfflineDictionarySettings() {
        // Opens the content screen for the current source and target languages.
        int srcLang = getSourceLangID();
        int trgLang = getTargetLangID();
        ContentActivity.start(getContext(), srcLang, trgLang);
    }

    @Override
    public void setVisibleLinkEDToResult(boolean bVisible) {
        PMTActivityHelper.LINK_ED_VISIBLE = bVisible;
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
        return spinnerTpl;
    }

    @Override
    public String getTplCode() {
        String ret = "";
        try {
            // Any failure, including a null connector, yields "".
            ret = getConnector().getActiveTpl();
        } catch (Exception ex) {
        }
        return ret;
    }

    @Override
    public String getSource() {
        return textSource;
    }

    /**
     * The first call obtains the connector and, with an activity present, may check phrasebook
     * updates; later calls restart the existing connector. A RuntimeException disables the
     * controls and is rethrown.
     */
    @Override
    public void onInitApp() throws PromtServiceException {
        try {
            if (connector_ == null) {
                connector_ = getConnector();
                if (getActivity() == null) return;

                if (PhraseBookHelper.isShowUpdate(getActivity()))
                    checkUpdates();
            } else connector_.restart();

            PMTProjActivityBase.setEnableRecognize(PMTUtils.isRecognizeFeatureExist(getContext()));

        } catch (RuntimeException er) {
            enabledControls(false);
            throw er;
        }

        // The list filling runs on the UI thread because it drives the spinners.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The input languages are read with 0 and, when auto-detection is supported,
                    // the automatic entry goes first.
                    ArrayList<Integer> srcLanglist = getConnector().getInputLangs(0);
                    if (isDirAutoDetectSupported())
                        srcLanglist.add(0, Slid.Auto.Id());

                    // The fallback source language is always English, since any other locale id is
                    // replaced by it; a saved choice still takes precedence.
                    int iDefaultLang = PMTUtils.getLocaleLang();
                    if (iDefaultLang != Slid.English.Id()) iDefaultLang = Slid.English.Id();
                    final int inId = helper.fillDirectionList(srcLanglist, spinnerInDir, loadInLangToPref(iDefaultLang), getSrcSpinnerAdapter());
                    // When no source could be selected (-1), the target list, direction and topics
                    // are left untouched.
                    if (-1 != inId) {
                        final int outId = helper.fillDirectionList(getConnector().getOutputLangs(inId), spinnerOutDir, loadOutLangToPref(-1), getTrgSpinnerAdapter());
                        getConnector().setActiveDirection(inId, outId, false);
                        updateTemplates(getSourceLangID(), getTargetLangID());
                        Tracker.eventInitApp(getString(R.string.app_id), Locale.getDefault().getLanguage());
                    }

                    ibClrText.setVisibility(edText.getText().length() == 0 ? View.INVISIBLE : View.VISIBLE);
                    ibMic.setVisibility(PMTProjActivityBase.isEnableRecognize() ? View.VISIBLE : View.INVISIBLE);
                    if (ibPhoto != null) {
                        if (findViewById(R.id.photoLayout) != null)
                            findViewById(R.id.photoLayout).setVisibility(isPhotoSupported() ? View.VISIBLE : View.GONE);
                        ibPhoto.setVisibility(isPhotoSupported() ? View.VISIBLE : View.GONE);
                    }
                    enabledControls(true);
                    setEnableSpinnersListener(true);
                    invalidateOptionsMenu();

                    // Re-arms clipboard pasting and marks initialization done, which lets onResume
                    // check the clipboard; a RuntimeException instead disables the controls.
                    if (enableClipboardCopy) {
                    }
                    enableClipboardCopy = true;
                    isInitApp = true;
                } catch (RuntimeException er) {
                    enabledControls(false);
                }
            }
        });
    }

    /**
     * Refills the languages and topics the same way onInitApp does, on the caller's thread and
     * without tracking or button updates.
     */
    protected void updateDirsAndTopics() {
        ArrayList<Integer> srcLanglist = getConnector().getInputLangs(0);
        if (isDirAutoDetectSupported())
            srcLanglist.add(0, Slid.Auto.Id());

        int iDefaultLang = PMTUtils.getLocaleLang();
        if (iDefaultLang != Slid.English.Id()) iDefaultLang = Slid.English.Id();
        final int inId = helper.fillDirectionList(srcLanglist, spinnerInDir, loadInLangToPref(iDefaultLang), getSrcSpinnerAdapter());
        if (-1 != inId) {
            final int outId = helper.fillDirectionList(getConnector().getOutputLangs(inId), spinnerOutDir, loadOutLangToPref(-1), getTrgSpinnerAdapter());
            getConnector().setActiveDirection(inId, outId, false);
            updateTemplates(getSourceLangID(), getTargetLangID());
        }
    }

    /**
     * Both writes go through the text watcher, which marks a translation pending, so the handler
     * translates the new text.
     */
    @Override
    public void onUpdateSourceText(String src) {
        clearTextFields(true);
        clearHistoryBuf();

        setSourceText(src);
        onTranslateClickHandler(null);
    }

    protected boolean isWordTranslation() {
        return mIsWordTranslation;
    }

    @Override
    public void onTranslateResult(String translation, String short_translation, boolean isWordTranslate, boolean isCompleteTranslate) {
        // The flag follows the result; only a complete result with non-null HTML is recorded and
        // shown.
        isCompleteTranslation = isCompleteTranslate;
        if (isCompleteTranslate && translation != null) {
            HistoryElement el = new HistoryElement();
            // The key is the current box text trimmed, and the element stores the spinner
            // positions as well as the language ids.
            el.key = edText.getEditableText().toString().trim();
            el.translation = translation;
            el.short_translation = short_translation;
            el.url = getConnector().getBaseTrTextUrl();
            el.template = getTplCode();
            el.src = spinnerInDir.getSelectedItemPosition();
            el.trg = spinnerOutDir.getSelectedItemPosition();

            el.srcId = getSourceLangID();
            el.trgId = getTargetLangID();

            el.favorite = ((Favorites) Favorites.get()).isElementExists(getContext(), el);
            el.provider = getConnector().getTrProvider();

            // The element is added to History with the activity's limit on history size before it
            // is rendered.
            History.get().add(getContext(), el, ((PMTProjActivityBase) getActivity()).getMaxHisoryItems());

            updateTranslation(el);
            updateTranslateButtons(isWordTranslate);

            // Increments PREF_FEEDBACK_COUNTER in the same preference file once for each recorded
            // result.
            int feedbackCount = getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE).getInt("PREF_FEEDBACK_COUNTER", 0);
            feedbackCount++;

            getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE).edit().putInt("PREF_FEEDBACK_COUNTER", feedbackCount).commit();

            setActiveCard(ActiveCard.Trg);
            // Re-reads history after the add and drops any element opened from history, so the
            // current element is looked up by position again.
            clearHistoryBuf();
            mIsWordTranslation = isWordTranslate;
            highlightSource(false);
            _curHistoryElement = null;
        }
    }

    /**
     * Joins the arguments of every shareText link in the HTML. For a link ending in
     * shareText('Hello\nworld')">, group 1 is 'Hello\nworld'); the closing quote and parenthesis
     * become a newline, the leading quote is dropped, and the literal \n turns into a newline,
     * giving "Hello", newline, "world", newline. With no links the result is "".
     */
    private String getCopyAndShareText(String response_text) {
        Pattern pattern = Pattern.compile("\"javascript:shareText\\(('(.*?)'\\))\">");

        Matcher matcher = pattern.matcher(response_text);

        String srcShare = "";
        while (matcher.find()) {
            String tmp = matcher.group(1);
            if (tmp.endsWith("')"))
                tmp = tmp.replace("')", "\n");

            if (tmp.startsWith("'"))
                tmp = tmp.substring(1);

            tmp = tmp.replace("\\n", "\n");
            srcShare += tmp;
        }
        return srcShare;
    }

    /**
     * True hides the speak button, the full-screen button and their spacers; false shows them.
     * Only the speak button is looked up without a null check.
     */
    private void updateTranslateButtons(boolean isWordTranslate) {
        findViewById(R.id.ibSpeakTrans).setVisibility(isWordTranslate ? View.GONE : View.VISIBLE);

        View space = findViewById(R.id.ibSpeakTransSpace);

        if (space != null) {
            space.setVisibility(isWordTranslate ? View.GONE : View.VISIBLE);
        }

        View ivShowTrans = findViewById(R.id.ibShowTrans);

        if (ivShowTrans != null) {
            ivShowTrans.setVisibility(isWordTranslate ? View.GONE : View.VISIBLE);
        }

        space = findViewById(R.id.ibShowTransSpace);
        if (space != null) {
            space.setVisibility(isWordTranslate ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public boolean isOfflineDictionaryExists(int srcId, int trgId) {
        // Asks the offline dictionary controller whether a dictionary exists for the language
        // pair.
        return OfflineDictionaryController.checkDictByDir(getContext(), srcId, trgId);
    }

    @Override
    public boolean isOfflineDictionaryInstalled() {
        // Reports installed when there is no installation object or it is not empty; an exception
        // reports false.
        try {
            IOfflineDictionaryInstallation conn = PMTApplication.getOfflineDictionaryInstallation();
            return conn == null || !conn.isEmpty();
        } catch (Exception er) {
            er.printStackTrace();

            return false;
        }
    }

    @Override
    public void showAlert(String str) {
        PMTActivityHelper.showAlert(getContext(), str, false);
    }

    @Override
    public void showPhraseBookItem(final int id, final String src, final String trg) {
        // Only when a phrasebook for the pair is installed does it open, on the UI thread, through
        // the drawer command with the phrase id and both languages as extras.
        if (PhraseBookHelper.hasInstalledPhraseBook(getContext(), src, trg)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent iIntent = new Intent();

                    iIntent.putExtra("phraseId", id);
                    iIntent.putExtra("pmt_source", src);
                    iIntent.putExtra("pmt_target", trg);

                    onDrawerMenuItemClick(DRAWER_MENU_CMD.PHRASEBOOK, iIntent);
                }
            });
        }
    }

    @Override
    public void onChangeDirection() {
        // On the UI thread, highlights the source and then syncs the spinners and topics to the
        // connector's active direction with the listeners detached.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                highlightSource(true);
                setEnableSpinnersListener(false);
                helper.changeDirection(getConnector().getActiveDirection());
                updateTemplates(getSourceLangID(), getTargetLangID());
                setEnableSpinnersListener(true);
            }
        });
    }

    @Override
    public void onChangedServiceData() {
    }

    @Override
    public void alertEconomyTrafficDialogTwo(Context context, int choise, Runnable runnable) {
        ((PMTProjActivityBase) getActivity()).alertEconomyTrafficDialogTwo(context, choise, runnable);
    }


    @Override
    public void onChangeAuthData(String authLogin, String authPassword) {

    }

    @Override
    public Pair<String, String> getAuthData() {
        return null;
    }

    @Override
    public void showLoginAndPasswordDialog(final String title) {

    }

    @Override
    public void setRTLGravity(boolean bActivate) {
        // Right-aligns the source box for right-to-left languages and left-aligns it otherwise.
        edText.setGravity(bActivate ? Gravity.RIGHT : Gravity.LEFT);
    }

    @Override
    public void showServerConnectionDialog(final String msg) {
    }

    /**
     * The connector, the auto-detect and photo support, and the photo screen all come from the
     * host activity, which must be a PMTProjActivityBase.
     */
    protected IPromtConnector createConnector() throws PromtServiceException {
        return ((PMTProjActivityBase) getActivity()).createConnector();
    }


    protected boolean isDirAutoDetectSupported() {
        return ((PMTProjActivityBase) getActivity()).isDirAutoDetectSupported();
    }

    protected boolean isPhotoSupported() {
        return ((PMTProjActivityBase) getActivity()).isPhotoSupported();
    }

    protected void showPhotoActivity() {
        ((PMTProjActivityBase) getActivity()).showPhotoActivity();
    }

    /**
     * Lets subclasses suppress the watcher's highlighting around their own text writes.
     */
    protected void BlockTextChanged(boolean block) {
        mBlockTextChanged = block;
    }

    /**
     * Starts as Unknown so that the first setActiveCard call always reaches onSetActiveCard.
     */
    protected ActiveCard mActiveCard = ActiveCard.Unknown;

}
