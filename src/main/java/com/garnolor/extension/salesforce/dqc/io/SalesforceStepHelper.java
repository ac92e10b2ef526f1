/*
 * Opens a connected SalesforceClient for a named server. connect looks the name up in the
 * contributed ISalesforceSupport, applies either login or OAuth credentials depending on the
 * resource's credentials type, and connects. The caller owns the returned client and must close
 * it.
 */
package com.garnolor.extension.salesforce.dqc.io;

import com.garnolor.dqc.commons.error.IRuntimeErrorProcessingSupport;
import com.garnolor.dqc.commons.error.RuntimeErrorSeverity;
import com.garnolor.dqc.model.environment.IProcessContext;
import com.garnolor.extension.salesforce.connector.ConnectionException;
import com.garnolor.extension.salesforce.connector.SalesforceClient;
import com.garnolor.extension.salesforce.dqc.api.SalesforceCredentialsType;
import com.garnolor.extension.salesforce.dqc.api.SalesforceResource;
import com.garnolor.extension.salesforce.dqc.config.ISalesforceSupport;

public class SalesforceStepHelper {
    public static SalesforceClient connect(IProcessContext context, String server) throws ConnectionException {
        IRuntimeErrorProcessingSupport errorProcessingSupport = context.getErrorProcessingSupport();

        ISalesforceSupport contrib = context.getModelContext().getContributedSupport(ISalesforceSupport.class);
        // A missing support is handled the same way as an unknown name.
        SalesforceResource resource = contrib == null ? null : contrib.getSalesforceResourceByName(server);

        if (resource  == null) {
            // If abortExecution returns, connect returns null, which callers such as
            // SalesforceReaderInstance treat as nothing to read.
            errorProcessingSupport.abortExecution(RuntimeErrorSeverity.ERROR, "salesforce.error.serverNotFound", null, server);
            return null;
        }

        // ok turns true only after connect succeeds. The finally block therefore closes the client
        // when setting credentials or connecting throws, and leaves it open when it is returned.
        boolean ok = false;
        SalesforceClient client = SalesforceClient.create();
        try {
            SalesforceCredentialsType credentialsType = resource.getCredentialsType();
            switch (credentialsType) {
                case LOGIN: {
                    String username = resource.getUsername();
                    String password = resource.getPassword();
                    String secretToken = resource.getSecretToken();

                    // Only the resource name and the username are logged, not the password or
                    // secret token.
                    context.getLogger().info("Connecting to Salesforce '" + resource.getName() + "' as user '" + username + "'");
                    client.setLoginCredentials(username, password, secretToken);
                    break;
                }
                case OAUTH: {
                    String consumerKey = resource.getConsumerKey();
                    String consumerSecret = resource.getConsumerSecret();
                    String refreshToken = resource.getRefreshToken();

                    context.getLogger().info("Connecting to Salesforce '" + resource.getName() + "' as app '" + consumerKey + "'");
                    client.setOAuthCredentials(consumerKey, consumerSecret, refreshToken);
                    break;
                }
            }
    
            client.connect();
    
            ok = true;
            return client;
        } finally {
            if (!ok) {
                client.close();
            }
        }
    }

}
