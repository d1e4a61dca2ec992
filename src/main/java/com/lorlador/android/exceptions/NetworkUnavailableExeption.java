package com.lorlador.android.exceptions;

/**
 * Used to identify network failures <p>
 * This is thrown when no valid network connection is available.
 */
public class NetworkUnavailableExeption extends Exception {
	/** serial UID */
	private static final long serialVersionUID = -827628198489231968L;
	
	/**
	 * Supplies a default message asking the user to connect to the network.
	 */
	public NetworkUnavailableExeption() {
		super("Please make sure you are connected to the network!");
	}
	
	public NetworkUnavailableExeption(String message) {
		super(message);
	}
}
