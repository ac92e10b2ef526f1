/*
 * Checks the SAP RFC plug-in's configuration classes and its client factory without any SAP
 * connection. The contributor collects validation errors for each configured connection and builds
 * a support object that looks resources up by name. The convertor copies API-side resources into
 * core SapRfcResource objects, and the factory chooses between the dummy client and the JCo client
 * from the host name alone. The last test reads the dummy client's generated tables, rows and
 * function metadata.
 */
package com.garnolor.extension.saprfc;

import com.garnolor.dqc.commons.error.RuntimeErrors;
import com.garnolor.extension.saprfc.connector.SapClientApiFactory;
import com.garnolor.extension.saprfc.connector.api.SapClientApi;
import com.garnolor.extension.saprfc.connector.api.SapColumn;
import com.garnolor.extension.saprfc.connector.api.SapFunction;
import com.garnolor.extension.saprfc.connector.api.SapTableRow;
import com.garnolor.extension.saprfc.connector.dummy.SapClient;
import com.garnolor.extension.saprfc.connector.jco.SapClientImpl;
import com.garnolor.extension.saprfc.dqc.api.ISapRfcResourceApi;
import com.garnolor.extension.saprfc.dqc.api.ISapRfcSupportApi;
import com.garnolor.extension.saprfc.dqc.api.SapRfcResource;
import com.garnolor.extension.saprfc.dqc.config.ISapRfcSupport;
import com.garnolor.extension.saprfc.dqc.config.SapRfcContributor;
import com.garnolor.extension.saprfc.dqc.config.SapRfcSupportConvertor;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The SAP RFC plug-in's configuration and the dummy client, which need no SAP system. */
class SapRfcConfigTest {

    @Test
    void contributorReportsEachMissingFieldAndCreatesSupport() {
        SapRfcContributor contributor = new SapRfcContributor();
        // A complete resource; the empty one below lacks name, host, system number, client id and
        // username, and each of these gives one error key.
        SapRfcResource ok = new SapRfcResource("erp", "localhost", "00", null, "100", false, null, 0, "DEVELOPER", "secret");
        SapRfcResource bad = new SapRfcResource();
        contributor.setSapRfcConnections(new SapRfcResource[] { ok, bad });
        RuntimeErrors errors = new RuntimeErrors();

        // validate returns false but still reports every missing field of the bad resource in
        // field order, instead of stopping at the first, and the complete resource adds no keys.
        assertFalse(contributor.validate(errors));
        assertEquals(Arrays.asList("saprfc.error.noName", "saprfc.error.noHostname", "saprfc.error.noSystemNumber",
                "saprfc.error.noClientId", "saprfc.error.noUsername"), errors.getMessageKeys());

        // A null connection array counts as valid.
        contributor.setSapRfcConnections(null);
        assertTrue(contributor.validate(new RuntimeErrors()));
        contributor.setSapRfcConnections(new SapRfcResource[] { ok });
        // Adapting the created support to ISapRfcSupport gives a name lookup that returns the very
        // same resource instance, and null for a name that is not configured.
        ISapRfcSupport support = contributor.createSupport().adaptTo(ISapRfcSupport.class);
        assertSame(ok, support.getSapResourceByName("erp"));
        assertNull(support.getSapResourceByName("other"));
    }

    @Test
    void convertorCopiesApiResources() {
        // The dynamic proxy answers only the four getters the test checks and returns null for
        // every other method.
        ISapRfcResourceApi api = (ISapRfcResourceApi) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { ISapRfcResourceApi.class }, (p, m, a) -> {
                    switch (m.getName()) {
                        case "getName": return "erp";
                        case "getHostname": return "localhost";
                        case "isUnicode": return true;
                        case "getBatchSize": return 50;
                        default: return null;
                    }
                });
        // Every method of the support proxy returns the same one-element resource array.
        ISapRfcSupportApi supportApi = (ISapRfcSupportApi) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { ISapRfcSupportApi.class }, (p, m, a) -> new ISapRfcResourceApi[] { api });

        SapRfcSupportConvertor convertor = new SapRfcSupportConvertor();
        SapRfcResource r = convertor.convertToCore(supportApi).getSapResourceByName("erp");
        assertEquals("localhost", r.getHostname());
        assertTrue(r.isUnicode());
        assertEquals(50, r.getBatchSize());
        // A null support API converts to null.
        assertNull(convertor.convertToCore(null));
    }

    @Test
    void factoryPicksDummyClientForDummyHostInAnyCase() throws Exception {
        // The host check ignores case, since My-DUMMY-host still selects the dummy client; neither
        // client is connected, and try-with-resources closes both.
        try (SapClientApi dummy = client("My-DUMMY-host"); SapClientApi jco = client("localhost")) {
            assertInstanceOf(SapClient.class, dummy);
            assertInstanceOf(SapClientImpl.class, jco);
        }
    }

    @Test
    void dummyClientListsTablesColumnsRowsAndFunction() throws Exception {
        SapClientApi client = client("dummy");
        client.connect();
        // The dummy client reports 16 tables, and 8 columns for table T.
        assertEquals(16, client.getTableNames().size());
        List<SapColumn> columns = client.getColumns("T");
        assertEquals(8, columns.size());
        List<SapTableRow> rows = new java.util.ArrayList<>();
        // A limit of 3 with null columns yields three rows; the third row's generated text and
        // number both carry index 2.
        client.getRows("T", null, 3).forEach(rows::add);
        assertEquals(3, rows.size());
        assertEquals(Arrays.asList("T value 2.0", 2), rows.get(2).getValues().subList(0, 2));

        SapFunction function = client.getFunction("BAPI_USER_CREATE1");
        assertNotNull(function.getParameter("DEFAULTS").getFields());
        // Structure parameters expose their field columns, so ADDRESS can be searched for CITY.
        assertTrue(function.getParameter("ADDRESS").getFields().stream().anyMatch(c -> c.getColumnName().equals("CITY")));
    }

    /**
     * Only the host varies; batch size 2 and the other settings are fixed and passed to the
     * factory in order.
     */
    private static SapClientApi client(String host) {
        return SapClientApiFactory.getSapClient(host, "00", null, "100", null, false, "DEVELOPER", "secret", 2, null);
    }
}
