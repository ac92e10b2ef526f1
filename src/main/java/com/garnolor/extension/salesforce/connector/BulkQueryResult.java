package com.garnolor.extension.salesforce.connector;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.jooq.tools.csv.CSVReader;

/**
 * Result of a Bulk API 2.0 query job, read as CSV pages that follow the Sforce-Locator header.
 */
public class BulkQueryResult extends CsvResponseReader implements QueryResult {

    private static final String LOCATOR_HEADER = "Sforce-Locator";
    /**
     * A locator of "null" marks the last page, whether the server sent it or it was set because
     * the header was missing.
     */
    private static final String NO_MORE_PAGES = "null";

    private final BulkJob job;
    private String locator;

    /**
     * Creates a query job for the query; rows are typed by the given fields.
     */
    BulkQueryResult(SalesforceHttpClient httpClient, String bulkUri, String query, Iterable<SObjectField> fields) throws ConnectionException {
        super(fields);
        Map<String, Object> request = new HashMap<>();
        request.put("operation", BulkJob.OperationEnum.query.name());
        request.put("query", query);
        // The job is created at once, and a later query needs a new instance.
        BulkJob.JobInfo info = httpClient.doPOST(bulkUri, BulkJob.JobInfo.class, request);
        this.job = new BulkJob(httpClient, bulkUri, info);
    }

    /**
     * Wraps a listed job; all its columns come back as strings.
     */
    BulkQueryResult(SalesforceHttpClient httpClient, String url, BulkJob.JobInfo jobInfo) {
        super(null);
        this.job = new BulkJob(httpClient, url, jobInfo);
    }

    public BulkJob getJob() {
        return job;
    }

    @Override
    public boolean isResultReady() throws ConnectionException {
        // Sends a request on every call.
        return BulkJob.STATE_JOB_COMPLETE.equals(job.refresh().state);
    }

    @Override
    protected CSVReader loadResultPage(boolean firstCall) throws Exception {
        if (NO_MORE_PAGES.equals(locator)) {
            return null;
        }
        // Blocks without a time limit. A Failed or Aborted job then throws SalesforceException
        // with its state and message.
        job.waitForFinish(Long.MAX_VALUE);
        BulkJob.JobInfo info = job.getJobInfo();
        if (!BulkJob.STATE_JOB_COMPLETE.equals(info.state)) {
            throw new SalesforceException(info.state, info.errorMessage);
        }
        // doGET writes the value of each named response header back into this array, where
        // headers[0] is read below.
        String[] headers = { LOCATOR_HEADER };
        // The first page is requested without a locator, and later pages with the one the previous
        // page returned.
        CSVReader reader = job.httpClient.doGET(job.getJobUrl() + "/results" + (locator == null ? "" : "?locator=" + encode(locator)),
                CSVReader.class, headers);
        // a missing header means there is no further page
        locator = headers[0] == null ? NO_MORE_PAGES : headers[0];
        return reader;
    }

    private static String encode(String s) throws UnsupportedEncodingException {
        return URLEncoder.encode(s, "UTF-8");
    }
}
