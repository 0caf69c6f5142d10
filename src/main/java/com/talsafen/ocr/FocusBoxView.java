package com.talsafen.ocr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.talsafen.offlinelib.R;

/**
 * The frame over the camera preview that marks the part of the picture to recognize. Dragging
 * resizes it around its centre; in freeze mode it does not react to touches.
 */
public class FocusBoxView extends View {

	private static final int MIN_FOCUS_BOX = 50;

	private static final int CORNER = 20;

	private final Paint maskPaint;
	private final Paint framePaint;
	private final Paint cornerPaint;

	private Rect box;
	private int resWidth, resHeight;
	private boolean freeze = false;

	public FocusBoxView(Context context, AttributeSet attrs) {
		super(context, attrs);
		maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		maskPaint.setColor(getResources().getColor(R.color.focus_box_mask));
		framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		framePaint.setColor(getResources().getColor(R.color.focus_box_frame));
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(2);
		cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		cornerPaint.setColor(getResources().getColor(R.color.focus_box_corner));
		cornerPaint.setStyle(Paint.Style.STROKE);
		cornerPaint.setStrokeWidth(6);
	}

	/** Back to the default frame. */
	public void reset() {
		box = null;
		invalidate();
	}

	/** The preview size as it stands on the screen (width, height) and the display rotation. */
	public void setResolution(int width, int height, int rotation) {
		this.resWidth = width;
		this.resHeight = height;
		reset();
	}

	public void setFreezeMode(boolean freeze) {
		this.freeze = freeze;
		invalidate();
	}

	/**
	 * In view coordinates. The default frame is centred, 4/5 of the width and 1/4 of the height of
	 * the area the preview covers.
	 */
	public Rect getBox() {
		if (box == null) {
			int w = getWidth(), h = getHeight();
			if (w == 0 || h == 0) {
				Point p = FocusBoxUtils.getScreenResolution(getContext());
				w = p.x;
				h = p.y;
			}
			int areaW = w, areaH = h;
			if (resWidth > 0 && resHeight > 0) {
				float scale = Math.min((float) w / resWidth, (float) h / resHeight);
				areaW = (int) (resWidth * scale);
				areaH = (int) (resHeight * scale);
			}
			int bw = Math.max(MIN_FOCUS_BOX, areaW * 4 / 5);
			int bh = Math.max(MIN_FOCUS_BOX, areaH / 4);
			int left = (w - bw) / 2;
			int top = (h - bh) / 2;
			box = new Rect(left, top, left + bw, top + bh);
		}
		return box;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (freeze)
			return false;
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			return true;
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			Rect b = getBox();
			int halfW = Math.max(MIN_FOCUS_BOX / 2, (int) Math.abs(event.getX() - b.centerX()));
			int halfH = Math.max(MIN_FOCUS_BOX / 2, (int) Math.abs(event.getY() - b.centerY()));
			halfW = Math.min(halfW, Math.min(b.centerX(), getWidth() - b.centerX()));
			halfH = Math.min(halfH, Math.min(b.centerY(), getHeight() - b.centerY()));
			box = new Rect(b.centerX() - halfW, b.centerY() - halfH, b.centerX() + halfW, b.centerY() + halfH);
			invalidate();
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Rect b = getBox();
		int w = getWidth(), h = getHeight();
		if (!freeze) {
			canvas.drawRect(0, 0, w, b.top, maskPaint);
			canvas.drawRect(0, b.top, b.left, b.bottom, maskPaint);
			canvas.drawRect(b.right, b.top, w, b.bottom, maskPaint);
			canvas.drawRect(0, b.bottom, w, h, maskPaint);
		}
		canvas.drawRect(b, framePaint);
		// corners, where the frame is taken to resize it
		canvas.drawLine(b.left, b.top, b.left + CORNER, b.top, cornerPaint);
		canvas.drawLine(b.left, b.top, b.left, b.top + CORNER, cornerPaint);
		canvas.drawLine(b.right, b.top, b.right - CORNER, b.top, cornerPaint);
		canvas.drawLine(b.right, b.top, b.right, b.top + CORNER, cornerPaint);
		canvas.drawLine(b.left, b.bottom, b.left + CORNER, b.bottom, cornerPaint);
		canvas.drawLine(b.left, b.bottom, b.left, b.bottom - CORNER, cornerPaint);
		canvas.drawLine(b.right, b.bottom, b.right - CORNER, b.bottom, cornerPaint);
		canvas.drawLine(b.right, b.bottom, b.right, b.bottom - CORNER, cornerPaint);
	}
}
