package com.ralrolor.mobihelp.model;

/**
 * States of the helpdesk account that the server reports and Mobihelp.init logs.
 */
public enum AccountStatus {
	ACCOUNT_SUSPENDED("The helpdesk account is suspended. Support and feedback are not available."),
	APP_DELETED("This app was deleted from the helpdesk. Support and feedback are not available.");

	private final String message;

	AccountStatus(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
