/*
 * Row source for a table read that also exposes the columns describing each row's values.
 */
package com.garnolor.extension.saprfc.connector.api;

import java.util.List;

public interface SapRowsIterable extends Iterable<SapTableRow> {
    List<SapColumn> getColumns();
}
