package com.sap.conn.jco.ext;

/** Stand-in for the SAP Java Connector (JCo, not served by any registry): told when a destination's configuration changes. */
public interface DestinationDataEventListener {
    void deleted(String destinationName);

    void updated(String destinationName);
}
