/*
 * Tests the conversion rules the RFC reader relies on. StringColumnReader.readColumn cuts a field
 * out of a fixed-width row text by offset and length and converts it. SapClientImpl.setQuery
 * spreads a WHERE clause over the rows of an options table. SapClientImpl.getColumns maps field
 * descriptions to column types. Each test builds its JCo tables in memory, so no SAP connection is
 * needed.
 */
package com.garnolor.extension.saprfc.connector.jco;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.extension.saprfc.connector.SapRfcClientException;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoTable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** The rules the RFC reader rests on: value conversions and splitting the WHERE clause. */
class StringColumnReaderTest {

    /**
     * Formats in the JVM default time zone, so date checks compare calendar days rather than raw
     * milliseconds.
     */
    private static String day(Object d) {
        return new SimpleDateFormat("yyyy-MM-dd").format((Date) d);
    }

    @Test
    void datesAndTimes() {
        // Offset 1 skips the leading x, so only 20200115 is read. The dashed form with length 10
        // gives the same day.
        assertEquals("2020-01-15", day(StringColumnReader.readColumn("x20200115", 1, 8, 1)));
        assertEquals("2020-01-15", day(StringColumnReader.readColumn("2020-01-15", 0, 10, 1)));
        // All-zero and blank dates read as null, while 99999999 stays a real date, 9999-12-31.
        assertNull(StringColumnReader.readColumn("00000000", 0, 8, 1));
        assertEquals("9999-12-31", day(StringColumnReader.readColumn("99999999", 0, 8, 1)));
        assertNull(StringColumnReader.readColumn("        ", 0, 8, 1));
        assertEquals("13:45:10", new SimpleDateFormat("HH:mm:ss").format((Date) StringColumnReader.readColumn("134510", 0, 6, 3)));
        // 240000 is accepted and lands exactly one day (86,400,000 ms) after 000000.
        assertEquals(24 * 3600 * 1000L, ((Date) StringColumnReader.readColumn("240000", 0, 6, 3)).getTime()
                - ((Date) StringColumnReader.readColumn("000000", 0, 6, 3)).getTime());
    }

    @Test
    void numbersHexAndTruncation() {
        // The sign may trail the digits, and a trailing blank is tolerated.
        assertEquals(-123, StringColumnReader.readColumn("   123-", 0, 7, 8));
        assertEquals(42, StringColumnReader.readColumn("    42 ", 0, 7, 8));
        // With length 4 only the four leading blanks are read, so both conversions give null.
        assertNull(StringColumnReader.readColumn("    42", 0, 4, 8));
        assertNull(StringColumnReader.readColumn("    42", 0, 4, 2));
        // Decimals also take a trailing minus, and the exponent form 1.0000000000000000E+02 reads
        // as 100.0.
        assertEquals(-250.5, StringColumnReader.readColumn("  250.50-", 0, 9, 2));
        assertEquals(100.0, StringColumnReader.readColumn("1.0000000000000000E+02", 0, 22, 7));
        // Conversion 6 drops leading zeros but returns a String, and conversion 0 trims trailing
        // blanks.
        assertEquals("42", StringColumnReader.readColumn("000042", 0, 6, 6));
        assertEquals("abc", StringColumnReader.readColumn("abc   ", 0, 6, 0));
        // Each hex pair becomes one byte: 0A gives 10 and FF gives -1.
        assertArrayEquals(new byte[] { 0x0A, (byte) 0xFF }, (byte[]) StringColumnReader.readColumn("0AFF", 0, 4, 4));
        // A field starting with an asterisk raises an exception with this exact message instead of
        // returning null.
        SapRfcClientException e = assertThrows(SapRfcClientException.class, () -> StringColumnReader.readColumn("*23456", 0, 6, 8));
        assertEquals("Error parsing truncated integer value '*23456'. The RFC_READ_TABLE function can truncate some columns. "
                + "Consider using a custom read function installed to SAP.", e.getMessage());
    }

    @Test
    void queryIsSplitIntoLinesShorterThan72AtTheDelimiter() {
        JCoTable options = new JCoTable(new JCoMetaData().add("TEXT", 0, 72));
        List<String> names = new ArrayList<>();
        // The clause is 12 + 190 name characters + 19 commas + 1 = 222 characters long, far more
        // than one 72-wide row.
        for (int i = 0; i < 20; i++) {
            names.add("'TABLE_" + i + "'");
        }
        String query = "TABNAME IN (" + String.join(",", names) + ")";
        SapClientImpl.setQuery(options, query, 72, ",");
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < options.getNumRows(); i++) {
            options.setRow(i);
            String line = options.getString("TEXT");
            // Every row must be shorter than the limit passed in, so at most 71 characters.
            assertEquals(true, line.length() < 72, line);
            joined.append(line);
        }
        // Joining the rows must restore the query exactly, so no character may be added or lost at
        // a split.
        assertEquals(query, joined.toString());
        // 222 characters at up to 71 per row need at least 4 rows, and exactly 4 are expected.
        assertEquals(4, options.getNumRows());
    }

    @Test
    void columnTypesComeFromAbapTypes() {
        JCoTable fields = new JCoTable(new JCoMetaData().add("FIELDNAME", 0, 30).add("OFFSET", 6, 6)
                .add("LENGTH", 6, 6).add("TYPE", 0, 1).add("FIELDTEXT", 0, 60));
        // Column C carries the unknown ABAP type ?, so the first call must fail on it.
        String[][] rows = { { "A", "000000", "000008", "D" }, { "B", "000008", "000010", "I" }, { "C", "000018", "000001", "?" } };
        for (String[] r : rows) {
            fields.appendRow();
            fields.setValue("FIELDNAME", r[0]);
            fields.setValue("OFFSET", r[1]);
            fields.setValue("LENGTH", r[2]);
            fields.setValue("TYPE", r[3]);
        }
        // The message names both the column and its zero-based index.
        SapRfcClientException e = assertThrows(SapRfcClientException.class, () -> SapClientImpl.getColumns(fields, java.util.Collections.singleton("A")));
        assertEquals("Unable to determine type of column C (index 2) from ABAP type '?'", e.getMessage());
        // setValue writes to the current row, so row 2 must be selected before its type is
        // replaced.
        fields.setRow(2);
        fields.setValue("TYPE", "C");
        assertEquals(Arrays.asList(DataTypeEnum.DAY, DataTypeEnum.INTEGER, DataTypeEnum.STRING),
                SapClientImpl.getColumns(fields, java.util.Collections.singleton("A")).stream().map(c -> c.getDataType()).collect(java.util.stream.Collectors.toList()));
    }
}
