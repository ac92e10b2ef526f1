/*
 * Requests run one at a time through the synchronized handle, which sends login and OAuth paths to
 * their handlers and checks a bearer token against the tokens map before api splits the rest of an
 * API path. Query cursors, bulk jobs and device approvals are kept in memory. Record changes made
 * by bulk ingest reach CometD subscribers through Org's change listener.
 */
package standin.salesforce;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.cometd.server.CometDServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jooq.tools.csv.CSVReader;

/**
 * Stand-in Salesforce server (no Salesforce org is here): a Jetty server on 127.0.0.1 serving
 * SOAP login, OAuth (refresh token and device flow, with its verification page), the REST API
 * (sobjects, describe, records, limits, query and queryAll), Bulk API 2.0 query and ingest jobs,
 * report describes and CometD streaming, over records kept in memory and loaded from a data file.
 * Arguments: port (0 for a free one) and data file.
 */
public class SalesforceServer {
    /**
     * Only API version 50.0 is served; paths for any other version get 404 NOT_FOUND, while
     * Salesforce answers several versions.
     */
    static final String API = "/services/data/v50.0/";
    private static final ObjectMapper JSON = new ObjectMapper();

    private final Map<String, Object> data;
    private final Org org;
    private final Server server;
    private final Streaming streaming;
    private final int pageSize;
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Map<String, Object>> devices = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> cursors = new HashMap<>();
    private final Map<String, Job> jobs = new LinkedHashMap<>();
    private int apiUsage;
    private int counter;

    /** A Bulk API 2.0 job: its info, and its results or uploaded rows. */
    private static class Job {
        final Map<String, Object> info = new LinkedHashMap<>();
        List<String> header = new ArrayList<>();
        final List<List<String>> rows = new ArrayList<>();
        final List<List<String>> successful = new ArrayList<>();
        final List<List<String>> failed = new ArrayList<>();

        boolean isQuery() {
            return ((String) info.get("operation")).startsWith("query");
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: SalesforceServer PORT DATA_FILE");
            System.exit(2);
        }
        SalesforceServer s = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Salesforce stand-in: login endpoint http://127.0.0.1:" + s.getPort() + "/services/Soap/u/50.0");
        s.server.join();
    }

    @SuppressWarnings("unchecked")
    private SalesforceServer(int port, String dataFile) throws Exception {
        data = JSON.readValue(new File(dataFile), Map.class);
        org = new Org((List<Map<String, Object>>) data.get("objects"));
        pageSize = ((Number) data.getOrDefault("pageSize", 2000)).intValue();
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        // Listens on loopback with plain HTTP, whereas Salesforce serves only HTTPS.
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        CometDServlet cometd = new CometDServlet();
        ServletHolder cometdHolder = new ServletHolder(cometd);
        cometdHolder.setAsyncSupported(true);
        cometdHolder.setInitOrder(1);
        context.addServlet(cometdHolder, "/cometd/*");
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                handle(req, resp);
            }
        }), "/*");
        server.setHandler(context);
        server.start();
        streaming = new Streaming(cometd.getBayeux(), this::authorized);
        org.changeListener = (o, change) -> streaming.publish(o.name(), (String) change[0],
                (Map<String, Object>) change[1], pushTopics(o.name()));
    }

    public static SalesforceServer start(int port, String dataFile) throws Exception {
        return new SalesforceServer(port, dataFile);
    }

    public int getPort() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public void stop() throws Exception {
        server.stop();
    }

    private String instanceUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    @SuppressWarnings("unchecked")
    private List<String> pushTopics(String object) {
        return ((List<Map<String, Object>>) data.getOrDefault("pushTopics", Collections.emptyList())).stream()
                .filter(t -> object.equals(t.get("object"))).map(t -> (String) t.get("name")).collect(Collectors.toList());
    }

    private synchronized boolean authorized(String header) {
        return header != null && header.startsWith("Bearer ") && tokens.containsKey(header.substring(7));
    }

    private synchronized String newToken(String owner) {
        String token = "00D000000000001!" + UUID.randomUUID().toString().replace("-", "");
        // Tokens never expire here and stay valid until the server stops, unlike Salesforce
        // sessions, which time out.
        tokens.put(token, owner);
        return token;
    }

    private synchronized void handle(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getRequestURI();
        String method = req.getMethod();
        try {
            if (path.startsWith("/services/Soap/u/") && method.equals("POST")) {
                soapLogin(body(req), resp);
            } else if (path.equals("/services/oauth2/token") && method.equals("POST")) {
                oauth(req, resp);
            } else if (path.equals("/setup/connect")) {
                verificationPage(req, resp);
            } else if (path.startsWith(API)) {
                Map<String, Object> limit = limit("DailyApiRequests");
                resp.setHeader("Sforce-Limit-Info", "api-usage=" + (++apiUsage) + "/" + limit.get("Max"));
                if (!authorized(req.getHeader("Authorization"))) {
                    error(resp, 401, "INVALID_SESSION_ID", "Session expired or invalid");
                } else {
                    api(method, path.substring(API.length()), req, resp);
                }
            } else {
                error(resp, 404, "NOT_FOUND", "The requested resource does not exist");
            }
        } catch (IllegalArgumentException e) {
            // Every IllegalArgumentException becomes 400 MALFORMED_QUERY, including unknown
            // objects and columns and unparsable locators; for unknown objects and columns
            // Salesforce answers INVALID_TYPE and INVALID_FIELD.
            error(resp, 400, "MALFORMED_QUERY", e.getMessage());
        }
    }

    /** The request body, unzipped where it is sent gzip-encoded. */
    private static byte[] body(HttpServletRequest req) throws IOException {
        byte[] bytes = req.getInputStream().readAllBytes();
        if ("gzip".equalsIgnoreCase(req.getHeader("Content-Encoding")) && bytes.length > 0) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
                bytes = in.readAllBytes();
            }
        }
        return bytes;
    }

    private static void json(HttpServletResponse resp, int status, Object value) throws IOException {
        resp.setStatus(status);
        resp.setContentType("application/json;charset=UTF-8");
        JSON.writeValue(resp.getOutputStream(), value);
    }

    private static void error(HttpServletResponse resp, int status, String code, String message) throws IOException {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("errorCode", code);
        e.put("message", message);
        json(resp, status, Collections.singletonList(e));
    }

    private static void oauthError(HttpServletResponse resp, String error, String description) throws IOException {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("error", error);
        e.put("error_description", description);
        json(resp, 400, e);
    }

    private static String xmlText(String xml, String element) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + element + ">(.*?)</(?:\\w+:)?" + element + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&") : null;
    }

    private static String xmlEscape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    @SuppressWarnings("unchecked")
    private void soapLogin(byte[] body, HttpServletResponse resp) throws IOException {
        String xml = new String(body, StandardCharsets.UTF_8);
        String username = xmlText(xml, "username");
        String password = xmlText(xml, "password");
        Map<String, Object> user = ((List<Map<String, Object>>) data.get("users")).stream()
                .filter(u -> u.get("username").equals(username)
                        && (String.valueOf(u.get("password")) + u.getOrDefault("securityToken", "")).equals(password))
                .findFirst().orElse(null);
        String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns=\"urn:partner.soap.sforce.com\" xmlns:sf=\"urn:fault.partner.soap.sforce.com\"><soapenv:Body>%s</soapenv:Body></soapenv:Envelope>";
        resp.setContentType("text/xml;charset=UTF-8");
        if (user == null) {
            String message = "Invalid username, password, security token; or user locked out.";
            resp.setStatus(500);
            resp.getWriter().write(String.format(envelope, "<soapenv:Fault><faultcode>sf:INVALID_LOGIN</faultcode><faultstring>INVALID_LOGIN: "
                    + message + "</faultstring><detail><sf:LoginFault><sf:exceptionCode>INVALID_LOGIN</sf:exceptionCode><sf:exceptionMessage>"
                    + message + "</sf:exceptionMessage></sf:LoginFault></detail></soapenv:Fault>"));
        } else {
            // The login result carries only serverUrl, sessionId and userName; Salesforce's result
            // also holds metadataServerUrl, userId, sessionSecondsValid and userInfo, among
            // others.
            resp.getWriter().write(String.format(envelope, "<loginResponse><result><serverUrl>" + instanceUrl()
                    + "/services/Soap/u/50.0/00D000000000001</serverUrl><sessionId>" + xmlEscape(newToken(username))
                    + "</sessionId><userName>" + xmlEscape(username) + "</userName></result></loginResponse>"));
        }
    }

    @SuppressWarnings("unchecked")
    private void oauth(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String clientId = req.getParameter("client_id");
        Map<String, Object> app = ((List<Map<String, Object>>) data.getOrDefault("connectedApps", Collections.emptyList())).stream()
                .filter(a -> a.get("clientId").equals(clientId)).findFirst().orElse(null);
        String secret = req.getParameter("client_secret");
        if (app == null) {
            oauthError(resp, "invalid_client_id", "client identifier invalid");
            return;
        }
        if (secret != null && !secret.equals(app.get("clientSecret"))) {
            oauthError(resp, "invalid_client", "invalid client credentials");
            return;
        }
        List<String> refreshTokens = (List<String>) app.computeIfAbsent("refreshTokens", k -> new ArrayList<>());
        String grant = req.getParameter("grant_type");
        if ("device_code".equals(req.getParameter("response_type"))) {
            String deviceCode = "DC" + (++counter) + UUID.randomUUID().toString().substring(0, 8);
            Map<String, Object> device = new LinkedHashMap<>();
            device.put("device_code", deviceCode);
            device.put("user_code", UUID.randomUUID().toString().substring(0, 8).toUpperCase());
            device.put("verification_uri", instanceUrl() + "/setup/connect");
            device.put("interval", 1);
            Map<String, Object> state = new HashMap<>(device);
            state.put("clientId", clientId);
            state.put("scope", req.getParameter("scope"));
            devices.put(deviceCode, state);
            json(resp, 200, device);
        } else if ("refresh_token".equals(grant) && refreshTokens.contains(req.getParameter("refresh_token"))) {
            json(resp, 200, grant(clientId, null));
        } else if ("device".equals(grant) && devices.containsKey(req.getParameter("code"))
                && clientId.equals(devices.get(req.getParameter("code")).get("clientId"))) {
            Map<String, Object> device = devices.get(req.getParameter("code"));
            if (!Boolean.TRUE.equals(device.get("approved"))) {
                oauthError(resp, "authorization_pending", "authorization pending");
                return;
            }
            devices.remove(req.getParameter("code"));
            String refresh = null;
            if (String.valueOf(device.get("scope")).contains("refresh_token")) {
                refresh = "5Aep" + UUID.randomUUID().toString().replace("-", "");
                refreshTokens.add(refresh);
            }
            json(resp, 200, grant(clientId, refresh));
        } else {
            oauthError(resp, "invalid_grant", "expired access/refresh token");
        }
    }

    private Map<String, Object> grant(String clientId, String refreshToken) {
        Map<String, Object> g = new LinkedHashMap<>();
        g.put("access_token", newToken(clientId));
        if (refreshToken != null) {
            g.put("refresh_token", refreshToken);
        }
        g.put("instance_url", instanceUrl());
        g.put("id", instanceUrl() + "/id/00D000000000001/005000000000001");
        g.put("token_type", "Bearer");
        g.put("issued_at", String.valueOf(System.currentTimeMillis()));
        // Reports the same scope for every grant, whatever scope was asked for; Salesforce reports
        // the scopes actually granted.
        g.put("scope", "api refresh_token");
        return g;
    }

    /** GET shows a form for the user code; POST approves the device that shows that code. */
    private void verificationPage(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.setContentType("text/html;charset=UTF-8");
        if (req.getMethod().equals("POST")) {
            String code = req.getParameter("user_code");
            Map<String, Object> device = devices.values().stream().filter(d -> d.get("user_code").equals(code)).findFirst().orElse(null);
            if (device == null) {
                resp.setStatus(400);
                resp.getWriter().write("<html><body>Unknown code.</body></html>");
                return;
            }
            device.put("approved", true);
            resp.getWriter().write("<html><body>Device approved.</body></html>");
        } else {
            resp.getWriter().write("<html><body><form method=\"post\">Code: <input name=\"user_code\"><button>Connect</button></form></body></html>");
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> limit(String name) {
        return (Map<String, Object>) ((Map<String, Object>) data.get("limits")).get(name);
    }

    private void api(String method, String path, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String[] parts = path.split("/");
        if (path.equals("sobjects") || path.equals("sobjects/")) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Org.SObjectDef o : org.objects.values()) {
                Map<String, Object> d = new LinkedHashMap<>(o.describe);
                d.remove("fields");
                list.add(d);
            }
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("encoding", "UTF-8");
            r.put("sobjects", list);
            json(resp, 200, r);
        } else if (parts[0].equals("sobjects")) {
            sobject(parts, req, resp);
        } else if (path.equals("limits") || path.equals("limits/")) {
            Map<String, Object> limits = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) data.get("limits")).entrySet()) {
                limits.put(e.getKey(), new LinkedHashMap<>((Map<String, Object>) e.getValue()));
            }
            Map<String, Object> daily = (Map<String, Object>) limits.get("DailyApiRequests");
            daily.put("Remaining", ((Number) daily.get("Max")).intValue() - apiUsage);
            json(resp, 200, limits);
        } else if (parts[0].equals("query") || parts[0].equals("queryAll")) {
            query(parts, req, resp);
        } else if (path.startsWith("jobs/")) {
            bulk(method, parts, req, resp);
        } else if (parts.length == 4 && parts[0].equals("analytics") && parts[1].equals("reports") && parts[3].equals("describe")) {
            Object report = ((Map<String, Object>) data.getOrDefault("reports", Collections.emptyMap())).get(parts[2]);
            if (report == null) {
                error(resp, 404, "NOT_FOUND", "The requested resource does not exist");
            } else {
                json(resp, 200, report);
            }
        } else {
            error(resp, 404, "NOT_FOUND", "The requested resource does not exist");
        }
    }

    private void sobject(String[] parts, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Org.SObjectDef o = org.object(parts[1]);
        if (o == null) {
            error(resp, 404, "NOT_FOUND", "The requested resource does not exist");
            return;
        }
        if (parts.length == 2) {
            Map<String, Object> d = new LinkedHashMap<>(o.describe);
            d.remove("fields");
            json(resp, 200, Collections.singletonMap("objectDescribe", d));
        } else if (parts[2].equals("describe")) {
            json(resp, 200, o.describe);
        } else {
            // Soft-deleted records are still returned here, where Salesforce answers 404
            // ENTITY_IS_DELETED.
            Map<String, Object> r = org.record(o, parts[2]);
            if (r == null) {
                error(resp, 404, "NOT_FOUND", "Provided external ID field does not exist or is not accessible: " + parts[2]);
                return;
            }
            String fields = req.getParameter("fields");
            List<String> names = new ArrayList<>();
            if (fields == null) {
                o.fields.forEach(f -> names.add((String) f.get("name")));
            } else {
                for (String f : fields.split(",")) {
                    if (o.field(f.trim()) == null) {
                        error(resp, 400, "INVALID_FIELD", "No such column '" + f + "' on sobject of type " + o.name());
                        return;
                    }
                    names.add((String) o.field(f.trim()).get("name"));
                }
            }
            json(resp, 200, restRecord(o, r, names));
        }
    }

    private static Map<String, Object> restRecord(Org.SObjectDef o, Map<String, Object> r, List<String> names) {
        Map<String, Object> out = new LinkedHashMap<>();
        Map<String, Object> attributes = new LinkedHashMap<>();
        attributes.put("type", o.name());
        attributes.put("url", API + "sobjects/" + o.name() + "/" + r.get("Id"));
        out.put("attributes", attributes);
        for (String n : names) {
            out.put(n, r.get(n));
        }
        return out;
    }

    /** query and queryAll, answered a page at a time; later pages through nextRecordsUrl. */
    private void query(String[] parts, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        List<Map<String, Object>> records;
        int offset = 0;
        String cursor;
        if (parts.length == 1) {
            Soql q = org.parse(req.getParameter("q"));
            Org.SObjectDef o = org.object(q.object);
            List<Map<String, Object>> rows = org.query(q, parts[0].equals("queryAll"));
            if (q.count) {
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("totalSize", rows.size());
                r.put("done", true);
                r.put("records", Collections.emptyList());
                json(resp, 200, r);
                return;
            }
            List<String> names = q.fields.stream().map(f -> (String) o.field(f).get("name")).collect(Collectors.toList());
            records = rows.stream().map(r -> restRecord(o, r, names)).collect(Collectors.toList());
            cursor = "01g" + (++counter);
            // Cursors are never removed, so a locator stays valid for the server's life;
            // Salesforce query locators expire after a period of inactivity.
            cursors.put(cursor, records);
        } else {
            String[] c = parts[1].split("-");
            cursor = c[0];
            records = cursors.get(cursor);
            if (records == null) {
                error(resp, 400, "INVALID_QUERY_LOCATOR", "invalid query locator");
                return;
            }
            offset = Integer.parseInt(c[1]);
        }
        int end = Math.min(records.size(), offset + pageSize);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("totalSize", records.size());
        r.put("done", end >= records.size());
        if (end < records.size()) {
            r.put("nextRecordsUrl", API + parts[0] + "/" + cursor + "-" + end);
        }
        r.put("records", records.subList(offset, end));
        json(resp, 200, r);
    }

    @SuppressWarnings("unchecked")
    private void bulk(String method, String[] parts, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        boolean queryJobs = parts[1].equals("query");
        if (parts.length == 2 && method.equals("GET")) {
            List<Map<String, Object>> infos = jobs.values().stream().filter(j -> j.isQuery() == queryJobs)
                    .map(j -> j.info).collect(Collectors.toList());
            String locator = req.getParameter("queryLocator");
            int from = locator == null ? 0 : Integer.parseInt(locator);
            int end = Math.min(infos.size(), from + pageSize);
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("done", end >= infos.size());
            r.put("records", infos.subList(from, end));
            r.put("nextRecordsUrl", end >= infos.size() ? null : API + "jobs/" + parts[1] + "?queryLocator=" + end);
            json(resp, 200, r);
            return;
        }
        if (parts.length == 2 && method.equals("POST")) {
            Map<String, Object> request = JSON.readValue(body(req), Map.class);
            Job job = queryJobs ? createQueryJob(request) : createIngestJob(request, resp);
            if (job != null) {
                jobs.put((String) job.info.get("id"), job);
                json(resp, 200, job.info);
            }
            return;
        }
        Job job = jobs.get(parts[2]);
        if (job == null || job.isQuery() != queryJobs) {
            error(resp, 404, "NOT_FOUND", "The requested resource does not exist");
        } else if (parts.length == 3 && method.equals("GET")) {
            json(resp, 200, job.info);
        } else if (parts.length == 3 && method.equals("DELETE")) {
            // Any job can be deleted here, whatever its state; Salesforce refuses to delete a job
            // that is still Open or InProgress.
            jobs.remove(parts[2]);
            resp.setStatus(204);
        } else if (parts.length == 3 && method.equals("PATCH")) {
            Map<String, Object> request = JSON.readValue(body(req), Map.class);
            if ("UploadComplete".equals(request.get("state")) && "Open".equals(job.info.get("state"))) {
                job.info.put("state", "UploadComplete");
                json(resp, 200, new LinkedHashMap<>(job.info));
                // Processing runs inside this request and ends in JobComplete or Failed before the
                // next request is handled, so clients never see InProgress, as they can from
                // Salesforce.
                process(job);
            } else {
                // Any other state value also aborts the job, as does UploadComplete on a job that
                // is no longer Open, whereas Salesforce accepts only UploadComplete and Aborted.
                job.info.put("state", "Aborted");
                json(resp, 200, job.info);
            }
        } else if (parts.length == 4 && parts[3].equals("batches") && method.equals("PUT") && "Open".equals(job.info.get("state"))) {
            upload(job, body(req));
            resp.setStatus(201);
        } else if (parts.length == 4 && method.equals("GET")) {
            results(job, parts[3], req, resp);
        } else {
            error(resp, 400, "INVALIDJOBSTATE", "Invalid request for job state " + job.info.get("state"));
        }
    }

    private Map<String, Object> newJobInfo(String operation, String object) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("id", "750" + String.format("%012d", ++counter) + "AAA");
        info.put("operation", operation);
        info.put("object", object);
        info.put("createdDate", Org.now());
        info.put("contentType", "CSV");
        info.put("apiVersion", 50.0);
        info.put("lineEnding", "LF");
        info.put("columnDelimiter", "COMMA");
        return info;
    }

    /** Runs the query at once; an invalid query makes a Failed job. */
    private Job createQueryJob(Map<String, Object> request) {
        // The query runs while the job is created, so the job starts as JobComplete or Failed;
        // Salesforce answers with UploadComplete and runs the query afterwards.
        String operation = String.valueOf(request.get("operation"));
        Job job = new Job();
        try {
            Soql q = org.parse(String.valueOf(request.get("query")));
            Org.SObjectDef o = org.object(q.object);
            List<Map<String, Object>> rows = org.query(q, operation.equals("queryAll"));
            job.info.putAll(newJobInfo(operation, o.name()));
            for (String f : q.fields) {
                job.header.add((String) o.field(f).get("name"));
            }
            for (Map<String, Object> r : rows) {
                job.rows.add(job.header.stream().map(n -> Org.csvValue(o.field(n), r.get(n))).collect(Collectors.toList()));
            }
            job.info.put("state", "JobComplete");
            job.info.put("numberRecordsProcessed", rows.size());
        } catch (IllegalArgumentException e) {
            job.info.putAll(newJobInfo(operation, null));
            job.info.put("state", "Failed");
            job.info.put("errorMessage", "INVALID_QUERY: " + e.getMessage());
        }
        return job;
    }

    private Job createIngestJob(Map<String, Object> request, HttpServletResponse resp) throws IOException {
        Org.SObjectDef o = org.object((String) request.get("object"));
        String operation = String.valueOf(request.get("operation"));
        if (o == null || !java.util.Arrays.asList("insert", "update", "upsert", "delete", "hardDelete").contains(operation)
                || operation.equals("upsert") && request.get("externalIdFieldName") == null) {
            error(resp, 400, "INVALIDJOB", "Invalid job: object " + request.get("object") + ", operation " + operation);
            return null;
        }
        Job job = new Job();
        job.info.putAll(newJobInfo(operation, o.name()));
        job.info.put("state", "Open");
        job.info.put("externalIdFieldName", request.get("externalIdFieldName"));
        job.info.put("contentUrl", API.substring(1) + "jobs/ingest/" + job.info.get("id") + "/batches");
        return job;
    }

    private static void upload(Job job, byte[] csv) throws IOException {
        try (CSVReader reader = new CSVReader(new InputStreamReader(new ByteArrayInputStream(csv), StandardCharsets.UTF_8))) {
            List<String[]> lines = reader.readAll();
            if (!lines.isEmpty()) {
                job.header = java.util.Arrays.asList(lines.get(0));
                for (String[] line : lines.subList(1, lines.size())) {
                    job.rows.add(java.util.Arrays.asList(line));
                }
            }
        }
    }

    /** Applies every uploaded row; a header naming an unknown field fails the whole job. */
    private void process(Job job) {
        Org.SObjectDef o = org.object((String) job.info.get("object"));
        for (String h : job.header) {
            if (o.field(h) == null) {
                job.info.put("state", "Failed");
                job.info.put("errorMessage", "InvalidBatch : Field name not found : " + h);
                return;
            }
        }
        for (List<String> row : job.rows) {
            Map<String, String> values = new LinkedHashMap<>();
            for (int i = 0; i < job.header.size(); i++) {
                values.put((String) o.field(job.header.get(i)).get("name"), i < row.size() ? row.get(i) : "");
            }
            String externalId = (String) job.info.get("externalIdFieldName");
            Org.Result res = org.apply(o, (String) job.info.get("operation"), externalId == null ? null : (String) o.field(externalId).get("name"), values);
            List<String> out = new ArrayList<>();
            out.add(res.id == null ? "" : res.id);
            out.add(res.error == null ? String.valueOf(res.created) : res.error);
            out.addAll(row);
            (res.error == null ? job.successful : job.failed).add(out);
        }
        job.info.put("state", "JobComplete");
        job.info.put("numberRecordsProcessed", job.rows.size());
        job.info.put("numberRecordsFailed", job.failed.size());
    }

    private void results(Job job, String kind, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if (!"JobComplete".equals(job.info.get("state"))) {
            error(resp, 400, "INVALIDJOBSTATE", "Job is not complete: " + job.info.get("state"));
            return;
        }
        List<String> header = new ArrayList<>();
        List<List<String>> rows;
        if (job.isQuery() && kind.equals("results")) {
            int from = req.getParameter("locator") == null ? 0 : Integer.parseInt(req.getParameter("locator"));
            String max = req.getParameter("maxRecords");
            int end = Math.min(job.rows.size(), from + (max == null ? pageSize : Integer.parseInt(max)));
            rows = job.rows.subList(from, end);
            resp.setHeader("Sforce-Locator", end >= job.rows.size() ? "null" : String.valueOf(end));
            resp.setHeader("Sforce-NumberOfRecords", String.valueOf(rows.size()));
        } else if (!job.isQuery() && kind.equals("successfulResults")) {
            header.add("sf__Id");
            header.add("sf__Created");
            rows = job.successful;
        } else if (!job.isQuery() && kind.equals("failedResults")) {
            header.add("sf__Id");
            header.add("sf__Error");
            rows = job.failed;
        } else {
            error(resp, 404, "NOT_FOUND", "The requested resource does not exist");
            return;
        }
        header.addAll(job.header);
        StringBuilder csv = new StringBuilder(csvLine(header));
        rows.forEach(r -> csv.append(csvLine(r)));
        resp.setContentType("text/csv;charset=UTF-8");
        resp.getWriter().write(csv.toString());
    }

    private static String csvLine(List<String> values) {
        return values.stream().map(v -> "\"" + v.replace("\"", "\"\"") + "\"").collect(Collectors.joining(",")) + "\n";
    }
}
