/*
 * Stand-in for org.jraf.android.backport.switchwidget.Switch (a backport of the on/off switch
 * widget), which no registry serves. It is a plain two-state button drawn with the platform's check
 * box mark: tapping it toggles it, and it reports its state through the usual CompoundButton
 * members (setChecked, isChecked, setOnCheckedChangeListener).
 */
package org.jraf.android.backport.switchwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * Two-state on/off widget usable from layouts.
 */
public class Switch extends CompoundButton {

    public Switch(Context context) {
        this(context, null);
    }

    public Switch(Context context, AttributeSet attrs) {
        // Unlike the library's Switch, no thumb or track is drawn or dragged.
        super(context, attrs, android.R.attr.checkboxStyle);
    }
}
