/*
 * Tests the OCR data screen against a local content server, started before each test and stopped
 * after it, with its address in a system property for that time. Each test first installs the
 * built-in English data by running the installer service by hand. It then opens the screen, waits
 * for the loading dialog to close, selects rows, presses the header row's button, and confirms.
 * The static helpers read the list rows, find a row by language, and run a started installer;
 * CameraOcrTest also uses them.
 */
package com.talsafen.ocr;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.talsafen.ocr.content.OcrContentManager;
import com.talsafen.ocr.content.OcrInstallerService;
import com.talsafen.promtservicelib.R;
import com.talsafen.stubs.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The OCR data manager lists installed and offered languages and installs one from the server. */
@RunWith(RobolectricTestRunner.class)
public class OcrDataTest {

	/**
	 * A fresh server for each test, serving files from target/server-data.
	 */
	private ContentServer server;

	@Before
	public void startServer() throws Exception {
		server = new ContentServer(new File("target/server-data"));
		server.start(0);
		// Port 0 lets the server pick any free port. The address is read back into the
		// talsafen.content.url property and cleared in stopServer.
		System.setProperty("talsafen.content.url", server.getServerUrl());
	}

	@After
	public void stopServer() {
		System.clearProperty("talsafen.content.url");
		server.stop();
	}

	/** The rows the list shows, as "language|info" or the header text. */
	static List<String> rows(ListView list) {
		List<String> out = new ArrayList<String>();
		// populateItems makes the ListView create its child views, which it does not do without
		// layout. Only children that exist are read.
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView header = (TextView) row.findViewById(R.id.header);
			// Header rows carry R.id.header. Any other row is read as its language and info text,
			// joined by a bar.
			out.add(header != null ? header.getText().toString()
					: ((TextView) row.findViewById(R.id.idLang)).getText() + "|" + ((TextView) row.findViewById(R.id.idInfo)).getText());
		}
		return out;
	}

	static View rowOf(ListView list, String lang) {
		// Searches only the child views that exist, so callers run rows first. A missing language
		// ends with an AssertionError naming it.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView tv = (TextView) list.getChildAt(i).findViewById(R.id.idLang);
			if (tv != null && lang.equals(tv.getText().toString()))
				return list.getChildAt(i);
		}
		throw new AssertionError("no row " + lang);
	}

	static void runStartedOcrInstaller(Application app) throws Exception {
		// Expects the next recorded service to be the installer. A different service fails the
		// check, and none at all throws on the null intent.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(OcrInstallerService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(OcrInstallerService.class, service).create().startCommand(0, 1);
		CameraOcrTest.waitFor(() -> !OcrContentManager.hasInstallingOcr());
	}

	@Test
	public void listsInstalledAndServerLanguagesAndInstallsOne() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).clearStartedServices();
		TessDataManager.initTessTrainedData(app);
		runStartedOcrInstaller(app);

		OcrDataActivity a = Robolectric.buildActivity(OcrDataActivity.class,
				new Intent(app, OcrDataActivity.class).putExtra(OcrDataActivity.DEF_TAB, 1)).setup().get();
		final Dialog loading = ShadowDialog.getLatestDialog();
		CameraOcrTest.waitFor(() -> !loading.isShowing());
		TabLayout tabs = (TabLayout) a.findViewById(R.id.ocr_tabs);
		assertEquals(1, tabs.getSelectedTabPosition());

		// offered: German and Russian, English is built in
		ListView offered = (ListView) a.findViewById(R.id.listItems);
		List<String> shown = rows(offered);
		// Three rows: the not-installed header, then German and Russian.
		assertEquals(3, shown.size());
		assertEquals(a.getString(R.string.ocr_header_not_installed), shown.get(0));
		assertTrue(shown.get(1), shown.get(1).startsWith("German|"));
		assertTrue(shown.get(2), shown.get(2).startsWith("Russian|"));
		Button install = (Button) offered.getChildAt(0).findViewById(R.id.btnInstalledHeaderTitle);
		// With nothing selected, the install button is disabled.
		assertFalse(install.isEnabled());

		rowOf(offered, "German").performClick();
		rowOf(offered, "Russian").performClick();
		// Rebuilding the rows after the clicks rereads the header button's state.
		rows(offered);
		install = (Button) offered.getChildAt(0).findViewById(R.id.btnInstalledHeaderTitle);
		assertTrue(install.isEnabled());
		install.performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		runStartedOcrInstaller(app);
		shadowOf(Looper.getMainLooper()).idle();

		// More than 1,000,000 bytes shows that a full data file was written, not an empty one.
		assertTrue(new File(OcrContentManager.getTessDataDir(app), "deu.traineddata").length() > 1000000);
		assertTrue(OcrContentManager.isInstalledOcrData(app, "de"));
		assertTrue(OcrContentManager.isInstalledOcrData(app, "ru"));
		final TextView none = (TextView) a.findViewById(R.id.tvNoInstalled);
		// Once every offered language is installed, the offered tab shows its no-new-data text.
		CameraOcrTest.waitFor(() -> none.getVisibility() == View.VISIBLE);
		assertEquals(a.getString(R.string.no_new_ocr), none.getText().toString());

		tabs.getTabAt(0).select();
		shadowOf(Looper.getMainLooper()).idle();
		List<String> installed = rows((ListView) a.findViewById(R.id.lvInstalled));
		// The installed list holds its header and three languages, English, German and Russian, in
		// that order.
		assertEquals(4, installed.size());
		assertEquals(a.getString(R.string.ocr_header_updated), installed.get(0));
		assertTrue(installed.get(1), installed.get(1).startsWith("English|"));
		assertTrue(installed.get(2), installed.get(2).startsWith("German|"));
		assertTrue(installed.get(3), installed.get(3).startsWith("Russian|"));
	}

	@Test
	public void uninstallingTheLastLanguageEmptiesTheInstalledList() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).clearStartedServices();
		TessDataManager.initTessTrainedData(app);
		runStartedOcrInstaller(app);

		// Opened without extras; the installed list is the one used below.
		OcrDataActivity a = Robolectric.buildActivity(OcrDataActivity.class).setup().get();
		final Dialog loading = ShadowDialog.getLatestDialog();
		CameraOcrTest.waitFor(() -> !loading.isShowing());
		ListView list = (ListView) a.findViewById(R.id.lvInstalled);
		// Just the header and the built-in English row.
		assertEquals(2, rows(list).size());
		rowOf(list, "English").performClick();
		rows(list);
		// Once a row is selected, the header button reads as uninstall and is enabled.
		Button uninstall = (Button) list.getChildAt(0).findViewById(R.id.btnInstalledHeaderTitle);
		assertEquals(a.getString(R.string.uninstall), uninstall.getText().toString());
		assertTrue(uninstall.isEnabled());
		uninstall.performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The progress dialog is captured after the confirmation and waited on until it closes.
		final Dialog progress = ShadowDialog.getLatestDialog();
		CameraOcrTest.waitFor(() -> !progress.isShowing());

		// The data file is deleted, and the content manager no longer reports English as
		// installed.
		assertFalse(new File(OcrContentManager.getTessDataDir(app), "eng.traineddata").exists());
		assertFalse(OcrContentManager.isInstalledOcrData(app, "en"));
		final TextView none = (TextView) a.findViewById(R.id.tvNoInstalled);
		CameraOcrTest.waitFor(() -> none.getVisibility() == View.VISIBLE);
		assertEquals(a.getString(R.string.no_installed_ocr), none.getText().toString());

		// the action bar's up button leaves the screen
		assertEquals(a.getString(R.string.details_ocr), a.getSupportActionBar().getTitle().toString());
		// The up button is delivered as the android.R.id.home menu item, and it finishes the
		// screen.
		shadowOf(a).clickMenuItem(android.R.id.home);
		assertTrue(a.isFinishing());
	}
}
