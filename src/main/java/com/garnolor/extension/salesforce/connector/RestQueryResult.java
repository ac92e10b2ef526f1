/*
 * Streams the rows of a paged JSON query result fetched over HTTP, reading each page with a
 * Jackson parser rather than building a tree. The first page is fetched lazily, when the field
 * names, the fields or the first row are asked for. The first record fixes the columns, their
 * order and their types, and is buffered in nextRow. Later calls read one record at a time, and
 * when a page's records array ends, the rest of that page is read for its next link and the next
 * page is fetched. The methods share the parser position: each leaves it on the next record's
 * START_OBJECT or on END_ARRAY.
 */
package com.garnolor.extension.salesforce.connector;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class RestQueryResult implements QueryResult {

    private static final String ITEM_RECORDS = "records";
    private static final String ITEM_NEXT_RECORDS_URL = "nextRecordsUrl";
    private static final String ITEM_TOTAL_SIZE = "totalSize";

    /**
     * Only scalar tokens become column values; objects and arrays inside a record are skipped.
     */
    private static final EnumSet<JsonToken> VALUE_TOKENS = EnumSet.of(
            JsonToken.VALUE_FALSE,
            JsonToken.VALUE_TRUE,
            JsonToken.VALUE_NULL,
            JsonToken.VALUE_STRING,
            JsonToken.VALUE_NUMBER_INT,
            JsonToken.VALUE_NUMBER_FLOAT
    );

    private SalesforceHttpClient httpClient;
    private URI baseUri;
    /**
     * Set by the constructor and by each page's nextRecordsUrl, and cleared as soon as a page is
     * fetched, so null after a page is fully read means there are no more pages.
     */
    private String nextResultUri;
    private List<SObjectField> queryFields;
    /**
     * Query fields by name, used to take a column's type from the query instead of guessing it
     * from the JSON token.
     */
    private Map<String, SObjectField> fieldMap;
    private List<String> resultFieldNames;
    private List<SObjectField> resultFields;
    private List<DataTypeEnum> resultFieldTypes;
    /**
     * Column name to row position, filled from the first record.
     */
    private Map<String, Integer> resultFieldIndex;
    /**
     * Holds -1 until a page reports totalSize; each page that carries it overwrites the value.
     */
    private long totalSize;
    /**
     * Parser on the current page, or null when no page is open.
     */
    private JsonParser jsonParser;
    /**
     * The first record, read while the columns are detected and handed out by the next nextRow
     * call.
     */
    private List<Object> nextRow;

    RestQueryResult(SalesforceHttpClient httpClient, URI baseUri, String firstResultUri, List<SObjectField> fields) {
        this.httpClient = httpClient;
        this.baseUri = baseUri;
        this.nextResultUri = firstResultUri;
        // With null fields every column type is inferred from the data; with duplicate names the
        // map keeps the last field.
        if (fields != null) {
            this.queryFields = fields;
            this.fieldMap = new HashMap<>();
            for (SObjectField f : fields) {
                fieldMap.put(f.getName(), f);
            }
        } else {
            this.queryFields = Collections.emptyList();
            this.fieldMap = Collections.emptyMap();
        }
        this.totalSize = -1;
    }

    @Override
    public boolean isResultReady() throws ConnectionException {
        return true;
    }

    public long getTotalSize() {
        return totalSize;
    }

    @Override
    public List<String> getFieldNames() throws ConnectionException {
        // Loading the first page that has a record sets the names; if no page holds a record,
        // loadNextRecords falls back to the query field names.
        if (resultFieldNames == null) {
            try {
                loadNextRecords();
            } catch (IOException ex) {
                throw new ConnectionException(ex);
            }
        }
        return resultFieldNames;
    }

    @Override
    public List<SObjectField> getFields() throws ConnectionException {
        if (resultFields == null) {
            try {
                loadNextRecords();
            } catch (IOException ex) {
                throw new ConnectionException(ex);
            }
        }
        return resultFields;
    }

    @Override
    public List<Object> nextRow() throws ConnectionException {
        // The buffered first record is always returned before any further parsing.
        if (nextRow != null) {
            List<Object> result = nextRow;
            nextRow = null;
            return result;
        }
        // With no open parser, either nothing has been loaded yet, so load and retry once (the
        // names are set afterwards, so the retry cannot recurse again), or every page is done and
        // null marks the end.
        if (jsonParser == null) {
            if (resultFieldNames == null) {
                getFieldNames();
                return nextRow();
            }
            return null;
        }
        try {
            return processNextRow();
        } catch (IOException ex) {
            throw new ConnectionException(ex);
        }
    }

    /**
     * Fetches pages until one has a record, leaves the parser on that record's START_OBJECT and
     * returns true. Pages with an empty records array are closed by processResultRoot, and the
     * loop follows their next link. Returns false when the links run out.
     */
    private boolean loadNextRecords() throws IOException, ConnectionException {
        while (nextResultUri != null) {
            jsonParser = httpClient.doGET(nextResultUri, JsonParser.class, null);

            // Cleared before parsing, so a page without nextRecordsUrl ends the loop.
            nextResultUri = null;
            if (jsonParser.nextToken() != JsonToken.START_OBJECT) {
                throw new JsonParseException(jsonParser, "Object expected");
            }

            if (!processResultRoot()) {
                continue;
            }

            if (resultFieldNames == null) {
                nextRow = processFirstRow(); // this also sets the resultFieldNames
            }

            return true;
        }

        // No page had any record, so the columns are the query fields as given and callers still
        // get names for an empty result.
        if (resultFieldNames == null) {
            resultFields = queryFields;
            resultFieldNames = queryFields.stream()
                    .map(SObjectField::getName)
                    .collect(Collectors.toList());
        }

        return false;
    }

    /**
     * Reads the page object's top-level members and stops with true at the first record of a
     * non-empty records array. Members after records, such as a later nextRecordsUrl, are read
     * only when processNextRow calls this again after the array ends. Reaching the end of the
     * object closes the parser and returns false.
     */
    protected boolean processResultRoot() throws IOException {
        for (;;) {
            JsonToken token = jsonParser.nextValue();
            if (token == null || token == JsonToken.END_OBJECT) {
                break;
            }

            String field = jsonParser.currentName();
            if (ITEM_RECORDS.equals(field)) {
                if (!jsonParser.isExpectedStartArrayToken()) {
                    throw new JsonParseException(jsonParser, "Array expected");
                }
                // An empty array gives END_ARRAY at once, and scanning goes on with the next
                // member.
                token = jsonParser.nextValue();
                if (token == JsonToken.START_OBJECT) {
                    return true;
                } else if (token != JsonToken.END_ARRAY) {
                    throw new JsonParseException(jsonParser, "Unexpected token " + token);
                }
                continue;
            }

            if (ITEM_NEXT_RECORDS_URL.equals(field)) {
                nextResultUri = baseUri.resolve(jsonParser.getText()).toString();
                continue;
            }

            if (ITEM_TOTAL_SIZE.equals(field)) {
                totalSize = jsonParser.getLongValue();
                continue;
            }
        }
        jsonParser.close();
        jsonParser = null;
        return false;
    }

    /**
     * Columns follow the order of scalar members in the first record; e.g.
     * {"a":{...},"Id":"x","Amount":5} yields columns Id and Amount, and the nested object is
     * skipped.
     */
    private List<Object> processFirstRow() throws IOException {
        resultFieldNames = new ArrayList<>(fieldMap.size());
        resultFields = new ArrayList<>(fieldMap.size());
        resultFieldIndex = new HashMap<>(fieldMap.size());
        resultFieldTypes = new ArrayList<>(fieldMap.size());
        List<Object> row = new ArrayList<>(fieldMap.size());

        for (;;) {
            JsonToken token = jsonParser.nextValue();
            if (token == null || token == JsonToken.END_OBJECT) {
                break;
            }
            if (!VALUE_TOKENS.contains(token)) {
                jsonParser.skipChildren();
                continue;
            }

            String name = jsonParser.currentName();
            resultFieldNames.add(name);
            resultFieldIndex.put(name, row.size());

            DataTypeEnum type;
            SObjectField field = fieldMap.get(name);
            // A column that is not among the query fields gets a type guessed from its token, and
            // a null value gives STRING; e.g. an unknown Amount of 5 becomes FLOAT with the value
            // BigDecimal 5.
            if (field == null) {
                if (token == JsonToken.VALUE_TRUE || token == JsonToken.VALUE_FALSE) {
                    type = DataTypeEnum.BOOLEAN;
                } else if (token == JsonToken.VALUE_NUMBER_INT || token == JsonToken.VALUE_NUMBER_FLOAT) {
                    type = DataTypeEnum.FLOAT;
                } else {
                    type = DataTypeEnum.STRING;
                }
                field = new SObjectField(name, type);
            } else {
                type = field.getType();
            }
            resultFields.add(field);
            resultFieldTypes.add(type);
            row.add(processValue(field.getType()));
        }
        // Moves past the record onto the next record's START_OBJECT or onto END_ARRAY, where
        // processNextRow expects to find the parser.
        jsonParser.nextToken();
        return row;
    }

    private List<Object> processNextRow() throws IOException, ConnectionException {
        JsonToken token = jsonParser.currentToken();
        // At the end of this page's records, finish reading the page root, which may set
        // nextResultUri and closes the parser, then fetch pages until one has records; null means
        // the result is exhausted.
        if (token == null || token == JsonToken.END_ARRAY) {
            processResultRoot();
            if (!loadNextRecords()) {
                return null;
            }
        } else if (token != JsonToken.START_OBJECT) {
            throw new JsonParseException(jsonParser, "Unexpected token " + token);
        }

        // Columns the record lacks stay null, and members that were not in the first record are
        // dropped.
        Object[] row = new Object[resultFields.size()];

        for (;;) {
            token = jsonParser.nextValue();
            if (token == null || token == JsonToken.END_OBJECT) {
                break;
            }
            if (!VALUE_TOKENS.contains(token)) {
                jsonParser.skipChildren();
                continue;
            }

            String name = jsonParser.currentName();
            Integer i = resultFieldIndex.get(name);
            if (i == null) {
                jsonParser.skipChildren();
                continue;
            }

            row[i] = processValue(resultFieldTypes.get(i));
        }
        jsonParser.nextToken();
        return Arrays.asList(row);
    }

    /**
     * Converts the current scalar token to the column's Java type. A BOOLEAN column accepts only
     * JSON true or false, so a string "true" gives null. LONG and FLOAT values are built from the
     * token's text, so 12.50 stays BigDecimal 12.50. Parse failures, including
     * NumberFormatException from those constructors (an IllegalArgumentException), yield null.
     */
    private Object processValue(DataTypeEnum type) throws IOException {
        JsonToken token = jsonParser.getCurrentToken();
        if (token == JsonToken.VALUE_NULL) {
            return null;
        }
        try {
            switch (type) {
            case STRING:
                return jsonParser.getValueAsString();
            case BOOLEAN:
                if (token == JsonToken.VALUE_TRUE) {
                    return Boolean.TRUE;
                } else if (token == JsonToken.VALUE_FALSE) {
                    return Boolean.FALSE;
                } else {
                    return null;
                }
            case INTEGER:
                return jsonParser.getValueAsInt();
            case LONG:
                return new BigInteger(jsonParser.getValueAsString());
            case FLOAT:
                return new BigDecimal(jsonParser.getValueAsString());
            case DATETIME:
                return SalesforceUtil.parseDateTime(jsonParser.getValueAsString());
            case DAY:
                return SalesforceUtil.parseDate(jsonParser.getValueAsString());
            default:
                return null;
            }
        } catch (JsonParseException | IllegalArgumentException ex) {
            // values that cannot be parsed are returned as null
            return null;
        }
    }
}
