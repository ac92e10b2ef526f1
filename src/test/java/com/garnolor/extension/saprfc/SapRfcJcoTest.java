/*
 * Runs the JCo-based SAP client against a local SAP system described by a JSON file, whose path
 * the BeforeAll hook sets in a system property before any client is built. Each test gets a fresh
 * client, connected to localhost with batch size 2 in BeforeEach and closed in AfterEach, so no
 * connection or table-filter state carries over between tests. Within a test, setTablesFilter
 * changes what later calls return. The tests cover connect error codes, table filtering by class,
 * pattern and query, column metadata, batched row reads, relationships, function execution and
 * rejected requests.
 */
package com.garnolor.extension.saprfc;

import com.garnolor.extension.saprfc.connector.SapClientApiFactory;
import com.garnolor.extension.saprfc.connector.SapRfcClientException;
import com.garnolor.extension.saprfc.connector.SapTableClass;
import com.garnolor.extension.saprfc.connector.api.SapClientApi;
import com.garnolor.extension.saprfc.connector.api.SapColumn;
import com.garnolor.extension.saprfc.connector.api.SapFunction;
import com.garnolor.extension.saprfc.connector.api.SapRowsIterable;
import com.garnolor.extension.saprfc.connector.api.SapTable;
import com.garnolor.extension.saprfc.connector.api.SapTableRow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The JCo client against the stand-in SAP system on host localhost. */
class SapRfcJcoTest {
    /**
     * Replaced for each test by connect and closed by close.
     */
    private SapClientApi client;

    @BeforeAll
    static void system() {
        System.setProperty("sap.standin.system", "stubs/data/sap-system.json");
    }

    @BeforeEach
    void connect() {
        // Batch size 2 makes any read of more than two rows span several batches.
        client = client("localhost", "secret", null, 2);
        client.connect();
    }

    @AfterEach
    void close() throws Exception {
        client.close();
    }

    /**
     * Builds a client without connecting it; the username is passed in lower case.
     */
    static SapClientApi client(String host, String password, String readFunction, int batch) {
        return SapClientApiFactory.getSapClient(host, "00", null, "100", readFunction, false, "developer", password, batch, null);
    }

    /**
     * Runs the action, requires a SapRfcClientException and returns its JCo code.
     */
    private static int code(Runnable r) {
        return assertThrows(SapRfcClientException.class, r::run).getJcoCode();
    }

    @Test
    void connectFailuresCarryTheirCodes() {
        // Each case changes one input of the working setup: the password, the host, or the read
        // function name, whose misspelling is rejected at connect time.
        assertEquals(SapRfcClientException.INVALID_CREDENTIALS, code(() -> client("localhost", "wrong", null, 2).connect()));
        assertEquals(SapRfcClientException.UNAVAILABLE, code(() -> client("sap.example", "secret", null, 2).connect()));
        assertEquals(SapRfcClientException.INVALID_READ_FUNCTION, code(() -> client("localhost", "secret", "RFC_READ_TABEL", 2).connect()));
    }

    /**
     * The filter is state on the client that getTableNames then applies, so it stays in effect
     * until it is replaced.
     */
    private List<String> names(SapTableClass tableClass, String pattern, String query) {
        client.setTablesFilter(pattern, tableClass, query);
        return client.getTableNames().stream().map(SapTable::getTableName).collect(Collectors.toList());
    }

    @Test
    void tableNamesFollowTheFilter() {
        // APPLICATION, CUSTOMER and VIEW each select a different subset of the system's tables,
        // sorted by name.
        assertEquals(Arrays.asList("ZCUSTOMER", "ZORDER"), names(SapTableClass.APPLICATION, null, null));
        assertEquals(Collections.singletonList("ZORDER"), names(SapTableClass.APPLICATION, "ZORD%", null));
        assertEquals(Arrays.asList("T005", "ZLONGTEXT"), names(SapTableClass.CUSTOMER, null, null));
        assertEquals(Collections.singletonList("ZCUSTORD"), names(SapTableClass.VIEW, null, null));
        // BAPI entries are named function-table, and the pattern ORDER matches inside the name
        // without wildcards, unlike the ZORD% pattern used for tables.
        assertEquals(Arrays.asList("BAPI_CUSTOMER_GETLIST-CUSTOMERS", "BAPI_ORDER_GETLIST-ORDERS"), names(SapTableClass.BAPI, null, null));
        assertEquals(Collections.singletonList("BAPI_ORDER_GETLIST-ORDERS"), names(SapTableClass.BAPI, "ORDER", null));
        // CUSTOM_QUERY applies a WHERE-style condition to the table metadata; with a null query it
        // returns the tables of every class above plus ZADDRESS.
        assertEquals(Collections.singletonList("ZORDER"), names(SapTableClass.CUSTOM_QUERY, null, "DDTEXT LIKE '%orders' AND TABCLASS <> 'VIEW'"));
        assertEquals(Arrays.asList("T005", "ZADDRESS", "ZCUSTOMER", "ZCUSTORD", "ZLONGTEXT", "ZORDER"), names(SapTableClass.CUSTOM_QUERY, null, null));
        client.setTablesFilter(null, SapTableClass.APPLICATION, null);
        assertEquals("Customers", client.getTables(Collections.singletonList("ZCUSTOMER")).get(0).getDescription());
    }

    @Test
    void columnsPreferEnglishDescriptions() {
        // Columns keep the table's field order, and the expected description is the English text.
        List<SapColumn> columns = client.getColumns("ZCUSTOMER");
        assertEquals(Arrays.asList("KUNNR", "NAME1", "LAND1", "ERDAT", "CREDIT", "ORDERS"),
                columns.stream().map(SapColumn::getColumnName).collect(Collectors.toList()));
        assertEquals("Customer number", columns.get(0).getDescription());
        assertTrue(columns.get(0).isKey());
        // LAND1's check table T005 is also what getRelationships reports below.
        assertEquals("T005", columns.get(2).getChecktable());
        // The list form of getColumns returns a map keyed by the requested name and also works for
        // BAPI table names.
        assertTrue(client.getColumns(Arrays.asList("BAPI_CUSTOMER_GETLIST-CUSTOMERS")).get("BAPI_CUSTOMER_GETLIST-CUSTOMERS")
                .stream().anyMatch(c -> c.getColumnName().equals("NAME1")));
    }

    /**
     * Collects each row's values in iteration order.
     */
    private static List<List<Object>> rows(SapRowsIterable it) {
        List<List<Object>> rows = new ArrayList<>();
        for (SapTableRow r : it) {
            rows.add(r.getValues());
        }
        return rows;
    }

    @Test
    void rowsArePagedInBatchesUpToTheLimit() {
        // A limit of 4 with batch size 2 needs two full batches, and only the requested columns
        // come back, in the requested order.
        List<List<Object>> rows = rows(client.getRows("ZCUSTOMER", Arrays.asList("KUNNR", "CREDIT", "ERDAT"), 4));
        assertEquals(4, rows.size());
        // KUNNR keeps its leading zeros, and CREDIT arrives as a Double.
        assertEquals(Arrays.asList("0000000002", -250.0), rows.get(1).subList(0, 2));
        // An empty date is read as null.
        assertEquals(null, rows.get(2).get(2));
        // Limit 0 reads all 5 rows, the same total getRowsCount reports below, while limit 2 stops
        // after exactly one batch.
        assertEquals(5, rows(client.getRows("ZCUSTOMER", null, 0)).size());
        assertEquals(2, rows(client.getRows("ZCUSTOMER", null, 2)).size());
        // A negative limit also reads every row, here from a BAPI table.
        SapRowsIterable orders = client.getRows("BAPI_ORDER_GETLIST-ORDERS", null, -1);
        assertEquals(3, rows(orders).size());
        // The iterable also exposes the raw JCo type code of each column.
        assertEquals(Arrays.asList("C", "C", "P", "D", "T"), orders.getColumns().stream().map(SapColumn::getJcoColumnType).collect(Collectors.toList()));
        assertEquals(5L, client.getRowsCount("ZCUSTOMER"));
    }

    @Test
    void relationshipsFunctionsAndExecute() {
        // Relationships come back in no fixed order, so they are compared sorted by their text
        // form; the link from check table T005 is included even though T005 is not in the
        // requested set.
        List<String> rel = client.getRelationships(new HashSet<>(Arrays.asList("ZORDER", "ZCUSTOMER"))).stream()
                .map(Object::toString).sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList("T005[LAND1] => ZCUSTOMER[LAND1]", "ZCUSTOMER[KUNNR] => ZORDER[KUNNR]"), rel);
        // getFunctions matches ORDER inside function names.
        assertEquals(Collections.singletonList("BAPI_ORDER_GETLIST"), client.getFunctions("ORDER"));

        SapFunction f = client.getFunction("BAPI_CUSTOMER_GETLIST");
        assertTrue(f.getParameter("CUSTOMER").isPrimitive());
        assertEquals(Arrays.asList("CITY", "STREET"), f.getParameter("ADDRESS").getFields().stream()
                .map(SapColumn::getColumnName).collect(Collectors.toList()));
        // Parameter values are set on the function object; execute returns the call as XML holding
        // both these input values and the result rows.
        f.getParameter("MAXROWS").setPrimitiveValue("10");
        f.getParameter("ADDRESS").setFieldValue("CITY", "Prague");
        String xml = client.execute(f);
        assertTrue(xml.contains("<MAXROWS>10</MAXROWS>"), xml);
        assertTrue(xml.contains("<CITY>Prague</CITY>"), xml);
        assertTrue(xml.contains("<NAME1>Delta Tools</NAME1>"), xml);
    }

    @Test
    void mixedNamesAndWideRowsAreRejected() {
        // A plain table name and a BAPI table name in one request are rejected with a Cannot mix
        // message.
        SapRfcClientException mixed = assertThrows(SapRfcClientException.class,
                () -> client.getTables(Arrays.asList("ZCUSTOMER", "BAPI_ORDER_GETLIST-ORDERS")));
        assertTrue(mixed.getMessage().contains("Cannot mix"));
        // Reading ZLONGTEXT fails with DATA_BUFFER_EXCEEDED, and the message names a custom RFC
        // function.
        SapRfcClientException wide = assertThrows(SapRfcClientException.class, () -> rows(client.getRows("ZLONGTEXT", null, 0)));
        assertEquals(SapRfcClientException.DATA_BUFFER_EXCEEDED, wide.getJcoCode());
        assertTrue(wide.getMessage().contains("custom RFC function"));
    }
}
