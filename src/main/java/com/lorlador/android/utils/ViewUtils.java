/*
 * Widens a child view's touch target by giving its parent a TouchDelegate built from the child's
 * enlarged hit rectangle.
 */
package com.lorlador.android.utils;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;

/**
 * View helpers.
 */
public class ViewUtils {

    /**
     * Builds a task that enlarges the touchable area of child by the given number of
     * pixels on each side and hands touches in that area from parent to child. Post it
     * to parent, so it runs once the child has been laid out and has real bounds.
     */
    public static Runnable increaseHitRegion(final View parent, final View child, final int top,
            final int bottom, final int left, final int right) {
        return new Runnable() {
            @Override
            public void run() {
                Rect bounds = new Rect();
                // The hit rect is in the parent's coordinates, so top and left move out by
                // subtraction and bottom and right by addition: (10, 10, 50, 50) with 8 on each
                // side becomes (2, 2, 58, 58).
                child.getHitRect(bounds);
                bounds.top -= top;
                bounds.bottom += bottom;
                bounds.left -= left;
                bounds.right += right;
                parent.setTouchDelegate(new TouchDelegate(bounds, child));
            }
        };
    }
}
