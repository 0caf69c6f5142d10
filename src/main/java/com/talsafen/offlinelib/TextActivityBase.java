/*
 * Shows a translation of text passed in by the system text-selection action in a small window
 * built around a WebView. onCreate sets up the toolbar and a WebView with a JavaScript bridge.
 * When the intent action is PROCESS_TEXT, it translates on a background thread using the stored
 * topic and direction, builds HTML, and then fills the WebView, header and copy button on the UI
 * thread. Subclasses supply the translator, the clipboard service start and stop, and how the full
 * app is opened. Language names come lazily from resource arrays, and copied text is pulled out of
 * shareText links in the HTML.
 */
package com.talsafen.offlinelib;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talsafen.promtservicelib.IForvoConnector;
import com.talsafen.promtservicelib.IOfflineDictionary;
import com.talsafen.promtservicelib.IPromtActivityHelperCallback;
import com.talsafen.promtservicelib.IPromtConnector;
import com.talsafen.promtservicelib.PMTActivityHelper;
import com.talsafen.promtservicelib.Pair;
import com.talsafen.promtservicelib.PromtJavaScript;
import com.talsafen.promtservicelib.Slid;
import com.talsafen.promtservicelib.WordTranlationResultParser;
import com.talsafen.services.ClipboardTranslateResult;
import com.talsafen.services.ClipboardTranslator;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class TextActivityBase extends AppCompatActivity {

	protected WebView webViewFrame;
	/**
	 * Stays null until loadNames runs, so it also marks whether both name maps are loaded; keys
	 * are the numeric ids from the first item of each language array.
	 */
	HashMap<Integer, String[]> mTranslateName = null;//language id-[shortname-descriptive name]
	private Map<Integer, String> mDirName = null;//language id-fullname
	/**
	 * Callback handed to the JavaScript bridge; only getActivity, getContext and getResources
	 * return real objects, while every other method returns null or false or does nothing, so the
	 * bridge gets no connector, preferences or offline dictionary.
	 */
	IPromtActivityHelperCallback mHelper = new IPromtActivityHelperCallback() {
		@Override
		public IPromtConnector getConnector() {
			return null;
		}

		@Override
		public Activity getActivity() {
			return TextActivityBase.this;
		}

		@Override
		public SharedPreferences getPerferences() {
			return null;
		}

		@Override
		public void setVisibleLinkEDToResult(boolean is_visible) {

		}

		@Override
		public Context getContext() {
			return TextActivityBase.this;
		}

		@Override
		public void showAlert(String titleId) {

		}

		@Override
		public void onUpdateSourceText(String txt) {

		}

		@Override
		public void showPhraseBookItem(int dir_id, String source, String raw_translation) {

		}

		@Override
		public void onChangeAuthData(String login, String pwd) {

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
		public boolean isOfflineDictionaryExists(int inLang, int outLang) {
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
		public void onTranslateResult(String source, String raw_translation, boolean isWord, boolean isInterrupt) {

		}

		@Override
		public IForvoConnector getForvoConnector() {
			return null;
		}

		@Override
		public void onInitApp() {

		}

		@Override
		public void showLoginAndPasswordDialog(String login) {

		}

		@Override
		public void showServerConnectionDialog(String txt) {

		}

		@Override
		public Spinner getTplCtrl() {
			return null;
		}

		@Override
		public Spinner getInDirCtrl() {
			return null;
		}

		@Override
		public Spinner getOutDirCtrl() {
			return null;
		}

		@Override
		public Pair<String, String> getAuthData() {
			return null;
		}

		@Override
		public String getSource() {
			return null;
		}

		@Override
		public String getTplCode() {
			return null;
		}

		@Override
		public void onAppConnected() {

		}

		@Override
		public Resources getResources() {
			return TextActivityBase.this.getResources();
		}

		@Override
		public void alertEconomyTrafficDialogTwo(Context ctx, int trafficEconomity, Runnable okCallback) {

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.text_activity);
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbarMain);
		setSupportActionBar(toolbar);
		toolbar.setTitleTextColor(getResources().getColor(R.color.tb_title_color));
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayShowTitleEnabled(true);
		}

		webViewFrame = (WebView) findViewById(R.id.resWebView);
		// JavaScript must be on so the rendered HTML can call into the PromtJavaScript object
		// registered under the name jsObj.
		webViewFrame.getSettings().setJavaScriptEnabled(true);
        webViewFrame.addJavascriptInterface(new PromtJavaScript(null, this, mHelper),
                "jsObj");

		webViewFrame.getSettings().setSupportZoom(false);
		webViewFrame.getSettings().setBuiltInZoomControls(false);
		webViewFrame.setScrollContainer(false);
		webViewFrame.setFocusable(false);
		webViewFrame.setFocusableInTouchMode(false);
		TextView t = (TextView) findViewById(R.id.srcText);
		t.getTextSize();
		// Converts the source view's text size from pixels to scaled units, so the WebView font
		// matches it; for example 24 px at a scaledDensity of 1.5 gives a default font size of 16.
		float scale = getResources().getDisplayMetrics().scaledDensity;
		float pixels = t.getTextSize() / scale;
		webViewFrame.getSettings().setDefaultFontSize(Math.round(pixels));
		webViewFrame.setLongClickable(false);
		// Consuming every long click keeps the WebView from starting text selection.
		webViewFrame.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				return true;
			}
		});
		Intent intent = getIntent();
		String action = intent.getAction();
		// Only the PROCESS_TEXT action starts a translation; any other action leaves the window
		// empty.
		if (action.equalsIgnoreCase("android.intent.action.PROCESS_TEXT")) {
			final String text = getIntent().getCharSequenceExtra("android.intent.extra.PROCESS_TEXT").toString();

			final View progress = findViewById(R.id.progress);
			progress.setVisibility(View.VISIBLE);

			// The translation runs off the UI thread, and every view change is posted back with
			// runOnUiThread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The topic falls back to "General" when no template is stored or reading
					// preferences fails.
					String topic = "General";
					String tmpTp = null;
					try {
						SharedPreferences prefs = getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);
						String selected_tpl = prefs.getString("PREF_TPL", null);
						if (selected_tpl != null) {
							topic = selected_tpl;
						}
						int in_lang = prefs.getInt("PREF_IN_LANG", -1);
						int out_lang = prefs.getInt("PREF_OUT_LANG", 0);
						// A direction prefix is built only when the input id is at least 0 and the
						// output id is above 0; otherwise dir stays null and the translator
						// receives null as its direction.
						if (in_lang >= 0 && out_lang > 0) {
							tmpTp = Slid.PrefixFromDirId(Slid.MakeDirId(Slid.FromId(in_lang), Slid.FromId(out_lang)));
						}
					} catch (Exception exp) {

					}
					try {
						ClipboardTranslator ct = getClipboardTranslator();

						String dir = tmpTp;
						ClipboardTranslateResult ctr;
						try {
							ctr = ct.translate(TextActivityBase.this, dir, text, topic);

						} catch (Exception e) {
							// If translation throws, a result that echoes the source text as its
							// translation is built, so the window still renders something.
							ctr = new ClipboardTranslateResult(text, dir, false, text);

						}
						final ClipboardTranslateResult f_ctr = ctr;
						IPromtConnector conn = ct.getConnector();
                        // Clears the shared static flag before the HTML is generated for this
                        // window.
                        PMTActivityHelper.LINK_ED_VISIBLE = false;
						final String html = PMTActivityHelper.getHtml4Translation(TextActivityBase.this,
                                conn,
								new WordTranlationResultParser(getResources(), R.array.PartsSpeech),
								text,
								ctr.raw_translation,
								"",
								ctr.isWord,
								false
						);

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progress.setVisibility(View.GONE);
								if (f_ctr != null) {
									// The asset base URL lets relative references in the generated
									// HTML resolve to files in the app's assets.
									webViewFrame.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
									// When the HTML already contains a headerText element, the
									// native header bar and provider logo are hidden so the header
									// is not shown twice.
									int headerAvaliable = (html.indexOf("class=\"headerText\"") != -1) ? 1 : 0;
									View layoutResHeader = (View) findViewById(R.id.layoutResHeader);
									if (layoutResHeader != null)
									{
										TextView hdr = (TextView) findViewById(R.id.textResHeader);
										layoutResHeader.setVisibility(headerAvaliable!=0? View.GONE:View.VISIBLE);

										// The title format depends on whether the connector
										// supports translation providers; the active direction's
										// left and right values are cast to int language ids.
										String direction = getTransDirectionText((int)conn.getActiveDirection().left, (int)conn.getActiveDirection().right, conn.isTranslationProviderSupported()?R.string.translate_title1:R.string.translate_title);
										final ImageView trLogo = (ImageView) findViewById(R.id.textResLogo);
										if (conn.isTranslationProviderSupported()) {
											trLogo.setVisibility (headerAvaliable!=0?View.GONE:View.VISIBLE);
											// The logo view keeps the provider info as its tag;
											// the image is set only when the provider id maps to a
											// known entry.
											ProviderInfo pinfo = ProviderInfo.fromId(conn.getTrProvider());
											trLogo.setTag (pinfo);
											if (pinfo!=null)
												trLogo.setImageResource(pinfo.getLogoResId ());

										} else {
											trLogo.setVisibility (View.GONE);
										}
										hdr.setText(direction);
									}

									ImageButton btnCopy = (ImageButton) findViewById(R.id.btnCopy);
									if (btnCopy != null) {
										btnCopy.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												// The clipboard service is stopped before the clip
												// is set and started again afterwards; the toast
												// appears on every API level, even where nothing was
												// copied.
												if (Build.VERSION.SDK_INT >= 14) {
													stopClipboardService();
													ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
													ClipData clip = ClipData.newPlainText("label", getCopyAndShareText(html));
													clipboard.setPrimaryClip(clip);
													startClipboardService();
												}
												Toast.makeText(TextActivityBase.this, getString(R.string.text_activity_copied), Toast.LENGTH_SHORT).show();
											}
										});
									}
								}
							}
						});
					} catch (Exception exp) {
						// On any failure the error is logged, the spinner is hidden and the source
						// text view is cleared.
						Log.d(getClass().getCanonicalName(), exp.toString());
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progress.setVisibility(View.GONE);
								((TextView) findViewById(R.id.srcText)).setText("");

							}
						});

					}
				}
			}).start();
			Button btnRun = (Button) findViewById(R.id.btnRun);
			if (btnRun != null) {
				btnRun.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent run_intent = new Intent(TextActivityBase.this, TextActivityBase.class);
						run_intent.setAction(Intent.ACTION_SEND).
								putExtra(Intent.EXTRA_TEXT, text).
								setType("text/plain").
								putExtra("com.talsafen.offline.extra.TRANSLATE", 1);
						// The button hands the selected text to the subclass, which decides how
						// the full application is opened.
						runApplication(text);
					}
				});
			}
			ImageButton btnClose = (ImageButton) findViewById(R.id.btnClose);
			if (btnClose != null) {
				btnClose.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Closing only finishes this activity; a translation thread still running
						// will post its UI update to the finished activity.
						TextActivityBase.this.finish();
					}
				});
			}
		}
	}

	/**
	 * Names load lazily on first use. Under a German locale the output language uses the
	 * descriptive name, or the full name when its resource entry has only three items. Otherwise it
	 * uses the full name. The input language always uses the short name.
	 */
	protected String getTransDirectionText(int inLang, int outLang, int formatString) {
		// Both maps are filled together, so checking one is enough to know whether the names are
		// loaded.
		if (mTranslateName == null) {
			loadNames();
		}

		String outRes = mDirName.get(outLang);

		if (!Locale.getDefault().equals(Locale.GERMANY) && !Locale.getDefault().equals(Locale.GERMAN)) {
		} else if (mTranslateName.get(outLang)[1] != null) {
			outRes = mTranslateName.get(outLang)[1];
		}
		return String.format(getString(formatString), mTranslateName.get(inLang)[0], outRes);
	}

	protected abstract void runApplication(String text);

	protected abstract ClipboardTranslator getClipboardTranslator();

	protected abstract void startClipboardService();

	protected abstract void stopClipboardService();

	/**
	 * Each Langs entry points to a string array laid out as [numeric id, full name, short name,
	 * optional descriptive name]. Entries whose resource id is 0 are skipped, and a repeated id
	 * overwrites the earlier entry. The TypedArray is recycled once the loop ends.
	 */
	protected void loadNames() {
		if (mTranslateName == null) {
			mTranslateName = new HashMap<>();
			mDirName = new HashMap<>();
			TypedArray langs_ids = getResources().obtainTypedArray(com.talsafen.promtservicelib.R.array.Langs);
			for (int i = 0; i < langs_ids.length(); i++) {
				int resID = langs_ids.getResourceId(i, 0);
				if (resID > 0) {
					String[] str_array = getResources().getStringArray(resID);
					mDirName.put(Integer.parseInt(str_array[0]), str_array[1]);
					String shortName = str_array[2];
					String descriptiveName = str_array.length > 3 ? str_array[3] : null;
					mTranslateName.put(Integer.parseInt(str_array[0]), new String[]{shortName, descriptiveName});
				}
			}
			langs_ids.recycle();
		}
	}
	/**
	 * Concatenates the argument of every javascript:shareText('...') link in the HTML, returning
	 * an empty string when none match. For example 'a\nb') becomes "a\nb" plus a newline once the
	 * closing quote and paren are replaced, then loses its leading quote, and finally the escaped
	 * \n turns into a real line break.
	 */
	private String getCopyAndShareText(String html) {
		Pattern pt = Pattern.compile("\"javascript:shareText\\(('(.*?)'\\))\">");
		Matcher mc = pt.matcher(html);
		String result = "";
		while (mc.find()) {
			String data = mc.group(1);
			if (data.endsWith("')"))
				data = data.replace("')", "\n");
			if (data.startsWith("'"))
				data = data.substring(1);
			data = data.replace("\\n", "\n");
			result += data;
		}
		return result;
	}
};
