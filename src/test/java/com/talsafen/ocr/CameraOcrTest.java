/*
 * Robolectric tests follow a picture from the camera screen or the gallery, through text
 * recognition, back to the main screen, which translates the text into its web view. Native
 * graphics mode makes drawText produce real pixels for recognition to read. The static helpers are
 * also used by OcrDataTest: they launch the app, install the built-in OCR data by driving the
 * installer service by hand, add a back camera, draw a text picture, and poll with the main looper
 * idled. Activities started by a click are only recorded, so each test builds the next activity
 * from the recorded intent and feeds results back with receiveResult.
 */
package com.talsafen.ocr;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.talsafen.content.ContentActivity;
import com.talsafen.offline.LicenseActivity;
import com.talsafen.ocr.content.OcrContentManager;
import com.talsafen.ocr.content.OcrInstallerService;
import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.Slid;
import com.talsafen.stubs.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Photo or gallery picture → recognised text → translated on the main screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraOcrTest {

	static AppCompatActivity launch() {
		// Uses the package's launcher intent on LicenseActivity, then idles the main looper so
		// startup work posted there finishes before any click.
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity a = Robolectric.buildActivity(LicenseActivity.class, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return (AppCompatActivity) a;
	}

	/** The built-in OCR data (English), installed by the app's own installer as CameraActivity starts it. */
	static void installBuiltInOcr(Application app) throws Exception {
		// Clears services recorded earlier so the next started service is the one started by
		// initTessTrainedData.
		shadowOf(app).clearStartedServices();
		TessDataManager.initTessTrainedData(app);
		Intent service = shadowOf(app).getNextStartedService();
		// Fails if the init started another service; a null service would throw here instead.
		assertEquals(OcrInstallerService.class.getName(), service.getComponent().getClassName());
		// Robolectric records started services but does not run them. The service is built and its
		// onStartCommand is called with flags 0 and start id 1.
		Robolectric.buildService(OcrInstallerService.class, service).create().startCommand(0, 1);
		// The installation completes asynchronously; this polls until the content manager reports
		// nothing still installing.
		waitFor(() -> !OcrContentManager.hasInstallingOcr());
	}

	/** A back camera with the system feature, as on a phone. */
	static void addCamera(Application app) {
		// Without both the camera feature flag and a registered CameraInfo, the app sees no
		// camera.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// 90 degrees is the usual mounting of a phone's back camera sensor relative to portrait.
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
	}

	static File drawText(File file, String text) throws Exception {
		// A 900 by 340 white picture with black 90-pixel text, baseline at x 60 and y 180. The
		// large, high-contrast text keeps recognition reliable.
		Bitmap bmp = Bitmap.createBitmap(900, 340, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		c.drawColor(Color.WHITE);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(Color.BLACK);
		p.setTextSize(90);
		c.drawText(text, 60, 180, p);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument of 100 has no effect on it.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	static void waitFor(Callable<Boolean> cond) throws Exception {
		// Allows 60 seconds. The condition is checked before any wait, so one already true returns
		// at once.
		long end = System.currentTimeMillis() + 60000;
		while (!cond.call()) {
			// Failing with a timed out message is how a condition that never holds ends the test.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			// Each 20 ms pause idles the main looper, so callbacks posted from background work can
			// change the condition.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void galleryPictureIsRecognisedAndItsTextTranslated() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Granting the camera permission up front makes the photo button open the camera screen
		// instead of asking.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		addCamera(app);
		AppCompatActivity main = launch();
		installBuiltInOcr(app);
		// Drops activities started during launch and install, so the next started activity comes
		// from the photo click.
		shadowOf(main).clearNextStartedActivities();

		main.findViewById(R.id.ibPhoto).performClick();
		Intent camIntent = shadowOf(main).getNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), camIntent.getComponent().getClassName());
		// The camera screen is built from the recorded intent, because the click only recorded the
		// start.
		CameraActivity cam = Robolectric.buildActivity(CameraActivity.class, camIntent).setup().get();

		cam.findViewById(R.id.btnGalery).performClick();
		Intent chooser = shadowOf(cam).getNextStartedActivityForResult().intent;
		// The gallery button starts a chooser; the GET_CONTENT request it wraps is read from
		// EXTRA_INTENT.
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		File png = drawText(new File(app.getCacheDir(), "photo.png"), "hello friend");
		// Returns the PNG's file uri as the picked picture.
		shadowOf(cam).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		final View fabOcr = cam.findViewById(R.id.fabOcr);
		// The OCR button appears only once the picked picture has loaded, so the test waits for
		// it.
		waitFor(() -> fabOcr.getVisibility() == View.VISIBLE);

		fabOcr.performClick();
		// The dialog is captured right after the click, while recognition is running, and then
		// waited on until it closes.
		final Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		waitFor(() -> !progress.isShowing());
		View fabTrans = cam.findViewById(R.id.fab);
		assertEquals(View.VISIBLE, fabTrans.getVisibility());
		fabTrans.performClick();
		// The translate button finishes the camera screen with RESULT_OK and the recognised text.
		// The text is trimmed so only the words are compared.
		assertTrue(cam.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(cam).getResultCode());
		Intent result = shadowOf(cam).getResultIntent();
		assertEquals("hello friend", result.getStringExtra(CameraActivity.OCR_TEXT_RESULT).trim());

		// on a device the text box holds the focus when the main screen shows again
		shadowOf(main).setCurrentFocus(main.findViewById(R.id.edText));
		// The original camera intent is passed back so the result matches the request the main
		// screen made.
		shadowOf(main).receiveResult(camIntent, Activity.RESULT_OK, result);
		// Advances the main looper clock by 3 seconds so delayed tasks run, including the
		// translation of the returned text.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("hello friend", ((TextView) main.findViewById(R.id.edText)).getText().toString().trim());
		// The translation is read from the last HTML the web view was given, and only a
		// containment check is made.
		String shown = shadowOf((WebView) main.findViewById(R.id.resWebView)).getLastLoadDataWithBaseURL().data;
		assertTrue(shown, shown.contains("привет друг"));
	}

	/** The system cancels the camera permission request: nothing opens and nothing is asked. */
	@Test
	public void cancelledCameraPermissionRequestLeavesTheMainScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// No permission is granted here, so the photo click must ask for the camera permission.
		addCamera(app);
		AppCompatActivity main = launch();
		installBuiltInOcr(app);
		shadowOf(main).clearNextStartedActivities();

		main.findViewById(R.id.ibPhoto).performClick();
		ShadowActivity.PermissionsRequest req = shadowOf(main).getLastRequestedPermission();
		assertEquals(Manifest.permission.CAMERA, req.requestedPermissions[0]);
		// Cleared again so any activity started because of the permission result would show up
		// below.
		shadowOf(main).clearNextStartedActivities();
		// Empty arrays mean the system cancelled the request rather than the user denying it.
		main.onRequestPermissionsResult(req.requestCode, new String[0], new int[0]);
		shadowOf(Looper.getMainLooper()).idle();
		// After a cancelled request no camera screen opens and no dialog stays open.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void photoButtonWithoutOcrDataOffersTheContentStore() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		// No OCR data is installed in this test, so the photo click asks instead of opening the
		// camera.
		AppCompatActivity main = launch();
		shadowOf(main).clearNextStartedActivities();

		main.findViewById(R.id.ibPhoto).performClick();
		assertNull(shadowOf(main).getNextStartedActivity());
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.ocr_install_data_msg), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
		// The negative button, not the positive one, is the one that leads to the content store
		// here.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ContentActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void cameraStartsWithTheScreenAndStopsWhenLeft_withoutCameraTheGalleryOpensAtOnce() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		installBuiltInOcr(app);
		// The language extras are set directly, so the camera screen is tested without the main
		// screen.
		Intent intent = new Intent(app, CameraActivity.class).putExtra("PREF_IN_LANG", 1).putExtra("PREF_OUT_LANG", 2);

		// no camera: the gallery is asked for at once and the screen says so
		CameraActivity noCam = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
		// No camera has been added yet, so setup itself starts the chooser.
		Intent chooser = shadowOf(noCam).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		TextView msg = (TextView) noCam.findViewById(R.id.resError);
		assertEquals(View.VISIBLE, msg.getVisibility());
		assertEquals(noCam.getString(R.string.ocr_select_image), msg.getText().toString());
		// The photo button stays hidden without a camera.
		assertEquals(View.GONE, noCam.findViewById(R.id.fabPhoto).getVisibility());
		// nothing picked: back reports the languages without text
		noCam.findViewById(R.id.btnBack).performClick();
		assertTrue(noCam.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(noCam).getResultCode());
		// Back still returns a result intent, but without recognised text.
		assertFalse(shadowOf(noCam).getResultIntent().hasExtra(CameraActivity.OCR_TEXT_RESULT));

		// a camera: the preview starts when its surface is there, and the camera is freed on leaving
		shadowOf(noCam).clearNextStartedActivities();
		// The camera is added only after the first screen is built, so the two screens see
		// different hardware.
		addCamera(app);
		org.robolectric.android.controller.ActivityController<CameraActivity> c = Robolectric.buildActivity(CameraActivity.class, intent).setup();
		CameraActivity cam = c.get();
		// With a camera, setup starts no gallery chooser.
		assertNull(shadowOf(cam).getNextStartedActivity());
		SurfaceView frame = (SurfaceView) cam.findViewById(R.id.camera_frame);
		SurfaceHolder holder = frame.getHolder();
		// The fake surface holder never creates a surface itself. Each registered callback is told
		// the surface was created and then sized 320 by 470. The callbacks are copied to an array
		// first, so any added or removed during the calls do not disturb the loop.
		for (SurfaceHolder.Callback cb : shadowOf(frame).getFakeSurfaceHolder().getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
			cb.surfaceCreated(holder);
			cb.surfaceChanged(holder, 0, 320, 470);
		}
		// The camera is taken from the activity's engine, so its shadow can be checked before and
		// after pause.
		Camera camera = cam.cameraEngine.camera;
		assertTrue(shadowOf(camera).isPreviewing());
		assertEquals(View.VISIBLE, cam.findViewById(R.id.fabPhoto).getVisibility());
		assertEquals(View.GONE, cam.findViewById(R.id.btnLight).getVisibility());
		c.pause();
		// Pausing the screen releases the camera it opened.
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void translateButtonHandsBackTheDirectionChosenOnTheCameraScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// A local content server on port 0, meaning any free port. The property carries its
		// address and is cleared in finally, along with stopping the server, even when an
		// assertion fails.
		ContentServer server = new ContentServer(new File("target/server-data"));
		server.start(0);
		System.setProperty("talsafen.content.url", server.getServerUrl());
		try {
			shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
			addCamera(app);
			AppCompatActivity main = launch();
			installBuiltInOcr(app);
			// the Russian OCR data, installed from the OCR data screen
			OcrDataActivity data = Robolectric.buildActivity(OcrDataActivity.class,
					new Intent(app, OcrDataActivity.class).putExtra(OcrDataActivity.DEF_TAB, 1)).setup().get();
			// Captured right after setup, while the offered languages are loading.
			final Dialog loading = ShadowDialog.getLatestDialog();
			waitFor(() -> !loading.isShowing());
			ListView offered = (ListView) data.findViewById(R.id.listItems);
			// rows creates the list's child views so rowOf can find Russian. It is called again
			// after the click to rebuild the rows with the new selection.
			OcrDataTest.rows(offered);
			OcrDataTest.rowOf(offered, "Russian").performClick();
			OcrDataTest.rows(offered);
			// The header row's button installs the selected languages after the confirmation is
			// accepted.
			offered.getChildAt(0).findViewById(R.id.btnInstalledHeaderTitle).performClick();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// Runs the installer the confirmation started, and waits until the Russian data is in
			// place.
			OcrDataTest.runStartedOcrInstaller(app);
			shadowOf(main).clearNextStartedActivities();

			main.findViewById(R.id.ibPhoto).performClick();
			Intent camIntent = shadowOf(main).getNextStartedActivity();
			// The main screen hands English in as the default source language.
			assertEquals(Slid.English.Id(), camIntent.getIntExtra("PREF_IN_LANG", 0));
			CameraActivity cam = Robolectric.buildActivity(CameraActivity.class, camIntent).setup().get();
			// Russian to English, chosen on the camera screen
			cam.findViewById(R.id.btnSwap).performClick();
			shadowOf(Looper.getMainLooper()).idle();

			cam.findViewById(R.id.btnGalery).performClick();
			Intent chooser = shadowOf(cam).getNextStartedActivityForResult().intent;
			// Cyrillic text is drawn so that, after the swap, recognition uses the Russian data
			// just installed.
			File png = drawText(new File(app.getCacheDir(), "photo.png"), "привет друг");
			shadowOf(cam).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
			final View fabOcr = cam.findViewById(R.id.fabOcr);
			waitFor(() -> fabOcr.getVisibility() == View.VISIBLE);
			fabOcr.performClick();
			final Dialog progress = ShadowDialog.getLatestDialog();
			waitFor(() -> !progress.isShowing());
			cam.findViewById(R.id.fab).performClick();
			Intent result = shadowOf(cam).getResultIntent();
			// The swapped direction goes back in the result, Russian in and English out.
			assertEquals(Slid.Russian.Id(), result.getIntExtra("PREF_IN_LANG", 0));
			assertEquals(Slid.English.Id(), result.getIntExtra("PREF_OUT_LANG", 0));

			shadowOf(main).setCurrentFocus(main.findViewById(R.id.edText));
			shadowOf(main).receiveResult(camIntent, Activity.RESULT_OK, result);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			String shown = shadowOf((WebView) main.findViewById(R.id.resWebView)).getLastLoadDataWithBaseURL().data;
			// The main screen translates with the returned direction, so English appears in the
			// web view.
			assertTrue(shown, shown.contains("hello friend"));
		} finally {
			System.clearProperty("talsafen.content.url");
			server.stop();
		}
	}

	@Test
	public void pickedFileThatIsNoPictureLeavesTheScreenAsking() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		installBuiltInOcr(app);
		Intent intent = new Intent(app, CameraActivity.class).putExtra("PREF_IN_LANG", 1).putExtra("PREF_OUT_LANG", 2);
		CameraActivity cam = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
		// No camera was added, so the chooser was already started by setup.
		Intent chooser = shadowOf(cam).getNextStartedActivityForResult().intent;
		// A plain text file is returned as if it were a picked picture.
		File notes = new File(app.getCacheDir(), "notes.txt");
		try (FileOutputStream out = new FileOutputStream(notes)) {
			out.write("milk, bread, tea".getBytes("UTF-8"));
		}
		shadowOf(cam).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
		// the picked file is read on the main thread, after its uri is announced
		waitFor(() -> !shadowOf(cam.getContentResolver()).getNotifiedUris().isEmpty());
		// A file that is not a picture keeps the screen open, leaves the OCR button hidden and
		// shows the error text.
		assertFalse(cam.isFinishing());
		assertEquals(View.GONE, cam.findViewById(R.id.fabOcr).getVisibility());
		assertEquals(View.VISIBLE, cam.findViewById(R.id.resError).getVisibility());

		// a picture picked next is shown for recognition
		cam.findViewById(R.id.btnGalery).performClick();
		// The gallery button starts a fresh chooser, whose result is delivered next.
		chooser = shadowOf(cam).getNextStartedActivityForResult().intent;
		File png = drawText(new File(app.getCacheDir(), "photo.png"), "hello friend");
		shadowOf(cam).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		final View fabOcr = cam.findViewById(R.id.fabOcr);
		// A real picture picked after the failed one still reaches recognition.
		waitFor(() -> fabOcr.getVisibility() == View.VISIBLE);
	}
}
