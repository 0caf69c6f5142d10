package com.talsafen.ocr;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import java.util.List;

/**
 * The back camera shown on a SurfaceHolder.
 */
public class CameraEngine {

	static final String TAG = "DBG_" + CameraEngine.class.getName();

	boolean on;
	public Camera camera;
	SurfaceHolder surfaceHolder;

	Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
		}
	};

	public static boolean isCameraSupported(Context ctx) {
		return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)
				&& Camera.getNumberOfCameras() > 0;
	}

	public static CameraEngine New(SurfaceHolder holder) {
		Log.d(TAG, "Creating camera engine");
		return new CameraEngine(holder);
	}

	private CameraEngine(SurfaceHolder holder) {
		this.surfaceHolder = holder;
	}

	public boolean isOn() {
		return on;
	}

	public void start() {
		try {
			camera = Camera.open();
			if (camera == null)
				return;
			camera.setPreviewDisplay(surfaceHolder);

			Camera.Parameters p = camera.getParameters();
			List<String> modes = p.getSupportedFocusModes();
			if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				camera.setParameters(p);
			}
			camera.startPreview();
			on = true;
		} catch (Exception e) {
			Log.d(TAG, "Camera failed to start: " + e);
			stop();
		}
	}

	public void stop() {
		if (camera != null) {
			camera.release();
			camera = null;
		}
		on = false;
	}

	public void takeShot(Camera.ShutterCallback shutterCallback, Camera.PictureCallback rawPictureCallback,
						 Camera.PictureCallback jpegPictureCallback) {
		if (camera != null)
			camera.takePicture(shutterCallback, rawPictureCallback, jpegPictureCallback);
	}

	/** Continuous focus needs no request; the other modes focus once. */
	public void startAutofocus() {
		if (camera == null)
			return;
		String mode = camera.getParameters().getFocusMode();
		if (Camera.Parameters.FOCUS_MODE_AUTO.equals(mode) || Camera.Parameters.FOCUS_MODE_MACRO.equals(mode))
			camera.autoFocus(autoFocusCallback);
	}

	public boolean hasFlash() {
		if (camera == null)
			return false;
		List<String> modes = camera.getParameters().getSupportedFlashModes();
		return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
	}

	public boolean getLight() {
		return camera != null && Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
	}

	public void setLight(boolean light) {
		if (camera == null || !hasFlash())
			return;
		Camera.Parameters p = camera.getParameters();
		p.setFlashMode(light ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
		camera.setParameters(p);
	}
}
