package com.talsafen.ocr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.Surface;

public class Tools {

	public static Bitmap rotateBitmap(Bitmap source, int degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}

	/**
	 * From a camera JPEG: the picture, decoded at half size and turned as the preview shows it
	 * (bmpImage), and the part of it under the focus box (bmpBox at rcBox). box is in the
	 * coordinates of the preview, which is w x h on the screen.
	 */
	public static BitmapResult getFocusedBitmap(Context ctx, int w, int h, Camera camera, byte[] data, Rect box,
			int displayRotation) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 2;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap picture = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		if (picture == null)
			return new BitmapResult(null, null, new Rect());

		int degrees = getPictureRotation(displayRotation);
		Bitmap image = picture;
		if (degrees != 0) {
			image = rotateBitmap(picture, degrees);
			picture.recycle();
		}

		float scale = w > 0 ? (float) image.getWidth() / w : 1f;
		Rect rc = new Rect((int) (box.left * scale), (int) (box.top * scale), (int) (box.right * scale),
				(int) (box.bottom * scale));
		if (!rc.intersect(0, 0, image.getWidth(), image.getHeight()))
			rc.set(0, 0, image.getWidth(), image.getHeight());
		return new BitmapResult(image, crop(image, rc), rc);
	}

	/**
	 * From a picture already turned upright (the gallery image): the part at rc, clamped to the
	 * picture. rotation is the turn that was applied to it.
	 */
	public static BitmapResult getFocusedBitmap(Context ctx, Bitmap image, Rect rc, int rotation) {
		Rect r = new Rect(rc);
		if (!r.intersect(0, 0, image.getWidth(), image.getHeight()))
			r.set(0, 0, image.getWidth(), image.getHeight());
		return new BitmapResult(image, crop(image, r), r);
	}

	/** Always a new bitmap, so that it can be recycled apart from the source. */
	private static Bitmap crop(Bitmap source, Rect rc) {
		Bitmap bmp = Bitmap.createBitmap(rc.width(), rc.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawBitmap(source, rc, new Rect(0, 0, rc.width(), rc.height()), null);
		return bmp;
	}

	/** The turn of the back camera's picture relative to the display, as the preview is turned. */
	private static int getPictureRotation(int displayRotation) {
		int degrees = 0;
		switch (displayRotation) {
		case Surface.ROTATION_90: degrees = 90; break;
		case Surface.ROTATION_180: degrees = 180; break;
		case Surface.ROTATION_270: degrees = 270; break;
		}
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
			Camera.getCameraInfo(id, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
				return (info.orientation - degrees + 360) % 360;
		}
		return 0;
	}
}
