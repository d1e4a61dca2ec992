/*
 * Builds a dark panel holding two stacked caption images and a switch image that the user drags up
 * or down. The panel starts in the bottom position. A touch listener on the inner layout remembers
 * the down point. It moves the switch image during a drag and, on release, snaps it to the top or
 * bottom by how far the finger travelled. The selection flag changes with the snap, and the
 * registered listener is told only when the flag actually flips. The down point, drag flag and
 * selected view are shared across the touch events of one gesture, and each release or cancel
 * resets them.
 */
package com.lorlador.android.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorlador.android.R;
import com.lorlador.android.utils.ImageUtil;
import com.lorlador.android.utils.LogUtil;

@SuppressLint("NewApi")
public class SecretSwitch extends RelativeLayout implements View.OnTouchListener {

    public interface OnSwitchListener {
        void onSwitchChanged(View view);
    }

    /**
     * Fixed ids let the lower image's BELOW rule refer to the upper image.
     */
    private static final int ID_UPPER_TEXT = 1001;
    private static final int ID_LOWER_TEXT = 1002;

    private static final int ID_SWITCH_BUTTON = 1003;
    private static final int ID_MAIN_LAYOUT = 1004;

    private ImageView mSwitchButton, mUpperTextView, mLowerTextView;
    private RelativeLayout mMainLayout;

    private float mSwitchWidth, mSwitchHeight;
    private OnSwitchListener mOnSwitchListener;
    /**
     * Set to the switch image on each accepted down event; the move and release handling
     * repositions whatever it holds.
     */
    private ImageView selected_item = null;
    private boolean mbDragMode = false;
    /** The button starts at the bottom, the recently-added position. */
    private boolean mbSwitchSelection = true;

    /**
     * Down-point coordinates within the inner layout; 0 stands for no gesture in progress, so a
     * down exactly at y = 0 does not start a drag.
     */
    private int offset_x;
    private int offset_y;

    public SecretSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttribute(context, attrs);
        populateView();
    }

    public SecretSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        parseAttribute(context, attrs);
        populateView();
    }

    public void parseAttribute(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SecretSwitch);
        int count = typedArray.getIndexCount();
        for (int i = 0; i < count; i++) {
            int attr = typedArray.getIndex(i);
            switch (attr) {

            }
        }
        typedArray.recycle();
    }

    /**
     * All sizes are dp values converted to pixels for the current screen density.
     */
    public void populateView() {

        mUpperTextView = new ImageView(this.getContext());
        mLowerTextView = new ImageView(this.getContext());
        mSwitchButton = new ImageView(this.getContext());

        mMainLayout = new RelativeLayout(this.getContext());

        mUpperTextView.setId(ID_UPPER_TEXT);
        mLowerTextView.setId(ID_LOWER_TEXT);
        mSwitchButton.setId(ID_SWITCH_BUTTON);
        mMainLayout.setId(ID_MAIN_LAYOUT);

        this.setBackgroundColor(getResources().getColor(R.color.dark_gray));

        float textMargin = ImageUtil.dipToPixel(getResources(), 2);
        mSwitchWidth = ImageUtil.dipToPixel(getResources(), 130);
        mSwitchHeight = ImageUtil.dipToPixel(getResources(), 43);

        float mainlayoutWidth = ImageUtil.dipToPixel(getResources(), 130);
        // The inner layout is 130 by 76 dp, enough for two 37 dp captions with their 2 dp margins.
        float mainlayoutHeight = ImageUtil.dipToPixel(getResources(), 76);

        RelativeLayout.LayoutParams mainLayoutParams = new RelativeLayout.LayoutParams(
                (int) mainlayoutWidth, (int) mainlayoutHeight);
        mMainLayout.setLayoutParams(mainLayoutParams);

        {
            // Upper Text
            int textimageWidth = 117;
            float textWidth = ImageUtil.dipToPixel(getResources(), textimageWidth);

            int textimageHeight = 37;
            float textHeight = ImageUtil.dipToPixel(getResources(), textimageHeight);

            RelativeLayout.LayoutParams upperLayout = new RelativeLayout.LayoutParams(
                    (int) textWidth, (int) textHeight);
            upperLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
            upperLayout.setMargins(0, (int) textMargin, 0, 0);

            mUpperTextView.setBackgroundResource(R.color.transparent);
            mUpperTextView.setImageResource(R.drawable.home_secret_switch_recently_added);

            mMainLayout.addView(mUpperTextView, upperLayout);
        }

        {
            // lower text
            RelativeLayout.LayoutParams lowerLayout = new RelativeLayout.LayoutParams(
                    (int) ImageUtil.dipToPixel(getResources(), 117),
                    (int) ImageUtil.dipToPixel(getResources(), 37));
            // Relies on the id set above, so ids must be assigned before this rule is built.
            lowerLayout.addRule(RelativeLayout.BELOW, mUpperTextView.getId());
            lowerLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
            lowerLayout.setMargins(0, 0, 0, (int) textMargin);

            mLowerTextView.setBackgroundResource(R.color.transparent);
            mLowerTextView.setImageResource(R.drawable.home_secret_switch_recently_viewed);

            mMainLayout.addView(mLowerTextView, lowerLayout);
        }

        {
            // switch button
            int switchWidth = 134;
            int switchHeight = 47;

            mSwitchWidth = ImageUtil.dipToPixel(getResources(), switchWidth);
            mSwitchHeight = ImageUtil.dipToPixel(getResources(), switchHeight);
            RelativeLayout.LayoutParams switchLayout = new RelativeLayout.LayoutParams(
                    (int) mSwitchWidth, (int) mSwitchHeight);
            switchLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
            switchLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // The cast happens before doubling, so a 3.0 px margin gives a -6 px bottom margin,
            // letting the switch image hang slightly past the bottom edge.
            switchLayout.setMargins(0, 0, 0, 0 - ((int) textMargin * 2));

            mSwitchButton.setBackgroundResource(R.color.transparent);
            mSwitchButton.setImageResource(R.drawable.home_secret_switch);
            mSwitchButton.setAdjustViewBounds(true);

            mMainLayout.addView(mSwitchButton, switchLayout);
        }

        mMainLayout.setClickable(true);
        mMainLayout.setFocusableInTouchMode(true);
        mMainLayout.setFocusable(true);
        // Touches are taken on the inner layout, so event coordinates are relative to it.
        mMainLayout.setOnTouchListener(this);
        this.addView(mMainLayout);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // A quarter of the caption span, found by integer division: with a span of 112 px, piece
        // is 28, and a release must travel more than 28 px to flip the switch.
        int distance = mLowerTextView.getBottom() - mUpperTextView.getTop();
        int piece = (distance / 2) / 2;
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN: {
            // A down that arrives while a gesture's offset is still set is ignored, keeping the
            // original down point.
            if (offset_y > 0) {
                break;
            }
            mbDragMode = true;
            offset_x = (int) event.getX();
            offset_y = (int) event.getY();
            selected_item = mSwitchButton;
            break;
        }

        case MotionEvent.ACTION_CANCEL: {
            // A gesture the system cancels ends without a change, so the next down starts afresh.
            offset_x = 0;
            offset_y = 0;
            mbDragMode = false;
            break;
        }

        case MotionEvent.ACTION_UP: {
            LogUtil.v("---switchBUtton ACTION_UP", "event.getY() " + event.getY() + " offset_y: "
                    + offset_y);
            // Positive means the finger ended below its down point; zero leaves the layout
            // untouched.
            int diffy = (int) event.getY() - offset_y;
            if (diffy > 0) {
                // This constructor copies only width and height, so rules and margins from the
                // previous placement do not carry over.
                RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
                        selected_item.getLayoutParams());
                // A shorter downward move lands at the top without touching the selection or
                // calling the listener.
                if (diffy > piece) {
                    lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lp1.setMargins(0, 0, 0, -10);
                    // Switch off; the listener hears only a change
                    boolean changed = !mbSwitchSelection;
                    mbSwitchSelection = true;
                    if (changed && mOnSwitchListener != null) {
                        mOnSwitchListener.onSwitchChanged(this);
                    }
                } else {
                    lp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    lp1.setMargins(0, 0, 0, 0);
                }
                selected_item.setLayoutParams(lp1);
            } else if (diffy < 0) {
                RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
                        selected_item.getLayoutParams());
                // A shorter upward move lands at the bottom, again without a selection change.
                if (Math.abs(diffy) > piece) {
                    lp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    lp1.setMargins(0, 0, 0, 0);
                    // Switch On; the listener hears only a change
                    boolean changed = mbSwitchSelection;
                    mbSwitchSelection = false;
                    if (changed && mOnSwitchListener != null) {
                        mOnSwitchListener.onSwitchChanged(this);
                    }
                } else {
                    lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lp1.setMargins(0, 0, 0, -10);
                }
                selected_item.setLayoutParams(lp1);
            }
            // Clearing the offset lets the next down event start a new gesture.
            offset_x = 0;
            offset_y = 0;
            mbDragMode = false;
            break;
        }

        case MotionEvent.ACTION_MOVE: {
            if (mbDragMode && offset_y != 0) {
                // Keeps a scrolling parent from taking over the gesture while the switch is being
                // dragged.
                this.getParent().requestDisallowInterceptTouchEvent(true);
                int diff_y = (int) event.getY() - offset_y;
                // Reaching either end stops the drag. Later MOVE events are ignored until the next
                // down event; the release still measures from this gesture's down point.
                if ((diff_y > 0 && mSwitchButton.getTop() >= distance / 2)
                        || (diff_y < 0 && mSwitchButton.getTop() == 0)) {
                    mbDragMode = false;
                    break;
                }
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        selected_item.getLayoutParams());
                if (diff_y > 0) {
                    // A downward drag sets the top margin to the distance moved and stops
                    // following once that reaches the switch height or half the span.
                    int margin = diff_y;
                    if (margin >= mSwitchHeight) {
                        break;
                    }
                    if (margin >= distance / 2) {
                        break;
                    }
                    if (diff_y < 0) {
                        break;
                    }
                    if (diff_y % 20 <= 0) {
                        break;
                    }
                    lp.setMargins(0, diff_y, 0, -15);

                } else {
                    // An upward drag places the image at half the span plus the negative distance:
                    // with a span of 112 and a move of -30, the top margin is 26. Moves past -56
                    // are ignored.
                    if (distance / 2 + diff_y < 0) {
                        break;
                    }

                    if (Math.abs(diff_y) % 20 <= 0) {
                        break;
                    }
                    lp.setMargins(0, (distance / 2) + diff_y, 0, 0);
                }
                selected_item.setLayoutParams(lp);
            }
            break;
        }

        }

        // Consuming every event keeps the move and release events of the gesture coming to this
        // listener.
        return true;

    }

    /**
     * The listener is called only from the release handling, and only when the selection flag
     * flips, with this view as the argument.
     */
    public void setOnSwitchListener(OnSwitchListener listener) {
        mOnSwitchListener = listener;
    }

    /**
     * Returns : If the switch is on most bottom position. this means private
     * switch is off
     * 
     * @return true if the switch is in its bottom position
     */
    public boolean getCurrentSwitchSelection() {
        return mbSwitchSelection;
    }

}
