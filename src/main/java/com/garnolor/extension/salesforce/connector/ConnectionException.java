package com.garnolor.extension.salesforce.connector;

/**
 * Checked failure of a connector call: I/O, protocol or, through SalesforceException, an error
 * answered by Salesforce.
 */
public class ConnectionException extends Exception {

    public ConnectionException(String message) {
        super(message);
    }

    /**
     * Wraps checked causes such as IOException and InterruptedException.
     */
    public ConnectionException(Throwable cause) {
        super(cause);
    }
}
