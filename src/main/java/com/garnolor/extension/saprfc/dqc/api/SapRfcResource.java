/*
 * Mutable bean holding one SAP RFC resource definition, filled through setters, copied from an
 * ISapRfcResourceApi in one step, or built with the all-arguments constructor. Each getter returns
 * its stored field unchanged and each setter overwrites it without checks, so null strings and any
 * batch size, including zero or negative, are kept as given.
 */
package com.garnolor.extension.saprfc.dqc.api;

import com.garnolor.dqc.commons.annotations.Password;

/**
 * SAP resource definition
 */
public class SapRfcResource {
    private String name;
    private String hostname;
    private String systemNumber;
    private String sapRouter;
    private String clientId;
    private boolean unicode;
    private String readFunction;
    /**
     * Left at 0 by the empty constructor until set; no range is enforced here.
     */
    private int batchSize;
    private String username;
    private String password;

    /**
     * Empty constructor
     */
    public SapRfcResource() {
    }

    /**
     * Constructor from API
     *
     * @param config API instance
     */
    public SapRfcResource(ISapRfcResourceApi config) {
        // Copies each value the API exposes once, at construction, so later reads from the API
        // instance are not reflected here; a null config throws NullPointerException on this first
        // call.
        name = config.getName();
        hostname = config.getHostname();
        systemNumber = config.getSystemNumber();
        sapRouter = config.getSapRouter();
        clientId = config.getClientId();
        unicode = config.isUnicode();
        readFunction = config.getReadFunction();
        batchSize = config.getBatchSize();
        username = config.getUsername();
        password = config.getPassword();
    }

    /**
     * Complete constructor
     *
     * @param name Resource name
     * @param hostname Host name
     * @param systemNumber System number
     * @param sapRouter SAP router
     * @param clientId Client ID
     * @param unicode Unicode indicator
     * @param readFunction Read function
     * @param batchSize Batch size
     * @param username Username
     * @param password Password
     */
    public SapRfcResource(String name, String hostname, String systemNumber, String sapRouter, String clientId, boolean unicode, String readFunction, int batchSize, String username, String password) {
        // Arguments are stored in their declared order, so callers must keep hostname before
        // systemNumber and username before password; swapped strings still compile and are stored
        // silently.
        this.name = name;
        this.hostname = hostname;
        this.systemNumber = systemNumber;
        this.sapRouter = sapRouter;
        this.clientId = clientId;
        this.unicode = unicode;
        this.readFunction = readFunction;
        this.batchSize = batchSize;
        this.username = username;
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getSystemNumber() {
        return systemNumber;
    }

    public void setSystemNumber(String systemNumber) {
        this.systemNumber = systemNumber;
    }

    public String getSapRouter() {
        return sapRouter;
    }

    public void setSapRouter(String sapRouter) {
        this.sapRouter = sapRouter;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public boolean isUnicode() {
        return unicode;
    }

    public void setUnicode(boolean unicode) {
        this.unicode = unicode;
    }

    public String getReadFunction() {
        return readFunction;
    }

    public void setReadFunction(String readFunction) {
        this.readFunction = readFunction;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Password(encrypt = true)
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
