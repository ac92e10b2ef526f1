/*
 * Exercises bulk ingest, job listing and change-event streaming end to end against the server that
 * SalesforceClientTest starts. One client is logged in for the whole class and closed after the
 * last test, so tests share its server state, such as the accounts with account numbers A-1 and
 * A-2 that exist beforehand and the jobs each test leaves; counts of listed jobs are therefore
 * checked as lower bounds. Helpers drain a QueryResult into lists of rows and pick fields by name
 * from the object's described fields.
 */
package com.garnolor.extension.salesforce.connector;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.cometd.bayeux.Message;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Bulk changes, job listings and change events against the stand-in server. */
class SalesforceBulkTest {
    static SalesforceClient client;

    @BeforeAll
    static void start() throws Exception {
        SalesforceClientTest.start();
        client = SalesforceClientTest.login();
    }

    @AfterAll
    static void stop() throws Exception {
        client.close();
        SalesforceClientTest.stop();
    }

    /**
     * Calls nextRow until it returns null, so the whole result is held in memory.
     */
    private static List<List<Object>> rows(QueryResult result) throws ConnectionException {
        List<List<Object>> rows = new ArrayList<>();
        for (List<Object> r; (r = result.nextRow()) != null;) {
            rows.add(r);
        }
        return rows;
    }

    private static List<SObjectField> fields(String sobject, String... names) throws ConnectionException {
        List<SObjectField> all = client.getSObjectFields(sobject);
        // Fields come back in the order of the names, which fixes the column order of the uploaded
        // rows; an unknown name makes get throw NoSuchElementException.
        return Arrays.stream(names).map(n -> all.stream().filter(f -> f.getName().equals(n)).findFirst().get()).collect(Collectors.toList());
    }

    @Test
    void insertUpdateUpsertDeleteWithSuccessfulAndFailedRecords() throws Exception {
        List<SObjectField> fields = fields("Contact", "LastName", "Email");
        // The second row lacks the required LastName, so the job ends with one success and one
        // failure.
        BulkUploadJob insert = client.bulkInsert("Contact", fields, Arrays.<List<Object>>asList(
                Arrays.asList("Jones", "jones@x.example"), Arrays.asList(null, "nobody@x.example")).iterator());
        List<List<Object>> ok = rows(insert.getSuccessfulRecords());
        assertEquals(1, ok.size());
        // Result rows follow the CSV columns sf__Id, sf__Created, then the uploaded fields, so
        // indexes 1 to 3 hold the created flag, last name and email.
        assertEquals(Arrays.asList(true, "Jones", "jones@x.example"), ok.get(0).subList(1, 4));
        String jonesId = (String) ok.get(0).get(0);
        List<List<Object>> failed = rows(insert.getFailedRecords());
        // In a failed row, index 1 holds sf__Error, whose text starts with the error code.
        assertTrue(((String) failed.get(0).get(1)).startsWith("REQUIRED_FIELD_MISSING"), failed.toString());
        // getSuccessfulRecords already waited for the job, so this returns true without sleeping
        // and the cached JobInfo holds the final counts.
        assertTrue(insert.waitForFinish(1000));
        assertEquals(Long.valueOf(1), insert.getJobInfo().numberRecordsFailed);
        // Deletes the job, not the records it wrote.
        insert.delete();

        BulkUploadJob update = client.bulkUpdate("Contact", fields("Contact", "Id", "LastName"), Arrays.<List<Object>>asList(
                Arrays.asList(jonesId, "Jones-Smith"), Arrays.asList("003000000000999AAA", "Ghost")).iterator());
        assertEquals(1, rows(update.getSuccessfulRecords()).size());
        assertTrue(((String) rows(update.getFailedRecords()).get(0).get(1)).startsWith("INVALID_CROSS_REFERENCE_KEY"));

        List<SObjectField> accountFields = fields("Account", "AccountNumber", "Name", "AnnualRevenue");
        // Upsert matches on AccountNumber: A-2 exists, so its row reports created false, while A-9
        // is new and reports true.
        BulkUploadJob upsert = client.bulkUpsert("Account", accountFields, "AccountNumber", Arrays.<List<Object>>asList(
                Arrays.asList("A-2", "Globex Corp", new BigDecimal("300000.25")), Arrays.asList("A-9", "Hooli", null)).iterator());
        List<List<Object>> upserted = rows(upsert.getSuccessfulRecords());
        assertEquals(Arrays.asList(false, true), upserted.stream().map(r -> r.get(1)).collect(Collectors.toList()));
        assertEquals("001000000000002AAA", upserted.get(0).get(0));
        // BigDecimal.equals also compares scale, so the revenue must come back with two decimals.
        assertEquals(new BigDecimal("300000.25"), client.getSObject("Account", "001000000000002AAA", null).get("AnnualRevenue"));

        String hooli = (String) upserted.get(1).get(0);
        // false asks for a soft delete: restQuery no longer finds the contact, but restQueryAll
        // still does.
        BulkUploadJob delete = client.bulkDelete("Contact", false, Collections.singletonList(jonesId).iterator());
        assertEquals(jonesId, rows(delete.getSuccessfulRecords()).get(0).get(0));
        QueryFactory qf = client.getQueryFactory();
        assertEquals(0, rows(qf.restQuery("SELECT Id FROM Contact WHERE Id = '" + jonesId + "'", null)).size());
        assertEquals(1, rows(qf.restQueryAll("SELECT Id FROM Contact WHERE Id = '" + jonesId + "'", null)).size());

        // A hard delete leaves nothing for restQueryAll to find.
        BulkUploadJob hard = client.bulkDelete("Account", true, Collections.singletonList(hooli).iterator());
        assertEquals("hardDelete", hard.getJobInfo().operation);
        assertEquals(1, rows(hard.getSuccessfulRecords()).size());
        assertEquals(0, rows(qf.restQueryAll("SELECT Id FROM Account WHERE Id = '" + hooli + "'", null)).size());
    }

    @Test
    void aSmallCsvLimitSplitsTheLoadIntoJobs() throws Exception {
        // Each bulkInsert takes rows from the shared iterator until the 40-byte limit and leaves
        // the rest for the next call, so the loop below runs until all six rows are written.
        client.getConfig().setCsvWriteLimit(40);
        try {
            List<List<Object>> rows = new ArrayList<>();
            for (int i = 0; i < 6; i++) {
                rows.add(Arrays.asList("Split" + i, "split" + i + "@x.example"));
            }
            Iterator<List<Object>> it = rows.iterator();
            int jobs = 0;
            int written = 0;
            while (it.hasNext()) {
                written += rows(client.bulkInsert("Contact", fields("Contact", "LastName", "Email"), it).getSuccessfulRecords()).size();
                jobs++;
            }
            assertEquals(6, written);
            // Only a lower bound is asserted, since how many rows fit in 40 bytes depends on the
            // CSV encoding.
            assertTrue(jobs >= 2, "jobs: " + jobs);
        } finally {
            // Restores the default so other tests on the shared client are not split.
            client.getConfig().setCsvWriteLimit(100 * 1024 * 1024);
        }
    }

    @Test
    void aRowSourceFailingPartwayFailsTheUpload() {
        // hasNext is always true, and the second call to next throws after one row has been taken.
        Iterator<List<Object>> failing = new Iterator<List<Object>>() {
            private int n;
            @Override
            public boolean hasNext() {
                return true;
            }
            @Override
            public List<Object> next() {
                if (n++ > 0) {
                    throw new IllegalStateException("row source failed");
                }
                return Collections.singletonList("Partial");
            }
        };
        // The upload fails as a ConnectionException whose cause is the row source's exception.
        ConnectionException e = assertThrows(ConnectionException.class, () -> client.bulkInsert("Contact", fields("Contact", "LastName"), failing));
        assertEquals("row source failed", e.getCause().getMessage());
    }

    @Test
    void listsQueryAndIngestJobs() throws Exception {
        QueryFactory qf = client.getQueryFactory();
        for (int i = 0; i < 3; i++) {
            // Draining each result waits until its query job is complete.
            rows(qf.bulkQuery("SELECT Name FROM Account", null));
        }
        // Waiting makes sure the ingest job exists before the listing starts.
        client.bulkInsert("Contact", fields("Contact", "LastName"), Collections.<List<Object>>singletonList(Collections.singletonList("Listed")).iterator()).waitForFinish(1000);

        BulkJobsIterator<BulkQueryResult> queries = client.getQueryJobs();
        int count = 0;
        for (BulkQueryResult q; (q = queries.nextJob()) != null; count++) {
            assertEquals("query", q.getJob().getJobInfo().operation);
            // Listed query jobs have no typed fields, yet their field names are still read.
            assertNotNull(q.getFieldNames());
        }
        // At least three, since jobs from other tests may also be listed.
        assertTrue(count >= 3);
        BulkUploadJob ingest = client.getModificationJobs().nextJob();
        assertNotNull(ingest.getJobInfo().object);
        // Removes the listed job; the inserted contact stays.
        ingest.delete();
    }

    @Test
    void changeEventsTypedAndRawReplayAllOrNew() throws Exception {
        // With REPLAY_NEW only later events arrive, and the constructors wait for the
        // subscription, so the changes made below are not missed.
        try (SObjectChangeEventQueue typed = client.getChangeEvents("/data/ContactChangeEvent", SalesforceClient.REPLAY_NEW);
             RawChangeEventQueue topic = client.getRawChangeEvents("/topic/AccountUpdates", SalesforceClient.REPLAY_NEW)) {
            // Nothing has changed since subscribing, so the poll times out and returns null.
            assertNull(typed.poll(200, TimeUnit.MILLISECONDS));
            BulkUploadJob job = client.bulkInsert("Contact", fields("Contact", "LastName"), Collections.<List<Object>>singletonList(Collections.singletonList("Evented")).iterator());
            String id = (String) rows(job.getSuccessfulRecords()).get(0).get(0);
            SObjectChange change = typed.poll(5, TimeUnit.SECONDS);
            assertEquals(id, change.getId());
            assertEquals(SObjectChange.Type.CREATE, change.getChangeType());
            assertEquals("Contact", change.getSObjectType());

            client.bulkUpsert("Account", fields("Account", "AccountNumber", "Name"), "AccountNumber",
                    Collections.<List<Object>>singletonList(Arrays.asList("A-1", "Acme Inc")).iterator()).waitForFinish(1000);
            // Raw messages keep the server's data map, with the record under sobject.
            Message m = topic.poll(5, TimeUnit.SECONDS);
            assertEquals("001000000000001AAA", ((java.util.Map<?, ?>) m.getDataAsMap().get("sobject")).get("Id"));
        }
        // A new subscription with REPLAY_ALL receives the A-1 update made above, together with its
        // positive replay id.
        try (SObjectChangeEventQueue all = client.getChangeEvents("/topic/AccountUpdates", SalesforceClient.REPLAY_ALL)) {
            SObjectChange replayed = all.poll(5, TimeUnit.SECONDS);
            assertEquals(SObjectChange.Type.UPDATE, replayed.getChangeType());
            assertEquals("001000000000001AAA", replayed.getId());
            assertTrue(replayed.getReplayId() > 0);
        }
    }
}
