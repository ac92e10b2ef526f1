package com.garnolor.dqc.io.line;

import java.io.IOException;
import java.io.Writer;

/** Stand-in for the data-quality engine's API (the engine is not part of this project): writes a data table as CSV. */
public class CsvWriter {
    private final boolean header;
    private final String lineSeparator;
    private final String separator;
    private final String quote;
    private final String escape;
    private final boolean quoteStrings;

    public CsvWriter(boolean header, String lineSeparator, String separator, String quote, String escape, boolean quoteStrings) {
        this.header = header;
        this.lineSeparator = lineSeparator;
        this.separator = separator;
        this.quote = quote;
        this.escape = escape;
        this.quoteStrings = quoteStrings;
    }

    /** Writes the header (if asked) and every row; a null value is written as an empty field. */
    public void write(IDataTableProvider data, Writer out) throws IOException {
        int n = data.getColumnCount();
        if (header) {
            String[] names = data.getColumnNames();
            for (int i = 0; i < n; i++) {
                writeValue(out, i, names[i], true);
            }
            out.write(lineSeparator);
            out.flush();
        }
        while (data.nextRow()) {
            for (int i = 0; i < n; i++) {
                writeValue(out, i, data.getColumnValue(i), data.isColumnString(i));
            }
            out.write(lineSeparator);
            // each row goes out whole, so what is already written can be measured
            out.flush();
        }
    }

    private void writeValue(Writer out, int i, String value, boolean string) throws IOException {
        if (i > 0) {
            out.write(separator);
        }
        if (value != null) {
            boolean q = (quoteStrings && string) || value.contains(separator) || value.contains(quote) || value.contains("\n");
            out.write(q ? quote + value.replace(quote, escape + quote) + quote : value);
        }
    }
}
