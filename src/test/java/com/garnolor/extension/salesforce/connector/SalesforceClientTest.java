/*
 * Exercises the Salesforce connector end to end against a local SalesforceServer that is started
 * once for the whole class on a free port and loaded from a JSON data file. The start hook must
 * run before any client is built, because it publishes the server's port through the
 * salesforce.loginEndpoint system property, and stop shuts the server down after all tests. Most
 * tests log in through the shared login helper and close the client with try-with-resources. The
 * tests then cover password and OAuth authentication, the device flow, describe calls, API limits,
 * REST and bulk queries, and reports, all against the fixed data set.
 */
package com.garnolor.extension.salesforce.connector;

import com.garnolor.dqc.commons.type.DataTypeEnum;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.salesforce.SalesforceServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Salesforce connector against the stand-in server. */
public class SalesforceClientTest {
    static SalesforceServer server;

    /** Starts the stand-in server on a free port and points the login endpoint at it. */
    @BeforeAll
    public static void start() throws Exception {
        // Port 0 lets the server choose any free port, so the real port has to be read back
        // through getPort before the endpoint URL can be built.
        server = SalesforceServer.start(0, "stubs/data/salesforce.json");
        // The endpoint carries version 50.0, and connectsByLoginAndByOAuth expects the REST URI to
        // end in the matching v50.0 data path after login.
        System.setProperty("salesforce.loginEndpoint", "http://127.0.0.1:" + server.getPort() + "/services/Soap/u/50.0");
    }

    /**
     * JUnit runs this once after all tests, including when a test has failed, so the server's port
     * is released.
     */
    @AfterAll
    public static void stop() throws Exception {
        server.stop();
    }

    /**
     * Builds a client with username, password and security-token credentials and connects it; the
     * tests that call it close the client through try-with-resources.
     */
    static SalesforceClient login() throws ConnectionException {
        SalesforceClient client = SalesforceClient.create();
        client.setLoginCredentials("dq@example.com", "secret", "TOKEN1");
        client.connect();
        return client;
    }

    /**
     * Requires connect to throw SalesforceException and returns its error code, so each failing
     * credential case comes down to a single assertEquals; any other outcome fails the test inside
     * assertThrows.
     */
    private static String errorCode(SalesforceClient client) {
        return assertThrows(SalesforceException.class, client::connect).getErrorCode();
    }

    @Test
    void connectsByLoginAndByOAuth() throws Exception {
        try (SalesforceClient client = login()) {
            assertTrue(client.isConnected());
            assertTrue(client.getRestUri().endsWith("/services/data/v50.0/"));
        }
        // A single client is reused across credential sets: after the failed login,
        // setOAuthCredentials replaces the credentials and the next connect succeeds, so the test
        // relies on a failed connect leaving the client reusable.
        SalesforceClient client = SalesforceClient.create();
        client.setLoginCredentials("dq@example.com", "secret", "WRONG");
        assertEquals(SalesforceException.INVALID_LOGIN, errorCode(client));

        client.setOAuthCredentials("dq-app", "app-secret", "5Aep-refresh-1");
        client.connect();
        // The describe call shows that the OAuth connection can actually be used, not merely that
        // connect returned.
        assertEquals("Account", client.getSObjectType("Account").getName());
        client.close();
        client = SalesforceClient.create();
        // dq-app connects with a null secret elsewhere in this class, so these three cases each
        // differ from a working connect in one part only: the client id, the secret, or the
        // refresh token.
        client.setOAuthCredentials("other-app", null, "5Aep-refresh-1");
        assertEquals(SalesforceException.INVALID_CLIENT_ID, errorCode(client));
        client.setOAuthCredentials("dq-app", "bad-secret", "5Aep-refresh-1");
        assertEquals(SalesforceException.INVALID_CLIENT, errorCode(client));
        client.setOAuthCredentials("dq-app", null, "expired");
        assertEquals(SalesforceException.INVALID_GRANT, errorCode(client));
    }

    @Test
    void deviceFlowWaitsForApproval() throws Exception {
        try (SalesforceLoginClient login = new SalesforceLoginClient("dq-app", null)) {
            login.startTokenGeneration(false);
            // The interval reported by the server; the throttled polls just below depend on being
            // made within it.
            assertEquals(1000, login.getInterval());
            assertFalse(login.isTokenReady());
            // throttled: a second poll within the interval asks nothing and is not ready
            assertFalse(login.isTokenReady());
            // No token can arrive yet, because the user code has not been approved, so waiting
            // with a short limit returns false.
            assertFalse(login.waitForToken(300));
            // Approval is done the way a user would do it, by posting the user code as a form to
            // the verification URI on the server; only after this can waitForToken succeed.
            HttpResponse<String> page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(login.getVerificationUri()))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString("user_code=" + login.getUserCode())).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, page.statusCode());
            // The larger limit leaves room for at least one more poll interval after the approval.
            assertTrue(login.waitForToken(5000));
            assertNotNull(login.getAccessToken());
            // The refresh token from the device flow is then accepted by the ordinary OAuth
            // connect, which ties the two flows together.
            String refresh = login.getRefreshToken();

            SalesforceClient client = SalesforceClient.create();
            client.setOAuthCredentials("dq-app", null, refresh);
            client.connect();
            assertEquals(3, client.getSObjectInstanceCount("Account"));
            client.close();
        }
    }

    @Test
    void describesObjectsFieldsAndRecords() throws Exception {
        try (SalesforceClient client = login()) {
            // The comparison is order-sensitive, so the type list must come back in exactly this
            // order.
            List<String> types = client.getSObjectTypes().stream().map(SObjectType::getName).collect(Collectors.toList());
            assertEquals(Arrays.asList("Account", "Contact", "Report"), types);
            assertEquals("Account", client.getSObjectType("Account").getLabel());
            // An unknown type yields null instead of throwing, unlike getSObject with an unknown
            // id further down.
            assertNull(client.getSObjectType("Nothing"));

            // The field list leaves out some fields of the object; Tax__c and BillingAddress are
            // asserted to be absent.
            List<SObjectField> fields = client.getSObjectFields("Account");
            List<String> names = fields.stream().map(SObjectField::getName).collect(Collectors.toList());
            assertFalse(names.contains("Tax__c"));
            assertFalse(names.contains("BillingAddress"));
            // indexOf assumes each name appears once; a missing name would give -1, and fields.get
            // would then throw.
            SObjectField revenue = fields.get(names.indexOf("AnnualRevenue"));
            assertEquals(DataTypeEnum.FLOAT, revenue.getType());
            assertEquals(18, revenue.getSize());
            assertTrue(fields.get(names.indexOf("AccountNumber")).isExternalId());

            // A null field list fetches every field, and values come back typed: Integer for the
            // employee count, BigDecimal for revenue and Date for the creation time.
            SObject acme = client.getSObject("Account", "001000000000001AAA", null);
            assertEquals("Acme", acme.get("Name"));
            assertEquals(120, acme.get("NumberOfEmployees"));
            // BigDecimal.equals also compares scale, so the expected value must be written with
            // the same digits the server returns.
            assertEquals(new BigDecimal("1500000.5"), acme.get("AnnualRevenue"));
            assertTrue(acme.get("CreatedDate") instanceof Date);
            // Passing the first two described fields limits the record to exactly those two
            // entries.
            SObject two = client.getSObject("Account", "001000000000001AAA", fields.subList(0, 2));
            assertEquals(2, two.size());
            // getRawSObject returns the JSON undecoded, so the check is a text match, and the try
            // block closes the stream.
            try (InputStream raw = client.getRawSObject("Account", "001000000000002AAA", new String[] { "Name" })) {
                String json = new String(raw.readAllBytes(), StandardCharsets.UTF_8);
                assertTrue(json.contains("\"Name\":\"Globex\""), json);
            }
            // A missing id is reported as a SalesforceException with NOT_FOUND, not as a null
            // record.
            SalesforceException missing = assertThrows(SalesforceException.class, () -> client.getSObject("Account", "001000000000999AAA", null));
            assertEquals(SalesforceException.NOT_FOUND, missing.getErrorCode());
        }
    }

    @Test
    void limitsAndLastLimit() throws Exception {
        try (SalesforceClient client = login()) {
            Map<String, ApiLimit> limits = client.getApiLimits();
            assertEquals(15000, limits.get("DailyApiRequests").getMax());
            // A remaining count below the maximum shows that earlier requests were counted against
            // the daily limit.
            assertTrue(limits.get("DailyApiRequests").getRemaining() < 15000);
            assertEquals(5, limits.get("DataStorageMB").getMax());
            // The last limit carries the same maximum and remaining count as DailyApiRequests from
            // the limits call just made, so it reflects that most recent response.
            ApiLimit last = client.getLastApiLimit();
            assertEquals("api-usage", last.getName());
            assertEquals(15000, last.getMax());
            assertEquals(limits.get("DailyApiRequests").getRemaining(), last.getRemaining());
        }
    }

    /**
     * Drains a QueryResult by calling nextRow until it returns null, which marks the end of the
     * result; nextRow can throw ConnectionException.
     */
    private static List<List<Object>> rows(QueryResult result) throws ConnectionException {
        List<List<Object>> rows = new ArrayList<>();
        for (List<Object> r; (r = result.nextRow()) != null;) {
            rows.add(r);
        }
        return rows;
    }

    @Test
    void countsAndQueriesAcrossPages() throws Exception {
        try (SalesforceClient client = login()) {
            assertEquals(3, client.getSObjectInstanceCount("Account"));
            QueryFactory qf = client.getQueryFactory();
            // The lower-case field name comes out as Name in the SOQL, so the described spelling
            // is used; with these arguments the query gets no WHERE or LIMIT clause.
            PreparedQuery pq = qf.prepareSObjectQuery("Account", new String[] { "name", "NumberOfEmployees", "Founded__c" }, null, null, "Name DESC", 0);
            assertEquals("SELECT Name,NumberOfEmployees,Founded__c FROM Account ORDER BY Name DESC", pq.getQuery());
            RestQueryResult result = qf.restQuery(pq);
            List<List<Object>> rows = rows(result);
            assertEquals(3, rows.size());
            assertEquals(3, result.getTotalSize());
            // Row values follow the selected column order, and a missing Founded__c value is null.
            assertEquals(Arrays.asList("Initech", 8, null), rows.get(0));
            assertTrue(rows.get(2).get(2) instanceof Date);

            // fields not described are typed from the JSON: numbers as FLOAT
            RestQueryResult all = qf.restQueryAll("SELECT Name, NumberOfEmployees FROM Account WHERE NumberOfEmployees > 40 ORDER BY Name", null);
            // Untyped numbers arrive as BigDecimal, so the employee counts compare equal to new
            // BigDecimal(120) and so on, unlike the Integer returned on the described getSObject
            // path.
            assertEquals(Arrays.asList(Arrays.asList("Acme", new BigDecimal(120)), Arrays.asList("Globex", new BigDecimal(45)),
                    Arrays.asList("Umbrella", new BigDecimal(3000))), rows(all));
            assertEquals(DataTypeEnum.FLOAT, all.getFields().get(1).getType());

            // The second id contains a quote and a backslash; the expected SOQL shows each one
            // escaped with a backslash and the ids joined with OR, and only the first id matches a
            // record, so one row comes back.
            PreparedQuery get = qf.prepareSObjectBulkGet("Contact", new String[] { "LastName" }, Arrays.asList("003000000000002AAA", "x'y\\"));
            assertEquals("SELECT LastName FROM Contact WHERE Id='003000000000002AAA' OR Id='x\\'y\\\\'", get.getQuery());
            assertEquals(Arrays.asList(Arrays.asList("O'Brien")), rows(qf.restQuery(get)));
        }
    }

    @Test
    void bulkQueryIsTypedAndReportsFailures() throws Exception {
        try (SalesforceClient client = login()) {
            QueryFactory qf = client.getQueryFactory();
            // The bulk result is already complete when bulkQuery returns, so isResultReady is true
            // before any row is read.
            BulkQueryResult result = qf.bulkQuery(qf.prepareSObjectQuery("Account", new String[] { "Name", "AnnualRevenue", "Active__c", "Founded__c" }, null, false, "Name", 0));
            assertTrue(result.isResultReady());
            List<List<Object>> rows = rows(result);
            assertEquals(3, rows.size());
            // Bulk values are converted to typed Java values: BigDecimal for AnnualRevenue and
            // Boolean for Active__c.
            assertEquals(Arrays.asList("Acme", new BigDecimal("1500000.5"), true), rows.get(0).subList(0, 3));
            assertTrue(rows.get(0).get(3) instanceof Date);
            // An empty revenue value is read as null.
            assertNull(rows.get(2).get(1));

            // An invalid field does not make bulkQuery itself fail; the failure appears on the
            // first nextRow, with error code Failed.
            BulkQueryResult bad = qf.bulkQuery("SELECT Nope FROM Account", null);
            SalesforceException e = assertThrows(SalesforceException.class, bad::nextRow);
            assertEquals("Failed", e.getErrorCode());
        }
    }

    @Test
    void reportsWithTheirDescribe() throws Exception {
        try (SalesforceClient client = login()) {
            ReportIterator reports = client.getReports();
            // The data set holds exactly one report: nextReport returns it and then null.
            Report r = reports.nextReport();
            assertEquals("Accounts by revenue", r.getName());
            assertEquals("AccountList", r.getReportType());
            // The describe lists RowCount ahead of the report's own columns and links the SALES
            // column to the AnnualRevenue entity field.
            assertEquals(Arrays.asList("RowCount", "ACCOUNT.NAME", "SALES"), r.getColumns().stream().map(ReportColumn::getName).collect(Collectors.toList()));
            assertEquals("AnnualRevenue", r.getColumns().get(2).getEntityField());
            assertNull(reports.nextReport());
        }
    }
}
