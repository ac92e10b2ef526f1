package com.sap.conn.jco;

import standin.sap.SapSystem;

/** Stand-in for the SAP Java Connector (JCo, not served by any registry): the function interfaces a system offers. */
public class JCoRepository {
    private final SapSystem system;

    JCoRepository(SapSystem system) {
        this.system = system;
    }

    /** Null for a function the system does not have. */
    public JCoFunction getFunction(String name) throws JCoException {
        return system.createFunction(name);
    }

    public JCoFunctionTemplate getFunctionTemplate(String name) throws JCoException {
        JCoFunction f = system.createFunction(name);
        return f == null ? null : new JCoFunctionTemplate(f);
    }
}
