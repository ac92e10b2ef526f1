/*
 * Runs the example SAP RFC plans through RunPlan, which returns the rows for each output name, or
 * null when the plan aborts, and prints its messages to the given stream. The BeforeAll hook first
 * points the JCo client at the JSON system file. Plans are read as Jackson trees, so tests edit
 * them in memory before running, to retype columns, change the server or remove the input.
 */
package com.garnolor.extension.saprfc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garnolor.extension.example.RunPlan;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The SAP RFC steps, run from the example plans as the engine would run them. */
class SapRfcStepsTest {
    /**
     * One mapper is shared for reading every plan file.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @BeforeAll
    static void system() {
        System.setProperty("sap.standin.system", "stubs/data/sap-system.json");
    }

    /**
     * The relative path is resolved against the working directory.
     */
    static JsonNode plan(String name) throws Exception {
        return MAPPER.readTree(new File("example/plans/" + name + ".json"));
    }

    static Map<String, List<List<Object>>> run(JsonNode plan, ByteArrayOutputStream out) throws Exception {
        // Autoflush is on and the stream is UTF-8, so the captured bytes are complete and can be
        // decoded the same way when read back.
        return RunPlan.run(plan, new PrintStream(out, true, "UTF-8"));
    }

    @Test
    void readerConvertsEachColumnToItsType() throws Exception {
        List<List<Object>> rows = run(plan("saprfc-read"), new ByteArrayOutputStream()).get("out");
        assertEquals(5, rows.size());
        assertEquals(Arrays.asList("0000000002", "Beta Trading"), rows.get(1).subList(0, 2));
        // The reader converts values to the plan's column types: column 3 to BigDecimal and column
        // 4 to BigInteger.
        assertEquals(new BigDecimal("-250.0"), rows.get(1).get(3));
        assertEquals(BigInteger.valueOf(3), rows.get(1).get(4));
        // Empty source values become null.
        assertNull(rows.get(2).get(2));
        assertNull(rows.get(0).get(5));
        // The dummy variant of the plan returns three rows.
        assertEquals(3, run(plan("saprfc-read-dummy"), new ByteArrayOutputStream()).get("out").size());

        JsonNode plan = plan("saprfc-read");
        ((ObjectNode) plan.get("properties").get("columns").get(3)).put("type", "BOOLEAN");
        ((ObjectNode) plan.get("properties").get("columns").get(4)).put("type", "BOOLEAN");
        // With columns 3 and 4 retyped as BOOLEAN, the same source values come out as true for the
        // first two rows and false for the third.
        rows = run(plan, new ByteArrayOutputStream()).get("out");
        assertEquals(Arrays.asList(true, true, false), Arrays.asList(rows.get(0).get(3), rows.get(1).get(3), rows.get(2).get(3)));
        assertEquals(Arrays.asList(true, true, false), Arrays.asList(rows.get(0).get(4), rows.get(1).get(4), rows.get(2).get(4)));
    }

    @Test
    void readerAbortsOnUnknownServer() throws Exception {
        JsonNode plan = plan("saprfc-read");
        ((ObjectNode) plan.get("properties")).put("server", "nowhere");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An unknown server aborts the run: no rows map is returned, and the message key with the
        // server name is printed.
        assertNull(run(plan, out));
        assertTrue(out.toString("UTF-8").contains("aborted: saprfc.error.serverNotFound [nowhere]"));
    }

    @Test
    void executeCallsOncePerInputRecordOrOnceWithoutInput() throws Exception {
        List<List<Object>> rows = run(plan("saprfc-execute"), new ByteArrayOutputStream()).get("out");
        // The plan's two input records give two calls, and each output row pairs the input key
        // with that call's XML.
        assertEquals(2, rows.size());
        String second = (String) rows.get(1).get(1);
        assertEquals("0000000002", rows.get(1).get(0));
        // The second call's XML holds only its own order, so nothing from the first call carries
        // over into it.
        assertTrue(second.contains("<VBELN>4500000002</VBELN>") && !second.contains("<VBELN>4500000001</VBELN>"), second);

        ObjectNode plan = (ObjectNode) plan("saprfc-execute");
        // Without input, the step calls the function exactly once.
        plan.remove("input");
        rows = run(plan, new ByteArrayOutputStream()).get("out");
        assertEquals(1, rows.size());
        assertTrue(((String) rows.get(0).get(0)).contains("<VBELN>4500000001</VBELN><KUNNR>0000000001</KUNNR>"));
    }
}
