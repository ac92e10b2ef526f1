package com.garnolor.extension.salesforce.connector;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * Lists the jobs at a Bulk API 2.0 URL page by page and turns each into a job instance.
 */
public abstract class BulkJobsIterator<T> {

    @JsonIgnoreProperties(ignoreUnknown = true)
    static class JobsPage {
        public boolean done;
        public String nextRecordsUrl;
        public List<BulkJob.JobInfo> records;
    }

    protected final String url;
    private final SalesforceHttpClient httpClient;
    /**
     * Jobs of the pages read so far that have not been handed out yet.
     */
    private final Deque<BulkJob.JobInfo> page = new ArrayDeque<>();
    private String nextUrl;

    BulkJobsIterator(SalesforceHttpClient httpClient, String url) {
        this.httpClient = httpClient;
        this.url = url;
        // The first page is requested at the base URL itself.
        this.nextUrl = url;
    }

    protected abstract T createJobInstance(BulkJob.JobInfo jobInfo) throws ConnectionException;

    /**
     * Returns the next job, or null when every page has been read.
     */
    public T nextJob() throws ConnectionException {
        // Pages without records are skipped, so null is returned only after the last page.
        while (page.isEmpty() && nextUrl != null) {
            JobsPage p = httpClient.doGET(nextUrl, JobsPage.class, null);
            if (p.records != null) {
                page.addAll(p.records);
            }
            // nextRecordsUrl is relative to the host
            nextUrl = p.done || p.nextRecordsUrl == null ? null : java.net.URI.create(url).resolve(p.nextRecordsUrl).toString();
        }
        // Jobs are handed out in the order the API listed them.
        return page.isEmpty() ? null : createJobInstance(page.poll());
    }
}
