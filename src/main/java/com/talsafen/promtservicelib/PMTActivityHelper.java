/*
 * Connects a translation screen to its connector. It fills the language and template spinners,
 * runs translations off the UI thread and turns the results into HTML pages. The constructor reads
 * the language resource arrays into two maps keyed by direction id. Those maps later name
 * directions in spinner entries and in result headers. translate() takes one of three paths: URL
 * translation via TranslateUrlTask, an offline dictionary lookup in doTranslateOffline, or
 * TranslateTask through the connector, and every path reports back through the callback's
 * onTranslateResult. All tasks share one progress dialog field, so each show must be matched by a
 * dismiss. Failures are routed to showAlert, which maps service error codes to messages.
 */
package com.talsafen.promtservicelib;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talsafen.analytics.Tracker;
import com.talsafen.promtservicelib.phrasebook.PhraseBookHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.FormatterClosedException;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class PMTActivityHelper {

	/**
	 * Static feature switches read by buildSentenceHTMLCode and the tasks. Because they are
	 * static, a change affects every helper instance in the process, not just one.
	 */
	public static boolean FORVO_ENABLE = false;
	public static boolean CLIPBOARD_ENABLE = false;
	public static boolean SHARETEXT_ENABLE = false;
	public static boolean SHARETEXT_NOICON = false;
	public static boolean LINK_ED_VISIBLE = false;
	public static boolean SPEAKER_ENABLE = true;
	public static boolean SHOW_RESULT_HEADER = true;
	public static boolean SHOW_ONLINE_DECLINATION = true;
	public static boolean SHOW_ONLINE_SAMPLES = true;

	/**
	 * When false, translate() skips URL detection entirely and sends URLs through the ordinary
	 * text path.
	 */
	public static boolean TRANSLATE_URL_ENABLED = true;
	
	
	/**
	 * Template short name matched case-insensitively in fillTeplateList; that template is the
	 * fallback selection when the requested one is not found.
	 */
	public static final String TOPIC_ID_GENERAL = "General";

	public static final String PMT_SHARED_PREF_NAME = "PMT_FREE_SHARED_PREF_NAME";
	public static final String PREF_LAST_CLIPBOARD_TEXT = "PREF_LAST_CLIPBOARD_TEXT";
	public static final String PREF_FEEDBACK_NORATE = "PREF_FEEDBACK_NORATE";
	public static final String PREF_FEEDBACK_NORATE_VERSION = "PREF_FEEDBACK_NORATE_VERSION";
	public static final String PREF_FEEDBACK_COUNTER = "PREF_FEEDBACK_COUNTER";
	public static final String PREF_IN_LANG = "PREF_IN_LANG";
	public static final String PREF_OUT_LANG = "PREF_OUT_LANG";
	public static final String PREF_AUTO_PASTE_CLIPBOARD = "PREF_AUTO_PASTE_CLIPBOARD2";
	
	/**
	 * Action names are the class's canonical name with the suffix appended and no separator, for
	 * example "com.talsafen.promtservicelib.PMTActivityHelperLOAD_DATA_START". Receivers must match
	 * this exact string.
	 */
	public static String LOAD_DATA_START = PMTActivityHelper.class.getCanonicalName().concat("LOAD_DATA_START");
	/**
	 * Sent by ConnectTask.onPostExecute after the progress dialog closes, pairing with
	 * LOAD_DATA_START sent from onPreExecute, so receivers see start and stop around the whole
	 * initial connection.
	 */
	public static String LOAD_DATA_STOP = PMTActivityHelper.class.getCanonicalName().concat("LOAD_DATA_STOP");

	/**
	 * Carries either a value or an exception from a background task to its UI-thread callback;
	 * callers test getError() first. The error constructor leaves mIsWord false, and passing a
	 * lone null selects that constructor, producing a result with neither error nor value that
	 * ConnectTask treats as success.
	 */
	private class AsyncTaskResult<T> {
		private T mResult = null;
		private Exception mException = null;
		/**
		 * Tells onPostExecute whether the text was handled as a dictionary word rather than a
		 * sentence; it decides the layout flag passed to onTranslateResult and the phrase book
		 * offer.
		 */
		private boolean mIsWord;

		public AsyncTaskResult(Exception error) {
			mException = error;
		}

		public AsyncTaskResult(T result, boolean isword) {
			mResult = result;
			mIsWord = isword;
		}

		public T getResult() {
			return mResult;
		}

		public Exception getError() {
			return mException;
		}

		public boolean isIsWord() {
			return mIsWord;
		}
	}

	
	/**
	 * Keeps the state of the last parsed word result; getWordsInfo() is read right after
	 * parseResult or setWorldTranslations, so the offline and online word paths both depend on
	 * that call order.
	 */
	private WordTranlationResultParser mWordresParser;

	/**
	 * Direction id to display name, from element 1 of each language array; also used to reject ids
	 * that have no language resource.
	 */
	private Map<Integer, String> mDirName;

	/**
	 * Direction id to two alternative name forms, elements 2 and 3 of each language array, with
	 * null as the second form when an array has only three elements.
	 */
	private Map<Integer, String[]> mTranslateName;

	private IPromtActivityHelperCallback mHelperCallback;

	private ProgressDialog mProgressDlg;

	private Context mAppContext;

	private Resources mAppResources;

	/**
	 * Cleared once the new phrase book offer is shown, so this helper offers it at most once.
	 */
	private boolean mIsNewPhraseBookShown = true;

	/**
	 * Counts word results only while every earlier test in the offer condition passes, because the
	 * increment sits at the end of a short-circuit chain.
	 */
	private int mCurrentTranslate = 0;
	
	/**
	 * Completion hook used by loadTranslationUrl; it is called on the UI thread whether or not the
	 * background call failed.
	 */
	public interface ResultCallback
	{
		void OnTaskComplete();
	}

	@SuppressLint("UseSparseArrays")
	public PMTActivityHelper(IPromtActivityHelperCallback callback) {

		mHelperCallback = callback;

		mAppResources = mHelperCallback.getResources();
		
		mAppContext = mHelperCallback.getContext();

		mWordresParser = new WordTranlationResultParser(mAppResources,
				R.array.PartsSpeech);

		mDirName = new HashMap<Integer, String>();
		mTranslateName = new HashMap<Integer, String[]>();

		// Each entry of the Langs array refers to a string array laid out as id, name, translation
		// name and an optional second translation name.
		TypedArray langResArray = mAppResources.obtainTypedArray(R.array.Langs);

		for (int i = 0; i < langResArray.length(); i++) {

			int lngResId = langResArray.getResourceId(i, 0);
			// getResourceId returns the default 0 for entries that are not resource references, so
			// those entries are skipped.
			if (lngResId > 0) {

				String[] dirData = mAppResources.getStringArray(lngResId);

				// The id string must parse as an integer, otherwise the constructor throws; a
				// repeated id overwrites the earlier entry in both maps.
				mDirName.put(Integer.parseInt(dirData[0]), dirData[1]);

				String[] transName = new String[] { dirData[2],
						(dirData.length > 3) ? dirData[3] : null };

				mTranslateName.put(Integer.parseInt(dirData[0]), transName);

			}

		}

		// TypedArray must be recycled after use; the maps already hold copies of the strings read
		// from it.
		langResArray.recycle();

	}

	/**
	 * Only the callback and the resources and context derived from it are replaced; the language
	 * maps and the parser built in the constructor are kept.
	 */
	public void setHelperCallback(IPromtActivityHelperCallback newCallback) {

		mHelperCallback = newCallback;
		mAppResources = mHelperCallback.getResources();
		mAppContext = mHelperCallback.getContext();

	}

	public IPromtActivityHelperCallback getHelperCallback() {
		return mHelperCallback;
	}
	
	/**
	 * Returns the same object as getHelperCallback.
	 */
	public IPromtActivityHelperCallback getIPromtActivityHelperCallback() {
		return mHelperCallback;
	}

	/**
	 * On first run all initialisation runs in ConnectTask behind a progress dialog and then calls
	 * onAppConnected. Otherwise TTS and onInitApp run on the calling thread, and the service sync
	 * is deferred by one second on a timer thread. With silent set, failures are dropped instead
	 * of shown.
	 */
	public void initApp(boolean firstRun, boolean silent) {

		if (firstRun) {

			try {
				// A RuntimeException thrown by execute is ignored, so the progress dialog and
				// start broadcast never happen in that case.
				new ConnectTask().execute();
			} catch (RuntimeException e) {
			}

		} else {
			try {

				TTSEngine.init(mHelperCallback.getActivity());

				mHelperCallback.onInitApp();

				// A one-shot timer: cancel and purge in the finally block end its thread after the
				// single run, whether the sync succeeds or throws.
				final Timer syncServiceTimer = new Timer();

				syncServiceTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						Thread.currentThread().setName("Sync_Service");
						try {
							// The field is read when the timer fires, one second later, so it may
							// refer to a callback set by setHelperCallback in the meantime.
							if (null != mHelperCallback)
								mHelperCallback.getConnector().syncService();
						} catch (Exception e) {
							Log.e("PMTActivityHelper", "syncService()", e);
						} finally {
							syncServiceTimer.cancel();
							syncServiceTimer.purge();
						}
					}

				}, 1000);

			} catch (PromtServiceException pe) {

				if (!silent)
					showAlert(pe, true);

			} catch (RuntimeException re) {

				if (!silent)
					showAlert(mAppContext, re.getLocalizedMessage(), true);
			}
		}

	}

	/**
	 * Adds a beta marker for directions flagged beta, for example "X" becomes "X (beta)"; other
	 * names come back unchanged.
	 */
	private String getDirName4List(int dirId, String dirName) {
		if (Slid.FromId(dirId).isBeta()) {
			dirName += " (beta)";
		}

		return dirName;

	}

	/**
	 * First-run initialisation: a progress dialog and start broadcast on the UI thread, then TTS
	 * init, onInitApp and a service sync in the background, then a dialog dismiss, a stop
	 * broadcast and either onAppConnected or an alert.
	 */
	private class ConnectTask extends
			AsyncTask<Void, Void, AsyncTaskResult<Object>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			showProgressDialog(R.string.loading_alert);

			mAppContext.sendBroadcast(new Intent(LOAD_DATA_START));

		}

		@Override
		protected AsyncTaskResult<Object> doInBackground(Void... params) {

			Thread.currentThread().setName("Init_App");

			try {

				// These three steps run in order, and the first exception stops the rest and
				// becomes the task's error result.
				TTSEngine.init(mHelperCallback.getActivity());

				mHelperCallback.onInitApp();
				mHelperCallback.getConnector().syncService();

			} catch (PromtServiceException e) {
				return new AsyncTaskResult<Object>(e);
			} catch (RuntimeException re) {

				return new AsyncTaskResult<Object>(re);
			}

			return new AsyncTaskResult<Object>(null);
		}

		@Override
		protected void onPostExecute(AsyncTaskResult<Object> result) {

			super.onPostExecute(result);

			dismissProgressDialog();

			mAppContext.sendBroadcast(new Intent(LOAD_DATA_STOP));

			if (null != result.getError()) {

				// Service exceptions are shown through the code-mapping showAlert as dialogs; any
				// other failure is shown as a toast with its message.
				if (PromtServiceException.class.isInstance(result.getError())) {
					showAlert((PromtServiceException) result.getError(), true);
				} else {
					showAlert(mAppContext, result.getError()
							.getLocalizedMessage(), false);
				}

			} else {

				mHelperCallback.onAppConnected();

			}

		}
	}

	/**
	 * Fills DirecionList to DirControl
	 * 
	 * @param dirs
	 *            - direction list
	 * @param dirControl
	 *            - UI List control
	 * @return selected direction id
	 */
	public int fillDirectionList(final ArrayList<Integer> dirs,
			Spinner dirControl, int defaultLang,
			ArrayAdapter<SpinnerData> dirsAdapter) {

		// selectedPos indexes the unsorted dirs list and drives the return value, while selPos
		// below indexes the sorted adapter and drives the spinner selection.
		int selectedPos = 0;
		int autoPos = -1;
		int defaultDirectionNum = -1;

		SpinnerData defaultSelectDir = null;
		
		try {
			if (null != dirsAdapter) {
				dirsAdapter.clear();
			} else {
				dirsAdapter = new ArrayAdapter<SpinnerData>(mAppContext,
						android.R.layout.simple_spinner_item);
			}

			// -1 means no preference, so the device locale's language id is used as the default.
			if (-1 == defaultLang) {
				defaultLang = PMTUtils.getLocaleLang();
			}

			for (int i = 0; i < dirs.size(); i++) {
				int langFromDirCode = dirs.get(i);

				// The auto-detect entry is left out of the loop and sorting, then inserted at
				// position 0 afterwards so it always heads the list.
				if (Slid.Auto.Id() == langFromDirCode) {
					autoPos = i;
					continue;
				}

				// Ids without a language resource are silently dropped, so the adapter can have
				// fewer items than dirs.
				if (!mDirName.containsKey(langFromDirCode))
					continue;

				String truncRfcCode;
				if (Slid.Auto.Id() == langFromDirCode) {
					truncRfcCode = Slid.FromId(langFromDirCode).RFCPrefix();
				} else if (Slid.TChinese.Id() == langFromDirCode
						|| Slid.Chinese.Id() == langFromDirCode) {
					truncRfcCode = "ZH";
				} else {
					truncRfcCode = Slid.FromId(langFromDirCode).RFCPrefix()
							.toUpperCase();
				}

				SpinnerData itm = new SpinnerData(getDirName4List(
						langFromDirCode,
						mDirName.get(langFromDirCode)),
						Integer.toString(langFromDirCode), truncRfcCode);

				dirsAdapter.add(itm);

				// Default choice: the entry matching defaultLang wins; failing that, the entry at
				// index 0 is used, but only if it was not skipped. Example: dirs [A, B] with
				// default B gives defaultSelectDir for B and selectedPos 1.
				if (defaultLang == langFromDirCode) {
					defaultSelectDir = itm;
					selectedPos = i;
				} else if (0 == i && 0 == selectedPos
						&& null == defaultSelectDir) {
					defaultSelectDir = itm;
				}

			}

			dirsAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			// Sorts by display text ignoring case, so the adapter order differs from the order of
			// dirs.
			dirsAdapter.sort(new Comparator<SpinnerData>() {

				@Override
				public int compare(SpinnerData arg0, SpinnerData arg1) {

					return arg0.spinnerText
							.compareToIgnoreCase(arg1.spinnerText);

				}
			});

			if (-1 != autoPos) {

				int autoDirCode = Slid.Auto.Id();
				if(mDirName.containsKey(autoDirCode)){
					dirsAdapter
						.insert(new SpinnerData(getDirName4List(
							autoDirCode,
							mDirName.get(autoDirCode)),
							Integer.toString(autoDirCode),
							Slid.FromId(autoDirCode).RFCPrefix()), 0);
				
					// When the default is auto-detect, the returned id is the auto entry's id
					// taken from dirs.
					if (defaultLang == autoDirCode) {
					selectedPos = autoPos;
				}
				}
			}

			int selPos;
			// getPosition finds the very item object added in the loop, since SpinnerData equality
			// is not overridden in the code here; null falls back to the first row.
			if (null != defaultSelectDir) {
				selPos = dirsAdapter.getPosition(defaultSelectDir);
			} else {
				selPos = 0;
			}

			if (null != dirControl) {
				dirControl.setAdapter(dirsAdapter);
				dirControl.setSelection(selPos, true);
			}

			// Returns the chosen id, or -1 when any step throws, for example on an empty dirs
			// list, because the exception is swallowed.
			defaultDirectionNum = dirs.get(selectedPos);

		} catch (Exception e) {

		}

		return defaultDirectionNum;
	}

	/**
	 * Fills DirecionList to Dircontrol
	 * 
	 * @param dirs
	 *            - direction list
	 * @param DirControl
	 *            - UI List control
	 */
	public int fillDirectionList(final ArrayList<Integer> dirs,
			Spinner DirControl, int selectedDir) {

		// Passing null makes the main overload create a fresh adapter.
		return fillDirectionList(dirs, DirControl, selectedDir, null);

	}

	/**
	 * Fills Template List to template control
	 */
	public void fillTeplateList(int inlang, int outlang, String selected,
			ArrayAdapter<SpinnerData> dirsAdapter) {

		try {

			if (null != dirsAdapter) {
				dirsAdapter.clear();
			} else {
				dirsAdapter = new ArrayAdapter<SpinnerData>(mAppContext,
						android.R.layout.simple_spinner_item);
			}

			// Each pair holds the visible label on the left and the template short name on the
			// right.
			List<Pair<String, String>> tplList = mHelperCallback.getConnector()
					.getTemplates(inlang, outlang);

			int nGeneral = -1;
			int nSelect = -1;
			// Starts at -1 and is incremented before use, so the first template gets index 0.
			int nCnt = -1;

			for (Pair<String, String> i : tplList) {
				nCnt++;
				// i.left - label
				// i.right - shortName

				dirsAdapter.add(new SpinnerData(i.left.trim(), i.right,
						i.left.trim()));

				if (0 == i.right.compareToIgnoreCase(TOPIC_ID_GENERAL)) {
					nGeneral = nCnt;
				}

				// An empty selected string never matches, so the General template is chosen
				// instead.
				if (selected.length() > 0
						&& 0 == selected.compareToIgnoreCase(i.right)) {
					nSelect = nCnt;
				}

			}

			dirsAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			Spinner templateCtrl = mHelperCallback.getTplCtrl();
			if (null != templateCtrl) {
				templateCtrl.setAdapter(dirsAdapter);
				// Uses the requested template's position, otherwise the General template's; when
				// neither is present -1 is passed.
				templateCtrl.setSelection(
						(-1 == nSelect) ? nGeneral : nSelect, true);
			}

		} catch (Exception e) {
		}

	}

	/**
	 * Fills Template List to template control
	 */
	public void fillTeplateList(int inlang, int outlang, String selected) {

		fillTeplateList(inlang, outlang, selected, null);
	}

	public void SwapDirection() {

		SwapDirection(null);

	}

	/**
	 * Swaps source and target when the source is not auto-detect. The old target is selected in
	 * the source spinner if it is listed there; otherwise the first input language for it,
	 * otherwise position 0. The target list is then refilled for the new source with the old
	 * source preferred, and the connector's active direction is updated. Any exception ends the
	 * swap silently.
	 */
	public void SwapDirection(ArrayAdapter<SpinnerData> dirsAdapter) {

		try {

			int nOutDirID = getTargetLangID();
			int nInDirID = getSourceLangID();
			// Auto-detect cannot become a target, so nothing changes when it is the source.
			if (Slid.Auto.Id() != nInDirID) {

				Spinner DirControl = mHelperCallback.getInDirCtrl();
				IPromtConnector pmtConnector = mHelperCallback.getConnector();

				boolean bMatch = false;
				for (int i = 0; i < DirControl.getCount(); i++) {
					SpinnerData itm = (SpinnerData) DirControl
							.getItemAtPosition(i);
					if (Integer.parseInt(itm.value) == nOutDirID) {
						DirControl.setSelection(i);
						bMatch = true;
						break;
					}
				}
				if (!bMatch) {
					ArrayList<Integer> outdirs = pmtConnector
							.getInputLangs(nOutDirID);
					if (outdirs.size() > 0) {
						for (int i = 0; i < DirControl.getCount(); i++) {
							SpinnerData itm = (SpinnerData) DirControl
									.getItemAtPosition(i);
							// The loop does not break, so the last matching row is the one left
							// selected.
							if (outdirs.get(0) == Integer.parseInt(itm.value)) {
								DirControl.setSelection(i);
							}
						}
					} else {
						DirControl.setSelection(0);
					}
				}

				// Read back after setSelection, because the source may differ from the old target
				// when the fallback branches ran.
				int nNewInDirID = getSourceLangID();

				fillDirectionList(pmtConnector.getOutputLangs(nNewInDirID),
						mHelperCallback.getOutDirCtrl(), nInDirID, dirsAdapter);

				pmtConnector.setActiveDirection(nNewInDirID, getTargetLangID(),
						false);

			}
		} catch (Exception e) {
		}

	}

	/**
	 * directionId.left is the source id and right the target id. The target list is rebuilt for
	 * that source before both selection loops run. The target spinner must already hold an
	 * ArrayAdapter of SpinnerData because of the unchecked cast.
	 */
	public void changeDirection(Pair<Integer, Integer> directionId) {

		Spinner InDirControl = mHelperCallback.getInDirCtrl();
		Spinner OutDirControl = mHelperCallback.getOutDirCtrl();

		IPromtConnector pmtConnector = mHelperCallback.getConnector();

		ArrayList<Integer> outdirs = pmtConnector
				.getOutputLangs(directionId.left);

		fillDirectionList(outdirs, OutDirControl, directionId.right,
				(ArrayAdapter<SpinnerData>) OutDirControl.getAdapter());

		for (int i = 0; i < InDirControl.getCount(); i++) {
			SpinnerData itm = (SpinnerData) InDirControl.getItemAtPosition(i);
			if (Integer.parseInt(itm.value) == directionId.left) {
				InDirControl.setSelection(i, true);
				break;
			}
		}

		// Runs after the refill, so it searches the new list of targets for the requested id.
		for (int i = 0; i < OutDirControl.getCount(); i++) {
			SpinnerData itm = (SpinnerData) OutDirControl.getItemAtPosition(i);
			if (Integer.parseInt(itm.value) == directionId.right) {
				OutDirControl.setSelection(i, true);
				break;
			}
		}

	}

	/**
	 * Routes text to URL translation, the offline dictionary or TranslateTask. showProgress
	 * controls only the cancellable dialog for the TranslateTask path; the URL path always shows
	 * its own dialog.
	 */
	public void translate(String text, boolean showProgress) {

		if (TRANSLATE_URL_ENABLED
				&& PMTNetUtils.isURL(text.toLowerCase(Locale.getDefault()))) {

			// URL translation needs a fixed source language, so with auto-detect the user is
			// alerted and the callback gets empty results with its last flag false.
			if (Slid.Auto.Id() == getSourceLangID()) {

				showAlert(mAppContext,
						mAppContext.getString(R.string.url_autotr_alert), false);

				mHelperCallback.onTranslateResult(null, null, false, false);

			} else {

				showProgressDialog(R.string.translating_url_alert);

				new TranslateUrlTask().execute(text);

			}

		} else {

			// The offline dictionary is tried first; a non-null page is reported right away as a
			// word result and no network task starts.
			if (mHelperCallback.isOfflineDictionaryEnabled()) {

				String html = doTranslateOffline(text, getSourceLangID(),
						getTargetLangID());

				if (null != html) {

					String topicID = mHelperCallback.getTplCode();

					String userDir = getUserDir();

					String outCode = PMTUtils.getLocaleToDirId(getTargetLangID())
							.getLanguage();

					String inCode = PMTUtils.getLocaleToDirId(getSourceLangID())
							.getLanguage();

					try {
						// Tracking failures are ignored so they cannot block the result.
						Tracker.eventTranslateWord(
								((WordInfo) mWordresParser.getWordsInfo().get(0))
										.getWord(), topicID, inCode, outCode,
								userDir, true);
					} catch (Exception e) {
					}

					// The plain-text result is the first translation of the first word that
					// doTranslateOffline loaded into the parser.
					String outText = (String) ((WordInfo) mWordresParser
							.getWordsInfo().get(0)).getTranslations().get(0);

					mHelperCallback.onTranslateResult(html, outText, true, true);

					return;
				}
			}

			// Created before the dialog so the cancel button's listener can refer to it.
			final TranslateTask tt = new TranslateTask();

			if (showProgress) {

				showProgressDialog(R.string.translating_alert,
						new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {

								IPromtConnector pmtConnector = mHelperCallback
										.getConnector();

								pmtConnector.cancel();

								// the offline engine is stopped by the connector
								if (!pmtConnector.isTranslateOffline())
									tt.cancel(true);

							}
						});

			}

			tt.execute(text);

		}

	}

	/**
	 * Runs the connector translation in the background and builds either the dictionary-word page
	 * or the sentence page. Tracking happens in the background, and every exception is captured as
	 * an error result for the UI thread.
	 */
	private class TranslateTask
			extends
			AsyncTask<Object, Void, AsyncTaskResult<Pair<String, String>>> {

		@Override
		protected AsyncTaskResult<Pair<String, String>> doInBackground(
				Object... params) {

			AsyncTaskResult<Pair<String, String>> re;

			try {

				final String text = (String) params[0];
				IPromtConnector pmtConnector = mHelperCallback.getConnector();

				String outText = "";
				String userDir = getUserDir();

				Pair<String, Boolean> trTexResult;

				try {

					// Returns the raw result on the left and, on the right, whether it is a
					// dictionary word result.
					trTexResult = pmtConnector.translateText(text);

				} catch (Exception e) {

					// An online failure with no network becomes a friendly network message; any
					// other failure is rethrown to the outer handlers.
					if (null != mHelperCallback.getConnector()
							&& !mHelperCallback.getConnector()
									.isTranslateOffline()
							&& !PMTNetUtils.isNetworkConnected(mAppContext)) {

						return new AsyncTaskResult<Pair<String, String>>(
								new Exception(
										mAppContext
												.getString(R.string.err_network_unavailable)));

					} else {

						throw e;

					}

				}

				StringBuilder sbHTML = new StringBuilder();

				Pair<Integer, Integer> activeDir = pmtConnector
						.getActiveDirection();

				String strInfo = null;

				// strInfo stays null when headers are off, and null means no header row is drawn.
				if (SHOW_RESULT_HEADER) {

					strInfo = getTransDirectionText(activeDir);
					if (pmtConnector.isTranslateOffline())
						strInfo += " (offline)";

				}

				String topicID = mHelperCallback.getTplCode();

				String inCode = PMTUtils.getLocaleToDirId(activeDir.left)
						.getLanguage();

				String outCode = PMTUtils.getLocaleToDirId(activeDir.right)
						.getLanguage();

				if (trTexResult.right) {

					if (mWordresParser.parseResult(text, trTexResult.left,
							Integer.toString(activeDir.left))) {

						// Drops the alpha byte of the ARGB color: 0xFF336699 gives "ff336699",
						// then "336699", then "#336699".
						String headerColor = "#"
								+ Integer
										.toHexString(
												mAppResources
														.getColor(R.color.mainHeadColor))
										.substring(2);

						String htmlPhraseBook = null;

						try {
							ArrayList<PhraseBookItem> items = findSuitablePhraseBookItems(
									mAppContext,
									mWordresParser.getWordsInfo(),
									PMTUtils.getLangMarker(activeDir.left),
									PMTUtils.getLangMarker(activeDir.right));

							if (null != items && !items.isEmpty())
								htmlPhraseBook = HtmlFormat(mAppContext,
										items);

						} catch (Exception e) {
						}

						outText = (String) ((WordInfo) mWordresParser
								.getWordsInfo().get(0)).getTranslations().get(0);

						String html = mWordresParser.getHTMLCode(strInfo,
								htmlPhraseBook, true, headerColor, true);

						sbHTML.append(html);

						Tracker.eventTranslateWord(text, topicID, inCode,
								outCode, userDir,
								pmtConnector.isTranslateOffline());

					} else {

						// A failed parse leaves sbHTML null, so the result carries null HTML and
						// an empty outText.
						sbHTML = null;

					}

				} else {

					String parseResult = trTexResult.left;

					// Strips an XML envelope, so "<?xml ...?><result>Hi</result>" yields "Hi".
					// nStart cannot be 0 here because the text starts with the declaration.
					if (parseResult.indexOf("<?xml ") == 0) {

						int nStart = parseResult.indexOf("<result>");
						int nFinish = parseResult.indexOf("</result>");
						if (nStart > 0 && nFinish > nStart) {

							parseResult = String.copyValueOf(
									parseResult.toCharArray(),
									nStart + "<result>".length(), nFinish
											- nStart - "<result>".length());

						}

					}

					outText = parseResult;

					boolean HasSpeaker = TTSEngine.isLangAvailable(activeDir.right); 

					String htmlPhraseBook = null;

					try {
						ArrayList<PhraseBookItem> items = findSuitablePhraseBookItems(
								mAppContext,
								text, PMTUtils.getLangMarker(activeDir.left),
								PMTUtils.getLangMarker(activeDir.right));

						if (null != items && !items.isEmpty())
							htmlPhraseBook = HtmlFormat(mAppContext, items);

					} catch (Exception e) {
					}

					// Adds a link to the offline dictionary settings, shown only for single words
					// when the dictionary for this direction exists. It calls into the page's
					// jsObj bridge when clicked.
					if (LINK_ED_VISIBLE && PMTUtils.isWord(text)) {

						try {

							boolean hasOfflineDictionary = mHelperCallback
									.isOfflineDictionaryExists(activeDir.left,
											activeDir.right);

							if (hasOfflineDictionary) {

								if (null == htmlPhraseBook)
									htmlPhraseBook = "";

								String Link_Data = "<table width=\"100%\">"
										+ "<tr><td align=\"center\" onClick=\"showDialogSettingsED()\"><font color=\"gray\"><i>"
										+ mHelperCallback.getResources()
												.getString(
														R.string.translate_result_action_ed)
										+ "</i></font></td></tr>" + "</table>"
										+ "<hr>" + "<br>";

								htmlPhraseBook = Link_Data
										+ htmlPhraseBook
										+ "<script type=\"text/javascript\">function showDialogSettingsED() { if(null != jsObj) {jsObj.showDialogSettingsED();}}</script>";

							}

						} catch (Exception e) {
						}
					}

					String html = buildSentenceHTMLCode(mAppResources,
							outText, activeDir, strInfo, HasSpeaker, htmlPhraseBook);

					sbHTML.append(html);

					Tracker.eventTranslateText(text, topicID, inCode, outCode,
							userDir, pmtConnector.isTranslateOffline());

				}

				// The word flag comes from the connector result, even when the word parse failed.
				re = new AsyncTaskResult<Pair<String, String>>(
						new Pair<String, String>(
								null != sbHTML ? sbHTML.toString() : null,
								outText),
						trTexResult.right);

			} catch (PromtServiceException e) {
				e.printStackTrace();
				re = new AsyncTaskResult<Pair<String, String>>(e);
			} catch (RuntimeException e) {
				e.printStackTrace();
				re = new AsyncTaskResult<Pair<String, String>>(e);
			} catch (Exception e) {
				e.printStackTrace();
				re = new AsyncTaskResult<Pair<String, String>>(e);
			}

			return re;
		}

		/**
		 * Reached after tt.cancel(true); the dialog is closed and the callback gets empty results
		 * with its last flag true.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();

			dismissProgressDialog();

			mHelperCallback.onTranslateResult(null, null, false, true);
		}

		@Override
		protected void onPostExecute(
				AsyncTaskResult<Pair<String, String>> result) {
			super.onPostExecute(result);

			dismissProgressDialog();

			String html;

			if (null == result.getError()) {

				// Checks the connector's cancel flag as well, because an offline cancel stops the
				// engine without cancelling this task, so the result still arrives here.
				if (mHelperCallback.getConnector().isCanceled()) {

					mHelperCallback.onTranslateResult(null, null, false, true);

				} else {

					// Offer the "new phrase book" dialog: at once for the free
					// version or a sentence, otherwise on the second word
					if (PhraseBookHelper.isShowInstallDialog()
							&& !MainActivity
									.isMinimizeTrafficMode(mAppContext)
							&& !PhraseBookHelper
									.hasInstalledPhraseBook(mAppContext)
							&& mIsNewPhraseBookShown
							&& (PhraseBookHelper.isFreeVersion()
									|| !result.isIsWord()
									|| 2 == ++mCurrentTranslate)) {

						mIsNewPhraseBookShown = false;
						PhraseBookHelper.showNewPhraseBookMessage(
								mAppContext, false);

					}

					// This HTML can be null when the word parse failed in the background.
					html = result.getResult().left;
					String outText;

					try {
						// Any failure while reading or trimming the plain text leaves outText null
						// instead of aborting the callback.
						outText = result.getResult().right.trim();
					} catch (Exception e) {
						outText = null;
					}

					mHelperCallback.onTranslateResult(html, outText,
							result.isIsWord(), true);

				}

			} else {

				// Error display matches ConnectTask: service errors use the code-mapping alert,
				// others a toast; the callback then gets empty results.
				if (PromtServiceException.class.isInstance(result.getError())) {
					showAlert((PromtServiceException) result.getError(), true);
				} else {
					showAlert(mAppContext, result.getError()
							.getLocalizedMessage(), false);
				}

				mHelperCallback.onTranslateResult(null, null, false, true);

			}

		}
	}

	/**
	 * Checks for a network connection and that the site exists, then asks the connector for the
	 * translated page URL. On success the page is opened with openURL.
	 */
	private class TranslateUrlTask extends
			AsyncTask<String, Void, AsyncTaskResult<String>> {

		@Override
		protected AsyncTaskResult<String> doInBackground(String... params) {

			AsyncTaskResult<String> re;

			try {

				if (PMTNetUtils.isNetworkConnected(mAppContext)) {

					if (PMTNetUtils.isSiteExist(params[0])) {

						String url = mHelperCallback
								.getConnector().tarnslateUrl(params[0]);

						re = new AsyncTaskResult<String>(url, false);

					} else {

						re = new AsyncTaskResult<String>(
								new Exception(
										mAppContext
												.getString(R.string.not_valid_url_alert)));

					}

				} else {

					re = new AsyncTaskResult<String>(
							new Exception(
									mAppContext
											.getString(R.string.err_network_unavailable)));
				}

			} catch (PromtServiceException e) {
				re = new AsyncTaskResult<String>(e);
			} catch (RuntimeException re_) {
				re = new AsyncTaskResult<String>(re_);
			}

			return re;
		}

		@Override
		protected void onPostExecute(AsyncTaskResult<String> result) {

			super.onPostExecute(result);

			dismissProgressDialog();

			if (null != result.getError()) {

				if (PromtServiceException.class.isInstance(result.getError())) {
					showAlert((PromtServiceException) result.getError(), true);
				} else {
					showAlert(mAppContext, result.getError()
							.getLocalizedMessage(), false);
				}

				// On failure the last flag is false; the success path below passes true.
				mHelperCallback.onTranslateResult(null, null, false, false);

			} else {

				String topicID = mHelperCallback.getTplCode();

				String userDir = getUserDir();

				String outCode = PMTUtils.getLocaleToDirId(getTargetLangID())
						.getLanguage();

				String inCode = PMTUtils.getLocaleToDirId(getSourceLangID())
						.getLanguage();

				// Site tracking runs only when the callback reports a source.
				if (null != mHelperCallback.getSource())
					Tracker.eventTranslateSite(mHelperCallback.getSource(),
							topicID, inCode, outCode, userDir);

				PMTNetUtils.openURL(mAppContext, result.getResult());

				mHelperCallback.onTranslateResult(null, null, false, true);
			}

		}
	}

	/**
	 * Returns a full page for a word found in the offline dictionary, or null when offline use is
	 * not allowed, no dictionary is available, or the lookup throws or finds nothing. The lookup
	 * and the parser and connector updates run while holding the callback's sync object, so other
	 * code locking the same object is serialised with them.
	 */
	protected String doTranslateOffline(String text, int srcLang, int dstLang) {
		String result = null;
		if (mHelperCallback.isOfflineDictionaryAllowed())
			synchronized (mHelperCallback.getOfflineDictionarySync()) {
				IOfflineDictionary dictionary = mHelperCallback
						.getOfflineDictionary();
				if (null != dictionary) {
					IOfflineDictionary.Direction dir = new IOfflineDictionary.Direction(
							srcLang, dstLang);
					ArrayList<WordInfo> dwords = null;
					try {
						dwords = dictionary.translate(text, dir);
					} catch (Exception e) {
						// do ignore, result will be null
					}
					if (null != dwords) {
						// Loads the parser directly, so translate() can read the first word and
						// translation from it right after this returns.
						mWordresParser.setWorldTranslations(text, dwords);
						mWordresParser.setActiveDirection(dir.srcLang,
								dir.tgtLang);

						IPromtConnector connector = mHelperCallback
								.getConnector();
						// Keeps the connector's active direction in step with the offline result,
						// so headers and later calls see this direction.
						connector.setActiveDirection(dir.srcLang, dir.tgtLang,
								true);
						try {
							// The text is URL-encoded as UTF-8, a charset every Java platform must
							// support, so the catch below is not expected to run.
							connector.setTrTextUrl(String.format(
									"http://translate.example/%s-%s/%s/%s",
									PMTUtils.getLangMarker(dir.srcLang),
									PMTUtils.getLangMarker(dir.tgtLang),
									mHelperCallback.getTplCode(),
									URLEncoder.encode(text, "utf-8")));
						} catch (UnsupportedEncodingException e) {
							// do ignore
						}
						String direction = null;
						if (SHOW_RESULT_HEADER) {
							direction = getTransDirectionText(connector
									.getActiveDirection()) + " (offline)";
						}
						String headerColor = "#"
								+ Integer
										.toHexString(
												mAppResources
														.getColor(R.color.mainHeadColor))
										.substring(2);
						ArrayList<PhraseBookItem> items = findSuitablePhraseBookItems(
								mAppContext, dwords,
								PMTUtils.getLangMarker(dir.srcLang),
								PMTUtils.getLangMarker(dir.tgtLang));
						String html = null;
						if (items != null && !items.isEmpty()) {
							html = HtmlFormat(mAppContext, items);
						}
						// Named copies of the getHTMLCode arguments: a header that may be null,
						// optional phrase book HTML, no dictionary header, and extra feature links
						// on.
						String direction2 = direction;
						String html2 = html;
						boolean with_dictionary_header = false;
						String colorFromResources = headerColor;
						boolean show_extra_feature_links = true;
						result = mWordresParser.getHTMLCode(direction2, html2,
								with_dictionary_header, colorFromResources,
								show_extra_feature_links);
					}
				}
			}
		return result;
	}

	/**
	 * Tries the phrase book for the given order first, then the reverse order. The first installed
	 * book with any keyword hit wins. Items are merged by id, so an item matched by two words
	 * appears once, and the HashMap leaves the order unspecified. Returns null when nothing
	 * matches.
	 */
	@SuppressLint("UseSparseArrays")
	private static ArrayList<PhraseBookItem> findSuitablePhraseBookItems(
			Context ctx, ArrayList<WordInfo> dwords, String langLeft,
			String langRight) {
		for (PhraseBook.Lang lang : new PhraseBook.Lang[] {
				PhraseBook.Lang.parseLang(langLeft, langRight),
				PhraseBook.Lang.parseLang(langRight, langLeft), }) {
			if (PhraseBookHelper.hasInstalledPhraseBook(ctx, lang.getSource(),
					lang.getTarget())) {
				PhraseBook book = PhraseBookHelper.getPhraseBook(ctx, lang);
				if (book != null) {
					Map<Object, PhraseBookItem> items = new HashMap<Object, PhraseBookItem>();
					for (WordInfo word : dwords) {
						for (PhraseBookItem item : book.findKeyWord(word
								.getWord())) {
							items.put(item.getId(), item);
						}
					}
					if (!items.isEmpty()) {
						return new ArrayList<PhraseBookItem>(items.values());
					}
				}
			}
		}
		return null;
	}

	/**
	 * Same two-order search as the word overload, but it looks up the whole text as a phrase and
	 * returns the book's list as is.
	 */
	static ArrayList<PhraseBookItem> findSuitablePhraseBookItems(Context ctx,
			String word, String langLeft, String langRight) {
		PhraseBook.Lang[] relatedLangs = {
				PhraseBook.Lang.parseLang(langLeft, langRight),
				PhraseBook.Lang.parseLang(langRight, langLeft),
		};
		if (relatedLangs != null) {
			for (PhraseBook.Lang l : relatedLangs) {
				if (PhraseBookHelper.hasInstalledPhraseBook(ctx, l.getSource(),
						l.getTarget())) {
					PhraseBook book = PhraseBookHelper.getPhraseBook(ctx, l);
					if (book != null) {
						ArrayList<PhraseBookItem> items = book
								.findPhrase(word);
						if (items != null && !items.isEmpty()) {
							return items;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Renders items as an HTML table under a title. Each item has a separator row and a clickable
	 * row showing the phrase and its translation in italics. Clicking calls showPhraseBookItem
	 * with id, source and target, which forwards to the page's jsObj bridge. Item text is inserted
	 * as is.
	 */
	private static String HtmlFormat(Context context,
			ArrayList<PhraseBookItem> items) {

		StringBuffer headline = new StringBuffer();

		headline.append("<font color = \"#357EC7\">" + "<b>"
				+ context.getString(R.string.phrase_book_title) + "</b>"
				+ "</font>");
		headline.append("<table width=\"100%\">");

		for (PhraseBookItem item : items) {

			String OnClickSection = "showPhraseBookItem(" + "'" + item.getId()
					+ "'," + "'" + item.getLang().getSource() + "'," + "'"
					+ item.getLang().getTarget() + "'" + ")";

			headline.append("<tr><th colspan=\"2\"><hr size=1 color=\"#C0C0C0\"/></th></tr>"
					+ "<tr onClick=\"" + OnClickSection + "\"><td>"
					+ item.getPhrase()
					+ "<br>"
					+ "<i style=\"font-size:85%\">" + item.getTranslation()
					+ "</i></td><td style=\"padding: 0px 5px;\" align=\"right\">&gt;</td></tr>");
		}
		headline.append("</table>")
				.append("<script type=\"text/javascript\">function showPhraseBookItem(id, source, target) { if(null != jsObj) {jsObj.showPhraseBookItem(id, source, target);}}</script>");

		return headline.toString();

	}

	/**
	 * Lists inbox SMS in a single-choice dialog. The cursor stays open until the dialog is
	 * dismissed because the click handler
	 * reads from it. Zero rows show an alert instead. A SecurityException from the query is a
	 * RuntimeException and is shown as a toast.
	 */
	public static void smsClickHandler(final Context context,
			final DialogInterface.OnCancelListener onClose,
			final DialogInterface.OnClickListener onClick,
			final IPromtActivityHelperCallback helperCallback) {

		try {

			Uri uriSms = Uri.parse("content://sms/inbox");

			// Only these five columns are queried; the adapter below shows address, date and body.
			final Cursor cursorMSM = context.getContentResolver().query(
					uriSms,
					new String[] { "_id", "address", "person", "date", "body" },
					null, null, null);

				if (cursorMSM.getCount() > 0) {

					SimpleCursorAdapter adapterSMSA = new SimpleCursorAdapter(
							context, R.layout.sms_info_item, cursorMSM,
							new String[] { "address", "date", "body" },
							new int[] { R.id.address_entry, R.id.time_entry,
									R.id.message_entry });

					// Only the date column gets custom binding: its text is parsed as epoch
					// milliseconds and formatted with the resource pattern in the default locale.
					// Returning false leaves the other columns to default binding.
					adapterSMSA
							.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

								@Override
								public boolean setViewValue(View view,
										Cursor cursor, int columnIndex) {

									boolean isbound;

									if (cursor.getColumnIndex("date") == columnIndex) {

										String timestamp = cursor
												.getString(columnIndex);

										Date date = new Date(
												Long.parseLong(timestamp));

										SimpleDateFormat dateFormat;

										dateFormat = new SimpleDateFormat(
												context.getString(R.string.sms_info_date_fmt),
												Locale.getDefault());

										((TextView) view).setText(dateFormat
												.format(date));

										isbound = true;
									}

									else {
										isbound = false;
									}

									return isbound;
								}
							});

					// Row 0 starts checked. The dialog keeps the cursor open until it is
					// dismissed.
					new AlertDialog.Builder(context, R.style.SMSDialogStyle)
							.setTitle(R.string.sms_title)
							.setNegativeButton(R.string.close, null)
							.setOnDismissListener(new DialogInterface.OnDismissListener() {

								@Override
								public void onDismiss(DialogInterface dialog) {

									cursorMSM.close();

									if (null != onClose)
										onClose.onCancel(dialog);
								}
							})
							.setSingleChoiceItems(adapterSMSA, 0,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int selected_ind) {

											// Dialog positions map one to one to cursor rows,
											// since the adapter is backed by this cursor.
											cursorMSM.moveToPosition(selected_ind);

											String selected_sms_text = cursorMSM
													.getString(cursorMSM.getColumnIndex("body"));

											// Empty or null bodies skip tracking and both
											// callbacks, but the dialog still closes.
											if (null != selected_sms_text
													&& selected_sms_text
															.length() > 0) {

												Tracker.eventTranslateSMS(selected_sms_text
														.length());

												if (null != helperCallback)
													helperCallback
															.onUpdateSourceText(selected_sms_text);

												if (null != onClick)
													onClick.onClick(dialog, selected_ind);

											}
											// Dismissing triggers the dismiss listener, which
											// closes the cursor and calls onClose even after a
											// valid pick.
											dialog.dismiss();
										}
									}).show();

				} else {

					cursorMSM.close();

					showAlert(context, context.getString(R.string.no_sms_translate_alert), false);

				}

		} catch (RuntimeException e) {

			showAlert(context, e.getLocalizedMessage(), false);

		}
	}

	/**
	 * Null or empty messages become the generic unknown-error text. The corporate version, or
	 * useDialog false, shows a long toast; otherwise a non-cancelable dialog with only an OK
	 * button is shown. Runtime exceptions while showing are swallowed.
	 */
	public static void showAlert(Context context, String message,
			boolean useDialog) {

		try {

			String msg = (null == message || message.length() == 0) ? context
					.getString(R.string.err_unknown) : message;

			boolean corporateVersion = PhraseBookHelper
					.isCorporateVersion();

			if (corporateVersion || !useDialog)
				Toast.makeText(context, msg, Toast.LENGTH_LONG).show();

			else {

				(new AlertDialog.Builder(context))
						.setMessage(
								(null == msg) ? context
										.getString(R.string.err_unknown)
										: msg)
						.setTitle(context.getString(R.string.app_name))
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setCancelable(false)
						.setPositiveButton(R.string.ok,
								null)
						.show();
			}

		} catch (RuntimeException re) {

			re.getMessage();

		}

	}

	/**
	 * With no message, the error code chooses the text; with a message, only code 1001 is
	 * reformatted. In the corporate version, 400, 404 and 503 also open the server connection
	 * dialog and 401 the login dialog, returning right after the alert.
	 */
	public void showAlert(PromtServiceException pe, boolean useDialog) {

		String msg = pe.getMessage();
		if (null == msg) {

			switch (pe.getCode()) {
				case -1:
					msg = mAppContext.getString(R.string.err_unknown);
					break;
				case 400:
				case 404:
					msg = mAppContext.getString(R.string.err_srv_not_found);

					if (PhraseBookHelper.isCorporateVersion()) {
						showAlert(mAppContext, msg, useDialog);
						mHelperCallback.showServerConnectionDialog(msg);
						return;
					}

					break;
				case 401:
					msg = mAppContext.getString(R.string.err_acc_denied);

					if (PhraseBookHelper.isCorporateVersion()) {
						showAlert(mAppContext, msg, useDialog);
						mHelperCallback.showLoginAndPasswordDialog(msg);
						return;
					}

					break;
				case 503:
					msg = mAppContext
							.getString(R.string.err_srv_not_available);

					if (PhraseBookHelper.isCorporateVersion()) {
						showAlert(mAppContext, msg, useDialog);
						mHelperCallback.showServerConnectionDialog(msg);
						return;
					}

					break;

				// Code 1000 always ends as a toast, whatever the caller asked for.
				case 1000:
					msg = mAppContext
							.getString(R.string.trans_not_coml_alert);
					useDialog = false;
					break;

				case 1003:

					msg = mAppContext
							.getString(R.string.external_storage_alert);

					break;

				default:

					// Other codes fill the server-error template, so 500 passes "500" into it.
					// Code 0, or a format failure, leaves msg null, which the static showAlert
					// turns into the unknown-error text.
					if (pe.getCode() != 0) {
						try {
							msg = String.format(
									mAppContext
											.getString(R.string.err_srv_error),
									Integer.toString(pe.getCode()));
						} catch (IllegalFormatException nfe) {
						} catch (FormatterClosedException nfe) {
						}
					}
					break;
			}

		} else {

			switch (pe.getCode()) {

				// The service message is placed into the incomplete-translation template and
				// forced to a toast; if formatting fails the original message is shown.
				case 1001:

					try {

						msg = String.format(
								mAppContext.getString(R.string.trans_not_coml_alert),
								pe.getMessage());

					} catch (IllegalFormatException e) {
					} catch (FormatterClosedException e) {
					}

					useDialog = false;
					break;
			}

		}

		showAlert(mAppContext, msg, useDialog);
	}

	/**
	 * Releases the TTS engine that initApp or ConnectTask initialised.
	 */
	public void destroy() {

		TTSEngine.destroy();

	}

	/**
	 * Does nothing when etText is null. A single match is put into the field at once; otherwise a
	 * choice dialog with nothing preselected (-1) lets the user pick, and an empty list reaches
	 * that dialog with no items. Each applied text is tracked by its length.
	 */
	public static void showSpeechResultDlg(Context context,
			final ArrayList<String> matches, final EditText etText) {
		if (null != etText) {
			try {
				if (matches.size() == 1) {
					String text = matches.get(0);
					etText.setText(text);
					Tracker.eventVoiceInput(text.length());
				} else {
					new AlertDialog.Builder(context)
							.setTitle(R.string.speak_title)
							.setIcon(context.getApplicationInfo().icon)
							.setSingleChoiceItems(
									matches.toArray(new CharSequence[matches
											.size()]), -1,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog, int i) {
											String text = matches.get(i);
											etText.setText(text);
											Tracker.eventVoiceInput(text
													.length());
											dialog.cancel();

										}
									}).show();
				}
			} catch (Exception e) {
			}

		}
	}

	/**
	 * @param dir
	 *            - direction to translate text
	 */
	public final String getLangPairName(Pair<Integer, Integer> dir) {

		try {

			// Joins the two display names, so ids named "X" and "Y" give "X-Y"; an unknown id
			// prints as null, and failures return an empty string.
			return String.format("%s-%s", mDirName.get(dir.left),
					mDirName.get(dir.right));

		} catch (IllegalFormatException e) {

		} catch (FormatterClosedException e) {
		} catch (Exception e) {
		}

		return "";
	}

	/**
	 * Fills the resource template with the source's first translation name and the target's
	 * display name. For the exact locales German (de) and Germany (de_DE), the target instead uses
	 * form 0 in the corporate version or form 1 otherwise. An unknown id throws inside the try,
	 * giving an empty string.
	 */
	public final String getTransDirectionText(Pair<Integer, Integer> activeDir,
			int resId) {

		try {

			String outName = mDirName.get(activeDir.right);

			if (Locale.getDefault().equals(Locale.GERMANY)
					|| Locale.getDefault().equals(Locale.GERMAN)) {

				outName = PhraseBookHelper
						.isCorporateVersion() ? mTranslateName
						.get(activeDir.right)[0] : mTranslateName
						.get(activeDir.right)[1];

			}

			return String.format(mAppContext.getString(resId),
					mTranslateName.get(activeDir.left)[0], outName);
		} catch (IllegalFormatException e) {

		} catch (FormatterClosedException e) {
		} catch (Exception e) {
		}

		return "";

	}

	/**
	 * Get Translate direction TextView text
	 */
	public final String getTransDirectionText(Pair<Integer, Integer> activeDir) {
		return getTransDirectionText(activeDir, R.string.translate_title);
	}

	/**
	 * Builds a standalone HTML page. It has an optional header row, the translation cell with
	 * speaker, share and copy actions, an optional phrase book after a rule, and declarations of
	 * the JavaScript functions the buttons call. Words and sentences get different layouts,
	 * decided by PMTUtils.isWord.
	 */
	public static String buildSentenceHTMLCode(Resources res, String text,
			Pair<Integer, Integer> activeDir, String htmlHeader,
			boolean hasSpeaker, String htmlPhraseBook) {

		String mainHeaderColor = "#"
				+ Integer
						.toHexString(res.getColor(R.color.mainHeadColor))
						.substring(2);

		String translationTextColor = "#"
				+ Integer.toHexString(
						res.getColor(R.color.translation_fragment_edittext_color))
						.substring(2);

		boolean forWord = PMTUtils.isWord(text);

		// XML-escaped text is for display; the JS-escaped copy is for arguments to the action
		// buttons.
		String outText = BaseConnector.normalizeForXML(text);
		
		String remdStr = BaseConnector.normalizeForJS(text);

		String htmlMetaData = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
				+ "<html>" + "<head>" + "<title>Translate</title>"
				+ "<style type=\"text/css\">" + ".headerText{color: "
				+ mainHeaderColor + ";font-size: 75%}" + ".translationText{color: "
				+translationTextColor +";}" + "</style>" + "</head>"
				+ "<body>" + "<table width=\"100%\" border=\"0\" "
				+ "cellspacing=\"0\">";

		if (null != htmlHeader)
			htmlMetaData += "<tr>"
					+ "<td colspan=\"4\">"
					+ "<span class=\"headerText\">" + htmlHeader + "</span>"
					+ "</td>" + "</tr>";

		htmlMetaData += "<tr>";

		String styleValue = "";

		// Sentences get a wide, top-aligned text cell with the speaker in a second cell; words
		// keep the speaker inline and put actions in a right-aligned cell.
		if (!forWord)
			styleValue += "width:" + "99%;";

		String sValignValue = "";

		if (!forWord)
			sValignValue = " valign=\"top\"";

		Slid lang = Slid.FromId(activeDir.right);
		// Arabic and Hebrew targets render right to left; words then also get the wide cell.
		boolean orientRtl = Slid.Arabic == lang || Slid.Hebrew == lang;
		if (orientRtl) {
			styleValue += "direction:rtl;";
			if (forWord)
				styleValue += "width:" + "99%;";
		}

		htmlMetaData += "<td " + sValignValue + " style=\"" + styleValue
				+ "\" class=\"translationText\">";

		if (forWord && SPEAKER_ENABLE && hasSpeaker)
			htmlMetaData += PromtJavaScript.getSpeakTextHTML(remdStr,
					PMTUtils.getLangMarker(activeDir.right), true,
					false);

		// "\r\n" is replaced first so a Windows line break becomes one <br> rather than two.
		htmlMetaData += outText.replace("\r\n", "<br>").replace("\n", "<br>")
				.replace("\r", "<br>");

		if (!forWord) {

			htmlMetaData += "</td>" + "<td valign=\"top\">";

			if (SPEAKER_ENABLE && hasSpeaker)
				htmlMetaData += PromtJavaScript.getSpeakTextHTML(remdStr,
						PMTUtils.getLangMarker(activeDir.right), false, false);

		}

		if (forWord)
			htmlMetaData += "</td>" + "<td align=\"right\">";

		if (SHARETEXT_ENABLE) {

			if (!forWord)
				htmlMetaData += "<br>";

			htmlMetaData += PromtJavaScript.getShareTextHTML(remdStr);

		}

		if (CLIPBOARD_ENABLE) {

			if (!forWord)
				htmlMetaData += "<br>";

			htmlMetaData += PromtJavaScript.getCopyClipboardHTML(remdStr);

		}

		htmlMetaData += "</td>" + "</tr>" + "</table>";

		if (null != htmlPhraseBook)
			htmlMetaData += "<hr>" + htmlPhraseBook;

		htmlMetaData += "<script type=\"text/javascript\" "
				+ "charset=\"utf-8\">";

		if (SHARETEXT_ENABLE)
			htmlMetaData += PromtJavaScript.getHTMLFunction("shareText(text)");

		// The declination function is always declared, whatever the feature switches are.
		htmlMetaData += PromtJavaScript
				.getHTMLFunction("showDeclination(word, dirid, cform, psp, loc)");

		if (CLIPBOARD_ENABLE)
			htmlMetaData += PromtJavaScript
					.getHTMLFunction("copyTextToClipboard(text)");

		if (SPEAKER_ENABLE && hasSpeaker)
			htmlMetaData += PromtJavaScript.getHTMLFunction("speakText(text, lang)");

		htmlMetaData += "</script>" + "</body>" + "</html>";

		return htmlMetaData;

	}

	/**
	 * Creates at most one dialog: it does nothing if one exists or the activity is finishing. It
	 * cannot be cancelled with back; the Cancel button calls the listener, which must be non-null,
	 * then clears the field so a later dialog can be created.
	 */
	private void showProgressDialog(int resId,
			final DialogInterface.OnCancelListener onCancelListener) {

		try {

			if (null == mProgressDlg
					&& !mHelperCallback.getActivity().isFinishing()) {

				mProgressDlg = new ProgressDialog(mAppContext);
				mProgressDlg.setTitle(mAppContext.getString(R.string.app_name));

				mProgressDlg.setMessage(mAppContext.getString(resId));
				mProgressDlg.setIndeterminate(true);
				mProgressDlg.setCancelable(false);

				mProgressDlg.setOnCancelListener(null);
				mProgressDlg.setButton(ProgressDialog.BUTTON_NEGATIVE,
						mAppContext.getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								onCancelListener.onCancel(dialog);
								mProgressDlg = null;
							}
						});
				mProgressDlg.show();
				// The icon is set after show().
				mProgressDlg.setIcon(mAppContext.getApplicationInfo().icon);
			}
		} catch (Exception e) {
			Log.e("PMTActivityHelper", "showProgressDialog()", e);
		}

	}

	/**
	 * Same single-dialog rule as the overload, but with no cancel button; the dialog is
	 * indeterminate.
	 */
	private void showProgressDialog(int resId) {

		try {

			if (null == mProgressDlg
					&& !mHelperCallback.getActivity().isFinishing()) {
				mProgressDlg = ProgressDialog.show(mAppContext,
						mAppContext.getString(R.string.app_name),
						mAppContext.getString(resId), true);
				mProgressDlg.setIcon(mAppContext.getApplicationInfo().icon);
			}

		} catch (Exception e) {

			Log.e("PMTActivityHelper", "showProgressDialog()", e);

		}

	}

	/**
	 * The field is cleared only when the dialog was showing, and dismiss errors are ignored.
	 */
	private void dismissProgressDialog() {

		try {

			if (null != mProgressDlg && mProgressDlg.isShowing()) {
				mProgressDlg.dismiss();
				mProgressDlg = null;
			}

		} catch (Exception e) {
		}

	}

	/**
	 * Returns the selected source id, -1 when the spinner is empty, or 0 when anything throws,
	 * such as a non-numeric value or a missing control.
	 */
	public int getSourceLangID() {
		int inDirID = 0;
		try {

			inDirID = (mHelperCallback.getInDirCtrl().getCount() > 0) ? Integer
					.parseInt(((SpinnerData) mHelperCallback.getInDirCtrl()
							.getSelectedItem()).value) : -1;

		} catch (Exception e) {
		}
		return inDirID;
	}

	/**
	 * Same rules as getSourceLangID for the target spinner: -1 for an empty list, 0 on any
	 * failure.
	 */
	public int getTargetLangID() {
		int outDirID = 0;
		try {

			outDirID = (mHelperCallback.getOutDirCtrl().getCount() > 0) ? Integer
					.parseInt(((SpinnerData) mHelperCallback.getOutDirCtrl()
							.getSelectedItem()).value) : -1;
		} catch (Exception e) {
		}

		return outDirID;
	}

	/**
	 * The source and target markers joined by a hyphen, passed to the tracking calls.
	 */
	private String getUserDir() {
		return PMTUtils.getLangMarker(getSourceLangID()) + "-"
				+ PMTUtils.getLangMarker(getTargetLangID());
	}

	/**
	 * A static version of the page building in TranslateTask, using the given connector and
	 * parser: no header, no tracking and no offline link. The word path returns an empty string
	 * when parsing fails; the sentence path strips an XML result envelope the same way
	 * TranslateTask does.
	 */
	public static String getHtml4Translation(Context ctx,
			IPromtConnector connector, WordTranlationResultParser parser,
			String text, String html, String pathToForvoSoundDir,
			boolean isWord, boolean showExtraFeatureLinks) {

		String trResult;
		Pair<Integer, Integer> activeDir = connector.getActiveDirection();

		PMTUtils.getLocaleToDirId(activeDir.left).getLanguage();

		PMTUtils.getLocaleToDirId(activeDir.right).getLanguage();

		if (isWord) {

			if (parser
					.parseResult(text, html, Integer.toString(activeDir.left))) {

				String mainHeaderColor = "#"
						+ Integer.toHexString(
								ctx.getResources().getColor(
										R.color.mainHeadColor)).substring(2);

				String htmlPhraseBook = null;
				try {
					ArrayList<PhraseBookItem> items = findSuitablePhraseBookItems(
							ctx, parser.getWordsInfo(),
							PMTUtils.getLangMarker(activeDir.left),
							PMTUtils.getLangMarker(activeDir.right));

					if (null != items && !items.isEmpty())
						htmlPhraseBook = HtmlFormat(ctx, items);

				} catch (Exception e) {
				}

				String outText = (String) ((WordInfo) parser.getWordsInfo()
						.get(0)).getTranslations().get(0);
				String translationFragment = parser.getHTMLCode(null,
						htmlPhraseBook, true, mainHeaderColor,
						showExtraFeatureLinks);

				trResult = translationFragment;

			} else {
				trResult = "";
			}

		} else {

			String parseResult = html;

			if (parseResult.indexOf("<?xml ") == 0) {
				int nStart = parseResult.indexOf("<result>");
				int nFinish = parseResult.indexOf("</result>");
				if (nStart > 0 && nFinish > nStart) {
					parseResult = String.copyValueOf(parseResult.toCharArray(),
							nStart + "<result>".length(), nFinish - nStart
									- "<result>".length());
				}
			}

			String outText = parseResult;
			String translationFragment;
			boolean HasSpeaker = TTSEngine.isLangAvailable(activeDir.right);

			String htmlPhraseBook = null;

			try {
				ArrayList<PhraseBookItem> items = findSuitablePhraseBookItems(
						ctx, text, PMTUtils.getLangMarker(activeDir.left),
						PMTUtils.getLangMarker(activeDir.right));

				if (null != items && !items.isEmpty())
					htmlPhraseBook = HtmlFormat(ctx, items);

			} catch (Exception e) {
			}

			translationFragment = buildSentenceHTMLCode(ctx.getResources(),
					outText, activeDir, null, HasSpeaker,
					htmlPhraseBook);

			trResult = translationFragment;
		}
		return trResult;
	}

	/**
	 * Calls the connector's getTrTextUrl off the UI thread behind a progress dialog, ignoring
	 * failures. It then dismisses the dialog and calls resultCallback, which must be non-null, on
	 * the UI thread.
	 */
	public void loadTranslationUrl(final ResultCallback resultCallback) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showProgressDialog(R.string.send_title);
			}

			@Override
			protected Void doInBackground(Void... params) {

				try {
					@SuppressWarnings("unused")
					String url = mHelperCallback.getConnector()
							.getTrTextUrl();
				} catch (Exception e) {

				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);

				dismissProgressDialog();
				resultCallback.OnTaskComplete();

			}
		}.execute();
	}
}
