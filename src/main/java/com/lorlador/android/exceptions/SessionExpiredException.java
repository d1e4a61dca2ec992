/*
 * Checked exception with one fixed message, so every instance reads the same and carries no server
 * text.
 */
package com.lorlador.android.exceptions;

/**
 * Thrown when the server no longer accepts the session's access token. Callers
 * authenticate again from the stored preferences and retry.
 */
public class SessionExpiredException extends Exception {
    private static final long serialVersionUID = 3185203468295361736L;

    public SessionExpiredException() {
        super("Session expired!");
    }
}
