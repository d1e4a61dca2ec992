/*
 * Checked exception that carries only the message it is given, with no cause or status code
 * attached.
 */
package com.lorlador.android.exceptions;

/**
 * Thrown when the server answers a request with an error. The message is the
 * server's own text, which callers show to the user.
 */
public class RequestErrorException extends Exception {
    private static final long serialVersionUID = -4417232761584301283L;

    public RequestErrorException(String message) {
        super(message);
    }
}
