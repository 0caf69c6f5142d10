package com.talsafen.promtservicelib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.SAXParser;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Static helpers shared by the whole application: languages, files, network, clipboard, intents
 * and device checks.
 *
 * Languages: a language id (lid) is the Slid id, a language marker is the Slid RFC prefix
 * ("en", "ru", "de", "zh-cn", ...). A direction id is BaseConnector.make_dir_id(src, tgt).
 */
public class PMTUtils {

	private static final String LOG_TAG = PMTUtils.class.getSimpleName();

	/** Salt of the licence response obfuscators. */
	public static final byte[] SALT = new byte[] { 46, 65, 30, -128, -103, -57, 74, -64, 51, 88,
			-95, -45, 77, -117, -36, -113, -11, 32, -64, 89 };

	private static final int BUFFER_SIZE = 8192;
	private static final int TIMEOUT = 30000;
	private static final int SHARE_REQUEST_CODE = 0x5A4E;

	/**
	 * Pair of language ids. Titles come from R.array.Langs (item 1 of each language array).
	 */
	public static class Direction {
		public int srcLid;
		public int tgtLid;

		public Direction(int srcLid, int tgtLid) {
			this.srcLid = srcLid;
			this.tgtLid = tgtLid;
		}

		/** Markers such as "en" and "ru". */
		public Direction(String srcMarker, String tgtMarker) {
			this(getLangCode(srcMarker), getLangCode(tgtMarker));
		}

		/** "Source-Target", for example "English-Russian". */
		public String getTitle(Resources res) {
			return getTitleSource(res) + "-" + getTitleTarget(res);
		}

		public String getTitleSource(Resources res) {
			return getLangName(res, srcLid);
		}

		public String getTitleTarget(Resources res) {
			return getLangName(res, tgtLid);
		}
	}

	/**
	 * The display name of a language from R.array.Langs; the marker when the list lacks it.
	 */
	private static String getLangName(Resources res, int lid) {
		TypedArray langs = res.obtainTypedArray(R.array.Langs);
		try {
			for (int i = 0; i < langs.length(); i++) {
				int id = langs.getResourceId(i, 0);
				if (id > 0) {
					String[] strs = res.getStringArray(id);
					if (Integer.parseInt(strs[0]) == lid)
						return strs[1];
				}
			}
		} finally {
			langs.recycle();
		}
		return getLangMarker(lid);
	}

	// ------------------------------------------------------------------ languages

	/** Language id of a marker ("en" gives 1); Slid.Unknown's id when the marker is unknown. */
	public static int getLangCode(String marker) {
		if (marker == null)
			return Slid.Unknown.Id();
		Slid slid = Slid.FromRFCPrefix(marker);
		if (slid == Slid.Unknown)
			slid = Slid.FromRFCPrefix(marker.toLowerCase(Locale.US));
		return slid.Id();
	}

	/** Marker of a language id (2 gives "ru"). */
	public static String getLangMarker(int lid) {
		return Slid.FromId(lid).RFCPrefix();
	}

	/** Locale of a language id; never null ("Auto" and unknown ids give a bare locale). */
	public static Locale getLocaleToDirId(int lid) {
		Slid slid = Slid.FromId(lid);
		String lang = slid.RFCPrefix().split("[-_]")[0].toLowerCase(Locale.US);
		Locale locale = slid.Locale();
		if (locale != null && locale.getLanguage().equals(lang))
			return locale;
		return new Locale(lang);
	}

	/** Language id of the device language; English when the language has no Slid. */
	public static int getLocaleLang() {
		Locale locale = Locale.getDefault();
		String lang = locale.getLanguage();
		if ("zh".equals(lang)) {
			String country = locale.getCountry();
			return ("TW".equals(country) || "HK".equals(country) ? Slid.TChinese : Slid.Chinese).Id();
		}
		// Java keeps the old codes for Hebrew and Indonesian
		if ("iw".equals(lang))
			lang = "he";
		else if ("in".equals(lang))
			lang = "id";
		Slid slid = Slid.FromRFCPrefix(lang);
		return slid == Slid.Unknown ? Slid.English.Id() : slid.Id();
	}

	/** A single word: not blank and without white space. */
	public static boolean isWord(String text) {
		if (text == null)
			return false;
		String t = text.trim();
		return t.length() > 0 && !t.matches("(?s).*\\s.*");
	}

	/** Only digits, signs, separators and spaces, with at least one digit. */
	public static boolean isNumber(String text) {
		return text != null && text.trim().matches("[\\d\\s.,:/%+-]+") && text.matches("(?s).*\\d.*");
	}

	// ------------------------------------------------------------------ device

	public static boolean isAPI11plus() {
		return Build.VERSION.SDK_INT >= 11;
	}

	public static boolean isAPI14plus() {
		return Build.VERSION.SDK_INT >= 14;
	}

	/** The platform action bar exists from API 11. */
	public static boolean hasActionBar() {
		return isAPI11plus();
	}

	/** Large and extra large screens. */
	public static boolean isTablet(Context ctx) {
		if (ctx == null)
			return false;
		int size = ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isPortrait(Context ctx) {
		return ctx.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
	}

	public static float DipToPix(float dip, Context ctx) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, ctx.getResources().getDisplayMetrics());
	}

	/** A debuggable build is the developer version. */
	public static boolean isDeveloperMode(Context ctx) {
		return (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static void hideKeyboard(Context ctx, IBinder windowToken) {
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && windowToken != null)
			imm.hideSoftInputFromWindow(windowToken, 0);
	}

	public static boolean isRecognizeFeatureExist(Context ctx) {
		return !ctx.getPackageManager().queryIntentActivities(
				new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).isEmpty();
	}

	/** The engine speaks the marker's language (the locale TTSEngine sets is new Locale(marker)). */
	public static boolean isTTSLanguageAvailable(TextToSpeech tts, String marker) {
		if (tts == null || marker == null)
			return false;
		try {
			return tts.isLanguageAvailable(new Locale(marker)) >= TextToSpeech.LANG_AVAILABLE;
		} catch (Exception e) {
			return false;
		}
	}

	public static String getUniqueDeviceID(Context ctx) {
		String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id != null ? id : "";
	}

	public static String getAndroidIdHash(Context ctx) {
		return md5(getUniqueDeviceID(ctx));
	}

	/** Lower-case hex MD5 of the UTF-8 bytes. */
	public static String md5(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Binds a text to this installation: a one-way digest of the text with the package name and
	 * the device id. The same text on the same device always gives the same result.
	 */
	public static String obfuscate(String text, Context ctx) {
		return md5(text + "|" + ctx.getPackageName() + "|" + getAndroidIdHash(ctx));
	}

	/** AES (CFB8, no padding, as Crypter) decryption of a whole stream. */
	public static void decryptStream(InputStream in, OutputStream out, byte[] key, byte[] iv)
			throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException {
		Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		copyStream(new CipherInputStream(in, cipher), out);
	}

	// ------------------------------------------------------------------ storage

	/** Root folder of the application data (it follows the data location setting). */
	public static String getExternalFilesDir(Context ctx) {
		return DataLocationManager.getDataLocationPath(ctx);
	}

	/** The external storage files folder of the application (created on the way); null without one. */
	public static String getExternalFilesDir2(Context ctx) {
		File dir = ctx.getExternalFilesDir(null);
		return dir != null ? dir.getAbsolutePath() : null;
	}

	/** Cache folder on the storage of the data location. */
	public static String getExternalCacheDir(Context ctx) {
		File dir = null;
		if (DataLocationManager.getDataLocation(ctx) == DataLocationManager.DataLocation.LocationExternal)
			dir = ctx.getExternalCacheDir();
		if (dir == null)
			dir = ctx.getCacheDir();
		return dir.getAbsolutePath();
	}

	public static boolean isExternalStrorageFailed() {
		return !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// ------------------------------------------------------------------ files

	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		int count;
		while ((count = in.read(buffer)) != -1)
			out.write(buffer, 0, count);
		out.flush();
	}

	public static void copyFile(File src, File dst) throws IOException {
		File parent = dst.getParentFile();
		if (parent != null && !parent.exists())
			parent.mkdirs();
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				copyStream(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Copies a folder (or a single file) into dst; with a filter only the accepted entries of
	 * each folder are copied.
	 */
	public static boolean copyDirectory(File src, File dst, FilenameFilter filter) {
		try {
			if (src.isDirectory()) {
				if (!dst.exists() && !dst.mkdirs())
					return false;
				String[] names = filter == null ? src.list() : src.list(filter);
				if (names == null)
					return false;
				for (String name : names) {
					if (!copyDirectory(new File(src, name), new File(dst, name), filter))
						return false;
				}
			} else {
				copyFile(src, dst);
			}
			return true;
		} catch (IOException e) {
			Log.d(LOG_TAG, "copyDirectory: " + e);
			return false;
		}
	}

	/** Renames src to dst, or copies and deletes it when a rename is impossible. */
	public static boolean moveDirectory(File src, File dst) {
		File parent = dst.getParentFile();
		if (parent != null && !parent.exists())
			parent.mkdirs();
		if (dst.exists())
			deleteDirectory(dst);
		if (src.renameTo(dst))
			return true;
		return copyDirectory(src, dst, null) && deleteDirectory(src);
	}

	public static boolean deleteDirectory(String path) {
		return deleteDirectory(new File(path));
	}

	public static boolean deleteDirectory(File dir) {
		return deleteDirectory(dir, null);
	}

	/**
	 * Deletes the entries the filter accepts (all entries without a filter), then the folder
	 * itself when it is left empty. A missing folder counts as deleted.
	 */
	public static boolean deleteDirectory(File dir, FilenameFilter filter) {
		if (dir == null || !dir.exists())
			return true;
		if (dir.isDirectory()) {
			File[] files = filter == null ? dir.listFiles() : dir.listFiles(filter);
			if (files != null) {
				for (File f : files)
					deleteDirectory(f, null);
			}
			String[] rest = dir.list();
			if (rest != null && rest.length > 0)
				return filter != null;
		}
		return dir.delete();
	}

	/** Writes data as the whole file; false when it could not be written. */
	public static boolean writeBytesToFile(File file, byte[] data) {
		File parent = file.getParentFile();
		if (parent != null && !parent.exists())
			parent.mkdirs();
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			Log.d(LOG_TAG, "writeBytesToFile: " + e);
			return false;
		}
	}

	/** The whole file as UTF-8 text. */
	public static String readBytesToFile(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			copyStream(in, out);
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	public static void unZip(File zip, String folder) throws IOException {
		InputStream in = new FileInputStream(zip);
		try {
			unZip(in, folder);
		} finally {
			in.close();
		}
	}

	/** Unpacks a zip stream into folder, keeping the folders of the archive. */
	public static void unZip(InputStream zipStream, String folder) throws IOException {
		ZipInputStream zin = new ZipInputStream(new BufferedInputStream(zipStream));
		ZipEntry entry;
		String base = new File(folder).getCanonicalPath();
		while ((entry = zin.getNextEntry()) != null) {
			File target = new File(folder, entry.getName());
			String path = target.getCanonicalPath();
			if (!path.equals(base) && !path.startsWith(base + File.separator))
				throw new IOException("Invalid zip entry: " + entry.getName());
			if (entry.isDirectory()) {
				target.mkdirs();
			} else {
				File parent = target.getParentFile();
				if (parent != null && !parent.exists())
					parent.mkdirs();
				OutputStream out = new FileOutputStream(target);
				try {
					copyStream(zin, out);
				} finally {
					out.close();
				}
			}
			zin.closeEntry();
		}
	}

	// ------------------------------------------------------------------ network

	/** Downloads url into file (GET). */
	public static void httpDownload(String url, File file) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			con.setConnectTimeout(TIMEOUT);
			con.setReadTimeout(TIMEOUT);
			int resp = con.getResponseCode();
			if (resp != HttpURLConnection.HTTP_OK)
				throw new IOException("Invalid HTTP response " + resp + " for " + url);
			InputStream in = con.getInputStream();
			try {
				File parent = file.getParentFile();
				if (parent != null && !parent.exists())
					parent.mkdirs();
				OutputStream out = new FileOutputStream(file);
				try {
					copyStream(in, out);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} finally {
			con.disconnect();
		}
	}

	/**
	 * Fetches url with the HTTP method ("GET" or "POST") and parses the XML answer into handler.
	 * Returns false when the fetch or the parse failed; the handler then holds what it read.
	 */
	public static boolean executeContentTry(String url, String method, SAXParser parser, DefaultHandler handler) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(TIMEOUT);
			con.setReadTimeout(TIMEOUT);
			con.setRequestMethod(method);
			int resp = con.getResponseCode();
			if (resp != HttpURLConnection.HTTP_OK)
				throw new IOException("Invalid HTTP response " + resp);
			InputStream in = con.getInputStream();
			try {
				parser.parse(in, handler);
			} finally {
				in.close();
			}
			return true;
		} catch (Exception e) {
			Log.d(LOG_TAG, "executeContent(" + url + "): " + e);
			return false;
		} finally {
			if (con != null)
				con.disconnect();
		}
	}

	/**
	 * As executeContentTry; callers tell success by the handler (isOk).
	 */
	public static void executeContent(String url, String method, SAXParser parser, DefaultHandler handler) {
		executeContentTry(url, method, parser, handler);
	}

	// ------------------------------------------------------------------ clipboard

	/**
	 * Clipboard text (left, null when there is none) and whether this application put it there
	 * (right; only looked at when checkOwn is set).
	 */
	public static Pair<String, Boolean> getClipboardTextPro(Context ctx, boolean checkOwn) {
		ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
		if (cm == null || !cm.hasPrimaryClip())
			return new Pair<String, Boolean>(null, false);
		ClipData clip = cm.getPrimaryClip();
		if (clip == null || clip.getItemCount() == 0)
			return new Pair<String, Boolean>(null, false);
		CharSequence text = clip.getItemAt(0).coerceToText(ctx);
		ClipDescription descr = clip.getDescription();
		boolean own = checkOwn && descr != null && descr.getLabel() != null
				&& ctx.getPackageName().contentEquals(descr.getLabel());
		return new Pair<String, Boolean>(text != null ? text.toString() : null, own);
	}

	/** Clipboard text; with skipOwn, null when this application put it there. */
	public static String getClipboardText(Context ctx, boolean skipOwn) {
		Pair<String, Boolean> clip = getClipboardTextPro(ctx, skipOwn);
		return clip.right ? null : clip.left;
	}

	/** Puts text on the clipboard, labelled with the package name. */
	public static boolean setClipboardText(Context ctx, String text) {
		ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
		if (cm == null || text == null)
			return false;
		cm.setPrimaryClip(ClipData.newPlainText(ctx.getPackageName(), text));
		return true;
	}

	// ------------------------------------------------------------------ intents

	/**
	 * A plain-text SEND intent. With toSelf it goes to this application (its SEND handler
	 * translates the text), otherwise to a chooser of other applications.
	 */
	public static Intent getShareIntent(Context ctx, String text, boolean toSelf) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		if (toSelf) {
			intent.setPackage(ctx.getPackageName());
			return intent;
		}
		return Intent.createChooser(intent, null);
	}

	public static boolean shareText(Context ctx, String text) {
		if (text == null)
			return false;
		return startOutActivity(ctx, getShareIntent(ctx, text, false));
	}

	public static void shareTextForResult(Activity activity, String text) {
		try {
			activity.startActivityForResult(getShareIntent(activity, text, false), SHARE_REQUEST_CODE);
		} catch (ActivityNotFoundException e) {
			Log.d(LOG_TAG, "shareTextForResult: " + e);
		}
	}

	public static Intent getFeedbackIntent(Context ctx, String subject, String body) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		return intent;
	}

	/** The store page of this application. */
	public static Intent getPlayMarketIntent(Context ctx) {
		return getPlayMarketIntent(ctx, ctx.getPackageName());
	}

	/** A market or web address as it is, otherwise the store page of the package named. */
	public static Intent getPlayMarketIntent(Context ctx, String urlOrPackage) {
		String url = urlOrPackage;
		if (!url.contains("://"))
			url = "market://details?id=" + url;
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}

	public static Intent getInputVoiceIntent(String prompt, int lid) {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, getLocaleToDirId(lid).toString().replace('_', '-'));
		if (prompt != null)
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);
		return intent;
	}

	/** Starts an activity that may be missing; outside an activity it gets a new task. */
	public static boolean startOutActivity(Context ctx, Intent intent) {
		if (intent == null)
			return false;
		try {
			if (!(ctx instanceof Activity))
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			Log.d(LOG_TAG, "startOutActivity: " + e);
			return false;
		}
	}
}
