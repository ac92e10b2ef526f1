package com.garnolor.extension.salesforce.connector;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.StringUtils;

public class QueryFactory {
    private SalesforceClient client;
    private SalesforceHttpClient httpClient;
    private String bulkUri;
    private String queryUri;
    private String queryAllUri;

    public QueryFactory(SalesforceClient client, SalesforceHttpClient httpClient, String restUri) {
        this.client = client;
        this.httpClient = httpClient;

        this.bulkUri = restUri + SalesforceClient.PATH_BULK_QUERY;
        this.queryUri = restUri + SalesforceClient.PATH_QUERY;
        // queryAll is the query path with "All" appended, e.g. ".../query" becomes ".../queryAll".
        this.queryAllUri = queryUri + "All";
    }

    public BulkQueryResult bulkQuery(String query, Iterable<SObjectField> fields) throws ConnectionException {
        return new BulkQueryResult(httpClient, bulkUri, query, fields);
    }

    /**
     * Run bulk query.
     *
     * @throws ConnectionException
     */
    public BulkQueryResult bulkQuery(PreparedQuery preparedQuery) throws ConnectionException {
        return bulkQuery(preparedQuery.getQuery(), preparedQuery.getFields());
    }

    public RestQueryResult restQuery(String query, List<SObjectField> fields) throws ConnectionException {
        return createRestQueryResult(queryUri, query, fields);
    }

    /**
     * Run REST query.
     *
     * @throws ConnectionException
     */
    public RestQueryResult restQuery(PreparedQuery preparedQuery) throws ConnectionException {
        return restQuery(preparedQuery.getQuery(), preparedQuery.getFields());
    }

    public RestQueryResult restQueryAll(String query, List<SObjectField> fields) throws ConnectionException {
        return createRestQueryResult(queryAllUri, query, fields);
    }

    /**
     * Run REST queryAll.
     *
     * @throws ConnectionException
     */
    public RestQueryResult restQueryAll(PreparedQuery preparedQuery) throws ConnectionException {
        return restQueryAll(preparedQuery.getQuery(), preparedQuery.getFields());
    }

    /**
     * Create new RestQueryResult instance.
     *
     * @param baseUri query or queryAll base URI
     * @param query   query
     * @param fields  expected fields to be returned
     * @throws ConnectionException
     */
    private RestQueryResult createRestQueryResult(String baseUri, String query, List<SObjectField> fields) throws ConnectionException {
        try {
            // The query is URL-encoded as UTF-8 into the q parameter; the unencoded base URI is
            // passed separately.
            return new RestQueryResult(httpClient, new URI(baseUri), baseUri + "?q=" + URLEncoder.encode(query, "UTF-8"), fields);
        } catch (UnsupportedEncodingException | URISyntaxException e) {
            throw new ConnectionException(e);
        }
    }

    /**
     * Prepare a query instance to work with a particular SObject.
     *
     * @param sobject       name of SObject
     * @param fieldNames    list of field names to be included (case insensitive, unknown names are skipped) - if null all fields will be included
     * @param modifiedSince if specified all returned records will be modified since specified date
     * @param deleted       if specified all returned records will be deleted if 'true' or not deleted if 'false'
     * @param orderBy       records order (null means no orderBy)
     * @param limit         maximum number of records to return (0 or less means no limit)
     */
    public PreparedQuery prepareSObjectQuery(String sobject, String[] fieldNames, Date modifiedSince, Boolean deleted, String orderBy, int limit) throws ConnectionException {
        // Field names are resolved against the SObject description before the query is built, so
        // unknown names never reach the query.
        return prepareSObjectQuery(sobject, constructFields(sobject, fieldNames), modifiedSince, deleted, orderBy, limit);
    }

    /**
     * Prepare a query instance to work with a particular SObject.
     *
     * @param sobject       name of SObject
     * @param fields        fields to be included
     * @param modifiedSince if specified all returned records will be modified since specified date
     * @param deleted       if specified all returned records will be deleted if 'true' or not deleted if 'false'
     * @param orderBy       records order (null means no orderBy)
     * @param limit         maximum number of records to return (0 or less means no limit)
     */
    public PreparedQuery prepareSObjectQuery(String sobject, List<SObjectField> fields, Date modifiedSince, Boolean deleted, String orderBy, int limit) throws ConnectionException {
        return new PreparedQuery(constructQuery(sobject, fields, modifiedSince, deleted, orderBy, limit), fields);
    }

    public PreparedQuery prepareSObjectBulkGet(String sobject, String[] fieldNames, List<String> ids) throws ConnectionException {
        return prepareSObjectBulkGet(sobject, constructFields(sobject, fieldNames), ids);
    }

    public PreparedQuery prepareSObjectBulkGet(String sobject, List<SObjectField> fields, List<String> ids) throws ConnectionException {
        return new PreparedQuery(constructBulkGetQuery(sobject, fields, ids), fields);
    }

    /**
     * Construct SObject fields to be returned by query.
     *
     * @throws ConnectionException
     */
    private List<SObjectField> constructFields(String sobject, String[] fieldNames) throws ConnectionException {
        List<SObjectField> allFields = client.getSObjectFields(sobject);

        List<SObjectField> queryFields;
        if (fieldNames != null) {
            // Keys are upper-cased for case-insensitive matching; Collectors.toMap throws
            // IllegalStateException if two field names differ only by case.
            Map<String, SObjectField> fieldMap = allFields.stream().collect(Collectors.toMap((x) -> x.getName().toUpperCase(), (x) -> x));
            queryFields = new ArrayList<>(fieldNames.length);
            for (String n : fieldNames) {
                // Unknown names are silently dropped; if none match, the empty list later fails in
                // constructSelectFrom.
                SObjectField c = fieldMap.get(n.toUpperCase());
                if (c != null) {
                    queryFields.add(c);
                }
            }
        } else {
            // A null name list selects every field of the SObject.
            queryFields = allFields;
        }
        return queryFields;
    }

    /**
     * Construct record query
     *
     * @param sobject       name of SObject
     * @param fields        list of fields include
     * @param modifiedSince if specified all returned records will be modified since specified date
     * @param deleted       if specified all returned records will be deleted if 'true' or not deleted if 'false'
     * @param orderBy       records order (null means no orderBy)
     * @param limit         maximum number of records to return (0 or less means no limit)
     */
    private String constructQuery(String sobject, List<SObjectField> fields, Date modifiedSince, Boolean deleted, String orderBy, int limit) {
        StringBuilder sb = constructSelectFrom(sobject, fields);

        if (modifiedSince != null) {
            sb.append(" WHERE SystemModStamp>");
            Calendar cal = Calendar.getInstance();
            cal.setTime(modifiedSince);
            // Printed as an ISO 8601 dateTime with the default time zone's offset, the format SOQL
            // accepts unquoted.
            sb.append(DatatypeConverter.printDateTime(cal));
        }

        if (deleted != null) {
            // The IsDeleted condition is joined with AND only when a SystemModStamp condition
            // already opened the WHERE clause.
            if (modifiedSince != null) {
                sb.append(" AND ");
            } else {
                sb.append(" WHERE ");
            }
            sb.append("IsDeleted=").append(deleted);
        }

        if (orderBy != null) {
            sb.append(" ORDER BY ").append(orderBy);
        }

        // Zero or negative limit adds no LIMIT clause.
        if (limit > 0) {
            sb.append(" LIMIT ").append(limit);
        }

        return sb.toString();
    }

    /**
     * Construct bulk get query
     *
     * @param ids     list of record ids
     */
    private String constructBulkGetQuery(String sobject, List<SObjectField> fields, List<String> ids) {
        StringBuilder sb = constructSelectFrom(sobject, fields);
        // An empty id list leaves a bare WHERE, which produces an invalid query.
        sb.append(" WHERE");
        boolean first = true;
        for (String id : ids) {
            if (!first) {
                sb.append(" OR");
            } else {
                first = false;
            }
            // Ids are escaped and quoted; conditions are joined with OR, e.g. " Id='a' OR Id='b'".
            sb.append(" Id='").append(escapeSoqlLiteral(id)).append('\'');
        }

        return sb.toString();
    }

    /**
     * Escape backslashes and single quotes for use inside a quoted SOQL string literal.
     */
    private static String escapeSoqlLiteral(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Construct: SELECT fields FROM sobject
     */
    private StringBuilder constructSelectFrom(String sobject, List<SObjectField> fields) {
        // Both checks run before any text is built, so every query has at least one selected
        // field.
        if (StringUtils.isBlank(sobject))
            throw new IllegalArgumentException("SObject type must be specified");
        if (fields == null || fields.isEmpty())
            throw new IllegalArgumentException("At least one field must be specified");

        StringBuilder sb = new StringBuilder();

        sb.append("SELECT ");

        Iterator<SObjectField> it = fields.iterator();
        while (it.hasNext()) {
            SObjectField c = it.next();
            sb.append(c.getName());
            if (it.hasNext()) {
                sb.append(',');
            }
        }
        sb.append(" FROM ").append(sobject);

        return sb;
    }
}
