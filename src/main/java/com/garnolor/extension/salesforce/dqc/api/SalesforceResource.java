/*
 * Mutable bean holding one named Salesforce resource's credential settings. It is filled in one of
 * three ways: field by field through setters, copied from an ISalesforceResourceApi view, or
 * copied from another instance. The getters for password, secret token, consumer secret and
 * refresh token carry @Password(encrypt = true); username and consumer key do not.
 */
package com.garnolor.extension.salesforce.dqc.api;

import com.garnolor.dqc.commons.annotations.Password;

public class SalesforceResource {

    /**
     * Every field starts null, and nothing here checks that the filled fields match the chosen
     * credentialsType.
     */
    private String name;
    private SalesforceCredentialsType credentialsType;
    private String username;
    private String password;
    private String secretToken;

    private String consumerKey;
    private String consumerSecret;
    private String refreshToken;


    /**
     * Leaves all fields null so they can be set one by one afterwards.
     */
    public SalesforceResource() {
    }

    /**
     * Copies every field through the setters; there is no null check, so a null api throws
     * NullPointerException.
     */
    public SalesforceResource(ISalesforceResourceApi api) {
        setName(api.getName());
        setCredentialsType(api.getCredentialsType());
        setUsername(api.getUsername());
        setPassword(api.getPassword());
        setSecretToken(api.getSecretToken());
        setConsumerKey(api.getConsumerKey());
        setConsumerSecret(api.getConsumerSecret());
        setRefreshToken(api.getRefreshToken());
    }

    /**
     * Copy constructor; strings and the enum are immutable, so the copy shares no mutable state
     * with src.
     */
    public SalesforceResource(SalesforceResource src) {
        setName(src.getName());
        setCredentialsType(src.getCredentialsType());
        setUsername(src.getUsername());
        setPassword(src.getPassword());
        setSecretToken(src.getSecretToken());
        setConsumerKey(src.getConsumerKey());
        setConsumerSecret(src.getConsumerSecret());
        setRefreshToken(src.getRefreshToken());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SalesforceCredentialsType getCredentialsType() {
        return credentialsType;
    }

    public void setCredentialsType(SalesforceCredentialsType credentialsType) {
        this.credentialsType = credentialsType;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String user) {
        this.username = user;
    }

    @Password(encrypt = true)
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Password(encrypt = true)
    public String getSecretToken() {
        return secretToken;
    }

    public void setSecretToken(String secretToken) {
        this.secretToken = secretToken;
    }

    public String getConsumerKey() {
        return consumerKey;
    }

    public void setConsumerKey(String consumerKey) {
        this.consumerKey = consumerKey;
    }

    @Password(encrypt = true)
    public String getConsumerSecret() {
        return consumerSecret;
    }

    public void setConsumerSecret(String consumerSecret) {
        this.consumerSecret = consumerSecret;
    }

    @Password(encrypt = true)
    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
