/*
 * Keeps one PopupWindow, created with the given context, and hands it to subclasses through
 * protected fields. A subclass sets the root with setContentView, which stores it both here and in
 * the window. It then runs preShow, so the window wraps its content and takes touches and focus,
 * and shows mWindow itself. dismiss and the dismiss listener act on that same window.
 */
package com.fennenia.android;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Base of {@link QuickAction}: owns the PopupWindow that shows a root view. A subclass
 * sets the content view, calls preShow() and then shows mWindow where it wants.
 */
public class PopupWindows {
    protected Context mContext;
    protected PopupWindow mWindow;
    protected View mRootView;
    protected WindowManager mWindowManager;

    public PopupWindows(Context context) {
        mContext = context;
        mWindow = new PopupWindow(context);
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Prepares the window before it is shown. Touches outside the popup dismiss it,
     * once a background is set with changeBackgroundDrawable.
     */
    protected void preShow() {
        mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setTouchable(true);
        // A focusable popup takes key events, so the Back key closes it.
        mWindow.setFocusable(true);
        mWindow.setOutsideTouchable(true);
    }

    protected void changeBackgroundDrawable(Drawable background) {
        mWindow.setBackgroundDrawable(background);
    }

    public void setContentView(View root) {
        mRootView = root;
        mWindow.setContentView(root);
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        mWindow.setOnDismissListener(listener);
    }

    public void dismiss() {
        mWindow.dismiss();
    }
}
