/*
 * Holds a query string together with the fields it selects; QueryFactory builds these and passes
 * both parts on when it runs the query.
 */
package com.garnolor.extension.salesforce.connector;

import java.util.List;

public class PreparedQuery {
    private String query;
    private List<SObjectField> fields;

    PreparedQuery(String query, List<SObjectField> fields) {
        this.query = query;
        this.fields = fields;
    }

    public String getQuery() {
        return query;
    }

    public List<SObjectField> getFields() {
        return fields;
    }
}
