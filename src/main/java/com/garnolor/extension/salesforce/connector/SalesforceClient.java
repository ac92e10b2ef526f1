/*
 * Wraps a Salesforce REST connection for listing and describing objects, reading records, reading
 * API limits, counting rows, opening change-event queues and running bulk query, ingest and delete
 * jobs. A client is built from a configuration and is connected straight away if the configuration
 * already carries a session ID; otherwise one set of credentials must be set and connect() called.
 * Connecting fills the configuration with the session ID and instance URL, then builds the shared
 * HTTP client, the versioned REST base URI and the query factory. Every request URL is formed by
 * appending a path to that base URI.
 */
package com.garnolor.extension.salesforce.connector;

import com.garnolor.dqc.commons.type.DataTypeEnum;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.Validate;

public class SalesforceClient implements AutoCloseable {

	/**
	 * Lookup from a Salesforce describe field type name to the platform data type; keys must match
	 * the lower-case type names exactly.
	 */
	private static final Map<String, DataTypeEnum> TYPE_TO_DATATYPE = new HashMap<>();

	static {
		TYPE_TO_DATATYPE.put("boolean", DataTypeEnum.BOOLEAN);
		TYPE_TO_DATATYPE.put("int", DataTypeEnum.INTEGER);
		TYPE_TO_DATATYPE.put("long", DataTypeEnum.LONG);
		TYPE_TO_DATATYPE.put("double", DataTypeEnum.FLOAT);
		TYPE_TO_DATATYPE.put("string", DataTypeEnum.STRING);
		TYPE_TO_DATATYPE.put("datetime", DataTypeEnum.DATETIME);
		TYPE_TO_DATATYPE.put("date", DataTypeEnum.DAY);
		TYPE_TO_DATATYPE.put("time", DataTypeEnum.DATETIME);
		TYPE_TO_DATATYPE.put("id", DataTypeEnum.STRING);
		TYPE_TO_DATATYPE.put("reference", DataTypeEnum.STRING);
		TYPE_TO_DATATYPE.put("email", DataTypeEnum.STRING);
		TYPE_TO_DATATYPE.put("phone", DataTypeEnum.STRING);
		TYPE_TO_DATATYPE.put("url", DataTypeEnum.STRING);
		TYPE_TO_DATATYPE.put("picklist", DataTypeEnum.STRING);
		TYPE_TO_DATATYPE.put("combobox", DataTypeEnum.STRING);
		TYPE_TO_DATATYPE.put("textarea", DataTypeEnum.STRING);
		TYPE_TO_DATATYPE.put("currency", DataTypeEnum.FLOAT);
		TYPE_TO_DATATYPE.put("percent", DataTypeEnum.FLOAT);
		TYPE_TO_DATATYPE.put("multipicklist", DataTypeEnum.STRING_ARRAY);
		TYPE_TO_DATATYPE.put("base64", DataTypeEnum.BINARY);
	}

	/**
	 * Returns null for any type name not in the table, which getSObjectFields uses to drop fields
	 * it cannot represent.
	 */
	public static DataTypeEnum mapSalesforceType(String type) {
		return TYPE_TO_DATATYPE.get(type);
	}

	public static SalesforceClient create() throws ConnectionException {
		return create(new SalesforceClientConfiguration());
	}

	public static SalesforceClient create(SalesforceClientConfiguration config) throws ConnectionException {
		return new SalesforceClient(config);
	}

	static final String API_VERSION = "50.0";
	private static String LIMIT_MAX = "Max";
	private static String LIMIT_REMAINING = "Remaining";
	static String PATH_QUERY = "query";
	static String PATH_BULK_QUERY = "jobs/query";
	static String PATH_BULK_INGEST = "jobs/ingest";

	/**
	 * Named replayId values for the change-event methods, which hand replayId unchanged to the
	 * queue constructors.
	 */
	public static final long REPLAY_ALL = -2;
	public static final long REPLAY_NEW = -1;

	private SalesforceClientConfiguration config;
	private SalesforceHttpClient httpClient;
	private QueryFactory queryFactory;
	private String restUri;
	private String consumerKey;
	private String consumerSecret;
	private String refreshToken;
	private String username;
	private String password;
	private String secretToken;

	/**
	 * With a session ID already in the config the client connects at once, so credentials and
	 * connect() are not needed.
	 */
	private SalesforceClient(SalesforceClientConfiguration config) throws ConnectionException {
		this.config = config;
		if (config.getSessionId() != null) {
			initConnection();
		}
	}

	/**
	 * Switches the client to refresh-token login and clears any username, password and security
	 * token so connect() sees only one credential kind; consumerSecret may be null.
	 */
	public void setOAuthCredentials(String consumerKey, String consumerSecret, String refreshToken) {
		Validate.notNull(consumerKey, "consumerKey");
		Validate.notNull(refreshToken, "refreshToken");
		if (isConnected()) throw new IllegalStateException("Already connected, cannot set");

		this.secretToken = this.password = this.username = null;
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.refreshToken = refreshToken;
	}

	/**
	 * Switches to username/password login and clears the OAuth fields, since connect() tries OAuth
	 * first whenever consumerKey is set.
	 */
	public void setLoginCredentials(String username, String password, String secretToken) {
		Validate.notNull(username, "username");
		if (isConnected()) throw new IllegalStateException("Already connected, cannot set");

		this.refreshToken = this.consumerSecret = this.consumerKey = null;
		this.username = username;
		this.password = password;
		this.secretToken = secretToken;
	}

	/**
	 * Connection state is the presence of the HTTP client, which initConnection sets and close()
	 * clears.
	 */
	public boolean isConnected() {
		return httpClient != null;
	}

	private void ensureConnected() {
		if (! isConnected()) {
			throw new IllegalStateException("Not connected, call connect() first.");
		}
	}

	/**
	 * Does nothing if already connected. The login client is closed by the try block before
	 * initConnection runs, and the access token and instance URL are written into the shared
	 * config, where initConnection and the HTTP client read them. After close(), calling this
	 * again logs in anew with the stored credentials.
	 */
	public void connect() throws ConnectionException {
		if (! isConnected()) {
			try (SalesforceLoginClient login = new SalesforceLoginClient(config, consumerKey, consumerSecret)) {
				if (consumerKey != null) {
					login.generateAccessToken(refreshToken);
				} else if (username != null) {
					login.login(username, password, secretToken);
				} else {
					throw new IllegalStateException("Credentials not set");
				}
				config.setSessionId(login.getAccessToken());
				config.setServiceEndpoint(login.getInstanceUrl());
			}
			initConnection();
		}
	}

	/**
	 * Needs both session ID and service endpoint in the config; a malformed endpoint is reported
	 * as ConnectionException.
	 */
	private void initConnection() throws ConnectionException {
		if (config.getSessionId() == null) {
			throw new IllegalStateException("Session ID not set in config");
		}
		String serviceEndpoint = config.getServiceEndpoint();
		if (serviceEndpoint == null) {
			throw new IllegalStateException("Service endpoint not set in config");
		}

		try {
			// Resolving an absolute path keeps only the endpoint's scheme and host and replaces
			// its path, giving a base URI that ends in a slash so later paths can be appended
			// directly.
			restUri = new URI(serviceEndpoint).resolve("/services/data/v" + API_VERSION + "/").toString();
		} catch (URISyntaxException e) {
			throw new ConnectionException(e);
		}
		httpClient = new SalesforceHttpClient(config);
		queryFactory = new QueryFactory(this, httpClient, restUri);
	}

	public String getRestUri() {
		return restUri;
	}

	public SalesforceClientConfiguration getConfig() {
		return config;
	}

	public QueryFactory getQueryFactory() {
		ensureConnected();
		return queryFactory;
	}

	/**
	 * Resets every connection-derived field so isConnected() returns false and ensureConnected()
	 * rejects further calls until connect() runs again.
	 */
	@Override
	public void close() {
		if (httpClient != null) {
			httpClient.close();
		}
		this.httpClient = null;
		this.queryFactory = null;
		this.restUri = null;
	}

	@SuppressWarnings("unchecked")
	public List<SObjectType> getSObjectTypes() throws ConnectionException {
		ensureConnected();

		Map<Object, Object> m = httpClient.doGET(restUri + "sobjects/", Map.class, null);
		List<Map<Object, Object>> sobjects = (List<Map<Object, Object>>) m.get("sobjects");
		List<SObjectType> result = new ArrayList<>(sobjects.size());

		for (Map<Object, Object> o : sobjects) {
			SObjectType t = loadSObjectType(o);
			if (t != null) {
				result.add(t);
			}
		}
		Collections.sort(result);
		return result;
	}

	@SuppressWarnings("unchecked")
	public SObjectType getSObjectType(String sobject) throws ConnectionException {
		ensureConnected();

		try {
			Map<Object, Object> m = httpClient.doGET(restUri + "sobjects/" + sobject, Map.class, null);
			Map<Object, Object> o = (Map<Object, Object>) m.get("objectDescribe");
			return loadSObjectType(o);
		} catch (SalesforceException e) {
			if (SalesforceException.NOT_FOUND.equals(e.getErrorCode())) {
				return null;
			} else {
				throw e;
			}
		}
	}

	/**
	 * A null field list fetches all describable fields and requests the record without a field
	 * filter; an empty list also sends no filter but yields no columns. Otherwise names are
	 * comma-joined and URL-encoded, e.g. Id and Name give "?fields=Id%2CName".
	 */
	public SObject getSObject(String sobject, String id, List<SObjectField> fields) throws ConnectionException {
		ensureConnected();

		String query;
		if (fields == null) {
			query = "";
			fields = getSObjectFields(sobject);
		} else if (fields.size() > 0) {
			try {
				query = "?fields=" + URLEncoder.encode(fields.stream()
						.map(SObjectField::getName).collect(Collectors.joining(",")), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new ConnectionException(e);
			}
		} else {
			query = "";
		}

		// A one-off result over the single-record URL; only its first row is read to build the
		// SObject.
		RestQueryResult result = new RestQueryResult(httpClient, null, restUri + "sobjects/" + sobject + "/" + id + query, fields) {
			@Override
			protected boolean processResultRoot() {
				return true;
			}
		};

		return new SObject(sobject, id, result.getFields(), result.getFieldNames(), result.nextRow());
	}

	/**
	 * Same URL scheme as getSObject but returns the response body unparsed; null or empty fields
	 * means no filter.
	 */
	public InputStream getRawSObject(String sobject, String id, String[] fields) throws ConnectionException {
		String query;
		if (fields == null || fields.length == 0) {
			query = "";
		} else {
			try {
				query = "?fields=" + URLEncoder.encode(String.join(",", fields), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new ConnectionException(e);
			}
		}
		return httpClient.doGET(restUri + "sobjects/" + sobject + "/" + id + query, InputStream.class, null);
	}

	@SuppressWarnings("unchecked")
	public Map<String,ApiLimit> getApiLimits() throws ConnectionException {
		ensureConnected();

		Map<Object, Object> m = httpClient.doGET(restUri + "limits", Map.class, null);
		Map<String, ApiLimit> result = new HashMap<>();
		loadLimit(null, result, m);
		return result;
	}

	public ApiLimit getLastApiLimit() throws ConnectionException {
		ensureConnected();
		return httpClient.getLastApiLimit();
	}

	@SuppressWarnings("unchecked")
	private void loadLimit(String parentName, Map<String, ApiLimit> result, Map<Object, Object> source) {
		if (parentName != null) {
			Integer max = (Integer) source.get(LIMIT_MAX);
			Integer remaining = (Integer) source.get(LIMIT_REMAINING);
			if (max != null && remaining != null) {
				ApiLimit limit = new ApiLimit(parentName, max, remaining);
				result.put(parentName, limit);
			}
		}

		for (Map.Entry<Object, Object> e : source.entrySet()) {
			String n = (String) e.getKey();
			Object v = e.getValue();
			if (LIMIT_MAX.equals(n) && LIMIT_REMAINING.equals(n)) {
				continue;
			}
			if (! (v instanceof Map)) continue;
			loadLimit(parentName == null ? n : parentName + "." + n, result,
					(Map<Object,Object>) v);
		}
	}

	private SObjectType loadSObjectType(Map<Object, Object> o) {
		if (Boolean.TRUE.equals(o.get("queryable"))) {
			return new SObjectType((String) o.get("name"), (String) o.get("label"));
		} else {
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	public List<SObjectField> getSObjectFields(String sobject) throws ConnectionException {
		ensureConnected();

		Map<Object, Object> m = httpClient.doGET(restUri + "sobjects/" + sobject + "/describe/", Map.class, null);
		List<Map<Object, Object>> fields = (List<Map<Object, Object>>) m.get("fields");
		List<SObjectField> result = new ArrayList<>();
		for (Map<Object, Object> o : fields) {
			if (Boolean.TRUE.equals(o.get("encrypted"))) {
				continue;
			}
			String typeString = (String) o.get("type");
			DataTypeEnum mappedType = mapSalesforceType(typeString);
			if (mappedType != null) {
				result.add(createField((String) o.get("name"), mappedType, o));
			}
		}
		Collections.sort(result);
		return result;
	}

	/**
	 * Size information depends on the mapped type: integers use digits with scale 0, floats use
	 * precision and scale, all others use length with scale 0.
	 */
	private SObjectField createField(String name, DataTypeEnum type, Map<Object, Object> o) {
		boolean nillable = Boolean.TRUE.equals(o.get("nillable"));
		boolean externalId = Boolean.TRUE.equals(o.get("externalId"));
		String label = (String) o.get("label");
		String sfType = (String) o.get("type");
		@SuppressWarnings("unchecked")
		List<String> relTo = (List<String>) o.get("referenceTo");

		switch (type) {
		case INTEGER:
		case LONG:
			return new SObjectField(name, type, label, sfType, getInt(o, "digits"), 0, nillable, externalId, relTo);
		case FLOAT:
			return new SObjectField(name, type, label, sfType, getInt(o, "precision"), getInt(o, "scale"), nillable, externalId, relTo);
		default:
			return new SObjectField(name, type, label, sfType, getInt(o, "length"), 0, nillable, externalId, relTo);
		}
	}

	/**
	 * Missing or non-numeric values become 0.
	 */
	private int getInt(Map<Object, Object> o, String key) {
		Object v = o.get(key);
		return v instanceof Number ? ((Number) v).intValue() : 0;
	}

	public long getSObjectInstanceCount(String sobject) throws ConnectionException {
		QueryFactory qf = getQueryFactory();
		RestQueryResult result = qf.restQuery("SELECT COUNT() FROM " + sobject, null);
		while (result.nextRow() != null) {
			// read through all rows so that the total size is known
		}
		return result.getTotalSize();
	}

	public SObjectChangeEventQueue getChangeEvents(String channel, long replayId) throws ConnectionException {
		ensureConnected();
		return new SObjectChangeEventQueue(httpClient, channel, replayId);
	}

	public RawChangeEventQueue getRawChangeEvents(String channel, long replayId) throws ConnectionException {
		ensureConnected();
		return new RawChangeEventQueue(httpClient, channel, replayId);
	}

	public BulkJobsIterator<BulkQueryResult> getQueryJobs() throws ConnectionException {
		return new BulkJobsIterator<BulkQueryResult>(httpClient, restUri + PATH_BULK_QUERY) {
			@Override
			protected BulkQueryResult createJobInstance(BulkJob.JobInfo jobInfo) throws ConnectionException{
				return new BulkQueryResult(httpClient, this.url, jobInfo);
			}
		};
	}

	public BulkJobsIterator<BulkUploadJob> getModificationJobs() throws ConnectionException {
		return new BulkJobsIterator<BulkUploadJob>(httpClient, restUri + PATH_BULK_INGEST) {
			@Override
			protected BulkUploadJob createJobInstance(BulkJob.JobInfo jobInfo) throws ConnectionException{
				return new BulkUploadJob(httpClient, this.url, jobInfo);
			}
		};
	}

	/**
	 * Insert and update need no external ID; only upsert passes one through to the job.
	 */
	public BulkUploadJob bulkInsert(String sobject, List<SObjectField> fields, Iterator<List<Object>> objectIterator) throws ConnectionException {
		return bulkUpJobImpl(BulkJob.OperationEnum.insert, sobject, fields, null, objectIterator);
	}

	public BulkUploadJob bulkUpdate(String sobject, List<SObjectField> fields, Iterator<List<Object>> objectIterator) throws ConnectionException {
		return bulkUpJobImpl(BulkJob.OperationEnum.update, sobject, fields, null, objectIterator);
	}

	public BulkUploadJob bulkUpsert(String sobject, List<SObjectField> fields, String externalIdField, Iterator<List<Object>> objectIterator) throws ConnectionException {
		return bulkUpJobImpl(BulkJob.OperationEnum.upsert, sobject, fields, externalIdField, objectIterator);
	}

	/**
	 * The job is created and all rows from the iterator are uploaded before it is returned.
	 */
	private BulkUploadJob bulkUpJobImpl(BulkJob.OperationEnum operation, String sobject, List<SObjectField> fields,
			String externalIdField, Iterator<List<Object>> objectIterator) throws ConnectionException {
		BulkUploadJob job = new BulkUploadJob(httpClient, restUri + PATH_BULK_INGEST, operation, sobject, fields, externalIdField);
		job.uploadData(objectIterator);
		return job;
	}

	/**
	 * Each ID is wrapped as a one-column row under a single Id field. next() overwrites and
	 * returns the same list instance every time, so the uploader must consume each row before
	 * asking for the next.
	 */
	public BulkUploadJob bulkDelete(String sobject, boolean hardDelete, final Iterator<String> idIterator) throws ConnectionException {
		List<SObjectField> fields = Collections.singletonList(new SObjectField("Id", DataTypeEnum.STRING));
		Iterator<List<Object>> iterator = new Iterator<List<Object>>() {
			private List<Object> singletonList = Arrays.asList((Object) null);
			@Override
			public boolean hasNext() {
				return idIterator.hasNext();
			}
			@Override
			public List<Object> next() {
				singletonList.set(0, idIterator.next());
				return singletonList;
			}
		};
		return bulkUpJobImpl(hardDelete ? BulkJob.OperationEnum.hardDelete : BulkJob.OperationEnum.delete, sobject, fields, null, iterator);
	}

	public ReportIterator getReports() throws ConnectionException {
		// Lists reports by running a bulk query over all fields of the Report object, then
		// iterates the results with a ReportIterator.
		PreparedQuery pq = queryFactory.prepareSObjectQuery("Report", (String[]) null, null, null, null, 0);
		BulkQueryResult res = queryFactory.bulkQuery(pq);
		return new ReportIterator(res, httpClient, restUri);
	}
}
