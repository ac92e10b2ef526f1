/*
 * Describes one analytics report, built from a row of report metadata plus a describe request made
 * to the REST API for that report's id. The static column order fixes nine slots. A caller
 * supplies a mapping from each slot to its column index in the row, and the constructor reads the
 * row through it. The describe response supplies scope, report type and label, and the column
 * lists under its aggregate, detail and grouping sections. toString renders all of it as an
 * indented multi-line block.
 */
package com.garnolor.extension.salesforce.connector;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Report {
    /**
     * Slot numbers 0 to 8 for the nine column names below, used to size and index the mapping
     * array.
     */
    static final Map<String, Integer> REPORT_COLUMN_ORDER = new HashMap<>();

    static {
        String[] fields = {"Id", "Name", "DeveloperName", "Description", "FolderName", "Format", "CreatedDate", "LastModifiedDate", "LastRunDate"};
        for (int i = 0; i < fields.length; i++)
            REPORT_COLUMN_ORDER.put(fields[i], i);
    }

    private final String id;
    private final String name;
    private final String developerName;
    private final String description;
    private final String folderName;
    private final String format;
    private final Date createdDate;
    private final Date lastModifiedDate;
    private final Date lastRunDate;

    private final String scope;
    private final String reportType;
    private final String reportTypeLabel;

    private final List<ReportColumn> columns = new ArrayList<>();

    /**
     * mapping[k] is the row index holding the column for slot k, so with Id in row column 3,
     * mapping[0] is 3. The Date casts need those cells to hold Date values or null, and the
     * describe request is made once per Report, during construction.
     */
    Report(List<Object> row, int[] mapping, SalesforceHttpClient httpClient, String restUri) throws ConnectionException {
        this.id = (String) row.get(mapping[0]);
        this.name = (String) row.get(mapping[1]);
        this.developerName = (String) row.get(mapping[2]);
        this.description = (String) row.get(mapping[3]);
        this.folderName = (String) row.get(mapping[4]);
        this.format = (String) row.get(mapping[5]);
        this.createdDate = (Date) row.get(mapping[6]);
        this.lastModifiedDate = (Date) row.get(mapping[7]);
        this.lastRunDate = (Date) row.get(mapping[8]);

        // restUri is joined with no separator, so it must end in a slash for the path to form.
        Map<?, ?> rdesc = httpClient.doGET(restUri + "analytics/reports/" + id + "/describe", Map.class, null);

        this.scope = (String) SalesforceUtil.getFromTree(rdesc, false, "reportMetadata", "scope");
        this.reportType = (String) SalesforceUtil.getFromTree(rdesc, true, "reportMetadata", "reportType", "type");
        this.reportTypeLabel = (String) SalesforceUtil.getFromTree(rdesc, true, "reportMetadata", "reportType", "label");

        // Columns are appended section by section: aggregate, then detail, then grouping, each in
        // its map's iteration order.
        addColumns(SalesforceUtil.getFromTree(rdesc, false, "reportExtendedMetadata", "aggregateColumnInfo"));
        addColumns(SalesforceUtil.getFromTree(rdesc, false, "reportExtendedMetadata", "detailColumnInfo"));
        addColumns(SalesforceUtil.getFromTree(rdesc, false, "reportExtendedMetadata", "groupingColumnInfo"));
    }

    /**
     * Each entry's key becomes the column name and its value the column's info map; the argument
     * must be a map or the cast fails, and a null argument fails at entrySet.
     */
    private void addColumns(Object colInfoObj) {
        Map<?, ?> colInfo = (Map<?, ?>) colInfoObj;
        for (Map.Entry<?, ?> e : colInfo.entrySet())
            columns.add(new ReportColumn((String) e.getKey(), (Map<?, ?>) e.getValue()));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Report ").append(id).append(" <").append(name).append(" | ").append(developerName).append(">").append(System.lineSeparator());
        // Only description is skipped when null; other null values print as "null".
        if (description != null)
            sb.append("  description: ").append(description).append(System.lineSeparator());
        sb.append("  folder: ").append(folderName).append(System.lineSeparator());
        sb.append("  format: ").append(format).append(System.lineSeparator());
        sb.append("  createdDate:").append(createdDate).append(System.lineSeparator());
        sb.append("  lastModifiedDate: ").append(lastModifiedDate).append(System.lineSeparator());
        sb.append("  lastRunDate: ").append(lastRunDate).append(System.lineSeparator());
        sb.append("  scope: ").append(scope).append(System.lineSeparator());
        sb.append("  reportType: ").append(reportType).append(System.lineSeparator());
        sb.append("  reportTypeLabel: ").append(reportTypeLabel).append(System.lineSeparator());
        for (ReportColumn c : columns)
            sb.append("  - ").append(c).append(System.lineSeparator());
        return sb.toString();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDeveloperName() {
        return developerName;
    }

    public String getDescription() {
        return description;
    }

    public String getFolderName() {
        return folderName;
    }

    public String getFormat() {
        return format;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public Date getLastModifiedDate() {
        return lastModifiedDate;
    }

    public Date getLastRunDate() {
        return lastRunDate;
    }

    public String getScope() {
        return scope;
    }

    public String getReportType() {
        return reportType;
    }

    public String getReportTypeLabel() {
        return reportTypeLabel;
    }

    public List<ReportColumn> getColumns() {
        return columns;
    }
}
