package com.garnolor.extension.salesforce.connector;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

/**
 * Salesforce login client.
 */
public class SalesforceLoginClient implements AutoCloseable {

    private static final String OAUTH2_PATH = "/services/oauth2/token";

    private static final String SOAP_LOGIN = "<e:Envelope xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:s=\"urn:partner.soap.sforce.com\"><e:Body><s:login>"
        + "<s:username>%s</s:username>"
        + "<s:password>%s</s:password>"
        + "</s:login></e:Body></e:Envelope>";

    // ---

    private SalesforceClientConfiguration config;

    private SalesforceHttpClient httpClient;

    private String consumerKey;

    private String consumerSecret;

    // ---

    private OAuthAuthorizationResponse authResponse;

    private OAuthGrantResponse grantResponse;

    private long lastPollTime;

    // ---

    public SalesforceLoginClient() throws ConnectionException {
        // The two nulls are consumerKey and consumerSecret, and the default configuration is used.
        this(null, null);
    }

    public SalesforceLoginClient(SalesforceClientConfiguration config) throws ConnectionException {
        // No consumer key or secret is set, so requests are sent with a null client_id.
        this(config, null, null);
    }

    public SalesforceLoginClient(String consumerKey, String consumerSecret) throws ConnectionException {
        this(createDefaultConfig(), consumerKey, consumerSecret);
    }

    /**
     * @param config
     * @param consumerKey The client ID for your Salesforce Connected App. This ID is a
     * {@code OAuth Settings -> Consumer Key} of your remote access app.
     * @param consumerSecret The consumer secret. This value is a {@code OAuth Settings
     * -> Consumer Secret} of your remote access app.
     */
    public SalesforceLoginClient(SalesforceClientConfiguration config,
        String consumerKey, String consumerSecret)
        throws ConnectionException {

        this.config = config;
        // The HTTP client is owned here and is released by close().
        this.httpClient = new SalesforceHttpClient(config);

        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }

    /**
     * @return Default configuration
     */
    private static SalesforceClientConfiguration createDefaultConfig() {
        SalesforceClientConfiguration config = new SalesforceClientConfiguration();

        config.setCompression(false);

        return config;
    }

    /**
     * @return The configuration used
     */
    public SalesforceClientConfiguration getConfig() {
        return config;
    }

    /**
     * Closes HTTP client.
     */
    @Override
    public void close() {
        this.httpClient.close();
    }

    // ---

    /**
     * @return Salesforce login endpoint (e.g. https://login.salesforce.com)
     */
    private String getAuthEndpoint() {
        String loginEndpoint = this.config.getLoginEndpoint();

        if (StringUtils.isBlank(loginEndpoint)) {
            throw new IllegalArgumentException("Login endpoint must be set in config");
        }

        return loginEndpoint;
    }

    /**
     * @return OAuth2 URL
     */
    private String getOAuthUrl() throws ConnectionException {
        try {
            return new URI(getAuthEndpoint())
                .resolve(OAUTH2_PATH)
                .toString();
        }
        catch (URISyntaxException e) {
            throw new ConnectionException(e);
        }
    }

    /**
     * @return User code (UX) as part of authorization phase
     */
    public String getUserCode() {
        if (this.authResponse == null) {
            throw new IllegalStateException("Call startGeneration() first");
        }

        return this.authResponse.user_code;
    }

    /**
     * @return Verification URI (UX) as part of authorization phase
     */
    public String getVerificationUri() {
        if (this.authResponse == null) {
            throw new IllegalStateException("Call start() first");
        }

        return this.authResponse.verification_uri;
    }

    /**
     * Recommended minimum wait, in milliseconds, between polling intervals
     * to prevent being throttled for API requests.
     *
     * @return Interval in milliseconds for future polling
     */
    public long getInterval() {
        if (this.authResponse == null) {
            throw new IllegalStateException("Call start() first");
        }

        // Seconds from the device response are turned into milliseconds, e.g. 5 gives 5000.
        return this.authResponse.interval * 1000;
    }

    /**
     * @return Refresh token
     */
    public String getRefreshToken() {
        if (this.grantResponse == null) {
            throw new IllegalStateException("Call finish() first");
        }

        return this.grantResponse.refresh_token;
    }

    /**
     * @return Access token
     */
    public String getAccessToken() {
        if (this.grantResponse == null) {
            throw new IllegalStateException("Call finish() first");
        }

        return this.grantResponse.access_token;
    }

    /**
     * @return REST API URL
     */
    public String getInstanceUrl() {
        if (this.grantResponse == null) {
            throw new IllegalStateException("Call finish() first");
        }

        return this.grantResponse.instance_url;
    }

    // ---

    /**
     * @param count Number of more parameters to add to the result
     * @return The prepared parameters
     */
    private String[] prepareParams(int count) {
        boolean withSecret = !StringUtils.isBlank(this.consumerSecret);

        // Each key/value pair takes two slots: count pairs for the caller plus client_id, plus
        // client_secret when a secret is set. For count 2 without a secret the array has 6 slots,
        // 4 with 2 pairs.
        int p = 2 * count + (withSecret ? 4 : 2);
        String[] params = new String[p];

        if (withSecret) {
            // Filled from the end so that slots 0 to 2*count-1 stay free for the caller's own
            // pairs.
            params[--p] = this.consumerSecret;
            params[--p] = "client_secret";
        }

        // client_id is always sent, even when consumerKey is null or blank.
        params[--p] = this.consumerKey;
        params[--p] = "client_id";

        return params;
    }

    /**
     * Generates access and refresh tokens.
     *
     * @param accessTokenOnly If true, generates only access token. Otherwise, generates also refresh token.
     */
    public void startTokenGeneration(boolean accessTokenOnly)
        throws ConnectionException {

        // ---- reset state
        this.authResponse = null;
        this.grantResponse = null;

        // ---- create request
        String url = getOAuthUrl();
        // The caller must fill exactly slots 0 to 3; any slot left unset would stay null.
        String[] params = prepareParams(2);

        params[0] = "response_type";
        params[1] = "device_code";

        params[2] = "scope";
        // The refresh_token scope is only requested when a refresh token is wanted.
        params[3] = accessTokenOnly ? "api" : "api refresh_token";

        // ---- do request
        this.authResponse = this.httpClient.doPOST(url, OAuthAuthorizationResponse.class, params);

        // ---- set state
        this.lastPollTime = 0L;
    }

    /**
     * Asynchronously checks, if access and refresh tokens are ready. You can
     * access them after {@code true} is returned.
     *
     * <p>Note, that you must respect {@link #getInterval()} time between calls.
     *
     * @return True, if tokens are available and ready. False otherwise
     */
    public boolean isTokenReady() throws ConnectionException {

        // ---- check current step
        if (this.grantResponse != null) {
            return true;
        }
        else if (this.authResponse == null) {
            throw new IllegalStateException("Call startGeneration() first");
        }

        // ---- throttle

        long now = System.currentTimeMillis();

        // lastPollTime is 0 right after startTokenGeneration, so the first poll is never
        // throttled.
        if (now < this.lastPollTime + getInterval()) {
            // throttle
            return false;
        }

        // ---- create request
        String[] params = prepareParams(2);

        params[0] = "grant_type";
        params[1] = "device";

        params[2] = "code";
        params[3] = this.authResponse.device_code;

        // ---- do request
        try {
            // The URL is built again on each poll, so a changed login endpoint in config takes
            // effect here.
            this.grantResponse = this.httpClient.doPOST(getOAuthUrl(), OAuthGrantResponse.class, params);
        }
        catch (SalesforceException e) {
            // Only a pending authorization counts as "not ready yet"; every other Salesforce error
            // is rethrown to the caller.
            if ("authorization_pending".equals(e.getErrorCode())) {
                // swallow "pending" errors
                return false;
            }
            else {
                throw e;
            }
        }
        finally {
            // update last time
            this.lastPollTime = System.currentTimeMillis();
        }

        // ---- tokens are ready
        return true;
    }

    /**
     * Synchronously waits for tokens acquiring.
     *
     * @param timeout Timeout in milliseconds. Timeout is <= 0, waits forever.
     *
     * @return True, if tokens are ready. False in case of timeout or interruption
     */
    public boolean waitForToken(long timeout)
        throws ConnectionException {

        // Long.MAX_VALUE keeps endTime - now positive, so a timeout <= 0 never expires.
        long endTime = timeout <= 0L
            ? Long.MAX_VALUE
            : System.currentTimeMillis() + timeout;

        // Read once; isTokenReady throws before this if startTokenGeneration was not called.
        long interval = getInterval();

        while (!isTokenReady()) {
            // -- wait
            long now = System.currentTimeMillis();

            long diff = endTime - now;
            if (diff <= 0L) {
                // timeout
                return false;
            }

            // The wait until the next allowed poll, measured from the last request's finish. It
            // can be zero or negative, and Thread.sleep rejects a negative value, so it waits zero.
            long pollDiff = this.lastPollTime + interval - now;
            // Never sleep past the deadline, so the timeout is honoured within one wait.
            long sleep = pollDiff < diff ? pollDiff : diff;

            try {
                Thread.sleep(Math.max(sleep, 0L));
            }
            catch (InterruptedException e) {
                // interrupted
                return false;
            }
        }

        // ---- tokens are ready
        return true;
    }

    /**
     * Generates an access token and has a new access token.
     *
     * @param refreshToken Refresh token to generate access token
     */
    public void generateAccessToken(String refreshToken)
        throws ConnectionException {

        // ---- reset state
        this.authResponse = null;
        this.grantResponse = null;

        // ---- create request
        String url = getOAuthUrl();
        String[] params = prepareParams(2);

        params[0] = "grant_type";
        params[1] = "refresh_token";

        params[2] = "refresh_token";
        params[3] = refreshToken;

        // ---- do request
        this.grantResponse = this.httpClient.doPOST(url, OAuthGrantResponse.class, params);
        // The response may not contain the refresh token; then the one passed in is kept for
        // getRefreshToken.
        if (this.grantResponse.refresh_token == null) {
            this.grantResponse.refresh_token = refreshToken;
        }
    }

    /**
     * Generates temporary access token by sending username/password.
     *
     * @param username Username
     * @param password Password
     * @param securityToken Security token or null
     */
    public void login(String username, String password, String securityToken)
            throws ConnectionException {

        // ---- create request
        String message = String.format(
                SOAP_LOGIN,
                StringEscapeUtils.escapeXml10(username),
                StringEscapeUtils.escapeXml10(securityToken == null ? password : password + securityToken));

        // ---- do request
        Map<?, ?> response = this.httpClient.doPOST(getAuthEndpoint(), Map.class, message);

        // ---- extract request result

        Map<?, ?> result = (Map<?, ?>)SalesforceUtil.getFromTree(
            response,
            true,
            "Body",
            "loginResponse",
            "result");

        // Only the instance URL and session ID are filled, so getRefreshToken returns null after a
        // SOAP login.
        this.grantResponse = new OAuthGrantResponse();
        this.grantResponse.instance_url = (String)result.get("serverUrl");
        this.grantResponse.access_token = (String)result.get("sessionId");
    }

    // ---

    /**
     * Device auth response.
     */
    private static class OAuthAuthorizationResponse {

        public String device_code;

        public String user_code;

        public String verification_uri;

        /**
         * In seconds; getInterval converts it to milliseconds.
         */
        public int interval;
    }

    /**
     * Device auth result (i.e. access and refresh tokens).
     */
    private static class OAuthGrantResponse {

        public String access_token;

        public String refresh_token;

        public String signature;

        public String scope;

        public String instance_url;

        public String id;

        public String token_type;

        public String issued_at;
    }
}
