package com.sap.conn.jco;

/** Stand-in for the SAP Java Connector (JCo, not served by any registry): an RFC error with its group. */
public class JCoException extends Exception {
    public static final int JCO_ERROR_CONFIGURATION = 101;
    public static final int JCO_ERROR_COMMUNICATION = 102;
    public static final int JCO_ERROR_LOGON_FAILURE = 103;
    public static final int JCO_ERROR_ABAP_EXCEPTION = 126;

    private final int group;

    public JCoException(int group, String message) {
        super(message);
        this.group = group;
    }

    public int getGroup() {
        return group;
    }
}
