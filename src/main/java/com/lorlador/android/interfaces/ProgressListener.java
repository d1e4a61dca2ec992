/*
 * Callback through which a transfer reports its progress as an int.
 */
package com.lorlador.android.interfaces;

public interface ProgressListener {

	void transferred(int num);
}
