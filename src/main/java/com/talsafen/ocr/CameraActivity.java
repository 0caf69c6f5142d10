/*
 * Runs a capture-and-recognize screen: the user takes a camera shot or picks a gallery image,
 * marks a region, runs OCR on it in the background, and returns the recognized text with the
 * chosen language ids to the calling activity. onCreate loads language names, binds buttons, fills
 * the direction spinners and picks a view mode. The surface callbacks start CameraEngine and size
 * the preview. A shot arrives in onPictureTaken(byte[], Camera) and a gallery file in
 * onPictureLoaded; both replace the shared BitmapResult _br, and the OCR pass crops it and starts
 * TessAsyncEngine. setOcrResult maps the returned word boxes onto the image, while _viewMode
 * decides which controls are shown.
 */
package com.talsafen.ocr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.talsafen.content.ContentActivity;
import com.talsafen.ocr.TessEngine.OcrResStatus;
import com.talsafen.ocr.TessEngine.OcrResults;
import com.talsafen.ocr.TessEngine.ResultRange;
import com.talsafen.ocr.content.OcrContentManager;
import com.talsafen.offlinelib.PMTApplication;
import com.talsafen.offlinelib.R;
import com.talsafen.offlinelib.ToolbarSpinnerAdapter;
import com.talsafen.promtservicelib.BaseConnector;
import com.talsafen.promtservicelib.IForvoConnector;
import com.talsafen.promtservicelib.IOfflineDictionary;
import com.talsafen.promtservicelib.IPromtActivityHelperCallback;
import com.talsafen.promtservicelib.IPromtConnector;
import com.talsafen.promtservicelib.PMTActivityHelper;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.Pair;
import com.talsafen.promtservicelib.Slid;
import com.talsafen.promtservicelib.SpinnerData;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.i2p.android.ext.floatingactionbutton.FloatingActionButton;

/**
 * Acts as its own camera picture and shutter callback, surface callback, click listener and helper
 * callback; most helper callback members at the end are stubs.
 */
public class CameraActivity extends Activity implements Camera.PictureCallback, Camera.ShutterCallback,
		SurfaceHolder.Callback, View.OnClickListener, IPromtActivityHelperCallback {

	/**
	 * Screen states applied by setViewMode: Photo is the live preview, PhotoNoCam is a device
	 * without a camera, Image is a still waiting for a selection, and Recognized shows OCR results
	 * with the translate button.
	 */
	enum ViewModes {
		Photo, PhotoNoCam, Image, Recognized
	};

	static final String TAG = "DBG_" + CameraActivity.class.getName();

	public static final String OCR_TEXT_RESULT = "OCR_TEXT_RESULT";
	public static final int OCR_MIN_CONF = 65; // min accept confidence

	String tessDataPath = "";
	String tessImagePath = "";
	/**
	 * OCR language string passed to TessAsyncEngine; updateTessLang replaces it with one ISO 639-2
	 * code or two joined by '+'.
	 */
	String tessLang = "rus";

	SurfaceView cameraFrame;
	Button shutterButton;
	FloatingActionButton fab = null, fabPhoto, fabTrans, fabOcr;
	Button btnCamera, btnLight, btnGalery, btnReplay;
	Button btnSwap = null;
	Button btnBack = null;
	Button btnRefresh = null;
	FocusBoxView focusBox;
	Button focusButton;
	Spinner spinnerInDir, spinnerOutDir;

	TextView srcLang = null;
	TextView tgtLang = null;
	TextView resView = null;
	TextView resError = null;

	/**
	 * Language id to display name, filled by LoadDirName and read by onCreate for the srcLang and
	 * tgtLang labels.
	 */
	HashMap<Integer, String> mDirName = new HashMap<Integer, String>();
	
	/**
	 * Last accepted spinner positions; when the chosen language has no OCR data, the source
	 * spinner is reset to spinnerOldSelectionIn.
	 */
	int spinnerOldSelectionIn = 0;
	int spinnerOldSelectionOut = 0;

	ViewModes _viewMode = ViewModes.Photo;

	/**
	 * Set by setPreviewSize; maps the camera preview rectangle onto the screen rectangle.
	 */
	Matrix _previewMatrix = null;
	PMTActivityHelper _helper;
	/**
	 * Builds a connector by reflection from intent extras: "connector" is a class name, "args" is
	 * an array of Class objects that follow Context in the constructor signature, and "params"
	 * holds the matching values that follow this activity. For example, args {String.class} and
	 * params {"x"} call the constructor (Context, String) with (this, "x"). Any exception,
	 * including missing extras, is logged and gives null.
	 */
	protected BaseConnector CreateConnector() {
		if (getIntent().getExtras() != null) {
			try	{
				Class<?> clz = Class.forName(getIntent().getExtras().getString("connector"));
				Object[] args = (Object[]) getIntent().getExtras().get("args");
				List<Class<?>> types = new ArrayList<Class<?>>();
				types.add(android.content.Context.class);
				for (Object t : args) {
					Class<?> t2 = (Class<?>) t;
					types.add(t2);
				}
				Object[] params = (Object[]) getIntent().getExtras().get("params");
				List<Object> objects = new ArrayList<Object>();
				objects.add(this);
				objects.addAll(Arrays.asList(params));
				Constructor<?> ctor = clz.getConstructor(types.toArray(new Class<?>[types.size()]));
				return (BaseConnector) ctor.newInstance(objects.toArray());
			} catch (Exception e) {
				Log.d(TAG, e.toString());
			}
		}
		return null;
	}

	ProgressDialog progress = null;
	
	/**
	 * True while a gallery image is shown; setOcrResult then uses a scale of 1, and onShowCam
	 * resets it.
	 */
	boolean _imageMode = false;
	/**
	 * EXIF rotation of the gallery image in degrees (0, 90, 180 or 270), applied when the image is
	 * scaled and cropped; 0 for camera shots.
	 */
	int _imageRotation = 0;
	Bitmap _imageBitmap;
	Bitmap _imageBitmapOrigin; 


	/**
	 * Each item of R.array.Langs is the resource id of a string array whose item 0 is a numeric
	 * language id and item 1 its display name. Items with id 0 are skipped. Each array needs at
	 * least three strings because s[2] is read, and a non-numeric item 0 throws
	 * NumberFormatException.
	 */
	private void LoadDirName() {

		mDirName = new HashMap<Integer, String>();

		TypedArray arr = getResources().obtainTypedArray(R.array.Langs);
		for (int i = 0; i < arr.length(); i++) {
			int nId = arr.getResourceId(i, 0);
			if (nId > 0) {
				String[] s = getResources().getStringArray(nId);
				mDirName.put(Integer.parseInt(s[0]), s[1]);

				String[] sRec = new String[2];
				sRec[0] = s[2];

				if (s.length > 3)
					sRec[1] = s[3];
			}
		}
		// TypedArray must be recycled once read.
		arr.recycle();
	}

	/**
	 * OCR task currently running; the Cancel button of the progress dialog calls stop on it.
	 */
	TessAsyncEngine _tae = null;
	/**
	 * Current image (bmpImage), the crop sent to OCR (bmpBox) and the box used to crop it (rcBox);
	 * bitmaps are recycled whenever this is replaced.
	 */
	BitmapResult _br = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_activity);

        // Both ids default to 0 when the caller passes no extras, and mDirName then yields null
        // for the labels.
        int lang1=0,lang2=0;
        if (getIntent().getExtras() != null) {
			lang1 = getIntent().getExtras().getInt("PREF_IN_LANG");
			lang2 = getIntent().getExtras().getInt("PREF_OUT_LANG");
		}

        // Must run before the labels below read mDirName.
        LoadDirName();

		tessDataPath = getTessDataPath();
		tessImagePath = getImagePath();

		srcLang = (TextView) findViewById(R.id.srcLang);
		tgtLang = (TextView) findViewById(R.id.tgtLang);

		srcLang.setText(mDirName.get(lang1));
		srcLang.setTag(lang1);

		tgtLang.setText(mDirName.get(lang2));
		tgtLang.setTag(lang2);

		resView = (TextView) findViewById(R.id.resView);
		resError = (TextView) findViewById(R.id.resError);
		fab = (FloatingActionButton) findViewById(R.id.fab);

		// Created before initButtons, because fillDirs fills the spinners through _helper.
		_helper = new PMTActivityHelper(this);

		initButtons();

		// Runs after the spinners are filled, since it reads the selected ids from them.
		updateTessLang();

		if (!OcrContentManager.isInstalledOcrData(this, Slid.FromId((Integer) srcLang.getTag()).RFCPrefix())) {

		}
		initOCR();

		// The mode must be set before populateViewForOrientation, which reapplies _viewMode to the
		// newly inflated buttons.
		if (!CameraEngine.isCameraSupported(this))
			setViewMode(ViewModes.PhotoNoCam);
		else
			setViewMode(ViewModes.Photo);

		LayoutInflater inflater = LayoutInflater.from(this);
		// The first child of the content view; populateViewForOrientation swaps the buttons pane
		// inside it.
		ViewGroup layout = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);

		boolean is_landscape = this.getResources().getBoolean(R.bool.is_landscape);

		// This inflates a new buttons pane and calls initButtons and fillDirs again, so listeners
		// end up bound to the new views.
		populateViewForOrientation(is_landscape ? Configuration.ORIENTATION_LANDSCAPE
												:Configuration.ORIENTATION_PORTRAIT, inflater, layout);

		// Without a camera, the image chooser opens at once; its result comes back in
		// onActivityResult.
		if (!CameraEngine.isCameraSupported(this))
			showGalery();
	}

	/**
	 * Binds the selection listeners first, then fills both spinners. The source default is read
	 * from preferences and falls back to English; the target default falls back to -1. Swapping
	 * directions is also wired here.
	 */
	private void fillDirs()	{

		ArrayList<Integer> inputLangs = getConnector().getInputLangs(0);
		int clang = PMTUtils.getLocaleLang();
		// Any locale language is replaced by English, so defaultLang is always the English id.
		if (clang != Slid.English.Id())
			clang = Slid.English.Id();
		int defaultLang = clang ;
		spinnerInDir = (Spinner)findViewById(R.id.spinnerInDir);
		spinnerOutDir = (Spinner)findViewById(R.id.spinnerOutDir);

		final ToolbarSpinnerAdapter inAdapter = (ToolbarSpinnerAdapter) spinnerInDir.getAdapter();
		final ToolbarSpinnerAdapter outAdapter = (ToolbarSpinnerAdapter) spinnerOutDir.getAdapter();


		spinnerInDir.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// A source language without installed OCR data is refused. When the connector
				// translates offline, a dialog offers the content screen; otherwise the install
				// activity opens. The spinner is then put back to the last accepted position.
				final int src = getSourceLangID();
				int	dst = getTargetLangID();

				Slid slid = Slid.FromId(src);
				if (!OcrContentManager.isInstalledOcrData(CameraActivity.this, slid.RFCPrefix())) {
					if (getConnector().isTranslateOffline()) {
						// The negative button, labelled OK, opens the content screen; the neutral
						// button only closes the dialog.
						new android.support.v7.app.AlertDialog.Builder(CameraActivity.this).
								setMessage(R.string.ocr_install_data_msg)
								.setCancelable(true)
								.setNeutralButton(R.string.cancel, null)
								.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();

										ContentActivity.start(CameraActivity.this, getSourceLangID(), getTargetLangID());
									}
								})
								.show();
					} else {
						OcrContentManager.installOcrDataActivity(CameraActivity.this);
					}

					// Posted so the reset runs after this selection callback returns.
					spinnerInDir.post(new Runnable() {
						@Override
						public void run()  {
							spinnerInDir.setSelection(spinnerOldSelectionIn, false);
						}
					});
				}
				else {

					// Position is remembered only after the OCR data check passes.
					spinnerOldSelectionIn = position;

					// The target list is rebuilt only when the connector's active direction
					// differs from (src, dst). getTargetLangID is read again after the refill so
					// the saved and active target matches the new list.
					Pair<Integer, Integer> ld = getConnector().getActiveDirection();
					if (ld == null || ld.left != src ||
							ld.right != dst) {
						ArrayList<Integer> outputLangs = getConnector().getOutputLangs(src);
						_helper.fillDirectionList(outputLangs, spinnerOutDir, getTargetLangID(), outAdapter);
						getConnector().setActiveDirection(src, getTargetLangID(), false);

						saveInLangToPref(getSourceLangID());
						updateTessLang();
					}

				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		// Target changes need no OCR data check; they set the direction and persist the id at
		// once.
		spinnerOutDir.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				int src = getSourceLangID();
				int dst = getTargetLangID();

				getConnector().setActiveDirection(src, dst, false);

				saveOutLangToPref(getTargetLangID());

				spinnerOldSelectionOut = position;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});

		// The code treats -1 as no source selected, and then leaves the target spinner unfilled.
		int fnlang = _helper.fillDirectionList(
				inputLangs,
				spinnerInDir,
				loadInLangToPref(defaultLang),
				new ToolbarSpinnerAdapter(this, R.layout.dir_spinner));

		if (-1 != fnlang) {
			ArrayList<Integer> outputLangs = getConnector().getOutputLangs(fnlang);
			int outlang = _helper.fillDirectionList(outputLangs, spinnerOutDir, loadOutLangToPref(-1),
					new ToolbarSpinnerAdapter(this, R.layout.dir_spinner));
			getConnector().setActiveDirection(fnlang, outlang, false);
		}


		// The target is checked for OCR data because after the swap it becomes the source.
		btnSwap = (Button) findViewById(R.id.btnSwap);
		btnSwap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Slid slid = Slid.FromId(getTargetLangID());
				if (!OcrContentManager.isInstalledOcrData(CameraActivity.this, slid.RFCPrefix())) {
					if (getConnector().isTranslateOffline()) {
						new android.support.v7.app.AlertDialog.Builder(CameraActivity.this).
								setMessage(R.string.ocr_install_data_msg)
								.setCancelable(true)
								.setNeutralButton(R.string.cancel, null)
								.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();

										ContentActivity.start(CameraActivity.this, getSourceLangID(), getTargetLangID());
									}
								})
								.show();
					} else {
						OcrContentManager.installOcrDataActivity(CameraActivity.this);
					}

					spinnerInDir.post(new Runnable() {
						@Override
						public void run()  {
							spinnerInDir.setSelection(spinnerOldSelectionIn, false);
						}
					});
				}
				else {
					try {
						// Exceptions from the swap are swallowed, and the positions below are read
						// from whatever state the spinners end up in.
						_helper.SwapDirection((ToolbarSpinnerAdapter) spinnerOutDir.getAdapter());
					} catch (NumberFormatException e) {
					} catch (RuntimeException e) {
					}

					spinnerOldSelectionIn = spinnerInDir.getSelectedItemPosition();
					spinnerOldSelectionOut = spinnerOutDir.getSelectedItemPosition();

					updateTessLang();
				}
			}
		});
	}

	/**
	 * Parses the selected SpinnerData value as an integer id; -1 when the spinner is empty.
	 */
	public int getTargetLangID() {
		int lTgt = spinnerOutDir.getCount() > 0 ? Integer.parseInt(((SpinnerData) spinnerOutDir.getSelectedItem()).value) : -1;
		return lTgt;
	}

	/**
	 * Same as getTargetLangID, but for the source spinner.
	 */
	public int getSourceLangID() {
		int lSrc = spinnerInDir.getCount() > 0 ? Integer.parseInt(((SpinnerData) spinnerInDir.getSelectedItem()).value) : -1;
		return lSrc;
	}

	/**
	 * One drawable instance is set as the background of both spinners.
	 */
	protected void setSpinnersBgColor(int resBgColor) {
		Drawable back = getResources().getDrawable(resBgColor);
		spinnerInDir.setBackgroundDrawable(back);
		spinnerOutDir.setBackgroundDrawable(back);
	}


	/**
	 * The chosen image comes back to onActivityResult under request code SELECT_PICTURE.
	 */
	private void showGalery() {
		Intent intent = new Intent();
		// Show only images, no videos or anything else
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// Always show the chooser (if there are multiple options available)
		startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.ocr_select_image)), SELECT_PICTURE);
	}

	/**
	 * Looks up views and binds listeners. It is called from onCreate and again after each
	 * buttons-pane inflation, so the fields must be reassigned each time to point at the current
	 * views. It ends with fillDirs.
	 */
	private void initButtons() {

		cameraFrame = (SurfaceView) findViewById(R.id.camera_frame);
		shutterButton = (Button) findViewById(R.id.shutter_button);
		focusBox = (FocusBoxView) findViewById(R.id.focus_box);
		focusButton = (Button) findViewById(R.id.focus_button);


		btnGalery = (Button) findViewById(R.id.btnGalery);
		btnGalery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showGalery();
			}
		});
		
		fabPhoto = (FloatingActionButton) findViewById(R.id.fabPhoto);
		fabPhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Disabled so a second tap cannot start another shot; setViewMode(Photo) enables
				// it again. The activity is passed as the callbacks for the shot.
				fabPhoto.setEnabled(false);
				cameraEngine.takeShot(CameraActivity.this, CameraActivity.this, CameraActivity.this);
			}
		});

		btnLight = (Button) findViewById(R.id.btnLight);
		btnLight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The light is toggled only while the engine is running.
				if(cameraEngine != null && cameraEngine.isOn())
					cameraEngine.setLight(!cameraEngine.getLight());
			}
		});

		btnCamera = (Button) findViewById(R.id.btnCamera);
		btnCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				onShowCam();
				setViewMode(ViewModes.Photo);
			}
		});

		fabOcr = (FloatingActionButton) findViewById(R.id.fabOcr);
		fabOcr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts OCR on the current selection of the shown image; setOcrResult sets the
				// final mode when results arrive.
				onPictureTaken();
				setViewMode(ViewModes.Recognized);
			}
		});

		btnReplay = (Button) findViewById(R.id.btnReplay);
		btnReplay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Restores the image with a fresh selection so the user can recognize another
				// region.
				onRefreshCam();
				setViewMode(ViewModes.Image);
			}
		});

		// This is the same view as fab. The language ids come from the spinners, as in
		// onBackPressed.
		fabTrans = (FloatingActionButton) findViewById(R.id.fab);
		fabTrans.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The caller gets RESULT_OK with both language ids and the text of the words
				// selected in TouchImageView.
				Intent intent = new Intent();
				intent.putExtra("PREF_IN_LANG", getSourceLangID());
				intent.putExtra("PREF_OUT_LANG", getTargetLangID());

				TouchImageView ti = (TouchImageView) CameraActivity.this
						.findViewById(R.id.resRectView);
				String stext = getResultText(ti.getSelectedResultArray());

				intent.putExtra(OCR_TEXT_RESULT, stext);

				setResult(RESULT_OK, intent);
				finish();
			}
		});

		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		btnRefresh = (Button) findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				onRefreshCam();
			}
		});
		
		fillDirs();
	}

	/**
	 * Each control is first shown only in its own mode, and the special cases after that override
	 * it. For example, Image shows btnCamera and fabOcr and hides fabPhoto, btnLight, btnReplay
	 * and fabTrans. Through the else branch, resError ends up visible only in PhotoNoCam, with the
	 * select-image prompt.
	 */
	private void setViewMode(ViewModes mode) {

		fabPhoto.setVisibility( mode == ViewModes.Photo ? View.VISIBLE : View.GONE);
		fabPhoto.setEnabled(mode == ViewModes.Photo);

		btnLight.setVisibility( mode == ViewModes.Photo ? View.VISIBLE : View.GONE);
		btnCamera.setVisibility( mode == ViewModes.Image ? View.VISIBLE : View.GONE);

		fabOcr.setVisibility( mode == ViewModes.Image ? View.VISIBLE : View.GONE);
		btnReplay.setVisibility( mode == ViewModes.Recognized ? View.VISIBLE : View.GONE);
		fabTrans.setVisibility( mode == ViewModes.Recognized ? View.VISIBLE : View.GONE);

		// Keeps the buttons above the preview and the image view, which other code brings to
		// front.
		findViewById(R.id.buttonsPane).bringToFront();

		if( mode != ViewModes.Photo )
			focusBox.setVisibility(View.GONE);

		if( mode == ViewModes.Photo ) {
			if(cameraEngine != null && !cameraEngine.hasFlash())
				btnLight.setVisibility(View.GONE);
		}
		if( mode != ViewModes.Recognized )
			resError.setVisibility( View.GONE );

		if( mode == ViewModes.PhotoNoCam ) {
			btnLight.setVisibility(View.GONE);
			fabPhoto.setVisibility(View.GONE);
			cameraFrame.setVisibility( View.GONE );

			resError.setVisibility( View.VISIBLE );
			resError.setText(getResources().getString( R.string.ocr_select_image ));
		}
		else {
			resError.setVisibility( View.GONE );
		}

		if(!CameraEngine.isCameraSupported(this)) {
			if( mode == ViewModes.Image )
				btnCamera.setVisibility(View.GONE);
		}

		// Stored last; surfaceCreated, onResume, updateTessLang and populateViewForOrientation
		// branch on it.
		_viewMode = mode;
	}

	/**
	 * tessLang keeps its old value when the source has no OCR data. Otherwise it becomes the
	 * source ISO3 code, plus "+" and the target code when the target data is installed and neither
	 * side is Arabic. For example, English to German with both installed gives "eng+deu". In
	 * Recognized mode a changed value asks whether to run OCR again.
	 */
	void updateTessLang() {

		Slid s = Slid.FromId(getSourceLangID());
		Slid t = Slid.FromId(getTargetLangID());
		String prevLang = tessLang;

		if(!OcrContentManager.isInstalledOcrData(this, s.RFCPrefix())) {
		}
		else {
			tessLang = s.Locale().getISO3Language();
			if( s != Slid.Arabic  && t != Slid.Arabic) {
				if (OcrContentManager.isInstalledOcrData(this, t.RFCPrefix())) {
					tessLang += String.format("+%s", t.Locale().getISO3Language());
				}
			}
		}

		if( _viewMode == ViewModes.Recognized) {

			if(!tessLang.equalsIgnoreCase(prevLang)) {
				new android.support.v7.app.AlertDialog.Builder(CameraActivity.this).
						setMessage(R.string.ocr_change_dir)
						.setCancelable(true)
						.setNeutralButton(R.string.cancel, null)
						.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								dialog.cancel();

								// save new selection
								TouchImageView ti = (TouchImageView) CameraActivity.this
										.findViewById(R.id.resRectView);

								// The current selection is read and converted by TouchImageView,
								// then stored back before the new OCR pass uses it.
								Rect r = ti.getSelectionRect(true);
								Rect rr = ti.converRect(r, false, false);

								ti.setSelectionRect(rr);

								// The rerun crops _br with the stored selection and uses the new
								// tessLang.
								onPictureTaken();
							}
						})
						.show();
			}
		}
	}

	private void initOCR() {		

		TessDataManager.initTessTrainedData(this);
	}
	
	private static final int SELECT_PICTURE = 1;
	
	String getTessDataPath() {

		String tessPath = "/sdcard/tessdata/";
		return tessPath;
	}

	String getTempPath() {

		// Public Pictures directory on external storage; getImagePath builds a file name inside
		// it.
		return Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES ).getAbsolutePath();
	}

	String getImagePath() {

		String tessPath = String.format("%s/tessimg.jpg", getTempPath() );
		return tessPath;
	}

	/**
	 * An existing engine that is off is restarted. When none is running afterwards, a new one is
	 * built on this holder, rotated to the display and paired with a fresh focus box. onPause sets
	 * cameraEngine to null, so each resume goes through the creation branch.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		if( CameraEngine.isCameraSupported(this) ) {
			Log.d(TAG, "Surface Created - starting camera");
			if (cameraEngine != null && !cameraEngine.isOn()) {
				cameraEngine.start();
				if( ViewModes.Photo == _viewMode && !cameraEngine.hasFlash() )
					btnLight.setVisibility(View.GONE);
			}

			if (cameraEngine != null && cameraEngine.isOn())
				Log.d(TAG, "Camera engine already on");
			else {
				cameraEngine = CameraEngine.New(holder);
				cameraEngine.start();
				holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
				// The language pane is brought to the front again so the new preview does not
				// cover it.
				findViewById(R.id.langPane).bringToFront();
				setCameraDisplayOrientation(CameraActivity.this, Camera.CameraInfo.CAMERA_FACING_FRONT, cameraEngine.camera);
				focusBox.reset();
				setFocusBoxResolution();

				if( ViewModes.Photo == _viewMode && !cameraEngine.hasFlash() )
					btnLight.setVisibility(View.GONE);

				Log.d(TAG, "Camera engine started");
			}
		}
	}
	/**
	 * Passes the preview size to the focus box with width and height swapped, together with the
	 * current display rotation.
	 */
	private void setFocusBoxResolution() {
		if (cameraEngine != null && cameraEngine.camera != null) {
			android.util.Pair<Camera.Size, Camera.Size> sizes = FocusBoxUtils.getCamAndPreviewResolutions(this,
					cameraEngine.camera.getParameters(),
					getWindowManager().getDefaultDisplay().getRotation());
			int width = sizes.second.width;
			int height = sizes.second.height;
			focusBox.setResolution(sizes.second.height, sizes.second.width, getWindowManager()
					.getDefaultDisplay().getRotation());
		}
	}
	/**
	 * Inflates the buttons pane for the new orientation, then resizes the preview, rotates it and
	 * resets the focus box to the new preview resolution.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);		

		LayoutInflater inflater = LayoutInflater.from(this);
		ViewGroup layout = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
		populateViewForOrientation(newConfig.orientation, inflater, layout);

		if (cameraEngine != null && cameraEngine.camera != null) {
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) cameraFrame
					.getLayoutParams();
			
			android.util.Pair<Camera.Size, Camera.Size> sizes = FocusBoxUtils.getCamAndPreviewResolutions(this, cameraEngine.camera.getParameters(), getWindowManager().getDefaultDisplay().getRotation());
			
			setPreviewSize(true);		
			
	        cameraFrame.invalidate();

			setCameraDisplayOrientation(CameraActivity.this, Camera.CameraInfo.CAMERA_FACING_FRONT, cameraEngine.camera);

			focusBox.reset();
			setFocusBoxResolution();
		}

	}
	RectF _previewRect = null;
	/**
	 * Scales the preview to fit the screen, anchored top-left, and sizes the SurfaceView to match.
	 * For example, a 640x480 preview on a 1080x1920 portrait screen becomes 480x640 and is then
	 * scaled by min(1080/480, 1920/640) = 2.25 to 1080x1440. _previewMatrix and _previewRect keep
	 * this mapping for onPictureTaken(byte[], Camera) and setOcrResult.
	 */
	void setPreviewSize(boolean bKeepAspectRatio) {

		if (cameraEngine != null && cameraEngine.camera != null) {
			
			Camera.Parameters cp = cameraEngine.camera.getParameters();

			Display display = getWindowManager().getDefaultDisplay();
			boolean widthIsMax = display.getWidth() > display.getHeight();

	        Point screenResolution = FocusBoxUtils.getScreenResolution(this);
			    	            
	        android.util.Pair<Camera.Size, Camera.Size> sizes = 
	        		FocusBoxUtils.getCamAndPreviewResolutions(this, cameraEngine.camera.getParameters(), getWindowManager().getDefaultDisplay().getRotation());

	        Camera.Size size = sizes.second;
            
            RectF rectDisplay = new RectF();
            RectF rectPreview = new RectF();

            // RectF screenRect for SurfaceView
            rectDisplay.set(0, 0, screenResolution.x, screenResolution.y);            
            
            // RectF previewRect for Camera Preview
            if (widthIsMax) {
                rectPreview.set(0, 0, size.width, size.height);
            } else {                                
                rectPreview.set(0, 0, size.height, size.width);
            }             

            Matrix matrix = new Matrix();

            matrix.setRectToRect(rectPreview, rectDisplay, Matrix.ScaleToFit.START);
            matrix.mapRect(rectPreview);

            _previewMatrix = matrix;

            _previewRect = new RectF(rectPreview);

	        cameraFrame.getLayoutParams().height = (int) rectPreview.bottom;	        	
	        cameraFrame.getLayoutParams().width = (int) rectPreview.right;	            
	        
			// The camera keeps the unscaled preview size; failures from setParameters are ignored.
			cp.setPreviewSize(sizes.second.width, sizes.second.height);
			try {
				cameraEngine.camera.setParameters(cp);
			} catch (Exception ex) {}
		}
	}

	/**
	 * Replaces the buttons pane with a freshly inflated one. It lays the content side by side in
	 * landscape and stacked in portrait. In portrait the preview and result view are pushed down
	 * by half the button pane. initButtons, updateTessLang and setViewMode then rebind the new
	 * views and restore the current mode.
	 */
	private void populateViewForOrientation(int orientation, LayoutInflater inflater, ViewGroup layout) {

		layout.removeView( findViewById(R.id.buttonsPane) );
		inflater.inflate(R.layout.buttons_pane, layout);

		FrameLayout ll = (FrameLayout)findViewById(R.id.frameContent);
		LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) ll.getLayoutParams();

		if( orientation == Configuration.ORIENTATION_LANDSCAPE ) {
			llp.width = 0;
			llp.height = ViewGroup.LayoutParams.FILL_PARENT;
		}
		else {
			llp.width = ViewGroup.LayoutParams.FILL_PARENT;
			llp.height = 0;
		}
		ll.setLayoutParams(llp);


		FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) findViewById(R.id.camera_frame).getLayoutParams();

		if( orientation == Configuration.ORIENTATION_LANDSCAPE )
			flp.topMargin = 0;
		else
			flp.topMargin = (int)getResources().getDimension(R.dimen.button_pane_size) / 2;

		findViewById(R.id.camera_frame).setLayoutParams(flp);

		flp = (FrameLayout.LayoutParams) findViewById(R.id.resRectView).getLayoutParams();

		if( orientation == Configuration.ORIENTATION_LANDSCAPE )
			flp.topMargin = 0;
		else
			flp.topMargin = (int)getResources().getDimension(R.dimen.button_pane_size) / 2;

		findViewById(R.id.resRectView).setLayoutParams(flp);

		LinearLayout mc = (LinearLayout) findViewById(R.id.mainContent);
		if( orientation == Configuration.ORIENTATION_LANDSCAPE )
			mc.setOrientation( LinearLayout.HORIZONTAL );
		else
			mc.setOrientation( LinearLayout.VERTICAL );

		initButtons();
		updateTessLang();
		setViewMode(_viewMode);

        if(_viewMode == ViewModes.Photo){
        }
	}

	/**
	 * Relies on surfaceCreated having created cameraEngine. The preview is stopped, resized, and
	 * started again with autofocus.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if( CameraEngine.isCameraSupported(this) ) {
			
			android.util.Pair<Camera.Size, Camera.Size> sizes = 
	        		FocusBoxUtils.getCamAndPreviewResolutions(this, cameraEngine.camera.getParameters(), getWindowManager().getDefaultDisplay().getRotation());

			// preview can't be changed while it's running
			cameraEngine.camera.stopPreview();

			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) cameraFrame
					.getLayoutParams();
			
			int rotation = getWindowManager().getDefaultDisplay().getRotation();

			// get size for SurfaceView that will have the aspect ratio
			// adjusted to the preview ratio
			setPreviewSize(true);

			SurfaceHolder newHolder = cameraFrame.getHolder();
			newHolder.addCallback(CameraActivity.this);
			newHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			cameraEngine.camera.startPreview();

			cameraEngine.startAutofocus();
		}
	}

	public void surfaceDestroyed(SurfaceHolder arg0) {
	}

	/**
	 * Returns the info of the first back-facing camera, or null if there is none.
	 */
	private static Camera.CameraInfo getFrontCameraInfo(Camera camera) {
		Camera.CameraInfo info = null;
		// One CameraInfo is filled for each id in turn, so the returned object holds the data of
		// the matching camera.
		info = new Camera.CameraInfo();

		Camera.getNumberOfCameras();
		int number = Camera.getNumberOfCameras();
		for (int id = 0; id < number; id++) {
			Camera.getCameraInfo(id, info);
			
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				return info;
			}
		}
		return null;
	}

	/**
	 * Rotates the camera preview to match the current display rotation.
	 */
	public static void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {

		Camera.CameraInfo info = getFrontCameraInfo(camera);

		int degrees = 0;
		switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_0: degrees = 0; break;
		case Surface.ROTATION_90: degrees = 90; break;
		case Surface.ROTATION_180: degrees = 180; break;
		case Surface.ROTATION_270: degrees = 270; break;
		}

		int dif = degrees + info.orientation;
		boolean invertRotation = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
		int result = invertRotation ? (360 - dif % 360) : (info.orientation - degrees + 360) % 360;
		result = result % 360;

		setDisplayOrientation(camera, result);
	}
	
	/**
	 * Calls setDisplayOrientation through reflection and ignores any failure, so the preview then
	 * keeps its current rotation.
	 */
	protected static void setDisplayOrientation(Camera camera, int angle) {
		  Method downPolymorphic;
		  try {
			  downPolymorphic = camera.getClass().getMethod("setDisplayOrientation", new Class[] { int.class });
				if (downPolymorphic != null)
					downPolymorphic.invoke(camera, new Object[] { angle });
		  } catch (Exception e1) {
		  }
	}
	
	/**
	 * Registering the surface callback here lets surfaceCreated start the camera each time the
	 * activity resumes. The preview is made visible only in Photo mode.
	 */
	protected void onResume() {
		super.onResume();
		
		shutterButton.setOnClickListener(this);
		focusButton.setOnClickListener(this);
		SurfaceHolder holder = cameraFrame.getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		cameraFrame.setOnClickListener(this);
		if (_viewMode == ViewModes.Photo)
			cameraFrame.setVisibility(SurfaceView.VISIBLE);
	}

	/**
	 * Releases the camera and sets the engine to null, so surfaceCreated builds a new one after
	 * resume. Hiding the SurfaceView releases its surface.
	 */
	protected void onPause() {
		super.onPause();
		if (cameraEngine != null && cameraEngine.isOn()) {
			cameraEngine.camera.stopPreview();
			cameraEngine.stop();
			cameraEngine = null;
		}
		cameraFrame.getHolder().removeCallback(this);
		cameraFrame.setVisibility( SurfaceView.GONE );
	}

	public void onClick(View view) {
		if (view == shutterButton) {
		}
		if (view == focusButton) {
		}

		
	}
	CameraEngine cameraEngine;
	
	/**
	 * The URI is resolved to a file path off the UI thread. Reading the rotation and loading the
	 * image run back on the UI thread because they change views. A null path leaves the screen as
	 * it is.
	 */
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
	        if (resultCode == RESULT_OK) {
	            if (requestCode == SELECT_PICTURE) {
	                new Thread(new Runnable() {
	                    @Override
	                    public void run()	{

	                        // Get the Image from data
	                        final Uri selectedImageUri = data.getData();
	                        final String selectedImagePath = getPath(selectedImageUri);

	                        if( selectedImagePath != null ) {

	                            runOnUiThread(new Runnable() {
	                                @Override
	                                public void run()    {

	                                    _imageRotation = getCameraPhotoOrientation(CameraActivity.this, selectedImageUri, selectedImagePath);
	                                    onPictureLoaded(selectedImagePath);
	                                }
	                            });
	                        }
	                    }
	                }).start();

	            }
	        }
	        else if (resultCode == RESULT_CANCELED && ViewModes.PhotoNoCam == _viewMode) {

			}
	}
	
	/**
	 * Returns null for a null URI or for any exception from FileUtils.getPath.
	 */
	@SuppressLint("NewApi")
	private String getPath(Uri uri)
	{
		String selectedImagePath = null;
		if( uri != null ) {
			try {
				selectedImagePath = FileUtils.getPath(this, uri );
			}
		    catch(Exception e) {}
		}
		return selectedImagePath;
	}

	/**
	 * Maps the EXIF orientation to clockwise degrees. Values other than the three rotations,
	 * including flips, and any read error give 0.
	 */
	public int getCameraPhotoOrientation(Context context, Uri imageUri, String imagePath){
		int rotate = 0;
		try {

			context.getContentResolver().notifyChange(imageUri, null);
			File imageFile = new File(imagePath);

			ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);

			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotate = 270;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotate = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotate = 90;
					break;
			}

			Log.i("RotateImage", "Exif orientation: " + orientation);
			Log.i("RotateImage", "Rotate value: " + rotate);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rotate;
	}
	
	/**
	 * Shows a progress dialog that cannot be dismissed by tapping outside it or pressing back; its
	 * Cancel button stops the running OCR task. Each of the three result branches of setOcrResult
	 * dismisses it.
	 */
	private void startProgress(String caption, String msg) {

		progress = new ProgressDialog(this);		
		progress.setTitle(R.string.ocr_progress_caption);
		progress.setMessage(getResources().getString(R.string.ocr_progress_msg));
		progress.setCancelable(false);
		progress.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int which) {
				if(_tae != null)
						_tae.stop();
			}
		});
		progress.show();
	}

    private void stopProgress() {		
		if(progress != null) {	
			progress.dismiss();
			progress = null;
		}
	}

	/**
	 * Decodes in two passes: the first reads only the bounds, the second decodes with a sample
	 * size. The result is null when the file cannot be decoded.
	 */
	public static Bitmap lessResolution (String filePath,int reqWidth, int reqHeight) {

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth	,reqHeight);
		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filePath, options);
	}

	/**
	 * Uses the smaller of the rounded ratios, so neither side drops far below the request. For a
	 * 4000x3000 image and a 1920x1920 request, the ratios are round(1.5625) = 2 and round(2.083) =
	 * 2, giving 2 (about 2000x1500). For 1000x3000 the ratios are 2 and 1, giving 1.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int heightRatio = Math.round((float) height/ (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}	

	/**
	 * Shows a gallery image for selection. After decoding, it frees every bitmap from the previous image and
	 * result, because they are replaced here. Stopping the preview may throw when there is no
	 * camera engine, so errors are ignored.
	 */
	public void onPictureLoaded(String path) {
		Point sp = FocusBoxUtils.getScreenResolution(CameraActivity.this);
		// The longer screen side is used for both limits, so the decode does not depend on the
		// screen orientation.
		int side = Math.max(sp.x, sp.y);
		Bitmap decoded = lessResolution(path, side, side);
		if (decoded == null)
			return;
		try {
		// Stopping the preview throws when there is no camera engine, so any error is ignored.
		cameraEngine.camera.stopPreview();
		} catch (Exception e) {}

		setViewMode(ViewModes.Image);
		_imageMode = true;
		if( _imageBitmap != null ) {
			_imageBitmap.recycle();
			_imageBitmap = null;
		}
		if( _imageBitmapOrigin != null ) {
			_imageBitmapOrigin.recycle();
			_imageBitmapOrigin = null;
		}
		TouchImageView ti = (TouchImageView) findViewById(R.id.resRectView);
		if(ti.getDrawable() != null) {
			((BitmapDrawable)ti.getDrawable()).getBitmap().recycle();
			ti.setImageBitmap(null);
		}
		_imageBitmapOrigin = decoded;
		// iw and ih are the image size after rotation. With 90 or 270 degrees, width and height
		// swap.
		int iw;
		if(_imageRotation ==90 || _imageRotation==270){
			iw = _imageBitmapOrigin.getHeight();
		}else {
			iw = _imageBitmapOrigin.getWidth();
		}
		int ih;
		if(_imageRotation==90 || _imageRotation==270){
			ih = _imageBitmapOrigin.getWidth();
		}else {
			ih = _imageBitmapOrigin.getHeight();
		}
		// The larger ratio is used so the rotated image fits the screen. For example, 2000x1500 at
		// 90 degrees gives 1500x2000 on a 1080x1920 screen. The ratios are 1.389 and 1.042, so s =
		// 1.389 and the target is 1080x1440. The bitmap is scaled to 1440x1080 and then rotated to
		// 1080x1440.
		float s = ((float)iw / sp.x > (float)ih / sp.y ) ? (float)iw / sp.x : (float)ih / sp.y;
		int dw = (int)(iw / s);
		int dh = (int)(ih / s);
		Bitmap bt = null;
		if(_imageRotation==90 || _imageRotation==270){
			bt = Bitmap.createScaledBitmap(_imageBitmapOrigin, dh,dw,true);
		} else {
			bt = Bitmap.createScaledBitmap(_imageBitmapOrigin, dw, dh, true);
		}

		Bitmap bmp = _imageRotation==0 ? bt : Tools.rotateBitmap(bt, _imageRotation);

		// bt is recycled only when a rotated copy replaced it; at 0 degrees bmp is bt itself.
		if(_imageRotation!=0)
			bt.recycle();

		if( _br != null ) {
		
			if(_br.bmpBox != null) {
				_br.bmpBox.recycle();
				_br.bmpBox = null;
			}
			if(_br.bmpImage  != null) {
				_br.bmpImage.recycle();
				_br.bmpImage = null;
			}
		}
		
		Rect  rc = new Rect(0, 0, bmp.getWidth(), bmp.getHeight() );
		// Holds only the image for now; onPictureTaken(Rect) fills bmpBox when it crops a region.
		_br = new BitmapResult( bmp, null, new Rect());
		if(cameraEngine != null) 
			cameraEngine.stop();
		cameraFrame.setVisibility(SurfaceView.GONE);

		findViewById(R.id.langPane).bringToFront();
		setViewMode(ViewModes.Image);
		ti.clearResults(true);
		ti.setEnableSelection(true);

		ti.setImageBitmap(bmp);
        ti.requestLayout();

		ti.setVisibility(TextView.VISIBLE);
	}

	public void onPictureTaken() {
		// A null rectangle means the current selection in TouchImageView is used.
		onPictureTaken(null);
	}
	/**
	 * Does nothing without _br. The selection is clamped: negative edges become 0, and edges past
	 * the bitmap become size - 1. An empty result selects the whole image. For example, (-20, 100,
	 * 1200, 900) on 1080x1440 gives (0, 100, 1079, 900). The crop honours _imageRotation and
	 * becomes _br.bmpBox once the old crop is recycled.
	 */
	public void onPictureTaken(Rect rc) {

		_tae = null;

		if(_br != null) {

			startProgress("Processing", "Please wait...");

			TouchImageView ti = (TouchImageView) findViewById(R.id.resRectView);
			Rect rcSel = rc!=null ? rc : ti.getSelectionRect();
			if( rcSel.left < 0 ) rcSel.left=0;
			if( rcSel.top < 0 ) rcSel.top=0;
			if( rcSel.bottom < 0 ) rcSel.bottom=0;
			if( rcSel.right < 0 ) rcSel.right=0;

			if (rcSel.bottom > _br.bmpImage.getHeight()) {
				rcSel.bottom = _br.bmpImage.getHeight() - 1;
			}
			if (rcSel.right > _br.bmpImage.getWidth()) {
				rcSel.right = _br.bmpImage.getWidth() - 1;
			}
			if (rcSel.height() == 0 || rcSel.width() == 0) {

				rcSel = new Rect(0, 0, _br.bmpImage.getWidth(), _br.bmpImage.getHeight());
			}
			Point sp = new Point(_br.bmpImage.getWidth(), _br.bmpImage.getHeight());
			BitmapResult br = Tools.getFocusedBitmap(CameraActivity.this, _br.bmpImage, rcSel, _imageRotation);

			_tae = new TessAsyncEngine();
			// The activity is passed to the task with the crop and the current tessLang.
			_tae.execute(CameraActivity.this, br.bmpBox, tessLang);

			if(_br.bmpBox != null )
				_br.bmpBox.recycle();

			_br.bmpBox = br.bmpBox;
		}
	}

 	/**
 	 * Camera picture callback. The focus box is in screen coordinates; it is shifted by half the
 	 * difference between the scaled preview and the screen, and in landscape also by half the
 	 * button pane. For example, a 1080x1440 preview on a 1080x1920 portrait screen gives left 0
 	 * and top -240. Tools.getFocusedBitmap then cuts that box from the JPEG data using the
 	 * SurfaceView size and the display rotation.
 	 */
 	public void onPictureTaken(byte[] data, Camera camera) {
		_tae = null;
		Log.d(TAG, "Picture taken");
		if (data == null)
			Log.d(TAG, "Got null data");
		else {
			cameraEngine.camera.stopPreview();

			startProgress("Processing", "Please wait...");

	    				// The old bitmaps are kept until the new result is on screen, then
	    				// recycled.
	    				BitmapResult old_br = _br;

						Rect rcPreview = new Rect();
						cameraFrame.getGlobalVisibleRect( rcPreview );
						
						int h = cameraFrame.getLayoutParams().height;
						int w = cameraFrame.getLayoutParams().width;
						
						RectF box = new RectF();
						box.left = focusBox.getBox().left;
						box.right = focusBox.getBox().right;
						box.top = focusBox.getBox().top;
						box.bottom = focusBox.getBox().bottom;

						Point screen = FocusBoxUtils.getScreenResolution(this);
						    
						int buttonPaneSize = (int) getResources().getDimension(R.dimen.button_pane_size);
						
						int left = 0;
						// landscape: the button pane also shifts the preview
						if (screen.x > screen.y) {
							
							// Relies on _previewRect having been set by setPreviewSize before a
							// shot can be taken.
							left = (int)(_previewRect.width() - screen.x) / 2;								
							left += buttonPaneSize / 2;														
						} else {
							left = (int)(_previewRect.width() - screen.x) / 2;														
						}
						
						int top = (int)(_previewRect.height() - screen.y) / 2;
						
						Matrix m = new Matrix(_previewMatrix);
						_previewMatrix.invert(m);

						box.offset(left, top);

						_br = Tools.getFocusedBitmap(CameraActivity.this, w, h, camera, data, new Rect((int)box.left, (int)box.top, (int)box.right, (int)box.bottom), getWindowManager().getDefaultDisplay().getRotation() );

						fab = (FloatingActionButton) findViewById(R.id.fab);

						_tae = new TessAsyncEngine();
						_tae.execute(CameraActivity.this, _br.bmpBox, tessLang);

						((TouchImageView) findViewById(R.id.resRectView)).setImageBitmap(_br.bmpImage);

					if( old_br != null) {

						if(old_br.bmpBox != null) {
							old_br.bmpBox.recycle();
							old_br.bmpBox = null;
						}
						if(old_br.bmpImage  != null) {
							old_br.bmpImage.recycle();
							old_br.bmpImage = null;
						}
					}
		}
	}

	public void onShutter() {
	}

	@Override
	public boolean onKeyDown(int iKeyCode , KeyEvent event) {

	    // For key code 4 on its first press, on SDK levels above 5, onBackPressed runs instead of
	    // the default handling.
	    int SDK_INT = Integer.parseInt(Build.VERSION.SDK);

	    boolean superResult = true;
	    if (SDK_INT > 5 && iKeyCode == 4 && event.getRepeatCount() == 0){
	        android.util.Log.d("CDA", "onKeyDown Called");
	        onBackPressed();
	    }
	    else {
	    	superResult = super.onKeyDown(iKeyCode, event);
	    }

	    return superResult;
	}

	/**
	 * Hides the result text, the translate button and the image view, and lets the focus box move
	 * again.
	 */
	private void CloseResView() {
		((TextView) findViewById(R.id.resView)).setVisibility(TextView.GONE);
		fab.setVisibility(TextView.GONE);
		((TouchImageView) findViewById(R.id.resRectView)).setVisibility(TouchImageView.GONE);

		focusBox.setFreezeMode( false );
	}
	
	/**
	 * Returns to the live preview; it needs a running cameraEngine for autofocus and rotation. The
	 * gallery rotation and image mode are reset and the gallery bitmaps freed so the next shot
	 * starts clean.
	 */
	private void onShowCam() {
		
		CloseResView();
		btnRefresh.setVisibility( View.GONE );
		resError.setVisibility( View.GONE );

		cameraFrame.setVisibility(SurfaceView.VISIBLE);
		cameraFrame.bringToFront();
		cameraEngine.startAutofocus();

		setCameraDisplayOrientation(CameraActivity.this, Camera.CameraInfo.CAMERA_FACING_FRONT, cameraEngine.camera);

		focusBox.setFreezeMode( false );
		focusBox.setVisibility( View.VISIBLE );
		focusBox.bringToFront();
		focusBox.reset();
		setFocusBoxResolution();

		findViewById(R.id.langPane).bringToFront();
		_imageRotation = 0;
		_imageMode = false;
		if( _imageBitmap != null ) {
			_imageBitmap.recycle();
			_imageBitmap = null;
		}
		if( _imageBitmapOrigin != null ) {
			_imageBitmapOrigin.recycle();
			_imageBitmapOrigin = null;
		}
	}
	
	/**
	 * Shows _br.bmpImage again with no results and selection enabled; it needs _br to be set.
	 */
	private void onRefreshCam() {
	
		TouchImageView ti = (TouchImageView) findViewById(R.id.resRectView);
		ti.setImageBitmap(_br.bmpImage);
		ti.clearResults(true);
		ti.setEnableSelection(true);
        ti.requestLayout();
	}
	@Override
	public void onBackPressed() {

		Intent intent = new Intent();
		intent.putExtra("PREF_IN_LANG", getSourceLangID());
		intent.putExtra("PREF_OUT_LANG", getTargetLangID());

		setResult( RESULT_CANCELED, intent);
		finish();
	}

	private void showResultControls(OcrResults or) {
	}

	/**
	 * Joins word texts into lines: a word starts a new line when its top is below the bottom of
	 * the first word of the current line. For example, A(top 10, bottom 30), B(12, 32) and C(40,
	 * 60) give "A B\nC \n". The last line is not trimmed, and an empty array gives "".
	 */
	private String getResultText(ResultRange[] arrWords) {

		ArrayList<String> al = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		int right = 0;
		for(ResultRange rr : arrWords) {
			if(right==0)
				right = rr.rc.bottom;
			if( rr.rc.top > right ) {
				al.add(sb.toString().trim());
				right = rr.rc.bottom;
				sb = new StringBuilder();
			}
			sb.append( rr.text ).append(" ");
		}
		if(!sb.toString().isEmpty())
			al.add(sb.toString());

		String res = "";
		for(String s : al) {
			res += s;
			res += "\n";
		}
		return res;
	}

	/**
	 * Handles an OCR result in three ways. A cancelled result returns to Image mode with the
	 * original image. A null result or empty text shows Recognized with no boxes and an empty
	 * selection. Otherwise an OK status has its boxes mapped onto the displayed image. Each branch
	 * dismisses the progress dialog and stops the camera.
	 */
	public void setOcrResult(OcrResults or) {

		TouchImageView ti = (TouchImageView) findViewById(R.id.resRectView);
		ti.setNeedCaption( false );

		if(or != null && or.status == OcrResStatus.Cancel) {

			if(progress != null) {
				progress.dismiss();
				progress = null;
			}

			ti.setVisibility(TextView.VISIBLE);
			ti.bringToFront();
			ti.requestLayout();
			cameraFrame.setVisibility( SurfaceView.GONE );
			if(cameraEngine != null)
				cameraEngine.stop();
			focusBox.setFreezeMode( true );
			focusBox.setVisibility( View.GONE );

			onRefreshCam(); // return to initial state

			setViewMode( ViewModes.Image );
			findViewById(R.id.langPane).bringToFront();

		}
		else {
			
			if (or == null || or.text.isEmpty()) {
				if (progress != null) {
					progress.dismiss();
					progress = null;
				}
				ti.setEnableSelection(false);
				ti.setResults(null, null, false);
				ti.setSelectionRect(new Rect());

				ti.setVisibility(TextView.VISIBLE);
				ti.bringToFront();
				ti.requestLayout();
				cameraFrame.setVisibility(SurfaceView.GONE);
				if (cameraEngine != null)
					cameraEngine.stop();
				focusBox.setFreezeMode(true);
				focusBox.setVisibility(View.GONE);

				setViewMode(ViewModes.Recognized);

				((LinearLayout) findViewById(R.id.langPane)).bringToFront();
			} else {

				ti.setEnableSelection(false);

				if (or != null && or.status == OcrResStatus.OK) {

					Point ps = null, pc = null;

					if (cameraEngine != null && cameraEngine.camera != null) {
						android.util.Pair<Camera.Size, Camera.Size> sizes = FocusBoxUtils.getCamAndPreviewResolutions(this, cameraEngine.camera.getParameters(), getWindowManager().getDefaultDisplay().getRotation());
						ps = new Point(sizes.first.width, sizes.first.height);
						pc = new Point(sizes.second.height, sizes.second.width);
					}
					
					Point rp = FocusBoxUtils.getScreenResolution(this);
					
					double dfw = 0, dfh = 0;
					
					int buttonPaneSize = (int) getResources().getDimension(R.dimen.button_pane_size);

					int camOrientation = 0;
					int screenOrientation = 0;
					// Fallback orientation pairs for the current display rotation, used when no
					// camera is open.
					switch (getWindowManager().getDefaultDisplay().getRotation()) {
					case Surface.ROTATION_0:
						screenOrientation = 0;
						camOrientation = 90;
						break;
					case Surface.ROTATION_90:
						screenOrientation = 90;
						camOrientation = 0;
						break;
					case Surface.ROTATION_180:
						screenOrientation = 180;
						camOrientation = 270;
						break;
					case Surface.ROTATION_270:
						screenOrientation = 270;
						camOrientation = 180;
						break;
					}

					if (cameraEngine != null && cameraEngine.camera != null) {
						Camera.CameraInfo info = getFrontCameraInfo(cameraEngine.camera);

						// With a camera, the back sensor orientation minus the screen rotation,
						// mod 360; for example a sensor at 90 and screen at 0 give 90.
						camOrientation = (info.orientation - screenOrientation + 360) % 360;
					}

					// scale factors from the recognized box back to screen coordinates
					if (_imageMode || cameraEngine == null || cameraEngine.camera == null) {
						dfh = 1.00;
						dfw = 1.00;

					} else if (camOrientation == 90 || camOrientation == 270) {
						dfw = (double) ps.y / (double) rp.x * 0.5;
						dfh = (double) ps.y / (double) rp.x * 0.5;
					} else {
						dfw = (double) ps.x / (double) _previewRect.width() * 0.5;
						dfh = (double) ps.x / (double) _previewRect.width() * 0.5;
					}

					// With a camera, the crop box from the shot is scaled by the same factors.
					// Otherwise the TouchImageView selection is used as it stands.
					Rect rcSel = cameraEngine != null && cameraEngine.camera != null ? _br.rcBox : ti.getSelectionRect();

					if( cameraEngine != null && cameraEngine.camera != null ) {
						rcSel.left = (int) (rcSel.left / dfw);
						rcSel.right = (int) (rcSel.right / dfw);
						rcSel.top = (int) (rcSel.top / dfh);
						rcSel.bottom = (int) (rcSel.bottom / dfh);
					}

					ArrayList<ResultRange> alrr = new ArrayList<ResultRange>();
					if(or != null) {
						// Word boxes are relative to the crop, so each is scaled and shifted by
						// the crop's top-left corner. For example, with a factor of 1 and a crop
						// at (100, 200), (10, 5, 60, 25) becomes (110, 205, 160, 225). Words with
						// blank text are dropped.
						for (ResultRange rr : or.arrWords) {
							if (rr != null && rr.text != null && !rr.text.trim().isEmpty()) {
								rr.rc.left = (int) (rr.rc.left / dfw) + rcSel.left;
								rr.rc.right = (int) (rr.rc.right / dfw) + rcSel.left;
								rr.rc.top = (int) (rr.rc.top / dfh) + rcSel.top;
								rr.rc.bottom = (int) (rr.rc.bottom / dfh) + rcSel.top;

								rr.rc.offset(0, 0);
								alrr.add(rr);
							}
						}

						// Line boxes are changed in place on the result object in the same way,
						// without the blank-text filter.
						for (ResultRange rr : or.arrLines) {

							rr.rc.left = (int) (rr.rc.left / dfw) + rcSel.left;
							rr.rc.right = (int) (rr.rc.right / dfw) + rcSel.left;
							rr.rc.top = (int) (rr.rc.top / dfh) + rcSel.top;
							rr.rc.bottom = (int) (rr.rc.bottom / dfh) + rcSel.top;

							rr.rc.offset(0, 0);
						}
					}

					ti.setResults(alrr.toArray(new ResultRange[alrr.size()]),
							rcSel,
							cameraEngine == null || cameraEngine.camera == null ? true : false);
					ti.setVisibility(TextView.VISIBLE);
					ti.bringToFront();
					ti.requestLayout();
				}

				if (progress != null) {
					progress.dismiss();
					progress = null;
				}

				((LinearLayout) findViewById(R.id.langPane)).bringToFront();
				cameraFrame.setVisibility(SurfaceView.GONE);
				if (cameraEngine != null)
					cameraEngine.stop();
				showResultControls(or);

				focusBox.setFreezeMode(true);
				setViewMode(ViewModes.Recognized);
			}
		}
	}

	@Override
	public IPromtConnector getConnector() {
		IPromtConnector c = null;
		try {
			c = ((PMTApplication) getApplication()).getConnector(this);
		} catch (Exception e) {
		}
		return c;
	}

	/**
	 * These callback members return null or false, or do nothing; of the stubs below, only
	 * getInDirCtrl and getOutDirCtrl return real objects, the direction spinners.
	 */
	@Override
	public IForvoConnector getForvoConnector() {
		return null;
	}

	@Override
	public IOfflineDictionary getOfflineDictionary() {
		return null;
	}

	@Override
	public Context getContext() {
		return null;
	}

	@Override
	public Activity getActivity() {
		return null;
	}

	@Override
	public SharedPreferences getPerferences() {
		return null;
	}

	@Override
	public Object getOfflineDictionarySync() {
		return null;
	}

	@Override
	public boolean isOfflineDictionaryExists(int lSrc, int lDst) {
		return false;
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
	public void setVisibleLinkEDToResult(boolean bVisible) {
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
		return null;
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
	public void alertEconomyTrafficDialogTwo(Context context, int messageResID, Runnable runnable) {

	}

	@Override
	public void onInitApp() {

	}

	@Override
	public void onUpdateSourceText(String txt) {

	}

	@Override
	public void onTranslateResult(String s, String s1, boolean b, boolean b1) {

	}

	@Override
	public void showAlert(String msg) {

	}

	@Override
	public void showPhraseBookItem(int id, String s, String s1) {

	}

	@Override
	public void showLoginAndPasswordDialog(String s) {

	}

	@Override
	public void showServerConnectionDialog(String s) {

	}

	@Override
	public void onChangeAuthData(String s, String s1) {

	}

	@Override
	public Pair<String, String> getAuthData() {
		return null;
	}

	@Override
	public void onAppConnected() {

	}

	/**
	 * Reads from the same preferences file and key names that the intent extras use; defLang is
	 * returned when the key is absent.
	 */
	private int loadInLangToPref(int defLang) {

		SharedPreferences shared = getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", MODE_PRIVATE);
		int lang = shared.getInt("PREF_IN_LANG", defLang);

		return lang;
	}

	private int loadOutLangToPref(int defLang) {

		SharedPreferences shared = getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", MODE_PRIVATE);
		int lang = shared.getInt("PREF_OUT_LANG", defLang);

		return lang;
	}

	/**
	 * commit writes synchronously, so the choice is stored before the spinner callback returns.
	 */
	private void saveInLangToPref(int lLang) {

		SharedPreferences sp = getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);
		sp.edit().putInt("PREF_IN_LANG", lLang).commit();
	}

	private void saveOutLangToPref(int lLang) {

		SharedPreferences sp = getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);
		sp.edit().putInt("PREF_OUT_LANG", lLang).commit();
	}
}
