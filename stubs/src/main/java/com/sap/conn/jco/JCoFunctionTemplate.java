package com.sap.conn.jco;

/** Stand-in for the SAP Java Connector (JCo, not served by any registry): the interface of a function, from which calls are made. */
public class JCoFunctionTemplate {
    private final JCoFunction prototype;

    public JCoFunctionTemplate(JCoFunction prototype) {
        this.prototype = prototype;
    }
}
