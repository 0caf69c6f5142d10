/*
 * Works through the shared install queue inside one background intent. Each entry is peeked and
 * then installed, either from the assets or by downloading, unzipping and copying through a cache
 * folder. It is marked Installed or NotInstalled and only then removed, so the queue stays
 * non-empty while any language is in progress. A stop broadcast sets a flag that every stage
 * polls: copying halts and deletes its partial file, the remaining entries are drained as
 * NotInstalled without work, and the final broadcast reports false. The preferences written on
 * success are what OcrLanguageData.fromName later reads to rebuild the language.
 */
package com.talsafen.ocr.content;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.talsafen.ocr.content.OcrContentManager.OcrState;
import com.talsafen.promtservicelib.PMTUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Installs the OCR data queued in OcrContentManager.getInstallingOcr(), one language after another,
 * into OcrContentManager.getTessDataDir. With EXTRA_LOCAL_INSTALL the data is the built-in one:
 * assets/tessdata/&lt;lang&gt;.traineddata. Otherwise each file of the language is downloaded as a zip
 * and unpacked. ACTION_STOP stops the run; ACTION_INSTALLED is sent when the queue is done.
 */
public class OcrInstallerService extends IntentService {

	public static final String EXTRA_INSTALLED = "EXTRA_INSTALLED";
	public static final String EXTRA_LOCAL_INSTALL = "EXTRA_LOCAL_INSTALL";

	public static final String ACTION_INSTALLED = OcrInstallerService.class.getName() + ".ACTION_INSTALLED";
	public static final String ACTION_STOP = OcrInstallerService.class.getName() + ".ACTION_STOP";

	private static final String ASSETS_DIR = "tessdata";
	private static final String OCR_FILE_EXT = ".traineddata";

	private File downloadDirectory;
	/**
	 * Cleared at the start of each intent, so a stop sent before the intent is handled has no
	 * effect on it.
	 */
	private AtomicBoolean stopInstalling = new AtomicBoolean(false);

	private BroadcastReceiver _stopInstallingReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			stopInstalling.set(true);
		}
	};

	public OcrInstallerService() {
		super("OcrInstallerService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Registered for the service's lifetime and removed in onDestroy. IntentService handles
		// intents on a worker thread while the receiver runs on the main thread, hence the atomic
		// flag.
		registerReceiver(_stopInstallingReceiver, new IntentFilter(ACTION_STOP));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(_stopInstallingReceiver);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		stopInstalling.set(false);
		boolean isLocalInstall = intent != null && intent.getBooleanExtra(EXTRA_LOCAL_INSTALL, false);
		downloadDirectory = new File(getCacheDir(), "ocr");
		// Clears files left by an earlier run before any language is unpacked into the folder.
		emptyDirectory(downloadDirectory);
		downloadDirectory.mkdirs();

		OcrLanguageData data;
		while ((data = OcrContentManager.getInstallingOcr().peek()) != null) {
			boolean installed = false;
			// After a stop, the loop still polls each entry so the queue empties, but it touches
			// no files.
			if (!stopInstalling.get()) {
				try {
					if (isLocalInstall)
						installed = installLocal(data);
					else
						installed = download(data) && install(data);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Runs after each language whether it succeeded, failed or threw, so unpacked
				// files never mix between languages.
				emptyDirectory(downloadDirectory);
			}
			// A stop at any point during this language makes it NotInstalled, even if its files
			// were already copied.
			data.setState(installed && !stopInstalling.get() ? OcrState.Installed : OcrState.NotInstalled);
			OcrContentManager.getInstallingOcr().poll();
		}
		downloadDirectory.delete();

		Intent installedIntent = new Intent(ACTION_INSTALLED);
		// False if a stop came at any time during this intent, even after the last language.
		installedIntent.putExtra(EXTRA_INSTALLED, !stopInstalling.get());
		sendBroadcast(installedIntent);
	}

	/** Copies assets/tessdata/&lt;lang&gt;.traineddata; the data gets that one file. */
	private boolean installLocal(OcrLanguageData data) throws IOException {
		String name = data.getLang() + OCR_FILE_EXT;
		File target = new File(OcrContentManager.getTessDataDir(this), name);
		copy(getAssets().open(ASSETS_DIR + "/" + name), target);

		OcrLanguageData.FileInfo f = data.new FileInfo();
		f.setFileName(name);
		// Stored in MB: a 4113088-byte file gives 4113088 / 1048576, about 3.92.
		f.setFileSize(target.length() / 1048576f);
		List<OcrLanguageData.FileInfo> files = new ArrayList<OcrLanguageData.FileInfo>();
		files.add(f);
		data.setFiles(files);
		// Also false when the preference commit fails.
		return !stopInstalling.get() && saveInstalled(data);
	}

	private boolean download(OcrLanguageData data) throws IOException {
		// A language whose config.xml gave no files cannot be downloaded and counts as not
		// installed.
		if (data.getFiles() == null || data.getFiles().isEmpty())
			return false;
		for (OcrLanguageData.FileInfo f : data.getFiles()) {
			File zip = new File(downloadDirectory, f.getFileName() + ".zip");
			downloadFile(f.getFileUrl(), zip);
			if (stopInstalling.get())
				return false;
			// Unpacks into the cache folder, where install expects each file under its own name.
			PMTUtils.unZip(zip, downloadDirectory.getAbsolutePath());
			zip.delete();
		}
		return true;
	}

	private boolean install(OcrLanguageData data) throws IOException {
		File dir = new File(OcrContentManager.getTessDataDir(this));
		for (OcrLanguageData.FileInfo f : data.getFiles()) {
			// A file missing from the unpacked zip throws FileNotFoundException, which
			// onHandleIntent catches, leaving the language NotInstalled.
			copy(new FileInputStream(new File(downloadDirectory, f.getFileName())), new File(dir, f.getFileName()));
			if (stopInstalling.get())
				return false;
		}
		return saveInstalled(data);
	}

	/** Records the installed language the way OcrLanguageData.fromName reads it. */
	private boolean saveInstalled(OcrLanguageData data) {
		// For lang "eng", id "en", version v and one file eng.traineddata of 3.92 MB, this writes
		// eng_ideng.traineddata = 3.92, eng_ver = v, eng_files = "eng.traineddata", eng_id = "en"
		// and eng.traineddata = "".
		SharedPreferences prefs = getSharedPreferences(OcrContentManager.PREF_OCR_DATA, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();
		String langPrefKey = data.getLang() + OcrLanguageData.LANG_PREF;
		String files = "";
		for (OcrLanguageData.FileInfo f : data.getFiles()) {
			e.putFloat(langPrefKey + f.getFileName(), f.getFileSize());
			if (!files.isEmpty())
				files += ";";
			files += f.getFileName();
			if (f.getFileName().contains(OCR_FILE_EXT))
				e.putString(f.getFileName(), "");
		}
		e.putString(data.getLang() + OcrLanguageData.VER_SUFF, data.getVersion());
		e.putString(data.getLang() + OcrLanguageData.FILES_SUFF, files);
		e.putString(langPrefKey, data.getId());
		// commit writes synchronously and returns whether the write succeeded, which is acceptable
		// on the service's worker thread.
		return e.commit();
	}

	private void downloadFile(String fileUrl, File localFile) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fileUrl).openConnection();
		try {
			// Ten seconds each for connecting and for every read; a stalled server ends in an
			// IOException.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			int resp = connection.getResponseCode();
			// Any status other than 200 fails the language instead of saving an error page as the
			// zip.
			if (resp != HttpURLConnection.HTTP_OK)
				throw new IOException("Invalid HTTP response " + resp);
			copy(new BufferedInputStream(connection.getInputStream()), localFile);
		} finally {
			connection.disconnect();
		}
	}

	private void copy(InputStream in, File file) throws IOException {
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buf = new byte[65536];
			int len;
			// read returns -1 at the end of the stream. The flag is checked after each 64 KB
			// chunk, so a stop ends even a large file quickly.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
				if (stopInstalling.get())
					break;
			}
		} finally {
			// Both streams are closed even when a read or write throws.
			out.close();
			in.close();
		}
		// a partly written file is not left behind
		if (stopInstalling.get())
			file.delete();
	}

	private void emptyDirectory(File folder) {
		// Null when the folder does not exist yet, as on the first run, or is not a directory.
		File[] files = folder.listFiles();
		if (files == null)
			return;
		for (File file : files) {
			if (file.isDirectory())
				emptyDirectory(file);
			// Subfolders are emptied first because File.delete removes only empty directories; the
			// folder passed in is kept.
			file.delete();
		}
	}
}
