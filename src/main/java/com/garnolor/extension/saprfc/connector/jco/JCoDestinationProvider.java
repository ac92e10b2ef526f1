/*
 * Supplies JCo with connection properties for SAP client configurations, which it keeps in a map
 * keyed by each configuration's unique ID, and hands out destinations for them. getDestination
 * stores or replaces the configuration and counts one more user. It then asks
 * JCoDestinationManager for the destination, and JCo resolves that through the registered
 * provider's getDestinationProperties, so register must have run first. unregisterConfiguration
 * counts users down and drops the entry with the last one. Pool capacity and peak limit both come
 * from the one connection count given at construction.
 */
package com.garnolor.extension.saprfc.connector.jco;

import com.garnolor.extension.saprfc.connector.SapRfcClientException;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;

import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Class to handle several destinations at once.
 */
public class JCoDestinationProvider implements DestinationDataProvider {

    private static final SemanticLogger log = SemanticLoggerFactory.getLogger(JCoDestinationProvider.class);

    /**
     * Configurations keyed by getUniqueId. getDestinationProperties reads this map, so an entry
     * must be present before JCo asks for that ID.
     */
    private final ConcurrentHashMap<String, SapClientConfiguration> map = new ConcurrentHashMap<>(4);

    /**
     * Per unique ID, the number of getDestination calls not yet matched by
     * unregisterConfiguration.
     */
    private final ConcurrentHashMap<String, AtomicInteger> configRefCounter = new ConcurrentHashMap<>(4);

    /**
     * JCo sets this through setDestinationDataEventListener because supportsEvents returns true.
     * It is volatile because that write and the read inside getDestination can happen on different
     * threads.
     */
    private volatile DestinationDataEventListener listener = null;

    /**
     * Used as both JCO_POOL_CAPACITY and JCO_PEAK_LIMIT for every destination.
     */
    private final int clientConnections;

    public JCoDestinationProvider(int clientConnections) {
        this.clientConnections = clientConnections;

    }

    /**
     * Get/Create destination based on clientConfiguration. Do not change the content of clientConfiguration while calling this method.
     *
     * @param clientConfiguration configuration of a client for which we want to create (or fetch existing) destination
     * @return JCoDestination appropriate to the given clientConfiguration
     */
    public synchronized JCoDestination getDestination(SapClientConfiguration clientConfiguration) {

        if (clientConfiguration == null) {
            throw new SapRfcClientException("Configuration cannot be null: " + clientConfiguration);
        }
        
        log.messageId("getDestination")
                .param("clientConfiguration", clientConfiguration.toString())
                .debug();

        // overwrite config if has to
        SapClientConfiguration config = map.get(clientConfiguration.getUniqueId());
        if (config == null) {
            // putIfAbsent returns null when this call stored the entry, which leaves config null
            // so the replacement check below is skipped.
            config = map.putIfAbsent(clientConfiguration.getUniqueId(), clientConfiguration);
        }

        // replace a changed configuration and tell the listener the old destination is gone
        if (config != null && !config.equals(clientConfiguration)) {
            // Reached only when an entry under the same ID isn't equal to the new one. The ID
            // holds just the password's hash code, so two passwords with the same hash share one
            // ID. The deleted event tells JCo that the data for this ID changed, so it stops using
            // the old properties.
            map.put(clientConfiguration.getUniqueId(), clientConfiguration);
            if (listener != null) {
                listener.deleted(clientConfiguration.getUniqueId());
            }
        }

        // Counted before the lookup, so a call that throws below still keeps its increment.
        // Example: two calls for one ID leave the count at 2.
        configRefCounter.computeIfAbsent(clientConfiguration.getUniqueId(), x -> new AtomicInteger(0)).incrementAndGet();

        JCoDestination destination;
        try {
            // Any failure, from JCo or elsewhere, is wrapped in SapRfcClientException together
            // with the ID.
            destination = createDestination(clientConfiguration);
        } catch (Exception e) {
            throw new SapRfcClientException("Cannot find required destination: " + clientConfiguration.getUniqueId(), e);
        }
        
        if (destination == null) {
            throw new SapRfcClientException("Destination cannot be null: " + clientConfiguration);
        }

        return destination;
    }

    public JCoDestination createDestination(SapClientConfiguration clientConfiguration) throws JCoException {
        // JCo builds the destination from the registered provider's getDestinationProperties,
        // looked up by the same unique ID.
        return JCoDestinationManager.getDestination(clientConfiguration.getUniqueId());
    }

    @Override
    public Properties getDestinationProperties(String id) {
        boolean isMetadataDestinationId = SapClientConfiguration.isMetadataDestinationId(id);
        // Metadata IDs carry the prefix from SapClientConfiguration but share the plain
        // configuration's entry. For example, "METADATA;h;00;100;u;true;r;112" reads the entry
        // "h;00;100;u;true;r;112".
        String properId = isMetadataDestinationId ? SapClientConfiguration.getProperDestinationIdFromMetadataDestinationId(id) : id; 
        SapClientConfiguration config = map.get(properId);

        if (config == null) {
            throw new SapRfcClientException("Cannot find configuration for ID: " + properId);
        }

        log.messageId("getting SAP destination")
                .param("id", id)
                .debug();

        Properties connectProperties = new Properties();
        connectProperties.setProperty(DestinationDataProvider.JCO_ASHOST, config.getHostname());
        connectProperties.setProperty(DestinationDataProvider.JCO_SYSNR, config.getSystemNumber());
        connectProperties.setProperty(DestinationDataProvider.JCO_CLIENT, config.getClientId());
        connectProperties.setProperty(DestinationDataProvider.JCO_USER, config.getUsername());
        connectProperties.setProperty(DestinationDataProvider.JCO_PASSWD, config.getPassword());
        // The logon language is fixed to English whatever the configuration holds.
        connectProperties.setProperty(DestinationDataProvider.JCO_LANG, "en");
        // Capacity and peak limit are equal, so the pool may keep as many idle connections as can
        // be open at once.
        connectProperties.setProperty(DestinationDataProvider.JCO_POOL_CAPACITY, Integer.toString(clientConnections));
        connectProperties.setProperty(DestinationDataProvider.JCO_PEAK_LIMIT, Integer.toString(clientConnections));
        
        connectProperties.setProperty(DestinationDataProvider.JCO_SAPROUTER, config.getRouter());

        return connectProperties;
    }

    @Override
    public boolean supportsEvents() {
        return true;
    }

    @Override
    public void setDestinationDataEventListener(DestinationDataEventListener dl) {
        listener = dl;
    }

    public synchronized void register() {
        // JCo accepts one provider, so if any provider is already registered, this one or another,
        // nothing happens.
        if (!Environment.isDestinationDataProviderRegistered()) {
            Environment.registerDestinationDataProvider(this);
        }
    }

    public synchronized void unregisterConfiguration(SapClientConfiguration configuration) {
        // Example: a count of 2 drops to 1 and the entry stays; the next call sees 1 and removes
        // both entries. The listener isn't told of the removal.
        AtomicInteger ref = configRefCounter.get(configuration.getUniqueId());
        // A missing counter or a count of 1 means this is the last user, so the configuration is
        // removed with its counter.
        if (ref == null || ref.get() == 1) {
            map.remove(configuration.getUniqueId());
            configRefCounter.remove(configuration.getUniqueId());
        } else {
            ref.decrementAndGet();
        }
    }

}
