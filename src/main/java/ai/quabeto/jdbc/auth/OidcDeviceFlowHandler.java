/*
 * Runs an OAuth device authorization grant against an issuer and turns the resulting token into
 * connection credentials. authenticate posts to the issuer's device authorize endpoint. It then
 * tries to open the returned verification URI in a browser and always logs it. Finally it polls
 * the token endpoint until the user approves, the server reports an error, or 300 seconds of sleep
 * have passed. The token becomes the password, with a fixed user name and an options string that
 * carries the IAM role.
 */
package ai.quabeto.jdbc.auth;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles OIDC device flow authentication.
 *
 * Flow:
 * 1. Request a device code from the authorization server
 * 2. Open the verification URI in the browser (or log it) for the user
 * 3. Poll the token endpoint until authorization is complete
 * 4. Return the received token as the connection password
 */
public class OidcDeviceFlowHandler {

    private static final Logger logger = LoggerFactory.getLogger(OidcDeviceFlowHandler.class);
    /**
     * Limits only the seconds spent sleeping between polls; the time spent on HTTP round trips is
     * not counted.
     */
    private static final int DEFAULT_TIMEOUT_SECONDS = 300; // 5 minutes
    /**
     * Used when the device code response gives no interval.
     */
    private static final int DEFAULT_POLL_INTERVAL_SECONDS = 5;
    private static final ObjectMapper objectMapper = new ObjectMapper();
    private static final String SEPARATOR_LINE = "=".repeat(80);

    private final String clientId;
    private final String clientSecret;
    private final String oauthIssuerUrl;
    private final String iamRoleArn;
    private final HttpClient httpClient;

    /**
     * Creates a new OIDC device flow handler.
     *
     * @param clientId OAuth client ID (required)
     * @param clientSecret OAuth client secret (optional, for confidential clients)
     * @param oauthIssuerUrl OAuth issuer URL
     * @param iamRoleArn IAM role ARN passed in the connection options (required)
     */
    public OidcDeviceFlowHandler(String clientId, String clientSecret, String oauthIssuerUrl, String iamRoleArn) {
        // Only the role is checked up front; a null issuer URL fails on the replaceAll call just
        // below.
        if (iamRoleArn == null || iamRoleArn.trim().isEmpty()) {
            throw new IllegalArgumentException("IAM role ARN is required for OIDC authentication");
        }
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.oauthIssuerUrl = oauthIssuerUrl.replaceAll("/$", ""); // Remove trailing slash
        this.iamRoleArn = iamRoleArn;
        // Sets only a connect timeout of 30 seconds; it is shared by the device code request and
        // every token poll made by this instance.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(30))
                .build();
    }

    /**
     * Performs OIDC device flow authentication.
     *
     * @return Properties containing user and password (id_token)
     * @throws OidcAuthenticationException if authentication fails
     */
    public Properties authenticate() throws OidcAuthenticationException {
        try {
            // Step 1: Request device code
            DeviceCodeResponse deviceCodeResponse = requestDeviceCode();

            // Step 2: Open browser and log the verification URL
            openBrowserForAuth(deviceCodeResponse.verificationUriComplete);
            // The instructions are logged even when the browser did open, because
            // openBrowserForAuth gives no signal of success.
            logger.info(SEPARATOR_LINE);
            logger.info("OIDC AUTHENTICATION REQUIRED");
            logger.info(SEPARATOR_LINE);
            logger.info("Please complete authentication in the opened browser window.");
            logger.info("\nIf the browser didn't open automatically, visit:");
            logger.info("    {}", deviceCodeResponse.verificationUriComplete);
            logger.info(SEPARATOR_LINE);

            // Step 3: Poll for access token
            String idToken = pollForToken(deviceCodeResponse.deviceCode, deviceCodeResponse.interval);

            // Step 4: Return credentials
            Properties credentials = new Properties();
            // The user name is always the literal "user"; the server identifies the caller from
            // the token in password.
            credentials.setProperty("user", "user");
            credentials.setProperty("password", idToken);
            // Passes the IAM role through the "options" property as a "-c" setting, which the
            // connection layer reads alongside user and password.
            credentials.setProperty("options", "-c quabeto.lakebase_iam_role=" + iamRoleArn);

            return credentials;

        } catch (InterruptedException e) {
            // An interrupt during a send or a sleep fails the sign-in, with the flag restored.
            Thread.currentThread().interrupt();
            throw new OidcAuthenticationException("OIDC authentication interrupted", e);
        } catch (Exception e) {
            // Also catches the OidcAuthenticationException thrown by pollForToken and wraps it
            // again, so the message gains a second prefix, as in "OIDC authentication failed:
            // Authorization failed: expired_token".
            throw new OidcAuthenticationException("OIDC authentication failed: " + e.getMessage(), e);
        }
    }

    /**
     * Step 1: Request device code from OAuth server.
     */
    private DeviceCodeResponse requestDeviceCode() throws IOException, InterruptedException {
        // Device authorization endpoint
        String deviceAuthUrl = oauthIssuerUrl + "/oauth2/v1/device/authorize";

        // The form body is URL-encoded by hand; the client secret is added only when it is
        // non-empty.
        StringBuilder formData = new StringBuilder();
        formData.append("client_id=").append(URLEncoder.encode(clientId, StandardCharsets.UTF_8));

        if (clientSecret != null && !clientSecret.isEmpty()) {
            formData.append("&client_secret=").append(URLEncoder.encode(clientSecret, StandardCharsets.UTF_8));
        }

        // Scopes for the token
        formData.append("&scope=").append(URLEncoder.encode("openid profile offline_access groups", StandardCharsets.UTF_8));

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(deviceAuthUrl))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(formData.toString()))
                .build();

        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

        // Any status other than 200 becomes an IOException that carries the raw response body.
        if (response.statusCode() != 200) {
            throw new IOException("Failed to get device code: " + response.body());
        }

        JsonNode json = objectMapper.readTree(response.body());

        DeviceCodeResponse deviceCodeResp = new DeviceCodeResponse();
        // device_code is read without checking that it is present; if it is missing, get returns
        // null, the call throws, and authenticate wraps the error.
        deviceCodeResp.deviceCode = json.get("device_code").asText();
        deviceCodeResp.verificationUri = json.has("verification_uri") ? json.get("verification_uri").asText() : null;
        // Prefers the complete URI, which usually embeds the user code, and falls back to
        // verification_uri. If both are absent the value is null; openBrowserForAuth then swallows
        // the resulting error, and the log prints null.
        deviceCodeResp.verificationUriComplete = json.has("verification_uri_complete") ?
                json.get("verification_uri_complete").asText() : deviceCodeResp.verificationUri;
        deviceCodeResp.userCode = json.has("user_code") ? json.get("user_code").asText() : null;
        deviceCodeResp.expiresIn = json.has("expires_in") ? json.get("expires_in").asInt() : DEFAULT_TIMEOUT_SECONDS;
        // The interval is given in seconds and becomes the starting poll delay in pollForToken.
        deviceCodeResp.interval = json.has("interval") ? json.get("interval").asInt() : DEFAULT_POLL_INTERVAL_SECONDS;

        return deviceCodeResp;
    }

    /**
     * Opens the browser for user authentication.
     */
    private void openBrowserForAuth(String verificationUrl) {

        // All failures are ignored because authenticate logs the URL in every case, so the user
        // can still open it by hand.
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI.create(verificationUrl));
            }
        } catch (Exception e) {
            // Ignore errors
        }
    }

    /**
     * Step 3: Poll for access token.
     */
    private String pollForToken(String deviceCode, int initialInterval)
            throws IOException, InterruptedException, OidcAuthenticationException {

        String tokenUrl = oauthIssuerUrl + "/oauth2/v1/token";
        int timeout = DEFAULT_TIMEOUT_SECONDS;
        int elapsed = 0;
        int interval = initialInterval;

        // elapsed counts slept seconds. With a 5-second interval and only pending replies, there
        // are 60 polls: elapsed reaches 300 after the 60th sleep, and the loop exits to the
        // timeout exception.
        while (elapsed < timeout) {
            // Prepare token request
            StringBuilder formData = new StringBuilder();
            // The form body is rebuilt on every iteration with the same content; only the sleep
            // length between polls changes.
            formData.append("client_id=").append(URLEncoder.encode(clientId, StandardCharsets.UTF_8));

            if (clientSecret != null && !clientSecret.isEmpty()) {
                formData.append("&client_secret=").append(URLEncoder.encode(clientSecret, StandardCharsets.UTF_8));
            }

            formData.append("&grant_type=").append(URLEncoder.encode("urn:ietf:params:oauth:grant-type:device_code", StandardCharsets.UTF_8));
            formData.append("&device_code=").append(URLEncoder.encode(deviceCode, StandardCharsets.UTF_8));

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(tokenUrl))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(formData.toString()))
                    .build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

            // A 200 response ends polling; id_token is preferred and access_token is the fallback.
            if (response.statusCode() == 200) {
                // Success - parse token response
                JsonNode json = objectMapper.readTree(response.body());

                // Get id_token if available, otherwise use access_token
                if (json.has("id_token")) {
                    return json.get("id_token").asText();
                } else if (json.has("access_token")) {
                    return json.get("access_token").asText();
                } else {
                    throw new OidcAuthenticationException("Token response missing id_token and access_token");
                }
            } else if (response.statusCode() == 400) {
                // Reads the error code from a 400 body; a body that is not JSON throws here and
                // ends the flow.
                JsonNode json = objectMapper.readTree(response.body());
                String error = json.has("error") ? json.get("error").asText() : "unknown_error";

                if ("authorization_pending".equals(error)) {
                    // User hasn't authorized yet, keep polling
                    Thread.sleep(interval * 1000L);
                    elapsed += interval;
                } else if ("slow_down".equals(error)) {
                    // Increase polling interval by 5 seconds
                    interval += 5;
                    // slow_down raises the interval for good: 5 becomes 10, and later pending
                    // replies also wait 10 seconds.
                    Thread.sleep(interval * 1000L);
                    elapsed += interval;
                } else {
                    // Other errors (access_denied, expired_token, etc.)
                    throw new OidcAuthenticationException("Authorization failed: " + error);
                }
            } else {
                // Any status other than 200 or 400 ends polling at once, without a retry.
                throw new OidcAuthenticationException("Token request failed with status " +
                    response.statusCode() + ": " + response.body());
            }
        }

        // The message reports the configured limit, not the measured time.
        throw new OidcAuthenticationException("Authentication timeout - user did not authorize within " +
            timeout + " seconds");
    }

    /**
     * Represents the device code response from the authorization server.
     */
    private static class DeviceCodeResponse {
        String deviceCode;
        String verificationUri;
        String verificationUriComplete;
        String userCode;
        int expiresIn;
        /**
         * The poll interval in seconds, taken from the server or the 5-second default.
         */
        int interval;
    }

    /**
     * Exception thrown when OIDC authentication fails.
     * Failures inside authenticate reach callers wrapped in this type, with the original
     * exception as its cause.
     */
    public static class OidcAuthenticationException extends Exception {
        public OidcAuthenticationException(String message) {
            super(message);
        }

        public OidcAuthenticationException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
