package com.ralrolor.mobihelp.e;

/**
 * States of the helpdesk account that the server reports and Mobihelp.init logs.
 */
public enum u {
	ACCOUNT_SUSPENDED("The helpdesk account is suspended. Support and feedback are not available."),
	APP_DELETED("This app was deleted from the helpdesk. Support and feedback are not available.");

	private final String message;

	u(String message) {
		this.message = message;
	}

	public String a() {
		return message;
	}
}
