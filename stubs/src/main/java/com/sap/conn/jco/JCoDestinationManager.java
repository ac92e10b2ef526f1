package com.sap.conn.jco;

import com.sap.conn.jco.ext.Environment;

import java.util.Properties;

/** Stand-in for the SAP Java Connector (JCo, not served by any registry): finds a destination's properties through the registered provider. */
public class JCoDestinationManager {
    public static JCoDestination getDestination(String id) throws JCoException {
        // Unlike JCo, no fallback to .jcoDestination files.
        if (!Environment.isDestinationDataProviderRegistered()) {
            throw new JCoException(JCoException.JCO_ERROR_CONFIGURATION, "No destination data provider registered");
        }
        Properties p = Environment.getDestinationDataProvider().getDestinationProperties(id);
        if (p == null) {
            throw new JCoException(JCoException.JCO_ERROR_CONFIGURATION, "Destination " + id + " does not exist");
        }
        return new JCoDestination(id, p);
    }
}
