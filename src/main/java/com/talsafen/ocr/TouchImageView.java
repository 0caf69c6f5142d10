/*
 * Shows an image under a pan-and-zoom Matrix, overlays OCR result rectangles
 * (TessEngine.ResultRange) framed green or red by confidence, and darkens everything outside a
 * selection box. setResults stores the results and box and marks them for conversion; onMeasure
 * fits the image to the view, then correctResRect rescales the stored rectangles once. converRect
 * maps stored rectangles through the current matrix for drawing and hit tests. The touch listener
 * pans and zooms the matrix (clamped by fixTrans), tracks two selection corners, and toggles
 * results through clickRange, which reports the selected ranges to the IResultListener.
 */
package com.talsafen.ocr;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.talsafen.offlinelib.R;

import java.util.ArrayList;
import java.util.Date;

/**
 * Uses ScaleType.MATRIX, so the image, the result rectangles and the touch math all depend on the
 * one shared matrix field.
 */
public class TouchImageView extends ImageView {

    /**
     * Image-to-view transform: a fit-to-view scale and centering from onMeasure, with pinch zoom
     * and pan applied on top.
     */
    Matrix matrix;

    // Touch states
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    static final int CLICK = 3;
    /**
     * Used as a bit set: ACTION_DOWN ORs in DRAG, onScaleBegin ORs in ZOOM, and ACTION_UP or
     * ACTION_POINTER_UP set it back to NONE.
     */
    int mode = NONE;

    // Remember some things for zooming
    PointF last = new PointF();
    PointF start = new PointF();
    /**
     * Bounds for the cumulative zoom in saveScale, where 1 means the fitted size; setMaxZoom
     * changes the upper bound.
     */
    float minScale = 1f;
    float maxScale = 3f;
    /**
     * Scratch buffer that fixTrans fills from matrix.getValues.
     */
    float[] matrixValues;

    /**
     * Measured view size, set in onMeasure and used for centering, zoom pivots and pan clamping.
     */
    int viewWidth, viewHeight;
    /**
     * A touch counts as a tap when the finger moves less than 3 px on both axes between
     * ACTION_DOWN and ACTION_UP.
     */
    static final int CLICK_ON_WEB_PAGE_X_RANGE = 3;
    static final int CLICK_ON_WEB_PAGE_Y_RANGE = 3;
    int oldMeasuredWidth, oldMeasuredHeight;

    ScaleGestureDetector mScaleDetector;

    Context context;

    /**
     * Per-range UI state kept in ResultRange.extra: whether the range is selected and when it was
     * last toggled.
     */
    static class RangeExtra {
        boolean selected = false;
        Date selectedTime;
    }

    /**
     * A null array means there are no OCR results, and onDraw shows the error text; an empty array
     * means no results but the mask is still drawn.
     */
    private TessEngine.ResultRange[] _arr = null;
    /**
     * Selection rectangle; onDraw maps it through the matrix unless _noBoxCorrection is set, in
     * which case it is drawn in view coordinates as stored.
     */
    Rect _box = null;
    boolean _noBoxCorrection = false;
    boolean _enableSelection = false;

    /**
     * Offsets subtracted from the spare space before halving when onMeasure centers the image.
     */
    int _dX = 0, _dY = 0;
    boolean _needCaption = false;

    /**
     * Set by updateTranslation, and reset to null by setResults and clearResults.
     */
    String[] arrTransText = null;

    public void setEnableSelection(boolean val) {
        this._enableSelection = val;
    }

    public Rect getSelectionRect() {
        return getSelectionRect(false);
    }

    public void setSelectionRect(Rect id) {
        this._box = id;
    }

    /**
     * With correctScale true, returns the stored box unchanged. While both drag corners are live,
     * returns the normalized rectangle between them in view coordinates. Otherwise it maps the box
     * back through the inverse of the current translation and scale.
     */
    public Rect getSelectionRect(boolean correctScale) {
        if (correctScale)
            return _box;
        else if (_pointSel1.x != -1f && _pointSel2.x != -1f) {
            Rect box = new Rect(
                    (int) ((_pointSel1.x < _pointSel2.x) ? _pointSel1.x : _pointSel2.x),
                    (int) ((_pointSel1.y < _pointSel2.y) ? _pointSel1.y : _pointSel2.y),
                    (int) ((_pointSel2.x < _pointSel1.x) ? _pointSel1.x : _pointSel2.x),
                    (int) ((_pointSel2.y < _pointSel1.y) ? _pointSel1.y : _pointSel2.y));
            return box;
        } else {
            // Example: with scale 2 and translation (10,20), box (30,40,50,60) becomes
            // (20,20,40,40) after the translation and (10,10,20,20) after dividing by the scale;
            // rotation or skew in the matrix is not handled.
            RectF rf = new RectF(_box.left, _box.top, _box.right, _box.bottom);
            Matrix m = new Matrix();
            float[] values = new float[9];
            matrix.getValues(values);

            m.postTranslate(-values[Matrix.MTRANS_X], -values[Matrix.MTRANS_Y]);
            m.mapRect(rf);

            m.reset();
            m.setScale(1 / values[Matrix.MSCALE_X], 1 / values[Matrix.MSCALE_Y]);
            m.mapRect(rf);

            Rect rc = new Rect((int) rf.left, (int) rf.top, (int) rf.right, (int) rf.bottom);
            return rc;
        }
    }

    /**
     * This constructor and the Context-only one differ only in the path paint's color and stroke
     * width; both finish with sharedConstructing.
     */
    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Resources resources = getResources();
        maskColor = resources.getColor(R.color.focus_box_mask);
        frameColor = resources.getColor(R.color.focus_box_frame);
        cornerColor = resources.getColor(R.color.focus_box_corner);

        mPaintPath = new Paint();
        mPaintPath.setAntiAlias(true);
        mPaintPath.setDither(true);
        mPaintPath.setColor(Color.WHITE);
        mPaintPath.setStyle(Paint.Style.STROKE);
        mPaintPath.setStrokeJoin(Paint.Join.ROUND);
        mPaintPath.setStrokeCap(Paint.Cap.ROUND);
        mPaintPath.setStrokeWidth(18);
        sharedConstructing(context);
    }

    public TouchImageView(Context context) {
        super(context);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Resources resources = getResources();
        maskColor = resources.getColor(R.color.focus_box_mask);
        frameColor = resources.getColor(R.color.focus_box_frame);
        cornerColor = resources.getColor(R.color.focus_box_corner);

        mPaintPath = new Paint();
        mPaintPath.setAntiAlias(true);
        mPaintPath.setDither(true);
        mPaintPath.setColor(Color.GREEN);
        mPaintPath.setStyle(Paint.Style.STROKE);
        mPaintPath.setStrokeJoin(Paint.Join.ROUND);
        mPaintPath.setStrokeCap(Paint.Cap.ROUND);
        mPaintPath.setStrokeWidth(12);
        sharedConstructing(context);
    }
    // Scale of image ranges from minScale to maxScale, where minScale == 1
    // when the image is stretched to fit view.
    float saveScale = 1f;
    /**
     * Width and height the image occupies at saveScale 1, set in onMeasure and multiplied by
     * saveScale when clamping pans and choosing the zoom pivot.
     */
    protected float origWidth, origHeight;

    /**
     * The offsets only take effect at the next onMeasure fit; this call invalidates but does not
     * request a layout.
     */
    public void setResults(TessEngine.ResultRange[] arr, Rect selBox, boolean correctSelection, int dX, int dY) {
        setResults(arr, selBox, correctSelection);
        this._dX = dX;
        this._dY = dY;
    }

    /**
     * A null array clears the results and replaces the box with an empty Rect.
     */
    public void setResults(TessEngine.ResultRange[] arr, Rect selBox, boolean correctSelection) {
        if (arr == null) {
            this._arr = null;
            this._box = new Rect();
            return;
        } else {
            this._noBoxCorrection = false;
            // A shallow clone: the ResultRange objects are shared with the caller, so the extra
            // and rc fields rewritten below and in correctResRect are visible through the caller's
            // array.
            this._arr = arr.clone();
            if (selBox != null)
                this._box = selBox;

            // Clearing the flag makes the next onMeasure call correctResRect rescale these
            // rectangles once.
            resCorrected = false;
            arrTransText = null;

            // Setting resCorrected here makes correctResRect skip the rescale, so the caller's
            // rectangles are used as given.
            if (correctSelection) {
                RectF rf = new RectF(_box.left, _box.top, _box.right, _box.bottom);
                this.resCorrected = true;
                this._noBoxCorrection = false;
            }

            // Each range gets fresh selection state, and any range with confidence above 65 starts
            // out selected.
            for (TessEngine.ResultRange rr : this._arr) {
                rr.extra = new RangeExtra();
                if (rr.conf > 65f)
                    ((RangeExtra) rr.extra).selected = true;
            }

            this.invalidate();
            return;
        }
    }

    /**
     * Leaves an empty array rather than null, so onDraw keeps drawing the mask instead of the
     * error text; fullEmpty makes the box draw unmapped.
     */
    public void clearResults(boolean withBox, boolean fullEmpty) {
        this._noBoxCorrection = fullEmpty;
        if (withBox) this._box = new Rect();
        this._arr = new TessEngine.ResultRange[]{};
        this.resCorrected = false;

        arrTransText = null;
        this.invalidate();
    }

    /**
     * Also turns on the selection prompt caption, which the next touch turns off again.
     */
    public void clearResults(boolean withBox) {
        clearResults(withBox, true);
        _needCaption = true;
    }

    public void setNeedCaption(boolean val) {
        _needCaption = val;
    }

    public static interface IResultListener {
        void onTextChanged(TessEngine.ResultRange[] arr);
    }

    /**
     * Stores the array and redraws.
     */
    public void updateTranslation(String[] arr) {
        arrTransText = arr;
        this.invalidate();
    }

    private IResultListener _resultListener;

    public void setResultListener(IResultListener id) {
        this._resultListener = id;
    }

    private Path mPath = new Path();
    private Path circlePath=new Path();
    private Paint mPaintPath;
    private float mX, mY;
    private static final float TOUCH_TOLERANCE = 4;

    /**
     * Starts a fresh freehand path at the touch point.
     */
    private void touch_start(float x, float y) {
        mPath.reset();
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
    }

    /**
     * Ignores moves under 4 px on both axes and smooths the rest with a quadratic curve to the
     * midpoint. Example: from (0,0) to (10,0) this adds quadTo(0,0,5,0).
     */
    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
            mX = x;
            mY = y;
            circlePath.reset();
            circlePath.addCircle(mX, mY, 30, Path.Direction.CW);
        }
    }

    /**
     * Resets both the path and the 30 px cursor circle, so nothing persists after the finger
     * lifts.
     */
    private void touch_up() {
        mPath.lineTo(mX, mY);
        circlePath.reset();
        mPath.reset();
    }

    public void setMaxZoom(float x) {
        maxScale = x;
    }

    /**
     * An x of -1 marks a corner as unset; only x is ever checked or reset.
     */
    PointF _pointSel1 = new PointF(-1f, -1f);
    PointF _pointSel2 = new PointF(-1f, -1f);

    /**
     * Keeps the cumulative zoom within [minScale, maxScale] and pins the translation after each
     * step.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Sets the ZOOM bit without clearing DRAG.
            mode |= ZOOM;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // If the new scale passes a bound, the step factor is recomputed so the product lands
            // exactly on it. Example: 2.5 × 1.5 = 3.75 exceeds 3, so saveScale becomes 3 and the
            // factor becomes 3/2.5 = 1.2.
            float mScaleFactor = detector.getScaleFactor();
            float _saveScale = saveScale;
            saveScale *= mScaleFactor;
            if (saveScale > maxScale) {
                saveScale = maxScale;
                mScaleFactor = maxScale / _saveScale;
            } else if (saveScale < minScale) {
                saveScale = minScale;
                mScaleFactor = minScale / _saveScale;
            }

            // While the scaled image still fits within the view on either axis, zoom pivots on the
            // view center so the image stays centered; otherwise it pivots on the pinch focus.
            if (origWidth * saveScale <= viewWidth || origHeight * saveScale <= viewHeight)
                matrix.postScale(mScaleFactor, mScaleFactor, viewWidth / 2, viewHeight / 2);

            else
                matrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());
            fixTrans();
            return true;
        }
    }

    /**
     * Installs the matrix, the scale detector and the touch handler; both constructors call it.
     */
    private void sharedConstructing(Context context) {
        super.setClickable(true);
        this.context = context;
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        matrix = new Matrix();
        matrixValues = new float[9];
        setImageMatrix(matrix);
        // MATRIX scale type is required for setImageMatrix to take effect.
        setScaleType(ScaleType.MATRIX);

        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Every event goes to the scale detector first, so a pinch updates the matrix
                // before the switch below handles the same event.
                mScaleDetector.onTouchEvent(event);

                PointF curr = new PointF(event.getX(), event.getY());

                // Any touch hides the selection prompt caption.
                _needCaption = false;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: {
                        // The first finger anchors a new selection corner.
                        if (_enableSelection)
                            TouchImageView.this._pointSel1 = curr;

                        // The box is mapped to view coordinates through the current matrix before
                        // hit testing.
                        Rect rcBox = (_box == null) ? new Rect() : TouchImageView.this.converRect(_box);

                        // A press inside the box starts a freehand path and leaves DRAG unset, so
                        // later moves toggle results; a press outside records the pan anchor and
                        // sets DRAG.
                        if (rcBox.contains((int) curr.x, (int) curr.y)) {
                            touch_start(curr.x, curr.y);
                        } else {
                            last.set(curr);
                            start.set(last);
                            mode |= DRAG;
                        }
                        // A press toggles the result under the finger without the 2 s repeat
                        // guard.
                        TessEngine.ResultRange rr = findRect((int) curr.x, (int) curr.y);
                        if (rr != null)
                            clickRange(rr, false);

                        break;
                    }

                    case MotionEvent.ACTION_MOVE: {
                        // With selection enabled, a one-finger drag that began outside the box
                        // moves the second corner.
                        if (_enableSelection && ((mode & DRAG) > 0) && event.getPointerCount() == 1)
                            TouchImageView.this._pointSel2 = curr;

                        // Panning happens on a drag with more than one finger, or on any drag when
                        // selection is disabled; it drops the second corner and, with selection
                        // enabled, clears the box.
                        if ((mode & DRAG) > 0 && (event.getPointerCount() > 1 || !_enableSelection)) {
                            _pointSel2.x = -1f;
                            if (_enableSelection)
                                TouchImageView.this._box = new Rect();

                            float deltaX = curr.x - last.x;
                            float deltaY = curr.y - last.y;
                            // getFixDragTrans zeroes the delta on an axis where the scaled image
                            // fits in the view; fixTrans then clamps the result.
                            float fixTransX = getFixDragTrans(deltaX, viewWidth, origWidth * saveScale);
                            float fixTransY = getFixDragTrans(deltaY, viewHeight, origHeight * saveScale);
                            matrix.postTranslate(fixTransX, fixTransY);

                            fixTrans();
                            last.set(curr.x, curr.y);
                        } else if ((mode & DRAG) == 0) {
                            // Moves without DRAG (a press inside the box, or any move after
                            // ACTION_POINTER_UP) toggle each result passed over. skipIfNotExpire
                            // limits this to one flip per range per 2 s pause.
                            TessEngine.ResultRange rr = findRect((int) curr.x, (int) curr.y);
                            if (rr != null)
                                clickRange(rr, true);

                            Rect rcBox = (_box == null) ? new Rect() : TouchImageView.this.converRect(_box);
                            if (rcBox.contains((int) curr.x, (int) curr.y)) {
                                touch_move(curr.x, curr.y);
                            }
                        }

                        break;
                    }

                    case MotionEvent.ACTION_UP:
                        // Clears both DRAG and ZOOM.
                        mode = NONE;

                        // Both corners set means a one-finger selection drag just ended, and the
                        // normalized rectangle between them becomes the new box in view
                        // coordinates.
                        if (-1 != TouchImageView.this._pointSel1.x && -1 != TouchImageView.this._pointSel2.x)
                            TouchImageView.this._box = new Rect(
                                    (int) ((TouchImageView.this._pointSel1.x < TouchImageView.this._pointSel2.x) ? TouchImageView.this._pointSel1.x : TouchImageView.this._pointSel2.x),
                                    (int) ((TouchImageView.this._pointSel1.y < TouchImageView.this._pointSel2.y) ? TouchImageView.this._pointSel1.y : TouchImageView.this._pointSel2.y),
                                    (int) ((TouchImageView.this._pointSel2.x < TouchImageView.this._pointSel1.x) ? TouchImageView.this._pointSel1.x : TouchImageView.this._pointSel2.x),
                                    (int) ((TouchImageView.this._pointSel2.y < TouchImageView.this._pointSel1.y) ? TouchImageView.this._pointSel1.y : TouchImageView.this._pointSel2.y));

                        _pointSel1.x = -1f;
                        _pointSel2.x = -1f;

                        // start is only refreshed by a press outside the box, so a tap inside the
                        // box is measured against an earlier anchor.
                        int xDiff = (int) Math.abs(curr.x - start.x);
                        int yDiff = (int) Math.abs(curr.y - start.y);
                        if (xDiff < CLICK_ON_WEB_PAGE_X_RANGE && yDiff < CLICK_ON_WEB_PAGE_Y_RANGE)
                            performClick();

                        // Discards the freehand path and cursor circle.
                        touch_up();
                        break;

                    case MotionEvent.ACTION_POINTER_DOWN:
                        // A second finger cancels the selection and empties the box.
                        if (_enableSelection) {
                            TouchImageView.this._pointSel1.x = -1f;
                            TouchImageView.this._box = new Rect();
                        }
                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                        // Lifting one of several fingers ends the drag; later moves take the
                        // non-drag branch until the next ACTION_DOWN.
                        mode = NONE;
                        _pointSel1.x = -1f;
                        _pointSel2.x = -1f;
                        break;
                }

                // Every event reapplies the matrix and redraws; returning true consumes all
                // touches.
                setImageMatrix(matrix);
                invalidate();
                return true; // indicate event was handled
            }

        });
    }

    /**
     * Returns the first range, in array order, whose view-space rectangle meets a 6 × 6 px square
     * around the point, or null. Rect.intersect changes only the temporary copy from converRect.
     */
    private TessEngine.ResultRange findRect(int x, int y) {
        TessEngine.ResultRange rr = null;

        if (_arr != null)
            for (TessEngine.ResultRange r : _arr) {
                Rect rcInm = this.converRect(r.rc);
                if (rcInm.intersect(x - 3, y - 3, x + 3, y + 3)) {
                    rr = r;
                    break;
                }
            }
        return rr;
    }

    /**
     * Unselects every range that has an extra.
     */
    private void clearRanges() {
        for (TessEngine.ResultRange r : _arr)
            if (r.extra != null) ((RangeExtra) r.extra).selected = false;

    }

    /**
     * A toggle is allowed when skipIfNotExpire is false, when the range has never been toggled, or
     * when the last call was over 2000 ms ago.
     */
    private void clickRange(TessEngine.ResultRange rr, boolean skipIfNotExpire) {
        if (rr == null) return;

        if (rr.extra == null) rr.extra = new RangeExtra();
        boolean noTime = true;
        if (((RangeExtra) rr.extra).selectedTime != null) {
            long l1 = new Date().getTime();
            long l2 = ((RangeExtra) rr.extra).selectedTime.getTime();
            long l = l1 - l2;
            noTime = (l) > 2000L;
        }

        // The timestamp is refreshed on every call, even when no toggle happens, so a finger kept
        // moving over one range keeps extending the 2 s window and the range flips only once.
        if (!skipIfNotExpire || noTime) {
            ((RangeExtra) rr.extra).selected = !((RangeExtra) rr.extra).selected;
        }
        ((RangeExtra) rr.extra).selectedTime = new Date();

        // The listener is called on every call, toggled or not, with the current selection.
        if (this._resultListener != null)
            this._resultListener.onTextChanged(this.getSelectedResultArray());
    }

    /**
     * Returns the selected ranges in array order, or an empty array when there are no results.
     */
    public TessEngine.ResultRange[] getSelectedResultArray() {
        if (_arr == null)
            return new TessEngine.ResultRange[0];

        ArrayList<TessEngine.ResultRange> list = new ArrayList<TessEngine.ResultRange>();
        for (TessEngine.ResultRange rr : _arr) {
            if (rr.extra != null && ((RangeExtra) rr.extra).selected)
                list.add(rr);
        }

        TessEngine.ResultRange[] selArr = list.toArray(new TessEngine.ResultRange[list.size()]);
        return selArr;
    }

    /**
     * Joins the selected ranges' text with single spaces; trim removes the trailing one.
     */
    private String getSelectedResult() {
        StringBuilder sb = new StringBuilder();
        for (TessEngine.ResultRange rr : _arr)
            if (rr.extra != null && ((RangeExtra) rr.extra).selected) {
                sb.append(rr.text);
                sb.append(" ");
            }
        return sb.toString().trim();
    }

    /**
     * Reads the current translation and shifts it just enough to bring it back into the range
     * getFixTrans allows on each axis.
     */
    void fixTrans() {
        matrix.getValues(matrixValues);
        float transX = matrixValues[Matrix.MTRANS_X];
        float transY = matrixValues[Matrix.MTRANS_Y];

        float fixTransX = getFixTrans(transX, viewWidth, origWidth * saveScale);
        float fixTransY = getFixTrans(transY, viewHeight, origHeight * saveScale);

        if (fixTransX != 0 || fixTransY != 0)
            matrix.postTranslate(fixTransX, fixTransY);
    }

    /**
     * Returns the correction to add to trans. Content smaller than the view must stay inside it,
     * in [0, view−content]. Larger content must cover it, in [view−content, 0]. Example: view
     * 1000, content 1500, trans 100 gives range [−500, 0] and a correction of −100.
     */
    float getFixTrans(float trans, float viewSize, float contentSize) {
        float minTrans, maxTrans;

        if (contentSize <= viewSize) {
            minTrans = 0;
            maxTrans = viewSize - contentSize;
        } else {
            minTrans = viewSize - contentSize;
            maxTrans = 0;
        }

        if (trans < minTrans)
            return -trans + minTrans;
        if (trans > maxTrans)
            return -trans + maxTrans;
        return 0;
    }

    /**
     * Blocks panning on an axis where the scaled image fits in the view.
     */
    float getFixDragTrans(float delta, float viewSize, float contentSize) {
        if (contentSize <= viewSize) {
            return 0;
        }
        return delta;
    }

    /**
     * Maps an image-space rectangle to view space through a copy of the current matrix.
     */
    public Rect converRect(Rect rc) {
        return converRect(rc, false, false);
    }

    /**
     * True once the stored rectangles have been rescaled, or when setResults was told to use them
     * as given.
     */
    boolean resCorrected = false;

    /**
     * Runs once per result set. It replaces each rr.rc, and the box, with a copy scaled by the
     * inverse of the fit scale.
     */
    private void correctResRect() {
        if (resCorrected) return;

        if (_arr != null)
            for (TessEngine.ResultRange rr : _arr) {
                rr.rc = converRect(rr.rc, true, false);
            }

        if (_box != null)
            _box = converRect(_box, true, false);

        resCorrected = true;
    }

    /**
     * With both flags false, maps through the current matrix. Otherwise it ignores pan and zoom
     * and uses only the fit-to-view transform: it removes the centering offset when
     * useCorrectionTranslation is set, then divides by the fit scale when revert is set.
     */
    public Rect converRect(Rect rc, boolean revert, boolean useCorrectionTranslation) {
        RectF rf = new RectF(rc.left, rc.top, rc.right, rc.bottom);
        Matrix m = new Matrix(this.matrix);
        // This branch reads the drawable's size, so a drawable must be set.
        if (revert || useCorrectionTranslation) {
            m = new Matrix();
            Drawable d = this.getDrawable();
            int bmWidth = d.getIntrinsicWidth();
            int bmHeight = d.getIntrinsicHeight();

            // Example: for a 1080×1920 view and a 2160×2880 image, the scale factors are 0.5 and
            // 0.667, so 0.5 is used. The scaled height is 1440, leaving dY = 240 and dX = 0.
            float scaleX = TouchImageView.this.viewWidth / (float) bmWidth;
            float scaleY = TouchImageView.this.viewHeight / (float) bmHeight;
            float scale = Math.min(scaleX, scaleY);

            float scaledHeight = bmHeight * scale;
            float y = TouchImageView.this.viewHeight - scaledHeight;

            float scaledWidth = bmWidth * scale;
            float x = TouchImageView.this.viewWidth - scaledWidth;
            float dY = y / 2;
            float dX = x / 2;

            // With both flags, that example maps (0,240,540,960) to (0,0,540,720) and then to
            // (0,0,1080,1440).
            if (useCorrectionTranslation)
                m.postTranslate(-dX, -dY);

            if (revert) {
                m.postScale(1.0f / scale, 1.0f / scale);
            }
        }

        // The int casts truncate, so edges can shift by up to one pixel.
        m.mapRect(rf);
        Rect rcInm = new Rect((int) rf.left, (int) rf.top, (int) rf.right, (int) rf.bottom);
        return rcInm;
    }

    /**
     * Refits the image when the view size changes, then clamps the translation and rescales the
     * results once.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        //
        // Rescales image on rotation
        //
        if ((oldMeasuredHeight == viewWidth && oldMeasuredHeight == viewHeight) || viewWidth == 0 || viewHeight == 0)
            return;

        // Refits only when the measured size fits within the screen resolution reported by
        // FocusBoxUtils; otherwise the matrix and results are left untouched.
        Point p = FocusBoxUtils.getScreenResolution(getContext());
        if (viewWidth <= p.x && viewHeight <= p.y) {
            oldMeasuredHeight = viewHeight;
            oldMeasuredWidth = viewWidth;

            // Refits only when the user has not zoomed, so a new layout does not undo a zoom.
            if (saveScale == 1) {
                // Fit to screen.
                float scale;

                Drawable draw = getDrawable();
                if (draw == null || draw.getIntrinsicWidth() == 0 || draw.getIntrinsicHeight() == 0)
                    return;
                int bmWidth = draw.getIntrinsicWidth();
                int bmHeight = draw.getIntrinsicHeight();

                Log.d("bmSize", "bmWidth: " + bmWidth + " bmHeight : " + bmHeight);

                // The smaller ratio makes the whole image fit. Example: a 1080×1440 image in a
                // 1080×1920 view gives scale 1 and redundantYSpace (1920−1440)/2 = 240 when _dY is
                // 0.
                float scaleX = (float) viewWidth / (float) bmWidth;
                float scaleY = (float) viewHeight / (float) bmHeight;
                scale = Math.min(scaleX, scaleY);
                matrix.setScale(scale, scale);

                // Center the image
                float redundantYSpace = (float) viewHeight - (scale * (float) bmHeight) - _dY;
                // _dX and _dY are subtracted before halving, so each shifts the image by half its
                // value.
                float redundantXSpace = (float) viewWidth - (scale * (float) bmWidth) - _dX;
                redundantYSpace /= (float) 2;
                redundantXSpace /= (float) 2;

                matrix.postTranslate(redundantXSpace, redundantYSpace);

                // This equals the scaled image size plus _dX (or _dY), and it is the base size
                // used by zoom and pan clamping.
                this.origWidth = viewWidth - 2 * redundantXSpace;
                this.origHeight = viewHeight - 2 * redundantYSpace;
                setImageMatrix(matrix);
            }
            fixTrans();

            // Must come after the fit, because converRect's revert mode reads viewWidth and
            // viewHeight set above.
            correctResRect();
        }
    }

    Paint paint;
    private final int maskColor;
    private final int frameColor;
    private final int cornerColor;

    /**
     * Draws the image, then the result boxes, then the mask around the selection, then the
     * optional caption.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A null result array shows the error string centered in the view.
        if (_arr == null) {
            final TextPaint textPaint = new TextPaint();
            textPaint.setColor(Color.WHITE);
            int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics());
            textPaint.setTextSize(textSize);

            Rect rc = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
            DrawTextInBox(canvas, textPaint, rc, context.getString(R.string.ocr_res_err));

        } else {

            final int width = canvas.getWidth();
            final int height = canvas.getHeight();

            // With _noBoxCorrection set, the box is already in view coordinates and is drawn as
            // stored.
            Rect rc = (_noBoxCorrection) ? _box : converRect(_box);
            paint.setStyle(Paint.Style.STROKE);

            if (_arr != null) for (TessEngine.ResultRange rr : _arr) {
                Rect rcInm = converRect(rr.rc);

                boolean selectedResult = rr.extra != null && ((RangeExtra) rr.extra).selected;

                // widen the frame of an unselected result
                if (!selectedResult) {
                    // An unselected result's outline is pushed 4 px outward; a selected result
                    // gets its frame 4 px outside an unexpanded white fill.
                    rcInm.left -= 4;
                    rcInm.top -= 4;
                    rcInm.right += 4;
                    rcInm.bottom += 4;
                }

                if (selectedResult) {
                    final int borderWidth = 4;
                    Rect rcFrame = new Rect(rcInm);
                    rcFrame.left -= borderWidth;
                    rcFrame.top -= borderWidth;
                    rcFrame.right += borderWidth;
                    rcFrame.bottom += borderWidth;

                    // The same 65 threshold that preselects ranges in setResults decides green or
                    // red.
                    if (rr.conf > 65f) //65%
                        paint.setColor(Color.rgb(0, 171, 92)); //green
                    else
                        paint.setColor(Color.RED);

                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(borderWidth);
                    canvas.drawRect(rcFrame, paint);

                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Color.WHITE);
                    canvas.drawRect(rcInm, paint);
                } else {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(4);

                    if (rr.conf > 65f) //65%
                        paint.setColor(Color.rgb(0, 171, 92)); //green
                    else
                        paint.setColor(Color.RED);

                    canvas.drawRect(rcInm, paint);
                }

                if (selectedResult) {
                    paint.setColor(Color.BLACK);
                    // Both helpers leave the paint's text size at 48, so the smaller of the two
                    // sizes is set afterward. The text is drawn with its baseline on the
                    // rectangle's bottom edge.
                    float sh = getTextSizeForHight(paint, rcInm.height(), rr.text);
                    float sw = getTextSizeForWidth(paint, rcInm.width(), rr.text);
                    paint.setTextSize((sh > sw) ? sw : sh);
                    canvas.drawText(rr.text, rcInm.left, rcInm.bottom, paint);
                }
            }

            // While both corners are live, the mask follows the dragged rectangle instead of the
            // stored box.
            paint.setColor(maskColor);
            paint.setStyle(Paint.Style.FILL);
            if (_pointSel1.x != -1f && _pointSel2.x != -1f)
                rc = new Rect(
                        (int) ((_pointSel1.x < _pointSel2.x) ? _pointSel1.x : _pointSel2.x),
                        (int) ((_pointSel1.y < _pointSel2.y) ? _pointSel1.y : _pointSel2.y),
                        (int) ((_pointSel2.x < _pointSel1.x) ? _pointSel1.x : _pointSel2.x),
                        (int) ((_pointSel2.y < _pointSel1.y) ? _pointSel1.y : _pointSel2.y));

            // Four rectangles darken everything outside rc; the +1 offsets leave rc's right and
            // bottom edges uncovered.
            canvas.drawRect(0, 0, width, rc.top, paint); // top
            canvas.drawRect(0, rc.top, rc.left, rc.bottom + 1, paint); // left
            canvas.drawRect(rc.right + 1, rc.top, width, rc.bottom + 1, paint); // right
            canvas.drawRect(0, rc.bottom + 1, width, height, paint); // bottom

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(frameColor);
            paint.setAlpha(0);
            canvas.drawRect(rc.left, rc.top, rc.right + 1, rc.top + 2, paint); // top
            canvas.drawRect(rc.left, rc.top + 2, rc.left + 2, rc.bottom - 1, paint); // left
            canvas.drawRect(rc.right - 1, rc.top, rc.right + 1, rc.bottom - 1, paint); // right
            canvas.drawRect(rc.left, rc.bottom - 1, rc.right + 1, rc.bottom + 1, paint); // bottom

            // The caption is shown after the one-argument clearResults and hidden again by the
            // next touch.
            if (_needCaption) {
                final TextPaint textPaint = new TextPaint();
                textPaint.setColor(Color.WHITE);
                int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics());
                textPaint.setTextSize(textSize);

                Rect rcCaption = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
                DrawTextInBox(canvas, textPaint, rcCaption, context.getString(R.string.ocr_selection_prompt));
            }
        }
    }

    /**
     * Wraps the text to the box width and centers the block vertically, using one line's bounds
     * height times the line count.
     */
    private void DrawTextInBox(Canvas canvas, final TextPaint textPaint, Rect rc, String txt) {
        textPaint.setAntiAlias(true);

        // The trailing true sets StaticLayout's includePad.
        StaticLayout sl = new StaticLayout(txt, textPaint, rc.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, true);

        canvas.save();
        // Measures the whole string as a single line, so wrapped text is centered using one line's
        // ink height rather than the layout's real height.
        float txtHeight = getTextHeight(txt, textPaint);
        int cnt = sl.getLineCount();
        float textYCenter = ((rc.exactCenterY()) - ((txtHeight * cnt) / 2));

        canvas.translate(rc.left, textYCenter);

        sl.draw(canvas);
        canvas.restore();
    }

    /**
     * Returns the height of the ink bounds, which varies with the glyphs present.
     */
    private float getTextHeight(String text, Paint paint) {
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        return rect.height();
    }

    /**
     * Applies the size that makes the text's ink bounds fill desiredHeight.
     */
    private static void setTextSizeForHight(Paint paint, float desiredHeight, String text) {
        paint.setTextSize(getTextSizeForHight(paint, desiredHeight, text));
    }

    private static void setTextSizeForWidth(Paint paint, float desiredWidth, String text) {
        paint.setTextSize(getTextSizeForWidth(paint, desiredWidth, text));
    }

    /**
     * Measures at 48 and scales linearly. Example: bounds 36 px high and a desired height of 18
     * give 48 × 18 / 36 = 24. Empty text has zero-height bounds, so the float division gives
     * Infinity, or NaN when the desired height is also 0.
     */
    private static float getTextSizeForHight(Paint paint, float desiredHeight, String text) {
        final float testTextSize = 48f;
        paint.setTextSize(testTextSize);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        float desiredTextSize = testTextSize * desiredHeight / bounds.height();
        return desiredTextSize;
    }

    /**
     * Same linear scaling as getTextSizeForHight, but using the bounds width.
     */
    private static float getTextSizeForWidth(Paint paint, float desiredWidth, String text) {
        final float testTextSize = 48f;
        paint.setTextSize(testTextSize);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        float desiredTextSize = testTextSize * desiredWidth / bounds.width();
        return desiredTextSize;
    }
}
