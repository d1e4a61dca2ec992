/*
 * Wraps a button's click handling so that, once a configured number of clicks is reached, the
 * button disables itself for a configured time and then re-enables. The click-limit and timeout
 * values come from XML attributes. Every constructor installs one inner listener as the view's
 * real click listener. A listener the app sets is stored inside that inner listener and called
 * from it. The inner listener counts clicks and starts a countdown timer, whose finish turns the
 * button back on.
 */
package com.lorlador.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.lorlador.android.R;

public class RateLimitButton extends Button {

    /**
     * -1 means no limit. Because the check uses >=, a limit of 0 or 1 disables the button after
     * every click.
     */
    private int mNumberOfClickTillTimeout = -1;
    /**
     * Passed to the timer as milliseconds until finish, so the default of 0 re-enables the button
     * almost at once.
     */
    private int mTimeout = 0;
    /**
     * Counts clicks since the last timeout started; only startTimer resets it.
     */
    private int mClickCount = 0;
    private RateLimitButtonListener mRateLimitListener;

    /**
     * Reads no attributes, so this button keeps the defaults and is never rate limited.
     */
    public RateLimitButton(Context context) {
        super(context);
        setup();
    }

    public RateLimitButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttribute(context, attrs);
        setup();
    }

    public RateLimitButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        parseAttribute(context, attrs);
        setup();
    }

    private void parseAttribute(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RateLimitButton);
        int count = typedArray.getIndexCount();
        for (int i = 0; i < count; i++) {
            int attr = typedArray.getIndex(i);
            switch (attr) {
            case R.styleable.RateLimitButton_numberOfClickTillTimeout:
                mNumberOfClickTillTimeout = typedArray.getInt(attr, -1);
                break;
            case R.styleable.RateLimitButton_timeout:
                mTimeout = typedArray.getInt(attr, 0);
                break;
            }
        }
        typedArray.recycle();
    }

    /**
     * Goes through the overridden setOnClickListener, whose instanceof branch registers the inner
     * listener with the superclass.
     */
    private void setup() {
        mRateLimitListener = new RateLimitButtonListener();
        setOnClickListener(mRateLimitListener);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Any other listener, including null, replaces only the client listener, so rate limiting
        // survives the app setting its own listener; null just stops delivery.
        if (l instanceof RateLimitButtonListener) {
            super.setOnClickListener(mRateLimitListener);
        } else {
            mRateLimitListener.setOnClickListener(l);
        }
    }

    private class RateLimitButtonListener implements OnClickListener {
        private OnClickListener mOnClickListener;

        @Override
        public void onClick(View v) {
            mClickCount += 1;
            // The click that reaches the limit is still delivered before the timer starts. With a
            // limit of 3, the third click reaches the listener and then the button is disabled.
            // Without a client listener the click is only counted.
            if (mNumberOfClickTillTimeout != -1 && mClickCount >= mNumberOfClickTillTimeout) {
                if (mOnClickListener != null)
                    mOnClickListener.onClick(v);
                startTimer();
            } else if (mOnClickListener != null) {
                mOnClickListener.onClick(v);
            }
        }

        private void setOnClickListener(OnClickListener l) {
            mOnClickListener = l;
        }
    }

    /**
     * Disabling here blocks further clicks until onFinish. Resetting the count means that, with a
     * limit of 3, the next three clicks after re-enabling run the cycle again.
     */
    private void startTimer() {
        // Ticks every second but onTick does nothing; only the finish matters.
        RateLimitTimer timer = new RateLimitTimer(mTimeout, 1000);
        timer.start();
        setEnabled(false);
        mClickCount = 0;
    }

    private class RateLimitTimer extends CountDownTimer {

        public RateLimitTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            setEnabled(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

    }
}
