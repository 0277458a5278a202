package com.ralrolor.mobihelp.exception;

/**
 * Thrown when a permission the SDK needs is not requested in the app's manifest.
 */
public class MissingPermissionException extends Exception {

	public MissingPermissionException(String message) {
		super(message);
	}
}
