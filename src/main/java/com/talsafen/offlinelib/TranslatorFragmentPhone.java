/*
 * Phone layout of the translator fragment: it makes the arrow images beside each toolbar spinner
 * open that spinner, recolors the direction toolbar and spinners when the action mode changes, and
 * moves the result card between a docked position and full screen. An orientation sensor listener
 * runs only while the fragment is resumed and not hidden, and pushes the result to full screen
 * when the device turns to landscape with system auto-rotate on. Each scroll step of the main
 * scroll view updates two offsets, one for the fragment's toolbar layout and one for the
 * activity's main toolbar. These are clamped and applied as upward translations, so both bars
 * slide away and come back. onInitUI needs the view to exist, since it looks up views and
 * registers the scroll and layout listeners.
 */
package com.talsafen.offlinelib;

import android.hardware.SensorManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.talsafen.drawermenu.DrawerMenuActivity;
import com.talsafen.promtservicelib.HistoryElement;

public class TranslatorFragmentPhone extends TranslatorFragment {

	/**
	 * Created in onCreate; it is null only before then, which is why the lifecycle methods check
	 * it.
	 */
	OrientationEventListener mOrientationListener;
	
	/**
	 * Last orientation bucket seen: -1 before any reading, 0 for portrait either way up, 1 for
	 * landscape. Starting at -1 makes the first reading always count as a change.
	 */
	int m_nOrientation = -1;
	
	/**
	 * Pixels the fragment's toolbar layout is shifted up; onScrollChanged keeps it between 0 and
	 * twice the toolbar height.
	 */
	protected int mToolbarOffset = 0;
	/**
	 * Pixels the activity's main toolbar is shifted up, kept between 0 and one toolbar height.
	 */
	protected int mToolbarMainOffset = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mOrientationListener = new OrientationEventListener(getActivity(), SensorManager.SENSOR_DELAY_NORMAL) {
		    @Override
		    public void onOrientationChanged(int orientation) {    	
		    	// A reading of -1, which the listener reports when the device lies flat, satisfies
		    	// the first test and counts as portrait.
		    	int nOrientation = m_nOrientation;
		    	// Degrees are split into sectors: 90 or 270 gives landscape (1), 10 or 180 gives
		    	// portrait (0). The boundary values 60, 120, 240 and 300 land in portrait because
		    	// the portrait tests come first.
		    	if (orientation >= 300 || orientation <= 60)
		    		nOrientation = 0; //portrait
		    	else if (orientation  <= 240 && orientation  >= 120)
		    		nOrientation = 0; //portrait (upside down)
		    	else if (orientation >= 240 && orientation  <= 300)
		    		nOrientation = 1; //landscape
		    	else if (orientation >= 60 && orientation  <= 120)
		    		nOrientation = 1; //landscape
	    	
		    	// Acts only on a change of bucket, so repeated landscape readings do not call
		    	// ToggleTrgFullScreen again and again.
		    	if (m_nOrientation != nOrientation) {
		    		m_nOrientation = nOrientation;
		    	
		    		// Full screen only on a turn to landscape with a visible result, no
		    		// single-word translation, the base class flag set and system auto-rotate on
		    		// (ACCELEROMETER_ROTATION equal to 1). A turn back to portrait does nothing
		    		// here.
		    		if (m_nOrientation == 1
								&& isTranslationVisible()
								&& !isWordTranslation()
								&& _orinetationListenerEnabled
								&& Settings.System.getInt(getActivity().getContentResolver(),
										Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
		    			ToggleTrgFullScreen(true);
					}
		    	}
		    }
		};
		// enable or disable depending on whether we can get output
		if (mOrientationListener.canDetectOrientation())
			mOrientationListener.enable();
		else
			mOrientationListener.disable();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops sensor updates while paused; onResume turns them back on.
		if (mOrientationListener != null) 
			mOrientationListener.disable();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Stays off while hidden; onHiddenChanged turns it on when the fragment is shown again.
		if (mOrientationListener!=null && mOrientationListener.canDetectOrientation() && !_hiddenState)
			mOrientationListener.enable();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	/**
	 * Last value passed to onHiddenChanged, read by onResume.
	 */
	boolean _hiddenState = false;
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		
		_hiddenState = hidden;
		
		// On show the listener is enabled only if the sensor can detect orientation; on hide it is
		// always disabled; a show without detection leaves it unchanged.
		if (mOrientationListener != null)
			// enable or disable depending on whether we can get output
			if (!hidden && mOrientationListener.canDetectOrientation()) {
				mOrientationListener.enable();
			}
			else if (hidden) {
				mOrientationListener.disable();
			}
			
	}

	@Override
	protected Spinner getSpinnerInDir() {
		// Each spinner getter also makes the arrow image next to the spinner open it on click,
		// looking the spinner up again at click time. The listener is set anew each time the
		// getter runs.
		ImageView iv = (ImageView)findViewById(R.id.buttonSpinerInDir);
		if (iv != null) {
			iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Spinner s = (Spinner)findViewById(R.id.spinnerInDir);
                    s.performClick();
                }
            });			
		}
		return (Spinner) findViewById(R.id.spinnerInDir);
	}

	@Override
	protected Spinner getSpinnerOutDir() {
		ImageView iv = (ImageView)findViewById(R.id.buttonSpinerOutDir);
		if (iv != null) {
			iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Spinner s = (Spinner)findViewById(R.id.spinnerOutDir);
                    s.performClick();
                }
            });			
		}
		return (Spinner) findViewById(R.id.spinnerOutDir);
	}

	@Override
	protected ImageButton getSwapButton() {
		// The swap button's click goes to onSwapDirection; the button is returned even when null.
		ImageButton ib = (ImageButton) findViewById(R.id.imageSwap);
		if (ib != null) {
			ib.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                    onSwapDirection(v);
	            }
	        });
		}

		return ib;
	}

	@Override
	protected Spinner getSpinnerTopics() {
		ImageView iv = (ImageView)findViewById(R.id.buttonSpinerTpl);
		if (iv != null) {
			iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Spinner s = (Spinner)findViewById(R.id.spinnerTpl);
                    s.performClick();
                }
            });			
		}
		return (Spinner) findViewById(R.id.spinnerTpl);
	}
	
	@Override
	protected int getSourceViewBgColor() {
		return R.color.translation_fragment_edittext_color;
	}
	
	@Override
	protected int getTargetViewBgColor() {
		return R.color.translation_fragment_result_color;
	}
	
	@Override
	protected ToolbarSpinnerAdapter CreateTopicsSpinnerAdapter() {
		// Topics use their own adapter type; source and target share ToolbarDirSpinnerAdapter, but
		// each call builds a new instance.
		return new ToolbarTopicsSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item);
	}

	@Override
	protected ToolbarSpinnerAdapter CreateSrcSpinnerAdapter() {
		return new ToolbarDirSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item);
	}

	@Override
	protected ToolbarSpinnerAdapter CreateTrgSpinnerAdapter() {
		return new ToolbarDirSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item);
	}

	/**
	 * True when content height plus the scroll view's top and bottom padding exceeds its height,
	 * e.g. content 900, padding 20 and 20, height 800 gives 940 > 800.
	 */
	private boolean isScrollAvailable() {
		ScrollViewEx sv = (ScrollViewEx)findViewById(R.id.scrollMain);
		LinearLayout lv = (LinearLayout)findViewById(R.id.scrollContent);
		int hc = lv.getHeight();
		int h = sv.getHeight();
		return (hc + sv.getPaddingTop() + sv.getPaddingBottom() > h);
	}

	/**
	 * Same test less one toolbar height: with the numbers above and a 150 pixel toolbar, 790 > 800
	 * is false, so the content must overflow by more than the toolbar.
	 */
	private boolean isScrollWithTBAvailable() {
		ScrollViewEx sv = (ScrollViewEx)findViewById(R.id.scrollMain);
		LinearLayout lv = (LinearLayout)findViewById(R.id.scrollContent);
		int hc = lv.getHeight();
		int h = sv.getHeight();
		return (hc + sv.getPaddingTop() + sv.getPaddingBottom() - this.getTbHeight() > h);		
	}

	/**
	 * Last state passed to updateDirToolbarColor; it starts true, so a first call with true
	 * changes nothing.
	 */
	private boolean mbMainTbActive = true;

	protected void updateDirToolbarColor(boolean bActive) {

		if (mbMainTbActive != bActive) {
			mbMainTbActive = bActive;

			int dir_toolbar_active_background_color=0;
			int dir_toolbar_active_text_color=0;
			int translation_fragment_delimeter_active_color=0;
			int reverse2=0;
			
			// A false argument picks the active colors and the active swap icon; true picks the
			// normal ones.
			if (!bActive) {
				dir_toolbar_active_background_color = R.color.dir_toolbar_active_background_color;
				dir_toolbar_active_text_color = R.color.dir_toolbar_active_text_color;
				translation_fragment_delimeter_active_color = R.color.dir_toolbar_active_background_color;
				reverse2 = R.drawable.reverse2_active;
			}
			else {
				dir_toolbar_active_background_color = R.color.dir_toolbar_background_color;
				dir_toolbar_active_text_color = R.color.dir_toolbar_text_color;
				translation_fragment_delimeter_active_color = R.color.dir_toolbar_background_color;
				reverse2 = R.drawable.reverse2;
			}
			
			Toolbar toolbar = (Toolbar)findViewById(R.id.toolbarTrans);
			
			ImageView ivSwap = (ImageView)findViewById(R.id.imageSwap);
			if (ivSwap != null) {
				ivSwap.setImageResource(reverse2);
			}

			if (toolbar!=null) {
				toolbar.setBackgroundColor(getResources().getColor(dir_toolbar_active_background_color));
				toolbar.setTitleTextColor(getResources().getColor(dir_toolbar_active_text_color));
			}
				
			// Spinner backgrounds take the toolbar background color; spinner text and arrow tint
			// both take the toolbar text color.
			setSpinnersBgColor(translation_fragment_delimeter_active_color);
			setSpinnersTextColor(dir_toolbar_active_text_color);
			setSpinnersButtonColor(dir_toolbar_active_text_color);
		}
	}

	@Override
	protected void setActionMode(ActionMode actionMode) {

		// Repaints only when the mode changes; mActionMode is stored first, so code reading it
		// afterwards sees the new mode.
		if (mActionMode != actionMode) {
			mActionMode = actionMode;
			
			int dir_toolbar_active_background_color=0;
			int dir_toolbar_active_text_color=0;
			int translation_fragment_delimeter_active_color=0;
			
			Toolbar toolbar = (Toolbar)findViewById(R.id.toolbarTrans);
			ImageView ivSwap = (ImageView)findViewById(R.id.imageSwap);

			if (actionMode == ActionMode.Highlighted) {
				dir_toolbar_active_background_color = R.color.dir_toolbar_active_background_color;
				dir_toolbar_active_text_color = R.color.dir_toolbar_active_text_color;
				translation_fragment_delimeter_active_color = R.color.dir_toolbar_active_background_color;
				
				// On API 11 and above the content is scrolled to one toolbar height; posting runs
				// it after the current UI work, when the scroll view has its size.
				if (android.os.Build.VERSION.SDK_INT >= 11) {
					ScrollViewEx sv = (ScrollViewEx)findViewById(R.id.scrollMain);
					sv.post(new Runnable(){
						@Override
						public void run() {
							ScrollViewEx sv = (ScrollViewEx)findViewById(R.id.scrollMain);
					        sv.smoothScrollTo(0, getTbHeight());
						}});
				}
				
				if (ivSwap != null)
					ivSwap.setImageResource(R.drawable.reverse2_active);
			}
			else if (actionMode == ActionMode.Normal) {
				dir_toolbar_active_background_color = R.color.dir_toolbar_background_color;
				dir_toolbar_active_text_color = R.color.dir_toolbar_text_color;
				translation_fragment_delimeter_active_color = R.color.dir_toolbar_background_color;
				if (ivSwap != null)
					ivSwap.setImageResource(R.drawable.reverse2);
			}
			
			// Colors are applied the same way as in updateDirToolbarColor.
			toolbar.setBackgroundColor(getResources().getColor(dir_toolbar_active_background_color));
			toolbar.setTitleTextColor(getResources().getColor(dir_toolbar_active_text_color));
				
			setSpinnersBgColor(translation_fragment_delimeter_active_color);
			setSpinnersTextColor(dir_toolbar_active_text_color);
			setSpinnersButtonColor(dir_toolbar_active_text_color);
		}
	}
	

	
	private  void setSpinnersButtonColor(int color) {
		ImageView iv = (ImageView)findViewById(R.id.buttonSpinerTpl);

		// SRC_ATOP tints only the drawn pixels, so each arrow keeps its shape and takes the color;
		// absent images are skipped.
		if (iv!=null)
			iv.setColorFilter(getActivity().getResources().getColor(color),  android.graphics.PorterDuff.Mode.SRC_ATOP);
		
		iv = (ImageView)findViewById(R.id.buttonSpinerInDir);
		if (iv!=null)
			iv.setColorFilter(getActivity().getResources().getColor(color), android.graphics.PorterDuff.Mode.SRC_ATOP);

		iv = (ImageView)findViewById(R.id.buttonSpinerOutDir);
		if (iv!=null)
			iv.setColorFilter(getActivity().getResources().getColor(color), android.graphics.PorterDuff.Mode.SRC_ATOP);
	}
	
	protected boolean isTranslationVisible() {
		return this.findViewById(R.id.layoutResult).getVisibility() == View.VISIBLE;
	}
	
	/**
	 * Set card active
	 * @param card
	 */
	@Override
	protected void onSetActiveCard(ActiveCard card) {
		// For Trg the result layout is made visible, the keyboard is hidden and the result is
		// raised; for Src the source layout is raised and then the floating button layout above
		// it.
		View vTrg = findViewById(card == ActiveCard.Trg ? R.id.layoutResult : R.id.layoutSrc);
		if (card == ActiveCard.Trg) {
			vTrg.setVisibility(View.VISIBLE);
			InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
			View vFocus = getActivity().getCurrentFocus();
			if (vFocus != null)
				imm.hideSoftInputFromWindow(vFocus.getWindowToken(), 0);
		}
		vTrg.bringToFront();
		
		if (card == ActiveCard.Src) {
			View vFab = findViewById(R.id.layoutFab);
			vFab.bringToFront();
		}
		
		// The card that is not chosen gets elevation Dip2Pixels(4) and the chosen one
		// Dip2Pixels(8); here cvTrg holds the card not chosen and cvSrc the chosen one, whatever
		// the card.
		CardView cvTrg = (CardView)findViewById(card == ActiveCard.Trg ? R.id.cvSrc : R.id.cvTrg);
		cvTrg.setCardElevation(Dip2Pixels(4));
		CardView cvSrc = (CardView)findViewById(card == ActiveCard.Trg ? R.id.cvTrg : R.id.cvSrc);
		cvSrc.setCardElevation(Dip2Pixels(8));
	}
	
	@Override
	protected boolean isTrgFullScreen() {
		View v = findViewById(R.id.layoutResult);
		RelativeLayout.LayoutParams containerLayoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
		// Full screen is read from the ALIGN_PARENT_TOP rule that setTrgFullScreen sets; a rules
		// array of 10 or fewer entries reports full screen.
		return containerLayoutParams.getRules().length > 10 ? containerLayoutParams.getRules()[RelativeLayout.ALIGN_PARENT_TOP] != 0 : true;
	}
	
	
	@Override
	protected void setTrgFullScreen(boolean bFS) {
		View v = findViewById(R.id.layoutResult);
		RelativeLayout.LayoutParams containerLayoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
		Toolbar toolbar = ((Toolbar)findViewById(R.id.toolbarTrans));
		// Full screen: zero margins, stretch from parent top to parent bottom, hide the fragment
		// toolbar and the activity's action bar.
		if (bFS) {
			containerLayoutParams.setMargins(0, 0, 0, 0);
			containerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			containerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			toolbar.setVisibility(View.GONE);
			((DrawerMenuActivity)getActivity()).getSupportActionBar().hide();
			v.setLayoutParams(containerLayoutParams);
		}
		else {
			// addRule with 0 clears a rule; the top margin from the dimension resource puts the
			// result back below its docked offset. The action bar is shown again except in
			// Highlighted mode.
			containerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
			containerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			containerLayoutParams.setMargins(0, getResources().getDimensionPixelOffset(R.dimen.translation_fragment_trg_offset), 0, 0);
			v.setLayoutParams(containerLayoutParams);
			toolbar.setVisibility(View.VISIBLE);
			if (mActionMode != ActionMode.Highlighted)
				((DrawerMenuActivity)getActivity()).getSupportActionBar().show();
		}
		// The toggle icon follows the new state: collapse in full screen, show otherwise.
		ImageView iv = (ImageView)findViewById(R.id.ibShowTrans);
		iv.setImageResource(bFS ? R.drawable.result_collapse : R.drawable.result_show);
	}    

	
	/**
	 * Call after edit text hide event
	 */
	@Override
	public void onEditTextRemove(View v) {
		super.onEditTextRemove(v);
		
		// With the edit text gone the result panel is hidden; updateTranslation shows it again.
		View vTrg = findViewById(R.id.layoutResult);
		if (vTrg!=null)
			vTrg.setVisibility(View.GONE);
	}

	@Override
	protected void updateTranslation(HistoryElement he) {
		super.updateTranslation(he);
		View vTrg = findViewById(R.id.layoutResult);
		if (vTrg!=null)
			vTrg.setVisibility(View.VISIBLE);
	}

	@Override
	public void onInitUI(Bundle savedInstanceState) {
		super.onInitUI(savedInstanceState);

		// Touches on the content go to the gesture detector; returning false leaves them for the
		// scroll view as well.
		View vSc = findViewById(R.id.scrollContent);
		if (vSc!=null)
			vSc.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					mGestDetector.onTouchEvent(event);
					return false;
				}});
		
		// Raised so the toolbars are drawn above the scrolled content.
		final View toolbarLayout = findViewById(R.id.toolbarLayout);
		toolbarLayout.bringToFront();
		final View scrollView = findViewById(R.id.scrollMain);
		scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				View layoutTop = findViewById(R.id.rootTransLayout);
				if (layoutTop != null) {
				
					// Content minimum height is the root layout height plus one toolbar height
					// plus 1, so the content can always scroll far enough to hide the toolbar:
					// root 1000 and toolbar 150 give 1151.
					int hVis = layoutTop.getHeight() + getTbHeight()+1;
					
					if (android.os.Build.VERSION.SDK_INT > 10) 
						((ScrollViewEx)scrollView).getChildAt(0).setMinimumHeight(hVis);
					
					// Removed after one run with the root present, using the older method name
					// below API 16. If the root is absent the listener stays and tries again on
					// the next layout.
					if (android.os.Build.VERSION.SDK_INT < 16)
						scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					else {
						scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				}
			}

		});

		final Toolbar tbMain = (((DrawerMenuActivity)getActivity()).getMainToolbar());
		tbMain.bringToFront();
		
		// API 10 and below use ScrollViewExV9; both kinds send each step to onScrollChanged with
		// the same three views.
		if (android.os.Build.VERSION.SDK_INT <= 10)
			((ScrollViewExV9)scrollView).setScrollChanged(new ScrollViewExV9.OnScrollChanged() {
				@Override
				public void onScrollY(int y, int oldy) {
					onScrollChanged(y, oldy, scrollView, tbMain, toolbarLayout);
				}
			});
		else
			((ScrollViewEx)scrollView).setScrollChanged(new ScrollViewEx.OnScrollChanged() {
				@Override
				public void onScrollY(int y, int oldy) {
					onScrollChanged(y, oldy, scrollView, tbMain, toolbarLayout);
				}
			});
		
		((PMTProjActivityBase)getActivity()).onInitUI();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view,savedInstanceState);
	}
	
	@Override
	protected void startTutorial() {
		((PMTProjActivityBase)getActivity()).startTutorial();
	}

	@Override
	protected boolean isNeedWebViewScroll() {
		return false;
	}	
	
	private void onScrollChanged(int y, int oldy, View scrollView, View tbMain, View toolbarLayout) {
		int tbHeight = getTbHeight();
		int deltaY = y - oldy;
		Log.d("offlinetr", String.format("OnScrollChanged-  y: %d, oldy: %d, dy: %d, offset:%d, mainoffse:%d",y, oldy, deltaY, mToolbarOffset, mToolbarMainOffset));

		// Clamps first so offsets left out of range by the previous step are back in range before
		// use.
		clipToolbarOffset(y, deltaY);
		
		// Below API 11 the offsets are neither changed nor applied.
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			
			// Current offsets are applied before this step updates them, so the bars follow one
			// step behind.
			onMoved(toolbarLayout, mToolbarOffset);
			onMoved(tbMain, mToolbarMainOffset);

			// Scrolling down: the main toolbar offset grows until it reaches one toolbar height,
			// the fragment toolbar offset until two. A step may overshoot, e.g. toolbar 150,
			// offset 140, dy 30 gives 170, cut back to 150 by the next clamp.
			if (deltaY>0) {
				if (mToolbarMainOffset<tbHeight)
					mToolbarMainOffset+=deltaY;
				if (mToolbarOffset<tbHeight*2)
					mToolbarOffset+=deltaY;					
			}
			else {
				// Scrolling up: the fragment toolbar first returns from two toolbar heights down
				// to one, stopping there; only after that, within three toolbar heights of the
				// top, do both offsets shrink.
				if (mToolbarOffset>tbHeight) {
					mToolbarOffset+=deltaY;
					if (mToolbarOffset<tbHeight)
						mToolbarOffset = tbHeight;
				}
				else {
					if (y<=tbHeight*3) {
						if (mToolbarMainOffset>0)
							mToolbarMainOffset+=deltaY;
						if (mToolbarOffset>0)
							mToolbarOffset+=deltaY;
					}
				}
				
				// Within half a toolbar height of the top both bars snap fully back and are
				// applied at once.
				if (y < tbHeight/2) {
					mToolbarMainOffset = 0;
					mToolbarOffset = 0;
					onMoved(toolbarLayout, mToolbarOffset);
					onMoved(tbMain, mToolbarMainOffset);
				}
			}
			
			// At the bottom, or at the very top, the offsets are clamped and applied again so an
			// overshoot from this step is not left on screen.
			if (!ViewCompat.canScrollVertically(scrollView, 1) || y==0) {
				clipToolbarOffset(y, deltaY);
				onMoved(toolbarLayout, mToolbarOffset);
				onMoved(tbMain, mToolbarMainOffset);
			}
		}
	}
	
	@SuppressWarnings("unused")
	private void clipToolbarOffsetOld(int y, int deltaY){
		if (y == 0)
			mToolbarOffset = 0;
		
		if (mToolbarOffset > 0 && mToolbarOffset < getTbHeight()/3 && deltaY < 0)
			mToolbarOffset = 0;
		
		if ( mToolbarOffset > getTbHeight()*2)
			mToolbarOffset = getTbHeight()*2;
		else if ( mToolbarOffset < 0 )
			mToolbarOffset = 0;
		if ( mToolbarMainOffset < 0 )
			mToolbarMainOffset = 0;
	}
	
	/**
	 * Height of the fragment's toolbar layout; it is 0 before layout, which makes every offset
	 * limit 0.
	 */
	private int getTbHeight() {
		View toolbar = findViewById(R.id.toolbarLayout);
		return toolbar.getHeight();
	}
	
	/**
	 * A negative Y translation moves the view up by offset pixels without changing its layout.
	 */
	private void onMoved( View toolbar, int offset ) {
		ViewCompat.setTranslationY(toolbar, -offset );
	}
	
	/**
	 * y and deltaY are not used; the main offset is kept in 0 to one toolbar height and the
	 * fragment offset in 0 to two.
	 */
	private void clipToolbarOffset(int y, int deltaY){
		int tbHeight = getTbHeight();
		
		if ( mToolbarMainOffset > tbHeight )
			mToolbarMainOffset = tbHeight;
		else if ( mToolbarMainOffset < 0 )
			mToolbarMainOffset = 0;
		
		if ( mToolbarOffset > tbHeight*2)
			mToolbarOffset = tbHeight*2;
		else if ( mToolbarOffset < 0 )
			mToolbarOffset = 0;
	}
	
	private void updateToolbarsScroll() {
	}
	
	@Override
	public void onTranslateResult(String src, String trg, boolean bPartialSrc, boolean doResultCaching) {
		// After the base class handles the result, the activity is told that a translation
		// happened.
		super.onTranslateResult(src, trg, bPartialSrc, doResultCaching);
		
		((PMTProjActivityBase)getActivity()).onTranslate();
	}

    @Override
    public void onAppConnected() {

    }

    @Override
    public void setEditTextMaxLines() {
        // When the activity's isMWMode returns true the edit text is limited to two lines; any
        // exception while doing so is ignored.
        if(((PMTProjActivityBase)getActivity()).isMWMode())   {
            try {
                EditText edText = (EditText) getView().findViewById(R.id.edText);
                if(edText != null) {
                    edText.setMaxLines(2);
                }
            }catch (Exception ex) {
            }
        }
    }

}
