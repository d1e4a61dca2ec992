/*
 * Single-method callback whose implementation gets only the removed row's position.
 */
package com.lorlador.android.views;

/**
 * Receives the adapter position of a row that DragNDropListView removes.
 */
public interface RemoveListener {
    public void onRemove(int which);
}
