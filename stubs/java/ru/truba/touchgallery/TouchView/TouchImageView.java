/*
 * Stand-in for ru.truba.touchgallery.TouchView.TouchImageView (the TouchGallery zoomable image),
 * which no registry serves. An ImageView that fits its image to the view and lets the user zoom it
 * through its image matrix: pinch to scale, double tap to zoom in or back out, and drag to pan
 * while zoomed in. resetScale() puts the image back to its fitted size.
 */
package ru.truba.touchgallery.TouchView;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view that can be zoomed and panned with touch gestures.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_ZOOM = 3f;
    private static final float DOUBLE_TAP_ZOOM = 2f;

    private Matrix mMatrix = new Matrix();
    /** Zoom relative to the fitted size: 1 is fitted, up to MAX_ZOOM. */
    private float mZoom = 1f;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (mZoom > 1f) {
                    resetScale();
                } else {
                    zoomBy(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (mZoom <= 1f || mScaleDetector.isInProgress()) {
                    return false;
                }
                mMatrix.postTranslate(-distanceX, -distanceY);
                keepImageInView();
                return true;
            }
        });
        resetScale();
    }

    /**
     * Fits the whole image in the view, centred, and drops any zoom.
     */
    public void resetScale() {
        // Runs from ImageView's constructor (android:src) before this class's fields are set.
        if (mMatrix == null) {
            return;
        }
        mZoom = 1f;
        mMatrix.reset();
        Drawable drawable = getDrawable();
        int width = getWidth();
        int height = getHeight();
        if (drawable != null && width > 0 && height > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            float scale = Math.min((float) width / drawable.getIntrinsicWidth(),
                    (float) height / drawable.getIntrinsicHeight());
            mMatrix.setScale(scale, scale);
            mMatrix.postTranslate((width - drawable.getIntrinsicWidth() * scale) / 2f,
                    (height - drawable.getIntrinsicHeight() * scale) / 2f);
        }
        setImageMatrix(mMatrix);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetScale();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        resetScale();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetScale();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN && getParent() != null) {
            // A second finger means a pinch: the pager must not take it as a page swipe.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * True while zoomed in with part of the image still hidden on that side, so a pager around
     * this view leaves sideways drags to it.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        RectF rect = getImageRect();
        if (mZoom <= 1f || rect == null) {
            return false;
        }
        return direction < 0 ? rect.left < -0.5f : rect.right > getWidth() + 0.5f;
    }

    /**
     * Scales by factor around (focusX, focusY), keeping the zoom between fitted and MAX_ZOOM.
     */
    private void zoomBy(float factor, float focusX, float focusY) {
        float zoom = Math.max(1f, Math.min(MAX_ZOOM, mZoom * factor));
        factor = zoom / mZoom;
        mZoom = zoom;
        mMatrix.postScale(factor, factor, focusX, focusY);
        keepImageInView();
    }

    /**
     * Centres the image on an axis where it is smaller than the view, and on the others moves it
     * so that no gap shows at an edge. Then applies the matrix.
     */
    private void keepImageInView() {
        RectF rect = getImageRect();
        if (rect != null) {
            mMatrix.postTranslate(offset(rect.left, rect.right, getWidth()),
                    offset(rect.top, rect.bottom, getHeight()));
        }
        setImageMatrix(mMatrix);
    }

    private static float offset(float start, float end, int size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2f - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0f;
    }

    /**
     * The image's bounds in view coordinates, or null without an image of known size.
     */
    private RectF getImageRect() {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return null;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        mMatrix.mapRect(rect);
        return rect;
    }
}
