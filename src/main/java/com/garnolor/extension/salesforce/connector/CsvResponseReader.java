/*
 * Reads a query result that arrives as CSV pages, each obtained from a subclass through
 * loadResultPage, and returns rows as raw strings or as values converted by column type. Each
 * page's first line becomes the current column names, and whichever accessor runs first loads the
 * first page. Column types come from the fields given at construction, matched by exact name. When
 * a page is exhausted, its reader is closed and the next page loaded, until the subclass returns
 * null.
 */
package com.garnolor.extension.salesforce.connector;

import com.garnolor.dqc.commons.type.DataTypeEnum;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jooq.tools.csv.CSVReader;

abstract class CsvResponseReader {
    /**
     * Keyed by exact field name, so a later duplicate replaces an earlier one; it is empty when no
     * fields were given, which makes every column STRING.
     */
    private Map<String, SObjectField> fieldMap;
    private List<String> resultFieldNames;
    private List<SObjectField> resultFields;
    private DataTypeEnum[] resultFieldTypes;
    /**
     * Reader for the current page, already past its header; null once a page ends with no page
     * after it.
     */
    private CSVReader resultReader;

    CsvResponseReader(Iterable<SObjectField> fields) {
        if (fields != null) {
            fieldMap = new HashMap<>();
            for (SObjectField f : fields) {
                fieldMap.put(f.getName(), f);
            }
        } else {
            fieldMap = Collections.emptyMap();
        }
    }

    /**
     * Get field names of currently processed result. Loads the first result page if not loaded yet.
     *
     * @return list field names of current query
     * @throws ConnectionException
     */
    public List<String> getFieldNames() throws ConnectionException {
        if (resultFieldNames == null)
            loadNextResultImpl();
        return resultFieldNames;
    }

    /**
     * Built once from the column names current at the first call, then cached; a column with no
     * matching field gets a new STRING field of that name.
     */
    public List<SObjectField> getFields() throws ConnectionException {
        if (resultFields == null) {
            List<String> fieldNames = getFieldNames();

            int count = fieldNames.size();

            resultFields = new ArrayList<>(count);
            resultFieldTypes = new DataTypeEnum[count];

            for (int i = 0; i < count; i++) {
                String n = fieldNames.get(i);
                SObjectField f = fieldMap.get(n);
                if (f != null) {
                    resultFields.add(f);
                    resultFieldTypes[i] = f.getType();
                } else {
                    resultFields.add(new SObjectField(n, DataTypeEnum.STRING));
                    resultFieldTypes[i] = DataTypeEnum.STRING;
                }
            }
        }
        return resultFields;
    }

    /**
     * Get next row from query result. Returns null if there are no more rows.
     */
    public String[] nextRowAsString() throws ConnectionException {
        if (resultFieldNames == null) {
            loadNextResultImpl();
        }
        if (resultReader == null)
            return null;
        String[] row = resultReader.next();
        if (row != null)
            return row;
        // A failed close is ignored, and the reader is dropped either way before the next page
        // replaces it.
        try {
            resultReader.close();
        } catch (IOException e1) { /* eat it */ } finally {
            resultReader = null;
        }
        if (!loadNextResultImpl())
            return null;
        // Reads on past the new page's header line, which loadNextResultImpl has already consumed;
        // a page with no data rows moves on to the page after it.
        return nextRowAsString();
    }

    /**
     * Null cells and STRING cells pass through; BOOLEAN, INTEGER, LONG and FLOAT become Boolean,
     * Integer, BigInteger and BigDecimal, and types not listed yield null. For types [STRING,
     * INTEGER, BOOLEAN] and cells ["Acme", "12x", "yes"], the result is ["Acme", null, false]: the
     * NumberFormatException from Integer.valueOf is swallowed, and Boolean.valueOf gives false for
     * anything but "true" in any letter case.
     */
    public List<Object> nextRow() throws ConnectionException {
        String[] row = nextRowAsString();
        if (row == null) {
            return null;
        }
        // Fills resultFieldTypes, which the loop below reads.
        getFields();
        DataTypeEnum[] types = resultFieldTypes;

        List<Object> result = new ArrayList<>(row.length);
        for (int i = 0; i < row.length; i++) {
            DataTypeEnum type = types[i];
            String s = row[i];
            if (s == null || type == DataTypeEnum.STRING) {
                result.add(s);
            } else {
                Object v = null;
                try {
                    switch (type) {
                        case BOOLEAN:
                            v = Boolean.valueOf(s);
                            break;
                        case INTEGER:
                            v = Integer.valueOf(s);
                            break;
                        case LONG:
                            v = new BigInteger(s);
                            break;
                        case FLOAT:
                            v = new BigDecimal(s);
                            break;
                        case DATETIME:
                            v = SalesforceUtil.parseDateTime(s);
                            break;
                        case DAY:
                            v = SalesforceUtil.parseDate(s);
                            break;
                        default:
                            break;
                    }
                } catch (IllegalArgumentException e) { /* eat it */ }
                result.add(v);
            }
        }

        return result;
    }

    /**
     * Load next results. Old reader (if exists) is no more valid.
     *
     * @return false if there is no further result page
     * @throws ConnectionException
     */
    private boolean loadNextResultImpl() throws ConnectionException {
        try {
            // A missing first page is an error, while a missing later page just ends the result.
            boolean firstCall = resultFieldNames == null;
            resultReader = loadResultPage(firstCall);
            if (resultReader == null) {
                if (firstCall) {
                    throw new SalesforceException("EMPTY_RESULT", "Salesforce returned empty CSV");
                } else {
                    return false;
                }
            }
            resultFieldNames = Arrays.asList(resultReader.next());
            return true;
        } catch (ConnectionException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new ConnectionException(e);
        }
    }

    protected abstract CSVReader loadResultPage(boolean firstCall) throws Exception;
}
