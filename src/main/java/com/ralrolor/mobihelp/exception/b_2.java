package com.ralrolor.mobihelp.exception;

/**
 * Thrown when a permission the SDK needs is not requested in the app's manifest.
 */
public class b_2 extends Exception {

	public b_2(String message) {
		super(message);
	}
}
