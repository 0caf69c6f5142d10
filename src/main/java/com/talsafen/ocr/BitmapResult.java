package com.talsafen.ocr;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * A picture to show (bmpImage), the part of it to recognize (bmpBox) and where that part lies in
 * the picture (rcBox).
 */
public class BitmapResult {
	public Bitmap bmpImage;
	public Bitmap bmpBox;
	public Rect rcBox;

	public BitmapResult(Bitmap image, Bitmap box, Rect rcBox) {
		this.bmpImage = image;
		this.bmpBox = box;
		this.rcBox = rcBox;
	}
}
