/*
 * Checked exception that carries only a message, so callers must catch or declare it.
 */
package com.lorlador.android.exceptions;

/**
 * Thrown when the server cannot supply a transcoded stream for a video.
 */
public class VideoTranscodingException extends Exception {
    private static final long serialVersionUID = -2209474932658172163L;

    public VideoTranscodingException(String message) {
        super(message);
    }
}
