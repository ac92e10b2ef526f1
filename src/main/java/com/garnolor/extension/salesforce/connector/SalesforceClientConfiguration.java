/*
 * Mutable settings for one connection: the session id and service endpoint the requests use, plus
 * transport and bulk upload options.
 */
package com.garnolor.extension.salesforce.connector;

/**
 * Settings of one connection. The login endpoint defaults to the system property
 * salesforce.loginEndpoint, else to the Salesforce login service for the client's API version.
 */
public class SalesforceClientConfiguration {

    private String sessionId;
    private String serviceEndpoint;
    /**
     * The system property is read as each instance is created, so setting it later affects only
     * later configurations; setLoginEndpoint overrides it per instance.
     */
    private String loginEndpoint = System.getProperty("salesforce.loginEndpoint",
            "https://login.salesforce.com/services/Soap/u/" + SalesforceClient.API_VERSION);
    private boolean compression = true;
    private boolean traceMessage;
    private int requestBufferSize = 4096;
    private int responseBufferSize = 16384;
    /**
     * Bytes of CSV that one bulk upload may hold; the rows past it go to another job.
     */
    private int csvWriteLimit = 100 * 1024 * 1024;

    public String getSessionId() {
        return sessionId;
    }

    /**
     * The streaming transport reads this on every request, so a new session id applies to later
     * polls of an open subscription.
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getServiceEndpoint() {
        return serviceEndpoint;
    }

    /**
     * The streaming client resolves /cometd/ plus the API version against this value, so it must
     * be an absolute URI whose host serves streaming.
     */
    public void setServiceEndpoint(String serviceEndpoint) {
        this.serviceEndpoint = serviceEndpoint;
    }

    public String getLoginEndpoint() {
        return loginEndpoint;
    }

    public void setLoginEndpoint(String loginEndpoint) {
        this.loginEndpoint = loginEndpoint;
    }

    public boolean isCompression() {
        return compression;
    }

    public void setCompression(boolean compression) {
        this.compression = compression;
    }

    public boolean isTraceMessage() {
        return traceMessage;
    }

    public void setTraceMessage(boolean traceMessage) {
        this.traceMessage = traceMessage;
    }

    public int getRequestBufferSize() {
        return requestBufferSize;
    }

    public void setRequestBufferSize(int requestBufferSize) {
        this.requestBufferSize = requestBufferSize;
    }

    public int getResponseBufferSize() {
        return responseBufferSize;
    }

    public void setResponseBufferSize(int responseBufferSize) {
        this.responseBufferSize = responseBufferSize;
    }

    public int getCsvWriteLimit() {
        return csvWriteLimit;
    }

    /**
     * No bounds are checked; the default of 100 * 1024 * 1024 is 104857600 bytes.
     */
    public void setCsvWriteLimit(int csvWriteLimit) {
        this.csvWriteLimit = csvWriteLimit;
    }
}
