/*
 * Overrides measuring so that a size given to setDimensions, in pixels, wins over both the video's
 * size and the parent's measure specs.
 */
package com.lorlador.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that takes the size given to setDimensions, instead of the size of the
 * video, once one is given.
 */
public class LorladorVideoView extends VideoView {

    private int mForcedWidth = 0;
    private int mForcedHeight = 0;

    public LorladorVideoView(Context context) {
        super(context);
    }

    public LorladorVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LorladorVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * requestLayout makes the new size take effect. A zero or negative width or height hands
     * measuring back to VideoView.
     */
    public void setDimensions(int width, int height) {
        mForcedWidth = width;
        mForcedHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mForcedWidth > 0 && mForcedHeight > 0) {
            setMeasuredDimension(mForcedWidth, mForcedHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
