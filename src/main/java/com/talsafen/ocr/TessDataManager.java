package com.talsafen.ocr;

import android.content.Context;

import com.talsafen.ocr.content.OcrContentManager;
import com.talsafen.promtservicelib.R;

/**
 * The built-in OCR data (R.array.ocr_internal, "lang_id_version" items) is installed from the
 * assets whenever one of its languages is missing.
 */
public class TessDataManager {

	public static void initTessTrainedData(Context ctx) {
		if (OcrContentManager.hasInstallingOcr())
			return;
		for (String item : ctx.getResources().getStringArray(R.array.ocr_internal)) {
			if (!OcrContentManager.isInstalledOcrData(ctx, item.split("_")[1])) {
				OcrContentManager.installInternalOcrData(ctx);
				return;
			}
		}
	}
}
