/*
 * Receives the start and end adapter positions of a finished drag.
 */
package com.lorlador.android.views;

public interface DropListener {
    public void onDrop(int from, int to);
}
