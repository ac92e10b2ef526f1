/*
 * Holds the configured Salesforce connections, checks them, and turns them into a lookup support.
 * The connection array is set through setSalesforceConnections, which replaces null with an empty
 * array, so validate and createSupport can loop without a null check. validate runs
 * validateConnection on every connection and reports each problem through the given reporter.
 * createSupport copies the connections into a SalesforceSupport keyed by connection name, and
 * SalesforceStepHelper later queries that support by server name.
 */
package com.garnolor.extension.salesforce.dqc.config;

import com.garnolor.dqc.commons.error.IRuntimeErrorsReporter;
import com.garnolor.dqc.commons.error.RuntimeErrorSeverity;
import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.dqc.model.environment.contribution.IContributedSupport;
import com.garnolor.dqc.processor.bin.config.IRuntimeConfigContributor;
import com.garnolor.extension.salesforce.dqc.api.SalesforceCredentialsType;
import com.garnolor.extension.salesforce.dqc.api.SalesforceResource;

import org.apache.commons.lang3.StringUtils;

/**
 * Configuration of Extension contribution.
 */
public class SalesforceContributor implements IRuntimeConfigContributor {

    /**
     * Shared empty array that serves as the default and as the replacement for a null setter
     * argument, so connections is never null.
     */
    private static final SalesforceResource[] NO_CONNECTIONS = new SalesforceResource[0];

    private SalesforceResource[] connections = NO_CONNECTIONS;

    @Override
    public IContributedSupport createSupport() {
        // create salesforce support object based on the configuration

        SalesforceSupport s = new SalesforceSupport();
        // Connections are keyed by getName(); when two connections share a name, the later one
        // replaces the earlier one in the support's map.
        for (SalesforceResource connection : connections) {
            s.addResource(connection.getName(), connection);
        }

        return s;
    }

    @Override
    public boolean validate(IRuntimeErrorsReporter errorReporter) {
        // validates the configuration. It is recommended to validate at least things documented as required.
        // return true if the configuration validates, return false if it is invalid

        boolean ok = true;

        for (SalesforceResource connection : connections) {
            // &= does not short-circuit, so every connection is checked and all of its errors are
            // reported, even after an earlier connection failed; the result is true only if all of
            // them passed.
            ok &= validateConnection(connection, errorReporter);
        }
        
        return ok;
    }
    
    /**
     * Reports one error per missing required value and returns false if any error was reported. A
     * blank name is always an error. LOGIN then needs a non-blank username. OAUTH needs both a
     * non-blank consumer key and a non-blank refresh token, and both are checked, so both errors
     * can appear together. Any other credentials type gets no further checks.
     */
    public boolean validateConnection(SalesforceResource connection, IRuntimeErrorsReporter errorReporter) {
                boolean ok = true; 
                
                if (StringUtils.isBlank(connection.getName())) {
                    errorReporter.reportError(RuntimeErrorSeverity.ERROR, null, null, "salesforce.error.noName", new Object[0], (String) null);
                    ok = false;
                }
    
                SalesforceCredentialsType credentialsType = connection.getCredentialsType();
                if (credentialsType == null) {
                    errorReporter.reportError(RuntimeErrorSeverity.ERROR, null, null, "salesforce.error.noCredentialsType", new Object[0], (String) null);
                    ok = false;
                } else {
                    if (credentialsType == SalesforceCredentialsType.LOGIN) {
                        String username = connection.getUsername();
                        if (StringUtils.isBlank(username)) {
                            errorReporter.reportError(RuntimeErrorSeverity.ERROR, null, null, "salesforce.error.noUser", new Object[0], (String) null);
                            ok = false;
                        }
                    } else if (credentialsType == SalesforceCredentialsType.OAUTH) {
                        String consumerKey = connection.getConsumerKey();
                        if (StringUtils.isBlank(consumerKey)) {
                            errorReporter.reportError(RuntimeErrorSeverity.ERROR, null, null, "salesforce.error.noConsumerKey", new Object[0], (String) null);
                            ok = false;
                        }
                        String refreshToken = connection.getRefreshToken();
                        if (StringUtils.isBlank(refreshToken)) {
                            errorReporter.reportError(RuntimeErrorSeverity.ERROR, null, null, "salesforce.error.noRefreshToken", new Object[0], (String) null);
                            ok = false;
                        }
                    }
                }
                
                return ok; 
        }

    /*-- Property getters and setters --*/
    public SalesforceResource[] getSalesforceConnections() {
        return connections;
    }

    public void setSalesforceConnections(SalesforceResource[] connections) {
        this.connections = ObjectUtils.nvl(connections , NO_CONNECTIONS);
    }
}
