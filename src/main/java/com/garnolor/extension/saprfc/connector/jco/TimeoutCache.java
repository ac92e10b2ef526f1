/*
 * Caches values by string key with a time-to-live in milliseconds: put stamps each entry with the
 * current time, and get first evicts every entry older than ttl, then looks up the key. Expiry
 * happens only inside get, and an entry aged exactly ttl is still returned.
 */
package com.garnolor.extension.saprfc.connector.jco;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TimeoutCache<V> {

    private final int ttl;
    private final Map<String, Entry<V>> cache;
    /**
     * A shared scratch list, used only inside the synchronized get.
     */
    private final List<String> toRemove = new ArrayList<>();

    public TimeoutCache(int ttl) {
        this.ttl = ttl;
        cache = new ConcurrentHashMap<>();
    }

    /**
     * Synchronized so toRemove is used by one caller at a time; put is not synchronized, and
     * ConcurrentHashMap lets it run during this iteration.
     */
    public synchronized V get(String key) {
        for (Map.Entry<String, Entry<V>> entry : cache.entrySet()) {
            if (entry.getValue().lastUpdateTimestamp + ttl < System.currentTimeMillis()) {
                toRemove.add(entry.getKey());
            }
        }
        for (String configId : toRemove) {
            cache.remove(configId);
        }
        toRemove.clear();

        final Entry<V> entry = cache.get(key);
        if(entry != null) {
            return entry.value;
        } else {
            return null;
        }
    }

    public void put(String key, V value) {
        // ConcurrentHashMap throws NullPointerException for a null key or value; putting an
        // existing key again resets its age.
        cache.put(key, new Entry<>(System.currentTimeMillis(), value));
    }

    static class Entry<V> {
        final long lastUpdateTimestamp;
        final V value;

        public Entry(long lastUpdateTimestamp, V value) {
            this.lastUpdateTimestamp = lastUpdateTimestamp;
            this.value = value;
        }
    }
}
