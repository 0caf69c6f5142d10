/*
 * Runs one Tesseract recognition per recognize call on a native API that is loaded once and
 * shared, while each call creates, initializes and destroys its own handle. The bitmap is repacked
 * as 24-bit RGB and recognized under a monitor whose cancel callback reads the stop flag. The
 * result is then read back as the full text plus word and line ranges, which getRanges collects.
 * stop() may be called from another thread at any time, and once the flag is set the result
 * becomes Cancel.
 */
package com.talsafen.ocr;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.sun.jna.Pointer;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.ITessAPI.TessBaseAPI;
import net.sourceforge.tess4j.ITessAPI.TessPageIterator;
import net.sourceforge.tess4j.ITessAPI.TessPageIteratorLevel;
import net.sourceforge.tess4j.ITessAPI.TessResultIterator;
import net.sourceforge.tess4j.TessAPI;
import net.sourceforge.tess4j.util.LoadLibs;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs Tesseract (libtesseract through Tess4J) on a bitmap. Rectangles are in the bitmap's pixels,
 * confidences 0..100.
 */
public class TessEngine {

	static final String TAG = "DBG_" + TessEngine.class.getName();

	public enum OcrResStatus {
		OK, Cancel, InitError, Error
	}

	public static class ResultRange {
		public Rect rc;
		public String text;
		public float conf;
		public Object extra;

		public ResultRange(Rect rc, String text, float conf) {
			this.rc = rc;
			this.text = text;
			this.conf = conf;
		}
	}

	public static class OcrResults {
		public OcrResStatus status;
		public String text = "";
		public ResultRange[] arrWords = new ResultRange[0];
		public ResultRange[] arrLines = new ResultRange[0];

		public OcrResults(OcrResStatus status) {
			this.status = status;
		}
	}

	/**
	 * Loaded lazily by getApi and shared by every TessEngine; per-recognition state lives in the
	 * handles, not in the API object.
	 */
	private static TessAPI _api;

	/**
	 * Set by stop() from any thread and read by the native cancel callback during
	 * TessBaseAPIRecognize, which is why it is atomic.
	 */
	private final AtomicBoolean _stop = new AtomicBoolean(false);

	// Tesseract asks this while it recognizes; true ends the recognition.
	private final ITessAPI.CANCEL_FUNC _cancel = new ITessAPI.CANCEL_FUNC() {
		@Override
		public boolean invoke(Pointer cancel_this, int words) {
			return _stop.get();
		}
	};

	/**
	 * Synchronized so that two engines starting at the same moment load the native library only
	 * once.
	 */
	private static synchronized TessAPI getApi() {
		if (_api == null)
			_api = LoadLibs.getTessAPIInstance();
		return _api;
	}

	public void stop() {
		_stop.set(true);
	}

	/**
	 * @param dataPath folder with the &lt;lang&gt;.traineddata files
	 * @param langs    Tesseract languages, e.g. "eng" or "eng+rus"
	 */
	public OcrResults recognize(Bitmap bmp, String dataPath, String langs) {
		// A null bitmap gives Error before any native handle is created.
		if (bmp == null)
			return new OcrResults(OcrResStatus.Error);

		TessAPI api = getApi();
		TessBaseAPI handle = api.TessBaseAPICreate();
		try {
			// Nonzero means the traineddata for langs was not found or could not be loaded; the
			// finally block still ends and deletes the handle.
			if (api.TessBaseAPIInit3(handle, dataPath, langs) != 0) {
				Log.d(TAG, "no OCR data for " + langs + " in " + dataPath);
				return new OcrResults(OcrResStatus.InitError);
			}

			int w = bmp.getWidth();
			int h = bmp.getHeight();
			int[] pixels = new int[w * h];
			bmp.getPixels(pixels, 0, w, 0, 0, w, h);
			// Three bytes per pixel with alpha dropped: 0xFF112233 becomes 0x11, 0x22, 0x33 (red,
			// green, blue). A row is therefore 3*w bytes, which matches the bytes-per-line passed
			// to SetImage.
			ByteBuffer buf = ByteBuffer.allocateDirect(w * h * 3);
			for (int p : pixels) {
				buf.put((byte) (p >> 16));
				buf.put((byte) (p >> 8));
				buf.put((byte) p);
			}
			// Sets the limit to the written length and rewinds, so the native side reads from the
			// first byte.
			buf.flip();
			api.TessBaseAPISetImage(handle, buf, w, h, 3, 3 * w);

			ITessAPI.ETEXT_DESC monitor = new ITessAPI.ETEXT_DESC();
			monitor.cancel = _cancel;
			int rc = api.TessBaseAPIRecognize(handle, monitor);
			// Checked before rc because a cancelled recognition may also report failure; a stop
			// takes precedence over Error.
			if (_stop.get())
				return new OcrResults(OcrResStatus.Cancel);
			if (rc != 0)
				return new OcrResults(OcrResStatus.Error);

			OcrResults res = new OcrResults(OcrResStatus.OK);
			Pointer text = api.TessBaseAPIGetUTF8Text(handle);
			if (text != null) {
				res.text = text.getString(0, "UTF-8");
				api.TessDeleteText(text);
			}
			res.arrWords = getRanges(api, handle, TessPageIteratorLevel.RIL_WORD);
			res.arrLines = getRanges(api, handle, TessPageIteratorLevel.RIL_TEXTLINE);
			return res;
		} finally {
			// Runs on every return, including InitError and Cancel, so no handle outlives the
			// call.
			api.TessBaseAPIEnd(handle);
			api.TessBaseAPIDelete(handle);
		}
	}

	private static ResultRange[] getRanges(TessAPI api, TessBaseAPI handle, int level) {
		List<ResultRange> list = new ArrayList<ResultRange>();
		// Null when there is no recognized result to iterate over.
		TessResultIterator ri = api.TessBaseAPIGetIterator(handle);
		if (ri == null)
			return new ResultRange[0];
		TessPageIterator pi = api.TessResultIteratorGetPageIterator(ri);
		api.TessPageIteratorBegin(pi);
		IntBuffer left = IntBuffer.allocate(1), top = IntBuffer.allocate(1);
		IntBuffer right = IntBuffer.allocate(1), bottom = IntBuffer.allocate(1);
		do {
			// In a do-while, continue jumps to the Next condition, so a null element is skipped
			// rather than retried.
			Pointer p = api.TessResultIteratorGetUTF8Text(ri, level);
			if (p == null)
				continue;
			String text = p.getString(0, "UTF-8").trim();
			api.TessDeleteText(p);
			// Uses the same level as the text, so each rectangle bounds exactly the word or line
			// just read, in bitmap pixels.
			api.TessPageIteratorBoundingBox(pi, level, left, top, right, bottom);
			list.add(new ResultRange(new Rect(left.get(0), top.get(0), right.get(0), bottom.get(0)), text,
					api.TessResultIteratorConfidence(ri, level)));
		} while (api.TessPageIteratorNext(pi, level) == 1);
		api.TessResultIteratorDelete(ri);
		return list.toArray(new ResultRange[list.size()]);
	}
}
