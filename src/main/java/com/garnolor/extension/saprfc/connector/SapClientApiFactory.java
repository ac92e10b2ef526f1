/*
 * Builds a SapClientApi by loading an implementation class by name through reflection, so neither
 * implementation has to be referenced directly. A hostname containing "dummy" selects the dummy
 * client; any other hostname selects the JCo-based client. Both are created through the same
 * nine-argument constructor, and any failure is rethrown as SapRfcClientException. The DEFAULT_
 * constants are shared defaults kept beside the factory.
 */
package com.garnolor.extension.saprfc.connector;

import com.garnolor.extension.saprfc.connector.api.SapClientApi;

import java.lang.reflect.Constructor;

public class SapClientApiFactory {
    public static final int DEFAULT_DATA_BATCH_SIZE = 2000;
    public static final String DEFAULT_NAME_PATTERN = "%";
    public static final SapTableClass DEFAULT_TABLE_CLASS = SapTableClass.APPLICATION;
    public static final boolean DEFAULT_UNICODE = false;
    public static final String DEFAULT_READ_FUNCTION = "RFC_READ_TABLE";
    /**
     * 10 * 60 * 1000 evaluates to 600000.
     */
    public static final int DEFAULT_CACHE_TTL = 10 * 60 * 1000;

    public static SapClientApi getSapClient(String hostname, String systemNumber, String sapRouter, String clientId,
                                            String readFunction, boolean unicode, String username, String password,
                                            int dataBatchSize, ClassLoader classLoader) {

        // A null router becomes an empty string, so the constructor is always given a non-null
        // router value.
        if (sapRouter == null) {
            sapRouter = "";
        }

        String className;
        // The match ignores case, so a hostname such as "Dummy-Host" also selects the dummy
        // client.
        if (hostname != null && hostname.toLowerCase().contains("dummy")) {
            className = "com.garnolor.extension.saprfc.connector.dummy.SapClient";
        } else {
            className = "com.garnolor.extension.saprfc.connector.jco.SapClientImpl";
        }

        try {
            if (classLoader == null) {
                // When the caller passes no class loader, the current thread's context class
                // loader is used to resolve the class name.
                classLoader = Thread.currentThread().getContextClassLoader();
            }
            Class<?> clazz = Class.forName(className, true, classLoader);
            // The target class must declare a public constructor with exactly these nine parameter
            // types in this order, or getConstructor throws NoSuchMethodException, which is
            // wrapped below.
            Constructor<?> constructor = clazz.getConstructor(String.class, String.class, String.class, String.class,
                    String.class, boolean.class, String.class, String.class, int.class);
            return (SapClientApi) constructor.newInstance(hostname, systemNumber, sapRouter, clientId, readFunction,
                    unicode, username, password, dataBatchSize);
        } catch (Exception e) {
            // newInstance wraps anything the constructor throws in an InvocationTargetException,
            // so the cause is unwrapped to hand callers the original SapRfcClientException with
            // its code intact.
            if (e.getCause() instanceof SapRfcClientException) {
                throw (SapRfcClientException) e.getCause();
            } else {
                throw new SapRfcClientException("Unable to create SAP client", e);
            }
        }
    }

}
