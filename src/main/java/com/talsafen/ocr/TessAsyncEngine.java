package com.talsafen.ocr;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.talsafen.ocr.TessEngine.OcrResults;
import com.talsafen.ocr.content.OcrContentManager;

/**
 * execute(CameraActivity, Bitmap, String langs) recognizes the bitmap off the UI thread and hands
 * the result to CameraActivity.setOcrResult. stop() makes the result come back as Cancel.
 */
public class TessAsyncEngine extends AsyncTask<Object, Void, OcrResults> {

	private CameraActivity _activity;
	private final TessEngine _engine = new TessEngine();

	public TessAsyncEngine() {
	}

	@Override
	protected OcrResults doInBackground(Object... params) {
		_activity = (CameraActivity) params[0];
		Bitmap bmp = (Bitmap) params[1];
		String langs = (String) params[2];
		return _engine.recognize(bmp, OcrContentManager.getTessDataDir(_activity), langs);
	}

	@Override
	protected void onPostExecute(OcrResults result) {
		_activity.setOcrResult(result);
	}

	public void stop() {
		_engine.stop();
	}
}
