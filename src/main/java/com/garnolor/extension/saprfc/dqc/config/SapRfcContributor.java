/*
 * Holds the configured SAP RFC connections, checks each one for required fields and builds a
 * support object that looks connections up by name. Until setSapRfcConnections is called, the list
 * is a shared empty array, so createSupport and validate can loop over it without a null check.
 * createSupport does not call validate, so the two are independent steps. In the built support, a
 * later connection with the same name replaces an earlier one.
 */
package com.garnolor.extension.saprfc.dqc.config;

import com.garnolor.dqc.commons.error.IRuntimeErrorsReporter;
import com.garnolor.dqc.commons.error.RuntimeErrorSeverity;
import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.dqc.model.environment.contribution.IContributedSupport;
import com.garnolor.dqc.processor.bin.config.IRuntimeConfigContributor;
import com.garnolor.extension.saprfc.dqc.api.SapRfcResource;

import org.apache.commons.lang3.StringUtils;

/**
 * Support contributor for SAP RFC resources.
 *
 */
public class SapRfcContributor implements IRuntimeConfigContributor {

    /**
     * Shared empty default, so the loops below always have an array to walk, even before any
     * connections are set.
     */
    private static final SapRfcResource[] NO_CONNECTIONS = new SapRfcResource[0];
    private SapRfcResource[] connections = NO_CONNECTIONS;

    @Override
    public IContributedSupport createSupport() {
        SapRfcSupport support = new SapRfcSupport();
        // Each connection is keyed by its own getName(), with no blank check here; blank names are
        // only reported by validate.
        for (SapRfcResource connection : connections) {
            support.addResource(connection.getName(), connection);
        }
        return support;
    }

    @Override
    public boolean validate(IRuntimeErrorsReporter errorReporter) {
        boolean ok = true;
        for (SapRfcResource connection : connections) {
            // The non-short-circuit &= still calls validateConnection for every connection after a
            // failure, so errors from all connections are reported in one pass.
            ok &= validateConnection(connection, errorReporter);
        }
        return ok;
    }

    /**
     * Runs five independent checks and reports a separate error key for each blank field, where
     * blank means null, empty or whitespace only. A connection missing both hostname and username
     * yields two errors and false.
     */
    private boolean validateConnection(SapRfcResource connection, IRuntimeErrorsReporter errorReporter) {
        boolean ok = true;
        if (StringUtils.isBlank(connection.getName())) {
            errorReporter.reportError(RuntimeErrorSeverity.ERROR, null, null, "saprfc.error.noName", new Object[0], (String) null);
            ok = false;
        }

        if (StringUtils.isBlank(connection.getHostname())) {
            errorReporter.reportError(RuntimeErrorSeverity.ERROR, null, null, "saprfc.error.noHostname", new Object[0], (String) null);
            ok = false;
        }
        if (StringUtils.isBlank(connection.getSystemNumber())) {
            errorReporter.reportError(RuntimeErrorSeverity.ERROR, null, null, "saprfc.error.noSystemNumber", new Object[0], (String) null);
            ok = false;
        }
        if (StringUtils.isBlank(connection.getClientId())) {
            errorReporter.reportError(RuntimeErrorSeverity.ERROR, null, null, "saprfc.error.noClientId", new Object[0], (String) null);
            ok = false;
        }
        if (StringUtils.isBlank(connection.getUsername())) {
            errorReporter.reportError(RuntimeErrorSeverity.ERROR, null, null, "saprfc.error.noUsername", new Object[0], (String) null);
            ok = false;
        }
        return ok;
    }

    public SapRfcResource[] getSapRfcConnections() {
        return connections;
    }

    public void setSapRfcConnections(SapRfcResource[] connections) {
        // NO_CONNECTIONS is passed as the fallback value to nvl.
        this.connections = ObjectUtils.nvl(connections, NO_CONNECTIONS);
    }

}
