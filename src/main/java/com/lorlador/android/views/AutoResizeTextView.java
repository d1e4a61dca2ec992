/*
 * Shrinks the text size in 1 px steps, starting from the size set on the view, until a
 * StaticLayout of the text fits the padded height, stopping at 8sp. Size changes, text changes and
 * new text sizes each rerun the fit. Every fit starts again from the largest size, so the text
 * grows back when it gets shorter or the view gets bigger.
 */
package com.lorlador.android.views;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that makes its text smaller, down to 8sp, until the whole text fits in
 * the view. The text size set on it is the largest it uses.
 */
public class AutoResizeTextView extends TextView {

    private static final float MIN_TEXT_SIZE_SP = 8f;

    private float mMaxTextSize;
    private float mMinTextSize;

    public AutoResizeTextView(Context context) {
        super(context);
        init();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Both bounds are kept in pixels, the unit getTextSize returns and resizeText works in.
        mMaxTextSize = getTextSize();
        mMinTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // Records the new size as the upper bound. resizeText applies its result through
        // super.setTextSize, so this override never overwrites the bound with a shrunk size.
        mMaxTextSize = getTextSize();
        resizeText(getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            resizeText(w, h);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        resizeText(getWidth(), getHeight());
    }

    private void resizeText(int width, int height) {
        CharSequence text = getText();
        int availableWidth = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int availableHeight = height - getCompoundPaddingTop() - getCompoundPaddingBottom();
        // Called from TextView's constructor too, before init() has run.
        if (mMaxTextSize <= 0 || text == null || text.length() == 0 || availableWidth <= 0
                || availableHeight <= 0) {
            return;
        }

        // Measures with a copy, so trying sizes does not change the paint the view draws with.
        TextPaint paint = new TextPaint(getPaint());
        float size = mMaxTextSize;
        // With a 40 px maximum and a 16 px minimum, this tries 40, 39 and so on, and keeps the
        // first size that fits. If none fits, it ends at 16 without testing it, so the minimum is
        // used even when it does not fit.
        while (size > mMinTextSize) {
            paint.setTextSize(size);
            StaticLayout layout = new StaticLayout(text, paint, availableWidth,
                    Layout.Alignment.ALIGN_NORMAL, 1.0f, 0f, true);
            if (layout.getHeight() <= availableHeight) {
                break;
            }
            size = Math.max(mMinTextSize, size - 1);
        }

        if (size != getTextSize()) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
