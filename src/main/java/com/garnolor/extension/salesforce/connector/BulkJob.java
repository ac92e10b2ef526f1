/*
 * Wraps one Bulk API 2.0 job and tracks it through the JobInfo last read from the server. The job
 * URL is the base URL plus the job id; refresh replaces the cached JobInfo with a fresh GET,
 * isFinished checks only the cached state, and waitForFinish alternates sleeping and refreshing
 * until a final state or the deadline.
 */
package com.garnolor.extension.salesforce.connector;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Arrays;
import java.util.List;

/**
 * One Bulk API 2.0 job under its base URL (.../jobs/query or .../jobs/ingest).
 */
public class BulkJob {

    /**
     * Operations in the API's own spelling.
     */
    public enum OperationEnum {
        insert, update, upsert, delete, hardDelete, query, queryAll
    }

    public static final String STATE_UPLOAD_COMPLETE = "UploadComplete";
    public static final String STATE_JOB_COMPLETE = "JobComplete";
    /**
     * UploadComplete is not final, so an ingest job still being processed keeps waitForFinish
     * polling.
     */
    private static final List<String> FINAL_STATES = Arrays.asList(STATE_JOB_COMPLETE, "Failed", "Aborted");
    /**
     * Milliseconds slept between refreshes.
     */
    private static final long POLL_INTERVAL = 100;

    /**
     * The job as the API describes it; fields not listed here are ignored.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class JobInfo {
        public String id;
        public String object;
        public String operation;
        public String state;
        public String externalIdFieldName;
        public String contentType;
        public String contentUrl;
        public String lineEnding;
        public String createdDate;
        public Long numberRecordsProcessed;
        public Long numberRecordsFailed;
        public String errorMessage;

        @Override
        public String toString() {
            return operation + " " + object + " " + id + " " + state;
        }
    }

    protected final SalesforceHttpClient httpClient;
    protected final String url;
    protected JobInfo jobInfo;

    BulkJob(SalesforceHttpClient httpClient, String url, JobInfo jobInfo) {
        this.httpClient = httpClient;
        this.url = url;
        this.jobInfo = jobInfo;
    }

    public JobInfo getJobInfo() {
        return jobInfo;
    }

    protected String getJobUrl() {
        return url + "/" + jobInfo.id;
    }

    public JobInfo refresh() throws ConnectionException {
        jobInfo = httpClient.doGET(getJobUrl(), JobInfo.class, null);
        return jobInfo;
    }

    public boolean isFinished() {
        return FINAL_STATES.contains(jobInfo.state);
    }

    /**
     * Polls the job until it reaches JobComplete, Failed or Aborted; false if the time ran out
     * first.
     */
    public boolean waitForFinish(long timeoutMillis) throws ConnectionException {
        // With Long.MAX_VALUE the sum overflows to a negative number, which is clamped so the wait
        // has no deadline.
        long end = System.currentTimeMillis() + timeoutMillis;
        if (end < 0) {
            end = Long.MAX_VALUE;
        }
        // The cached state is checked first, so an already finished job returns true without a
        // request, and a zero timeout on an unfinished job returns false at once.
        while (!isFinished()) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            try {
                Thread.sleep(POLL_INTERVAL);
            } catch (InterruptedException e) {
                // Interruption surfaces as a checked ConnectionException.
                throw new ConnectionException(e);
            }
            refresh();
        }
        return true;
    }

    public void delete() throws ConnectionException {
        httpClient.doAny(getJobUrl(), "DELETE", Void.class, null, null, null);
    }
}
