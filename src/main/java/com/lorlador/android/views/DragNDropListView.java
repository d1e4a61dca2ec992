/*
 * Lets the user drag a list row to a new spot. When drag mode is armed, a touch-down on an
 * eligible row copies that row into a floating ImageView in its own window. Each move repositions
 * that view, and any ending action removes it and reports the start and end adapter positions to
 * the DropListener. Drag mode is armed either by InitDragMode or, when long presses are accepted,
 * by onLongPress replaying the down event. onInterceptTouchEvent keeps sideways gestures and
 * paused scrolling away from the list.
 */
package com.lorlador.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.lorlador.android.activities.NDSherlockFragmentActivity;
import com.lorlador.android.fragments.HomeFragmentV2;
import com.lorlador.android.utils.ImageUtil;
import com.lorlador.android.utils.LogUtil;

public class DragNDropListView extends ListView implements GestureDetector.OnGestureListener {

    private static final String TAG = DragNDropListView.class.getSimpleName();

    DropListener mDropListener;
    RemoveListener mRemoveListener;
    DragListener mDragListener;
    /**
     * Adapter position under the finger at ACTION_DOWN, or INVALID_POSITION when the touch misses
     * every row.
     */
    int mStartPosition;
    int mEndPosition;
    /**
     * Subtracted from the touch y to get the floating window's y; set at ACTION_DOWN.
     */
    int mDragPointOffset;
    /**
     * Floating row image; non-null only between startDrag and stopDrag.
     */
    ImageView mDragView;

    /**
     * True during a drag; routes ACTION_MOVE to drag and ending actions to stopDrag.
     */
    boolean mDragMode;
    /**
     * Must be true for ACTION_DOWN to begin a drag; set by InitDragMode or onLongPress.
     */
    boolean mbInitDragMode = false;
    /**
     * When true, onInterceptTouchEvent never asks ListView to intercept.
     */
    boolean mbPauseScrollingListView = false;

    //to determine whether it is scrollView or listView
    private float mLastX;
    private float mLastY;
    /**
     * Summed absolute travel per axis since ACTION_DOWN.
     */
    private float mXDistance;
    private float mYDistance;
    
    /**
     * Routes touches through the gesture detector so a long press arms drag mode, and makes a
     * finished drag disarm it.
     */
    private boolean mbAcceptLongPress = false;

    private GestureDetector mGestureScanner;

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mGestureScanner = new GestureDetector(context, this);
    }

    public void setDropListener(DropListener l) {
        mDropListener = l;
    }

    public void setRemoveListener(RemoveListener l) {
        mRemoveListener = l;
    }

    public void setDragListener(DragListener l) {
        mDragListener = l;
    }

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Not fed while drag mode is armed, so the event replayed by onLongPress is not handed
		// back to the detector.
		if (mbAcceptLongPress && !mbInitDragMode)
		    mGestureScanner.onTouchEvent(ev);

		final int action = ev.getAction();
		final int x = (int) ev.getX();
		final int y = (int) ev.getY();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
		    LogUtil.v(TAG, "MotionEvent.ACTION_DOWN");
		    mStartPosition = pointToPosition(x, y);
		    if (mStartPosition != INVALID_POSITION) {
		        // Converts the adapter position into an index among the visible children.
		        int itemIndex = mStartPosition - getFirstVisiblePosition();

		        // Width of the strip at the right edge where drawer rows accept a drag.
		        float iconsize = ImageUtil.dipToPixel(getResources(), 54);
		        LogUtil.v(TAG, "MotionEvent.ACTION_DOWN, getwidth =" + getWidth() + " iconsize: " + iconsize);

		        View itemView = getChildAt(itemIndex);

		        // Rows with no view or no holder tag get ordinary list handling.
		        if (itemView == null)
		            return super.onTouchEvent(ev);
		        if (itemView.getTag() == null)
		            return super.onTouchEvent(ev);

		        int tag;

		        // Preview rows can be dragged from anywhere on the row. Drawer rows are refused at
		        // child index 0, at any index at or past getCount() minus one, or outside the
		        // right strip. At density 3 and width 1080, x must lie in 918 to 1080.
		        if (itemView.getTag() instanceof HomeFragmentV2.PreviewsViewHolder) {
		            HomeFragmentV2.PreviewsViewHolder pvh = (HomeFragmentV2.PreviewsViewHolder) itemView.getTag();
		            tag = (Integer) pvh.title.getTag();
		        } else if (itemView.getTag() instanceof NDSherlockFragmentActivity.DrawerItemHolder) {
		            NDSherlockFragmentActivity.DrawerItemHolder dih = (NDSherlockFragmentActivity.DrawerItemHolder) itemView.getTag();
		            tag = (Integer) dih.titleTxt.getTag();

		            // drag icon is at the right edge of the item
		            if (((itemIndex < 1) || (itemIndex >= (getCount() - 1))) 
		                    || (itemView == null)
		                    || (x < (getWidth() - (int)iconsize)) || (x > getWidth()))
		                    return super.onTouchEvent(ev);
		        } else
		            return super.onTouchEvent(ev);

		        LogUtil.v(TAG, "---tag: " + tag + " getCount: " + getCount());

		        // The checks above only test whether the row can be dragged; without armed drag
		        // mode the touch goes to ListView.
		        if (mbInitDragMode == false)
		            return super.onTouchEvent(ev);

		        mDragMode = true;
		        mDragPointOffset = y - getChildAt(itemIndex).getTop();
		        // Example: y 300 and row top 250 give 50; rawY 500 makes the offset 50 - 200 =
		        // -150, so the window y is 300 + 150 = 450, the row's top on screen.
		        mDragPointOffset -= ((int) ev.getRawY()) - y; //compensate for offset between raw and view coordinates
		        LogUtil.v(TAG, "---start drag mItemPosition: " + itemIndex);

		        if (itemView.getTag() instanceof HomeFragmentV2.PreviewsViewHolder) {
		            startDrag(itemIndex, y, true);
		        } else {
		            startDrag(itemIndex, y, false);
		        }
		        // Places the image at once; x is always passed as 0, so onDrag gets 0 from this
		        // class.
		        drag(0, y);
		    }
		    break;
		case MotionEvent.ACTION_MOVE:
		    if (mDragMode == true)
		        drag(0, y);
		    else
		        return super.onTouchEvent(ev);
		    break;

		// getAction is not masked, so any action other than plain down and move, including up and
		// cancel, ends an active drag.
		default:
		    if (mDragMode == false)
		        return super.onTouchEvent(ev);

		    mDragMode = false;
		    // With long-press arming, each drag needs a fresh long press.
		    if (mbAcceptLongPress)
		        mbInitDragMode = false;
		    mEndPosition = pointToPosition(x, y);
		    stopDrag(mStartPosition - getFirstVisiblePosition());
		    // Nothing is reported when either end misses a row, such as when the finger is
		    // released over empty space.
		    if (mDropListener != null && mStartPosition != INVALID_POSITION
		            && mEndPosition != INVALID_POSITION)
		        mDropListener.onDrop(mStartPosition, mEndPosition);
		    break;
		}

		// Consumes the event so the list doesn't scroll or click during a drag.
		return true;
	}

	/**
	 * Keeps the finger's offset within the row, so the image follows it vertically; x stays at the
	 * first child's left edge. Does nothing without an image.
	 */
	private void drag(int x, int y) {
		if (mDragView != null) {
			WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) mDragView.getLayoutParams();
			layoutParams.x = getChildAt(0).getLeft(); //for full width, not just width of drag view
			layoutParams.y = (y - mDragPointOffset);
			WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			windowManager.updateViewLayout(mDragView, layoutParams);
			if (mDragListener != null) {
				mDragListener.onDrag(x, y, this);
			}
		}
	}

	private void startDrag(int itemIndex, int y, boolean bBiggerShadow) {
		// Removes any leftover image first, so only one window is ever attached.
		stopDrag(itemIndex);

		View item = getChildAt(itemIndex);

		if (item == null)
			return;
		item.setDrawingCacheEnabled(true);
		item.buildDrawingCache();
		if (mDragListener != null)
			mDragListener.onStartDrag(item);

		Bitmap bitmap;

		// Preview rows get an image stretched 50dp wider and 10dp taller than the row.
		if (bBiggerShadow) {
			// Enlarged copy of the drawing cache for the bigger shadow
			int newwidth = item.getWidth() + (int) ImageUtil.dipToPixel(getResources(), 50);
			int newheight = item.getHeight() + (int) ImageUtil.dipToPixel(getResources(), 10);
			bitmap = Bitmap.createScaledBitmap(item.getDrawingCache(), newwidth, newheight, false);
		} else {
			bitmap = Bitmap.createBitmap(item.getDrawingCache());
		}

		WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
		// With only TOP the window is centred horizontally and x is an offset from centre;
		// TOP|LEFT makes x the left edge.
		if (bBiggerShadow)
			windowParams.gravity = Gravity.TOP;
		else
			windowParams.gravity = Gravity.TOP | Gravity.LEFT;
		windowParams.x = getChildAt(0).getLeft();
		windowParams.y = y - mDragPointOffset;
		windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		if (bBiggerShadow)
			windowParams.width = getChildAt(0).getWidth() + (int) ImageUtil.dipToPixel(getResources(), 50);
		else
			windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		// NOT_TOUCHABLE lets touches pass through so the list keeps receiving move and up events;
		// NO_LIMITS lets the image extend past the screen edges.
		windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
		        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
		        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
		        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		windowParams.windowAnimations = 0;

		Context context = getContext();
		ImageView v = new ImageView(context);
		v.setImageBitmap(bitmap);

		// Disabled only after the bitmap has been built from the cache.
		item.setDrawingCacheEnabled(false);

		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(v, windowParams);
		mDragView = v;
	}

	/**
	 * Does nothing when no image exists, which is why startDrag can call it first.
	 */
	private void stopDrag(int itemIndex) {
		if (mDragView != null) {
			if (mDragListener != null)
				mDragListener.onStopDrag(getChildAt(itemIndex));
			mDragView.setVisibility(GONE);
			WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			wm.removeView(mDragView);
			mDragView.setImageDrawable(null);
			mDragView = null;
		}
	}

	public void setPauseScrollingListView(boolean bPauseScrollingListView) {
		this.mbPauseScrollingListView = bPauseScrollingListView;
	}

	public boolean getPauseScrollingListView() {
		return this.mbPauseScrollingListView;
	}
	
	public void setAcceptLongPress(boolean bAccept) {
		this.mbAcceptLongPress = bAccept;
	}

	/**
	 * Once horizontal travel beats vertical during a move, returns false so the list never takes a
	 * sideways gesture from its children. Example: moves of (10,4) then (3,8) total 13 against 12,
	 * so the gesture is not intercepted.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean bIntercept = false;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mXDistance = mYDistance = 0f;
			mLastX = ev.getX();
			mLastY = ev.getY();
			break; 
		case MotionEvent.ACTION_MOVE:
			final float curX = ev.getX();
			final float curY = ev.getY();
			mXDistance += Math.abs(curX - mLastX);
			mYDistance += Math.abs(curY - mLastY);
			mLastX = curX;
			mLastY = curY;
			if (mXDistance > mYDistance) {
				return bIntercept;
			}
		}
        
		if (mbPauseScrollingListView == false)
			bIntercept = super.onInterceptTouchEvent(ev);
		return bIntercept;
	} 
	
	/**
	 * Without long-press mode this stays armed across drags, since only long-press mode clears it
	 * on drop.
	 */
	public void InitDragMode(boolean bInit) {
	    mbInitDragMode = bInit;
	}

    /**
     * The detector is used only for long presses; the other callbacks decline the event or just
     * log.
     */
    public boolean onDown(MotionEvent e) {
        return false;
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    public void onLongPress(MotionEvent e) {
        if (!mbAcceptLongPress)
            return;

        LogUtil.v(TAG, "onLongPressed");
        // The event is the gesture's down event, so replaying it runs the ACTION_DOWN branch with
        // drag mode armed, without lifting the finger. A press where no drag starts disarms it
        // again, so a later touch needs its own long press.
        mbInitDragMode = true;
        onTouchEvent(e);
        if (!mDragMode)
            mbInitDragMode = false;
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    public void onShowPress(MotionEvent e) {
        LogUtil.v(TAG, "onShowPressd");
    }

    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }	
}
