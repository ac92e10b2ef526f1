/*
 * Reads rows of one remote table in pages by executing a copy of a table-read function with
 * QUERY_TABLE, ROWSKIPS and ROWCOUNT, and turns each returned DATA line into a SapTableRow by
 * cutting it into fixed-width fields. Each call to iterator() starts a new pass at row 0 and
 * immediately executes the first page. Later pages are requested only when the current page was
 * used up in full and the limit is not yet reached. Column metadata comes from the FIELDS table of
 * whichever call runs first and is kept in sapColumns for both getColumns and row parsing, while
 * field values are converted by StringColumnReader.readColumn according to each column's JCo type.
 */
package com.garnolor.extension.saprfc.connector.jco;

import com.garnolor.extension.saprfc.connector.SapRfcClientException;
import com.garnolor.extension.saprfc.connector.api.SapColumn;
import com.garnolor.extension.saprfc.connector.api.SapRowsIterable;
import com.garnolor.extension.saprfc.connector.api.SapTableRow;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

public class SapRowsIterableImpl implements SapRowsIterable {
    static final SemanticLogger log = SemanticLoggerFactory.getLogger(SapRowsIterableImpl.class);

    private final String tableName;
    private final int limit;
    private final JCoFunction readFunction;
    private final JCoDestination destination;
    private final List<String> columnNames;
    private final int batchSize;

    private List<SapColumn> sapColumns;

    public SapRowsIterableImpl(final String tableName, final int limit, final JCoFunction readFunction, final JCoDestination destination, final List<String> columnNames, final int batchSize) {
        this.tableName = tableName;
        // A limit of -1 means no limit; it becomes Integer.MAX_VALUE so the page arithmetic in
        // tryFetch needs no special case.
        this.limit = limit == -1 ? Integer.MAX_VALUE : limit;
        this.readFunction = readFunction;
        this.destination = destination;
        this.columnNames = columnNames;
        this.batchSize = batchSize;
    }

    public List<SapColumn> getColumns() {
        if (sapColumns == null) {
            // "read" the table for 0 rows in order to load the columns
            callRead(0, 0);
        }

        // Returns a read-only view; the cached list itself is the one row parsing uses.
        return Collections.unmodifiableList(sapColumns);
    }

    @Override
    public Iterator iterator() {
        return new Iterator();
    }

    private JCoParameterList callRead(int skip, int rows) {
        // Works on a clone so the import values and FIELDS rows set below go into a fresh
        // parameter set on each call instead of accumulating on the shared template.
        final JCoFunction readFunction = this.readFunction.clone();

        final JCoParameterList importParams = readFunction.getImportParameterList();
        importParams.setValue("QUERY_TABLE", tableName);
        // rows == 0 is the metadata-only request from getColumns: it sends NO_DATA and leaves
        // ROWCOUNT and ROWSKIPS unset; fetch never calls here with 0 rows.
        if (rows == 0) {
            importParams.setValue("NO_DATA", "Y");
        } else {
            importParams.setValue("ROWCOUNT", rows);
            importParams.setValue("ROWSKIPS", skip);
        }

        // Null or empty columnNames sends no FIELDS rows; otherwise one row per name is appended,
        // in list order.
        if (columnNames != null && !columnNames.isEmpty()) {
            final JCoTable fieldsTable = readFunction.getTableParameterList().getTable("FIELDS");
            for (String columnName : columnNames) {
                fieldsTable.appendRow();
                fieldsTable.setValue("FIELDNAME", columnName);
            }
        }

        try {
            readFunction.execute(destination);
        } catch (JCoException e) {
            // The checked JCo failure is rethrown as SapRfcClientException, keeping the JCo error
            // group.
            throw new SapRfcClientException("Unable to read data from the table " + tableName + " using " + SapClientImpl.RFC_FUNCTION_QUERY_TABLE, e.getGroup(), e);
        }

        JCoParameterList tables = readFunction.getTableParameterList();
        JCoTable fieldsTable = tables.getTable("FIELDS");

        // Columns are taken only from the first call, so every later page is cut with the same
        // layout.
        if (sapColumns == null) {
            sapColumns = SapClientImpl.getColumns(fieldsTable, Collections.emptySet());
        }

        return tables;
    }

    /**
     * Not static: shares limit, batchSize and sapColumns with the enclosing instance; batchIndex
     * counts fetched pages and localIndex is the position inside the current page.
     */
    class Iterator implements java.util.Iterator<SapTableRow> {
        int batchIndex = -1; // fetching invoked in the ctor
        int localIndex = 0;
        List<SapTableRow> batch = Collections.emptyList();

        public Iterator() {
            // fetch first batch, if configured data size doesn't exceed the batch size, no more requests are executed
            fetch(0, Math.min(limit, batchSize));
        }

        @Override
        public boolean hasNext() {
            // May execute a remote call when the current page is fully consumed; repeated hasNext
            // calls do not refetch, because fetch resets localIndex to 0.
            tryFetch();

            return batch.size() > localIndex;
        }

        @Override
        public SapTableRow next() {
            // try fetching data
            tryFetch();

            if (batch.size() > localIndex) {
                return batch.get(localIndex++);
            } else {
                // no more data
                throw new NoSuchElementException();
            }
        }

        void tryFetch() {
            // Example with limit 250 and batchSize 100: after the first page globalIndex is
            // 0*100+100 = 100 and rows = min(100, 150) = 100; after the second it is 200 and rows
            // is 50; after that page of 50, localIndex stays 50 < 100, so nothing more is fetched.
            final int globalIndex = batchIndex * batchSize + localIndex;
            if (limit < globalIndex) return;
            // A page that came back shorter than batchSize never lets localIndex reach batchSize,
            // so a short page ends the iteration.
            if (localIndex < batchSize) return;

            // When exactly limit rows have been read, rows is 0 and fetch only installs an empty
            // page.
            final int rows = Math.min(batchSize, limit - globalIndex);
            fetch(globalIndex, rows);
        }

        void fetch(int skip, int rows) {
            log.messageId("fetching-data").param("skip", skip).param("rows", rows).debug();
            localIndex = 0;
            // Advanced even for an empty page, so the next globalIndex calculation starts from the
            // right page.
            batchIndex++;
            if (rows > 0) {
                // perform program call
                final JCoParameterList tables = callRead(skip, rows);
                // callRead has filled sapColumns before the rows below are parsed with it.
                final JCoTable dataTable = tables.getTable("DATA");

                final int dataColumn = 0; // always the column 0

                List<SapTableRow> retVal = new ArrayList<>(dataTable.getNumRows());
                for (int i = 0; i < dataTable.getNumRows(); i++) {
                    final SapTableRow sapTableRow = getSapTableRow(dataTable, i, dataColumn, sapColumns);
                    retVal.add(sapTableRow);
                }
                batch = retVal;
            } else {
                batch = new ArrayList<>(0);
            }
            log.messageId("fetching-data-finished").debug();
        }

        private SapTableRow getSapTableRow(final JCoTable dataTable, final int i, final int dataColumn, final List<SapColumn> sapColumns) {
            final List<Object> values = new ArrayList<>(sapColumns.size());
            dataTable.setRow(i);
            // Each DATA row carries the whole record as one string in column 0, which is split by
            // the declared column widths.
            final String rowString = dataTable.getString(dataColumn);

            // parse data in fields
            int offset = 0;
            for (SapColumn column : sapColumns) {
                final int len = column.getDataLength();
                try {
                    // check also if the offset is not out of bounds
                    Object value = null;

                    // Fields starting past the end of the string become null. Example: widths 3
                    // and 5 on "ABC12" give "ABC" at offset 0, then offset 3 with the window
                    // shrunk from 5 to 2, giving "12"; a third column at offset 8 would be null.
                    if (offset < rowString.length()) {
                        int effectiveLen = len;

                        if (offset + effectiveLen > rowString.length()) {
                            // the string can be shorter than the declared length,
                            // in such case, automatically shrink the reading window
                            effectiveLen = rowString.length() - offset;
                        }

                        value = StringColumnReader.readColumn(rowString, offset, effectiveLen, column.getJCoType());
                    }

                    // The offset then advances by the declared width, not the shrunk one, so later
                    // columns keep their positions.
                    values.add(value);

                    // next offset
                    offset += len;
                } catch (SapRfcClientException e) {
                    // Adds the column's order and name to the message while keeping the JCo code
                    // from the inner exception.
                    throw new SapRfcClientException(String.format("Error parsing value in %d-th column '%s'", column.getOrder(), column.getColumnName()), e.getJcoCode(), e);
                }
            }

            return new SapTableRow(values);
        }
    }
}
