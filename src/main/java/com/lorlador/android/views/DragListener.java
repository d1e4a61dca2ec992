/*
 * Callback for drag progress: one call at start, one per move with position and list, one at stop.
 */
package com.lorlador.android.views;

import android.view.View;
import android.widget.ListView;

public interface DragListener {
    public void onDrag(int x, int y, ListView listView);
    public void onStartDrag(View itemView);
    public void onStopDrag(View itemView);
}
