package com.garnolor.extension.salesforce;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garnolor.dqc.commons.error.RuntimeErrors;
import com.garnolor.dqc.commons.type.DataType;
import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.StandardRecordFormat;
import com.garnolor.dqc.tasks.common.column.ColumnDef;
import com.garnolor.extension.example.RunPlan;
import com.garnolor.extension.salesforce.connector.SObjectField;
import com.garnolor.extension.salesforce.connector.SalesforceClientTest;
import com.garnolor.extension.salesforce.dqc.api.ISalesforceResourceApi;
import com.garnolor.extension.salesforce.dqc.api.ISalesforceSupportApi;
import com.garnolor.extension.salesforce.dqc.api.SalesforceCredentialsType;
import com.garnolor.extension.salesforce.dqc.api.SalesforceResource;
import com.garnolor.extension.salesforce.dqc.config.ISalesforceSupport;
import com.garnolor.extension.salesforce.dqc.config.SalesforceContributor;
import com.garnolor.extension.salesforce.dqc.config.SalesforceSupportConvertor;
import com.garnolor.extension.salesforce.dqc.io.SalesforceRowInput;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Salesforce plug-in: configuration, and the Reader and Writer steps run from the example plans. */
class SalesforceStepsTest {
    /**
     * One mapper serves both for loading plans and for turning test rows into JSON.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Reuses SalesforceClientTest's start and stop, so these plans run against the same setup as
     * the connector tests.
     */
    @BeforeAll
    static void start() throws Exception {
        SalesforceClientTest.start();
    }

    @AfterAll
    static void stop() throws Exception {
        SalesforceClientTest.stop();
    }

    /**
     * The path is relative to the working directory. The plan comes back as a mutable ObjectNode,
     * so tests can edit its properties before running it.
     */
    static ObjectNode plan(String name) throws Exception {
        return (ObjectNode) MAPPER.readTree(new File("example/plans/" + name + ".json"));
    }

    /**
     * Output is printed as UTF-8 with autoflush, so out.toString("UTF-8") sees every message. The
     * result maps output names to rows and is null when the run aborts, as the asserts below rely
     * on.
     */
    static Map<String, List<List<Object>>> run(JsonNode plan, ByteArrayOutputStream out) throws Exception {
        return RunPlan.run(plan, new PrintStream(out, true, "UTF-8"));
    }

    @Test
    void contributorValidatesEachCredentialsTypeAndCreatesSupport() {
        SalesforceResource login = new SalesforceResource();
        login.setName("sf");
        login.setCredentialsType(SalesforceCredentialsType.LOGIN);
        // The copy keeps the name "sf" and differs only in credentials type, so it fails only on
        // the OAuth-specific fields.
        SalesforceResource oauth = new SalesforceResource(login);
        oauth.setCredentialsType(SalesforceCredentialsType.OAUTH);
        SalesforceResource none = new SalesforceResource();
        SalesforceContributor contributor = new SalesforceContributor();
        contributor.setSalesforceConnections(new SalesforceResource[] { login, oauth, none });
        RuntimeErrors errors = new RuntimeErrors();
        // The expected keys follow resource order. login lacks a user, oauth lacks a consumer key
        // and refresh token, and none lacks both name and credentials type.
        assertFalse(contributor.validate(errors));
        assertEquals(Arrays.asList("salesforce.error.noUser", "salesforce.error.noConsumerKey", "salesforce.error.noRefreshToken",
                "salesforce.error.noName", "salesforce.error.noCredentialsType"), errors.getMessageKeys());

        login.setUsername("dq@example.com");
        contributor.setSalesforceConnections(new SalesforceResource[] { login });
        assertTrue(contributor.validate(new RuntimeErrors()));
        ISalesforceSupport support = contributor.createSupport().adaptTo(ISalesforceSupport.class);
        assertSame(login, support.getSalesforceResourceByName("sf"));
        // An unknown name yields null rather than an exception.
        assertNull(support.getSalesforceResourceByName("other"));
    }

    @Test
    void convertorCopiesApiResources() {
        // The proxy answers only three getters, and every other method returns null.
        ISalesforceResourceApi api = (ISalesforceResourceApi) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { ISalesforceResourceApi.class }, (p, m, a) -> m.getName().equals("getName") ? "sf"
                        : m.getName().equals("getCredentialsType") ? SalesforceCredentialsType.OAUTH : m.getName().equals("getConsumerKey") ? "dq-app" : null);
        ISalesforceSupportApi supportApi = (ISalesforceSupportApi) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { ISalesforceSupportApi.class }, (p, m, a) -> new ISalesforceResourceApi[] { api });
        SalesforceResource r = new SalesforceSupportConvertor().convertToCore(supportApi).getSalesforceResourceByName("sf");
        assertEquals(SalesforceCredentialsType.OAUTH, r.getCredentialsType());
        assertEquals("dq-app", r.getConsumerKey());
        assertNull(new SalesforceSupportConvertor().convertToCore(null));
    }

    @Test
    void readerReadsTypedRecords() throws Exception {
        List<List<Object>> rows = run(plan("salesforce-read"), new ByteArrayOutputStream()).get("out");
        assertEquals(3, rows.size());
        // The row is picked by name prefix, so nothing depends on row order.
        List<Object> acme = rows.stream().filter(r -> r.get(1).toString().startsWith("Acme")).findFirst().get();
        // BigDecimal.equals compares scale, so the value must come back exactly as 1500000.5 and
        // not as 1500000.50.
        assertEquals(Arrays.asList(120, new BigDecimal("1500000.5"), true), acme.subList(2, 5));
        assertTrue(acme.get(5) instanceof Date && acme.get(6) instanceof Date);

        ObjectNode plan = plan("salesforce-read");
        ((ObjectNode) plan.get("properties")).put("server", "nowhere");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertNull(run(plan, out));
        assertTrue(out.toString("UTF-8").contains("aborted: salesforce.error.serverNotFound [nowhere]"));
    }

    @Test
    void writerInsertsAndReportsSuccessfulAndFailedRecords() throws Exception {
        Map<String, List<List<Object>>> result = run(plan("salesforce-write"), new ByteArrayOutputStream());
        List<List<Object>> ok = result.get("successful");
        assertEquals(2, ok.size());
        // Column 1 is the flag that is true for new records and false for an upsert that matched
        // an existing one, as the upsert test below shows.
        assertEquals(Arrays.asList(true, "Doe", "doe@example.com"), ok.get(0).subList(1, 4));
        assertTrue(ok.get(0).get(4) instanceof Date);
        List<List<Object>> failed = result.get("failed");
        assertEquals(1, failed.size());
        assertTrue(failed.get(0).get(1).toString().startsWith("REQUIRED_FIELD_MISSING"));
        assertEquals("anonymous@example.com", failed.get(0).get(3));
    }

    /**
     * Builds a write plan whose step columns and input columns are identical. externalIdName is
     * set only when given, so its absence can be tested.
     */
    private static ObjectNode writePlan(String operation, String externalId, String[][] columns, Object[][] rows) throws Exception {
        ObjectNode plan = plan("salesforce-write");
        ObjectNode props = (ObjectNode) plan.get("properties");
        props.put("sobject", "Account");
        props.put("operation", operation);
        if (externalId != null) {
            props.put("externalIdName", externalId);
        }
        ArrayNode cols = props.putArray("columns");
        ArrayNode inputCols = ((ObjectNode) plan.get("input")).putArray("columns");
        for (String[] c : columns) {
            cols.addObject().put("name", c[0]).put("type", c[1]);
            inputCols.addObject().put("name", c[0]).put("type", c[1]);
        }
        ((ObjectNode) plan.get("input")).set("rows", MAPPER.valueToTree(rows));
        return plan;
    }

    @Test
    void writerUpdatesUpsertsAndDeletes() throws Exception {
        String[][] idName = { { "Id", "STRING" }, { "Name", "STRING" } };
        List<List<Object>> updated = run(writePlan("UPDATE", null, idName, new Object[][] { { "001000000000003AAA", "Initech Ltd" } }),
                new ByteArrayOutputStream()).get("successful");
        assertEquals(Arrays.asList("001000000000003AAA", false, "001000000000003AAA", "Initech Ltd"), updated.get(0));

        String[][] upsertCols = { { "AccountNumber", "STRING" }, { "Name", "STRING" }, { "NumberOfEmployees", "INTEGER" } };
        // A-3 matches an existing account and W-1 is new. The null external id fails with
        // MISSING_ARGUMENT, so W-2 is the third successful row, at index 2.
        Map<String, List<List<Object>>> upserted = run(writePlan("UPSERT", "AccountNumber", upsertCols,
                new Object[][] { { "A-3", "Initech", 9 }, { "W-1", "Wayne", 50 }, { null, "Nobody", 1 }, { "W-2", "Stark", 20 } }), new ByteArrayOutputStream());
        assertEquals(Arrays.asList(false, true), Arrays.asList(upserted.get("successful").get(0).get(1), upserted.get("successful").get(1).get(1)));
        assertTrue(upserted.get("failed").get(0).get(1).toString().startsWith("MISSING_ARGUMENT"));
        String wayne = (String) upserted.get("successful").get(1).get(0);
        String stark = (String) upserted.get("successful").get(2).get(0);

        String[][] id = { { "Id", "STRING" } };
        // The unknown id fails, and its id is reported in column 2.
        List<List<Object>> deleted = run(writePlan("DELETE", null, id, new Object[][] { { wayne }, { "001000000000999AAA" } }),
                new ByteArrayOutputStream()).get("failed");
        assertEquals("001000000000999AAA", deleted.get(0).get(2));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(1, run(writePlan("HARD_DELETE", null, id, new Object[][] { { stark } }), out).get("successful").size());
    }

    @Test
    void writerValidateReportsEachMistake() throws Exception {
        // Name is configured twice, so the error points at the second entry, /columns[1]. The
        // extra column with DELETE and the external id that is not a column each add their own
        // message.
        String[][] twice = { { "Name", "STRING" }, { "Name", "STRING" }, { "AccountNumber", "STRING" } };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertNull(run(writePlan("DELETE", "Missing", twice, new Object[0][]), out));
        String messages = out.toString("UTF-8");
        for (String key : new String[] { "salesforce.error.noUniqueColumn [Name] at /columns[1]/name", "salesforce.error.externalIdNotExists [Missing]",
                "salesforce.error.delete.noId", "salesforce.error.delete.singleColumn" }) {
            assertTrue(messages.contains(key), messages);
        }
        out.reset();
        assertNull(run(writePlan("UPSERT", null, new String[][] { { "Name", "STRING" } }, new Object[0][]), out));
        assertTrue(out.toString("UTF-8").contains("salesforce.error.noExternalId [UPSERT] at /externalIdName"));
        out.reset();
        assertNull(run(writePlan("UPDATE", null, new String[][] { { "Name", "STRING" } }, new Object[0][]), out));
        assertTrue(out.toString("UTF-8").contains("salesforce.error.update.noId"));
    }

    @Test
    void rowInputConvertsSalesforceTypesToColumnTypes() {
        // Column f has no source field and stays null. Source field "A" still fills column a, so
        // name matching here ignores case.
        String[][] cols = { { "a", "STRING" }, { "b", "LONG" }, { "c", "BOOLEAN" }, { "d", "FLOAT" }, { "e", "INTEGER" }, { "f", "STRING" }, { "g", "BOOLEAN" }, { "h", "BOOLEAN" }, { "i", "FLOAT" }, { "j", "FLOAT" } };
        StandardRecordFormat fmt = new StandardRecordFormat();
        ColumnDef[] defs = new ColumnDef[cols.length];
        for (int i = 0; i < cols.length; i++) {
            defs[i] = new ColumnDef();
            defs[i].setName(cols[i][0]);
            defs[i].setType(new DataType(DataTypeEnum.valueOf(cols[i][1])));
            fmt.addColumn(new ColumnInfo(defs[i].getType().toRuntimeType(), cols[i][0], AccessMode.RW));
        }
        SalesforceRowInput input = new SalesforceRowInput(fmt, defs);
        input.mapColumns(Arrays.asList(new SObjectField("A", DataTypeEnum.INTEGER, null, null, 0, 0, true, false, null),
                new SObjectField("b", DataTypeEnum.STRING, null, null, 0, 0, true, false, null),
                new SObjectField("c", DataTypeEnum.STRING, null, null, 0, 0, true, false, null),
                new SObjectField("d", DataTypeEnum.BOOLEAN, null, null, 0, 0, true, false, null),
                new SObjectField("e", DataTypeEnum.DATETIME, null, null, 0, 0, true, false, null),
                new SObjectField("g", DataTypeEnum.FLOAT, null, null, 0, 0, true, false, null),
                new SObjectField("h", DataTypeEnum.LONG, null, null, 0, 0, true, false, null),
                new SObjectField("i", DataTypeEnum.INTEGER, null, null, 0, 0, true, false, null),
                new SObjectField("j", DataTypeEnum.LONG, null, null, 0, 0, true, false, null)));
        // Boolean true becomes Float 1.0 for d, 0.5 becomes true for g, and BigInteger zero
        // becomes false for h.
        IRecord r = input.rowToRecord(Arrays.asList(7, " 12345678901234567890 ", " TRUE ", true, new Date(), new BigDecimal("0.5"), BigInteger.ZERO,
                16777217, new BigInteger("1234567890123456789")));
        // 12345678901234567890 exceeds the long range yet stays exact as a BigInteger. DATETIME to
        // INTEGER has no conversion and gives null. 16777217 is 2^24 + 1, the first int a float
        // cannot hold, and 1234567890123456789 exceeds 2^53, so both reach BigDecimal without
        // rounding.
        assertEquals(Arrays.asList("7", new BigInteger("12345678901234567890"), true, 1f, null, null, true, false,
                new BigDecimal("16777217"), new BigDecimal("1234567890123456789")),
                Arrays.asList(r.getValue(0), r.getValue(1), r.getValue(2), r.getValue(3), r.getValue(4), r.getValue(5), r.getValue(6), r.getValue(7),
                        r.getValue(8), r.getValue(9)));
    }
}
