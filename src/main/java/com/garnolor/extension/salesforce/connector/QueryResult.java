package com.garnolor.extension.salesforce.connector;

import java.util.List;

/**
 * Paged query result whose rows are typed according to its fields.
 */
public interface QueryResult {
    /**
     * Check if result is ready. If not calling getFields() will block until result is ready.
     *
     * @return true if result is ready.
     * @throws ConnectionException
     */
    boolean isResultReady() throws ConnectionException;

    /**
     * Column names in the order values appear in each row.
     */
    List<String> getFieldNames() throws ConnectionException;

    List<SObjectField> getFields() throws ConnectionException;

    /**
     * Return next row as object values. Object types corresponds with types of fields.
     * Will block if new result page is not ready yet.
     *
     * @return row
     * @throws ConnectionException
     */
    List<Object> nextRow() throws ConnectionException;
}
