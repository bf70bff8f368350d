package com.jalderia.islgroop.android.slides.manipulation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;

/**
 * ImageView with pinch zoom, panning and double-tap zoom. The image matrix is a fit-center base
 * matrix, made from the drawable's intrinsic size and the view size, followed by the user's zoom
 * and pan. The base is made again whenever either size changes. While zoomed, the view reports that
 * it can scroll horizontally until the image edge is reached, so a surrounding pager only takes
 * the swipe at the edge.
 */
public class TouchImageView extends AppCompatImageView {
    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2f;
    /**
     * Below this distance in pixels an image edge counts as reached.
     */
    private static final float EDGE_SLOP = 0.5f;

    private final Matrix mBaseMatrix = new Matrix();
    private final Matrix mSuppMatrix = new Matrix();
    private final Matrix mDrawMatrix = new Matrix();
    private final RectF mDisplayRect = new RectF();
    private final float[] mValues = new float[9];

    private int mFittedDrawableWidth = -1, mFittedDrawableHeight = -1;
    private int mFittedViewWidth = -1, mFittedViewHeight = -1;

    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                float target = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                zoomBy(target / scale, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!isZoomed() || mScaleDetector.isInProgress()) {
                    return false;
                }
                mSuppMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (isZoomed()) {
                    mSuppMatrix.reset();
                    applyMatrix();
                } else {
                    zoomBy(DOUBLE_TAP_SCALE, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The super constructor may set a drawable before the fields exist.
        if (mSuppMatrix != null) {
            mSuppMatrix.reset();
            mFittedDrawableWidth = -1;
            updateBaseMatrixIfNeeded();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateBaseMatrixIfNeeded();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Catches a change of the drawable's intrinsic size that came without a new layout.
        updateBaseMatrixIfNeeded();
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // A pinch, or a drag of the zoomed image, belongs to this view and not to the parent.
        ViewParent parent = getParent();
        if (parent != null && (event.getPointerCount() > 1 || mScaleDetector.isInProgress())) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        if (!isZoomed() || !getDisplayRect()) {
            return false;
        }
        if (direction < 0) {
            return mDisplayRect.left < -EDGE_SLOP;
        }
        return mDisplayRect.right > contentWidth() + EDGE_SLOP;
    }

    /**
     * Makes the fit-center base matrix again when the drawable's intrinsic size or the view size
     * changed since it was last made; the user's zoom is then reset.
     */
    private void updateBaseMatrixIfNeeded() {
        Drawable drawable = getDrawable();
        int dw = drawable != null ? drawable.getIntrinsicWidth() : 0;
        int dh = drawable != null ? drawable.getIntrinsicHeight() : 0;
        int vw = contentWidth();
        int vh = contentHeight();
        if (dw == mFittedDrawableWidth && dh == mFittedDrawableHeight
                && vw == mFittedViewWidth && vh == mFittedViewHeight) {
            return;
        }
        mFittedDrawableWidth = dw;
        mFittedDrawableHeight = dh;
        mFittedViewWidth = vw;
        mFittedViewHeight = vh;

        mBaseMatrix.reset();
        mSuppMatrix.reset();
        if (dw > 0 && dh > 0 && vw > 0 && vh > 0) {
            mBaseMatrix.setRectToRect(new RectF(0, 0, dw, dh), new RectF(0, 0, vw, vh), Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // Touch points include the padding; the matrix works in the padded content area.
        mSuppMatrix.postScale(factor, factor, focusX - getPaddingLeft(), focusY - getPaddingTop());
        applyMatrix();
    }

    /**
     * Keeps the image inside the view (centered along an axis where it is smaller than the view)
     * and sets the combined matrix.
     */
    private void applyMatrix() {
        if (getDisplayRect()) {
            float dx = clampOffset(mDisplayRect.left, mDisplayRect.right, contentWidth());
            float dy = clampOffset(mDisplayRect.top, mDisplayRect.bottom, contentHeight());
            mSuppMatrix.postTranslate(dx, dy);
        }
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSuppMatrix);
        setImageMatrix(mDrawMatrix);
    }

    private static float clampOffset(float start, float end, int size) {
        float length = end - start;
        if (length <= size) {
            return (size - length) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }

    /**
     * Fills mDisplayRect with the drawable's bounds under the current matrices; false without a
     * drawable.
     */
    private boolean getDisplayRect() {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return false;
        }
        mDisplayRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        Matrix matrix = new Matrix(mBaseMatrix);
        matrix.postConcat(mSuppMatrix);
        matrix.mapRect(mDisplayRect);
        return true;
    }

    private float getScale() {
        mSuppMatrix.getValues(mValues);
        return mValues[Matrix.MSCALE_X];
    }

    private boolean isZoomed() {
        return getScale() > 1.01f;
    }

    private int contentWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int contentHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }
}
