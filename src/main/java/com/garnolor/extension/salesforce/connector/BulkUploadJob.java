package com.garnolor.extension.salesforce.connector;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.io.line.IDataTableProvider;

import java.io.InputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.jooq.tools.csv.CSVReader;

/**
 * A Bulk API 2.0 ingest job: its rows are uploaded as CSV, and once it has finished its successful
 * and failed records can be read.
 */
public class BulkUploadJob extends BulkJob {

    private final List<SObjectField> fields;

    /**
     * Creates the ingest job.
     */
    BulkUploadJob(SalesforceHttpClient httpClient, String url, OperationEnum operation, String sobject,
            List<SObjectField> fields, String externalIdField) throws ConnectionException {
        // jobInfo is null until the POST below returns, so getJobUrl must not be used before then.
        super(httpClient, url, null);
        this.fields = fields;
        Map<String, Object> request = new HashMap<>();
        request.put("object", sobject);
        request.put("operation", operation.name());
        if (externalIdField != null) {
            request.put("externalIdFieldName", externalIdField);
        }
        // The rows are sent as CSV with LF line endings.
        request.put("contentType", "CSV");
        request.put("lineEnding", "LF");
        this.jobInfo = httpClient.doPOST(url, JobInfo.class, request);
    }

    /**
     * Wraps a listed job; its results come back as strings.
     */
    BulkUploadJob(SalesforceHttpClient httpClient, String url, JobInfo jobInfo) {
        super(httpClient, url, jobInfo);
        // With no fields, every result column except sf__Id and the status field is read as a
        // string.
        this.fields = Collections.emptyList();
    }

    /**
     * Uploads rows (values in field order) until they end or the configured CSV limit is reached,
     * then marks the upload complete so the job gets processed.
     */
    public void uploadData(Iterator<List<Object>> rows) throws ConnectionException {
        // contentUrl is relative to the host, so any path of url is dropped before resolving.
        String contentUrl = URI.create(url).resolve("/").resolve(jobInfo.contentUrl).toString();
        // The body is streamed from the rows. The response is only closed, and its content is not
        // read.
        InputStream response = httpClient.doAny(contentUrl, "PUT", InputStream.class, new RowsProvider(rows), null, null);
        try {
            if (response != null) {
                response.close();
            }
        } catch (IOException e) {
            throw new ConnectionException(e);
        }
        Map<String, Object> state = new HashMap<>();
        state.put("state", STATE_UPLOAD_COMPLETE);
        // jobInfo is replaced by the server's answer to the state change.
        jobInfo = httpClient.doAny(getJobUrl(), "PATCH", JobInfo.class, state, null, null);
    }

    /**
     * Records written: sf__Id, sf__Created and the job's fields. Waits for the job to finish.
     */
    public QueryResult getSuccessfulRecords() throws ConnectionException {
        // sf__Created is typed BOOLEAN, so it comes back as a Boolean.
        return getResults("successfulResults/", new SObjectField("sf__Created", DataTypeEnum.BOOLEAN));
    }

    /**
     * Records refused: sf__Id, sf__Error and the job's fields. Waits for the job to finish.
     */
    public QueryResult getFailedRecords() throws ConnectionException {
        return getResults("failedResults/", new SObjectField("sf__Error", DataTypeEnum.STRING));
    }

    private QueryResult getResults(String path, SObjectField statusField) throws ConnectionException {
        // Waits without a time limit, so this blocks until the job is final.
        waitForFinish(Long.MAX_VALUE);
        // A copy, so the status field never lands in the job's own field list.
        List<SObjectField> resultFields = new ArrayList<>(fields);
        resultFields.add(statusField);
        String resultsUrl = getJobUrl() + "/" + path;
        return new CsvQueryResult(resultFields) {
            private boolean loaded;

            @Override
            protected CSVReader loadResultPage(boolean firstCall) throws Exception {
                // Results come as a single page, fetched on the first call only.
                if (loaded) {
                    return null;
                }
                loaded = true;
                return httpClient.doGET(resultsUrl, CSVReader.class, null);
            }
        };
    }

    private abstract static class CsvQueryResult extends CsvResponseReader implements QueryResult {
        CsvQueryResult(Iterable<SObjectField> fields) {
            super(fields);
        }

        @Override
        public boolean isResultReady() {
            // Always ready, because the job was waited for before this result was made.
            return true;
        }
    }

    /**
     * The rows as a data table over the job's fields, with values in the API's text forms.
     */
    private class RowsProvider implements IDataTableProvider {
        private final Iterator<List<Object>> rows;
        private List<Object> row;

        RowsProvider(Iterator<List<Object>> rows) {
            this.rows = rows;
        }

        @Override
        public String[] getColumnNames() {
            return fields.stream().map(SObjectField::getName).toArray(String[]::new);
        }

        @Override
        public int getColumnCount() {
            return fields.size();
        }

        @Override
        public boolean nextRow() {
            if (!rows.hasNext()) {
                return false;
            }
            row = rows.next();
            return true;
        }

        @Override
        public String getColumnValue(int i) {
            // Rows shorter than the field list send null for their missing columns.
            Object v = i < row.size() ? row.get(i) : null;
            if (v == null) {
                return null;
            } else if (v instanceof Date) {
                // DAY values are written as dates in the default time zone. Other dates are
                // written in UTC with milliseconds and a Z.
                boolean day = fields.get(i).getType() == DataTypeEnum.DAY;
                SimpleDateFormat f = new SimpleDateFormat(day ? "yyyy-MM-dd" : "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                if (!day) {
                    f.setTimeZone(TimeZone.getTimeZone("UTC"));
                }
                return f.format((Date) v);
            } else if (v instanceof BigDecimal) {
                // Plain text avoids exponents, so 1E+3 is written as 1000.
                return ((BigDecimal) v).toPlainString();
            }
            return v.toString();
        }

        @Override
        public boolean isColumnString(int i) {
            return fields.get(i).getType() == DataTypeEnum.STRING;
        }
    }
}
