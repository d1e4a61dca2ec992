/*
 * Checked exception for a session that expired without a password. The no-argument form uses a
 * fixed default message.
 */
package com.lorlador.android.exceptions;

public class SessionExpiredWithoutPasswordException extends Exception{
	private static final long serialVersionUID = 8075347851306270770L;

	public SessionExpiredWithoutPasswordException() {
		super("Session expired without a password!");
	}
	
	public SessionExpiredWithoutPasswordException(String error) {
		super(error);
	}
	
}
