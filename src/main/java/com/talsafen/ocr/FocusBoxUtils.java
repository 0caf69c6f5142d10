package com.talsafen.ocr;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.Display;
import android.view.WindowManager;

import java.util.List;

public class FocusBoxUtils {

	public static Point getScreenResolution(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point screenResolution = new Point();
		display.getSize(screenResolution);
		return screenResolution;
	}

	/**
	 * first: the size of the pictures the camera takes; second: the preview size to use, the
	 * largest supported one that fits the screen with the aspect ratio nearest to the screen's.
	 * Camera sizes are landscape (width &gt;= height) whatever the display rotation.
	 */
	public static android.util.Pair<Camera.Size, Camera.Size> getCamAndPreviewResolutions(Context ctx,
			Camera.Parameters params, int rotation) {
		Point screen = getScreenResolution(ctx);
		int screenLong = Math.max(screen.x, screen.y);
		int screenShort = Math.min(screen.x, screen.y);
		double screenRatio = (double) screenLong / screenShort;

		Camera.Size best = null;
		List<Camera.Size> sizes = params.getSupportedPreviewSizes();
		if (sizes != null) {
			double bestDiff = Double.MAX_VALUE;
			for (Camera.Size s : sizes) {
				if (s.width > screenLong || s.height > screenShort)
					continue;
				double diff = Math.abs((double) s.width / s.height - screenRatio);
				if (best == null || diff < bestDiff - 0.01
						|| (Math.abs(diff - bestDiff) <= 0.01 && s.width * s.height > best.width * best.height)) {
					best = s;
					bestDiff = diff;
				}
			}
		}
		if (best == null)
			best = params.getPreviewSize();
		return new android.util.Pair<Camera.Size, Camera.Size>(params.getPictureSize(), best);
	}
}
