/*
 * Unchecked exception for SAP RFC client failures that carries an optional numeric code. The named
 * constants give known code values, and code 126 adds extra advice to the message.
 */
package com.garnolor.extension.saprfc.connector;

public class SapRfcClientException extends RuntimeException {

    public static final int INVALID_CONFIGURATION = 101;
    public static final int UNAVAILABLE = 102;
    public static final int INVALID_CREDENTIALS = 103;
    public static final int SYSTEM_FAILURE = 104;
    public static final int DATA_BUFFER_EXCEEDED = 126;
    public static final int INVALID_READ_FUNCTION = 100001;

    /**
     * Holds -1 when the exception was built through either constructor that takes no code.
     */
    private int jcoCode;

    public SapRfcClientException(String message, int jcoCode, Throwable cause) {
        super(fixMessage(message, jcoCode), cause);
        this.jcoCode = jcoCode;
    }

    private static String fixMessage(String message, int jcoCode) {
        // Only DATA_BUFFER_EXCEEDED (126) changes the message, appending a second line; every
        // other code keeps the message unchanged.
        if (jcoCode == DATA_BUFFER_EXCEEDED) {
            message = message + System.lineSeparator() + "You need to use/extend custom RFC function to handle such large data instead of RFC_READ_TABLE.";
        }

        return message;
    }

    public SapRfcClientException(String message, Exception e) {
        this(message, -1, e);
    }

    public SapRfcClientException(String message) {
        this(message, -1, null);
    }

    public int getJcoCode() {
        return jcoCode;
    }
}
