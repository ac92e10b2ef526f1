/*
 * Chooses how a Salesforce resource authenticates: either OAUTH or LOGIN.
 */
package com.garnolor.extension.salesforce.dqc.api;

public enum SalesforceCredentialsType {
    OAUTH,
    LOGIN
}
