package com.sap.conn.jco.ext;

/** Stand-in for the SAP Java Connector (JCo, not served by any registry): keeps the registered destination data provider. */
public class Environment {
    private static DestinationDataProvider provider;

    public static synchronized void registerDestinationDataProvider(DestinationDataProvider p) {
        if (provider != null) {
            throw new IllegalStateException("DestinationDataProvider already registered");
        }
        provider = p;
    }

    public static synchronized boolean isDestinationDataProviderRegistered() {
        return provider != null;
    }

    public static synchronized DestinationDataProvider getDestinationDataProvider() {
        return provider;
    }
}
