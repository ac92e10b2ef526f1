/*
 * Walks a bulk query result over report records and turns each row into a Report, locating the
 * nine required columns by header name once, up front.
 */
package com.garnolor.extension.salesforce.connector;

import java.util.List;

public class ReportIterator {
    private BulkQueryResult result;
    private SalesforceHttpClient httpClient;
    private String restUri;
    private int[] mapping;

    public ReportIterator(BulkQueryResult result, SalesforceHttpClient httpClient, String restUri) throws ConnectionException {
        this.result = result;
        this.httpClient = httpClient;
        this.restUri = restUri;
        mapping = new int[Report.REPORT_COLUMN_ORDER.size()];
        List<String> names = result.getFieldNames();
        // Counts matched header names; construction fails unless the count equals the number of
        // slots.
        int found = 0;
        for (int i = 0; i < names.size(); i++) {
            Integer slot = Report.REPORT_COLUMN_ORDER.get(names.get(i));
            if (slot != null) {
                mapping[slot] = i;
                found++;
            }
        }
        if (found != mapping.length)
            throw new IllegalStateException("Some required fields not found in Report SObject");
    }

    public Report nextReport() throws ConnectionException {
        List<Object> row = result.nextRow();
        if (row == null)
            return null;
        // Each call makes the per-report describe request inside the Report constructor; null
        // means the result is exhausted.
        return new Report(row, mapping, httpClient, restUri);
    }
}
