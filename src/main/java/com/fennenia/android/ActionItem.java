/*
 * Holds the values of one popup button: the id, title and icon are fixed when it is built, and
 * only the checked state changes afterwards.
 */
package com.fennenia.android;

import android.graphics.drawable.Drawable;

/**
 * One button of a {@link QuickAction}: an id reported to the click listener, a title,
 * an icon and a checked state.
 */
public class ActionItem {
    private int mActionId;
    private String mTitle;
    private Drawable mIcon;
    /**
     * Starts false and changes only through setChecked.
     */
    private boolean mChecked;

    /**
     * The title and icon are stored as given, with no null check.
     */
    public ActionItem(int actionId, String title, Drawable icon) {
        mActionId = actionId;
        mTitle = title;
        mIcon = icon;
    }

    public int getActionId() {
        return mActionId;
    }

    public String getTitle() {
        return mTitle;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
    }

    /**
     * A sticky item leaves the popup open when clicked. Items are not sticky.
     */
    public boolean isSticky() {
        return false;
    }
}
