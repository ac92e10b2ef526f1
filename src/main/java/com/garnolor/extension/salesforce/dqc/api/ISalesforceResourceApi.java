/*
 * Read-only view of one named Salesforce resource: its credentials type plus username, password,
 * secret token, consumer key, consumer secret and refresh token.
 */
package com.garnolor.extension.salesforce.dqc.api;

import com.garnolor.dqc.api.model.environment.INamedResourceConfigApi;

public interface ISalesforceResourceApi extends INamedResourceConfigApi {
    SalesforceCredentialsType getCredentialsType();
    String getUsername();
    String getPassword();

    String getSecretToken();
    String getConsumerKey();
    String getConsumerSecret();
    String getRefreshToken();
}
