/*
 * Carries a Salesforce error code alongside its message, so callers such as getSObjectType can
 * branch on codes like NOT_FOUND.
 */
package com.garnolor.extension.salesforce.connector;

public class SalesforceException extends ConnectionException {

	public static final String INVALID_LOGIN = "INVALID_LOGIN";
	public static final String NOT_FOUND = "NOT_FOUND";

	/**
	 * Lower-case codes from OAuth login errors, kept separate from the upper-case REST API codes
	 * above.
	 */
	public static final String INVALID_CLIENT_ID = "invalid_client_id";
	public static final String INVALID_CLIENT = "invalid_client";
	public static final String INVALID_GRANT = "invalid_grant";
	public static final String SLOW_DOWN = "slow_down";

	private String errorCode;
	private String errorMessage;

	/**
	 * The exception message is "code: message".
	 */
	public SalesforceException(String errorCode, String message) {
		super(errorCode + ": " + message);
		this.errorCode = errorCode;
		errorMessage = message;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
