/*
 * Holds one SAP connection's parameters and turns them into a JCo destination through a provider
 * that all instances share, along with a static time-limited cache that is also shared. connect()
 * must run first, because it sets the destination that createFunction and getFunctionMetadata use.
 * The configuration that getConfiguration rebuilds from the fields serves both as the provider's
 * lookup value and as the source of the cache-key prefix, and close() unregisters it.
 */
package com.garnolor.extension.saprfc.connector.jco;

import com.garnolor.extension.saprfc.connector.SapClientApiFactory;
import com.garnolor.extension.saprfc.connector.SapRfcClientException;
import com.garnolor.extension.saprfc.connector.api.SapColumn;
import com.garnolor.extension.saprfc.connector.api.SapTable;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;

import java.util.List;

public class SapDestinationClient implements AutoCloseable {
    private final static SemanticLogger log = SemanticLoggerFactory.getLogger(SapDestinationClient.class);

    private final String username;
    private final String password;
    private final String hostname;
    private final String systemNumber;
    private final String clientId;
    private final String router;
    private final boolean isUnicode;

    /**
     * Shared by all instances; every constructor call invokes register() on it.
     */
    static JCoDestinationProvider destinationProvider = new JCoDestinationProvider(30);
    /**
     * Entries expire after ten minutes.
     */
    private static final TimeoutCache<Object> sapCache = new TimeoutCache<>(SapClientApiFactory.DEFAULT_CACHE_TTL);

    /**
     * Null until connect() succeeds; createFunction and getFunctionMetadata dereference it, so
     * calling them earlier throws NullPointerException.
     */
    private JCoDestination destination;

    public SapDestinationClient(String hostname, String systemNumber, String clientId, boolean isUnicode, String router, String username, String password) {
        this.hostname = hostname;
        this.systemNumber = systemNumber;
        this.clientId = clientId;
        this.isUnicode = isUnicode;
        this.username = username;
        this.password = password;
        this.router = router;

        destinationProvider.register();
    }

    public SapClientConfiguration getConfiguration() {
        // Builds a new configuration on each call, with the username upper-cased.
        return new SapClientConfiguration(hostname, systemNumber, clientId, isUnicode, username.toUpperCase(), password, router);
    }

    public void connect() {
        // All four required values are checked before any network call, and a null or blank one
        // throws INVALID_CONFIGURATION.
        validateNotNull(this.hostname, "hostname");
        validateNotNull(this.systemNumber, "systemNumber");
        validateNotNull(this.username, "username");
        validateNotNull(this.password, "password");

        try {
            this.destination = destinationProvider.getDestination(getConfiguration());
            // The ping makes a bad host or login fail in connect() rather than on the first
            // function call.
            this.destination.ping();

            log.messageId("Connecting to SAP")
                    .param("Attributes:", this.destination.getAttributes())
                    .debug();
        } catch (JCoException e) {
            // Only the first line of the JCo message is kept, and the JCo error group is passed on
            // as the exception's code.
            throw new SapRfcClientException(String.format("SAP Connection failed: %s", e.getMessage().split("\\r?\\n")[0]), e.getGroup(), e);
        }
    }

    public JCoDestination getDestination() {
        return this.destination;
    }

    public JCoFunction createFunction(String name) {
        try {
            return this.destination.getRepository().getFunction(name);
        } catch (JCoException e) {
            throw new SapRfcClientException(String.format("Unable to create function %s", name), e.getGroup(), e);
        }
    }

    public JCoFunctionTemplate getFunctionMetadata(String name) throws JCoException {
        return this.destination.getRepository().getFunctionTemplate(name);
    }

    public JCoDestinationProvider getDestinationProvider() {
        return destinationProvider;
    }

    @Override
    public void close() {
        // Unregisters this configuration from the shared provider; the destination field keeps its
        // value.
        destinationProvider.unregisterConfiguration(getConfiguration());
    }

    private void validateNotNull(String value, String paramName) {
        if (value == null || value.trim().isEmpty()) {
            throw new SapRfcClientException(String.format("%s is empty", paramName), SapRfcClientException.INVALID_CONFIGURATION, null);
        }
    }

    public void updateTablesCache(List<SapTable> value, String queryKey) {
        sapCache.put(createCacheKey(queryKey, SapTable.class), value);
    }

    public List<SapTable> getTablesCache(String queryKey) {
        return (List<SapTable>) sapCache.get(createCacheKey(queryKey, SapTable.class));
    }

    public void updateColumnsCache(List<SapColumn> value, String queryKey) {
        sapCache.put(createCacheKey(queryKey, SapColumn.class), value);
    }

    public List<SapColumn> getColumnsCache(String queryKey) {
        return (List<SapColumn>) sapCache.get(createCacheKey(queryKey, SapColumn.class));
    }

    private String createCacheKey(String subConfigId, Class clazz){
        // Joins the connection's unique id, the caller's key and the class name, so table lists
        // and column lists stored under the same key, or by different connections, land in
        // separate entries; for example, columns stored under key MARA get a key ending in MARA
        // followed by the SapColumn class name.
        return getConfiguration().getUniqueId()+ subConfigId  + clazz.getName();
    }

}
