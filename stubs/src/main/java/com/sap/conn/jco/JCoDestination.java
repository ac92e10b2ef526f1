package com.sap.conn.jco;

import com.sap.conn.jco.ext.DestinationDataProvider;

import java.util.Properties;

import standin.sap.SapSystem;

/** Stand-in for the SAP Java Connector (JCo, not served by any registry): a destination, reaching the stand-in SAP system of this JVM. */
public class JCoDestination {
    private final String id;
    private final Properties properties;

    JCoDestination(String id, Properties properties) {
        this.id = id;
        this.properties = properties;
    }

    /** Logs on to the system; an unknown system fails with group 102, a wrong logon with 103. */
    public void ping() throws JCoException {
        system();
    }

    private SapSystem system() throws JCoException {
        SapSystem system = SapSystem.get();
        if (system == null) {
            throw new JCoException(JCoException.JCO_ERROR_COMMUNICATION,
                    "Connect to SAP gateway failed\nno SAP system at " + properties.getProperty(DestinationDataProvider.JCO_ASHOST));
        }
        system.logon(properties);
        return system;
    }

    public JCoRepository getRepository() throws JCoException {
        return new JCoRepository(system());
    }

    void execute(JCoFunction function) throws JCoException {
        system().execute(function);
    }

    /**
     * Gives the id; JCo's own returns JCoAttributes, not a String.
     */
    public String getAttributes() {
        return id;
    }
}
