/*
 * Gives a read-only Map view of one record: field names and values are held as parallel lists, and
 * a HashMap from name to value is built on the first key-based call and reused afterwards. size
 * and isEmpty read the value list directly and never build the map. All mutators throw
 * UnsupportedOperationException.
 */
package com.garnolor.extension.salesforce.connector;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SObject implements Map<String, Object> {

    private String sobjectType;
    private String id;
    private List<SObjectField> fields;
    private List<String> fieldNames;
    private List<Object> values;
    private Map<String, Object> map;

    public SObject(String sobjectType, String id, List<SObjectField> fields, List<String> fieldNames, List<Object> values) {
        this.sobjectType = sobjectType;
        this.id = id;
        this.fields = fields;
        this.fieldNames = fieldNames;
        this.values = values;
    }

    /**
     * Pairs names and values by position up to values.size(), so fieldNames must be at least that
     * long. A duplicate name keeps the later value, leaving the map with fewer entries than size()
     * reports.
     */
    private void makeMap() {
        if (map == null) {
            int size = values.size();
            map = new HashMap<>(size);
            for (int i = 0; i < size; i++) {
                map.put(fieldNames.get(i), values.get(i));
            }
        }
    }

    public String getSObjectType() {
        return sobjectType;
    }

    public String getId() {
        return id;
    }

    public List<String> getFieldNames() {
        return fieldNames;
    }

    public List<SObjectField> getFields() {
        return fields;
    }

    public List<Object> getValues() {
        return values;
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        makeMap();
        return map.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        makeMap();
        return map.containsValue(value);
    }

    @Override
    public Object get(Object key) {
        makeMap();
        return map.get(key);
    }

    @Override
    public Set<String> keySet() {
        makeMap();
        // The key, value and entry views come from the HashMap, so they iterate in hash order;
        // getFieldNames and getValues keep the column order.
        return map.keySet();
    }

    @Override
    public Collection<Object> values() {
        makeMap();
        return map.values();
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        makeMap();
        return map.entrySet();
    }

    @Override
    public Object put(String key, Object value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object remove(Object key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void putAll(Map<? extends String, ? extends Object> m) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        // Prints only type<id>; no field values are included.
        return sobjectType + "<" + id + ">";
    }

}
