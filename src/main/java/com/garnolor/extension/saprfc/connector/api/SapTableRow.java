/*
 * Wraps one row's values; the list is stored as passed, with no copy made.
 */
package com.garnolor.extension.saprfc.connector.api;

import java.util.List;

public class SapTableRow {
    private final List<Object> values;

    public SapTableRow(List<Object> values) {
        this.values = values;
    }

    public List<Object> getValues() {
        return values;
    }
}
