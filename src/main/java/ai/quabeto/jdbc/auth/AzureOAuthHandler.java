/*
 * Runs a browser-based authorization-code sign-in against the Microsoft identity platform and
 * turns the result into JDBC-style connection Properties. authenticate makes a random state and
 * builds the authorize URL. It opens a browser and logs the URL, then waits on the future from
 * LocalAuthServer.start() for the callback fields. It checks the state, then takes the password
 * either from a posted SAMLResponse or from exchangeCodeForToken, which prefers access_token and
 * falls back to id_token. A configured IAM role ARN adds an "options" property and turns on
 * ID-token claim checks. Each instance keeps its configuration, one HttpClient and one
 * SecureRandom for reuse across calls.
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
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles Azure AD OAuth2 authentication flow for QuabeTo JDBC driver.
 * Extends Azure authentication to support AWS IAM role assumption.
 */
public class AzureOAuthHandler {
    private static final Logger logger = LoggerFactory.getLogger(AzureOAuthHandler.class);
    /**
     * Bounds only the wait for the browser callback in authenticate, not the HTTP token call; 300
     * seconds.
     */
    private static final int DEFAULT_TIMEOUT_SECONDS = 300; // 5 minutes default
    /**
     * Shared across instances; used only through readTree, for the token response and for the JWT
     * payload.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Eighty '=' characters framing the log banners.
     */
    private static final String SEPARATOR_LINE = "=".repeat(80);
    
    private final String tenantId;
    private final String clientId;
    /**
     * Sent in the token request body; a null value makes URLEncoder.encode throw
     * NullPointerException, which authenticate wraps in AzureOAuthException.
     */
    private final String clientSecret;
    private final String scope;
    /**
     * A null or blank value turns off both the "options" property and the ID-token claim checks.
     */
    private final String iamRoleArn;
    private final String callbackPath;
    private final HttpClient httpClient;
    private final SecureRandom secureRandom;
    
    /**
     * Full constructor with all Azure AD and IAM configuration
     */
    public AzureOAuthHandler(String tenantId, String clientId, String clientSecret, 
                            String scope, String iamRoleArn, String callbackPath) {
        this.tenantId = tenantId;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        // A non-blank scope is kept untrimmed, so " openid profile " keeps its spaces; null or
        // blank becomes "openid".
        this.scope = scope != null && !scope.trim().isEmpty() ? scope : "openid";
        this.iamRoleArn = iamRoleArn;
        this.callbackPath = callbackPath;
        // Only a connect timeout is set, so send can wait on a slow response with no limit of its
        // own.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(30))
                .build();
        this.secureRandom = new SecureRandom();
    }
    
    /**
     * Initiates the Azure OAuth2 flow and retrieves credentials.
     *
     * @param callbackPort The local port for OAuth callback
     * @param authServer The LocalAuthServer receiving the OAuth callback
     * @return Properties containing user, password and, if an IAM role is configured, options
     * @throws AzureOAuthException if authentication fails
     */
    public Properties authenticate(int callbackPort, LocalAuthServer authServer) throws AzureOAuthException {
        try {
            // Generate state parameter for CSRF protection
            String state = generateState();
            
            // Build redirect URI
            String redirectUri = String.format("http://localhost:%d%s", callbackPort, callbackPath);
            
            // Build Azure AD authorization URL
            String authUrl = buildAuthorizationUrl(redirectUri, state);
            
            // Open browser for authentication
            openBrowser(authUrl);
            
            // Wait for callback with authorization code
            logger.info(SEPARATOR_LINE);
            logger.info("AZURE AD OAUTH2 AUTHENTICATION REQUIRED");
            logger.info(SEPARATOR_LINE);
            logger.info("Please complete authentication in the opened browser window.");
            logger.info("\nIf the browser didn't open automatically, visit:");
            logger.info("    {}", authUrl);
            logger.info(SEPARATOR_LINE);

            // A timeout raises TimeoutException and a failed future raises ExecutionException;
            // both fall to the generic catch and get wrapped.
            CompletableFuture<Properties> credentialsFuture = authServer.start();
            Properties callbackData = credentialsFuture.get(DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS);

            // Validate state
            String returnedState = callbackData.getProperty("state");
            // A missing state gives null, and equals(null) is false, so a callback without state
            // is rejected too.
            if (!state.equals(returnedState)) {
                throw new AzureOAuthException("State parameter mismatch - possible CSRF attack");
            }

            // Build the credentials
            Properties credentials = new Properties();
            // The user name is always the literal "user"; identity travels in the password.
            credentials.setProperty("user", "user");

            String password;
            // Check for SAML response first
            String samlAssertion = callbackData.getProperty("SAMLResponse");
            // A posted SAMLResponse takes precedence over a code, and an empty one counts as
            // absent. It is not decoded but Base64-encoded again from its UTF-8 bytes.
            if (samlAssertion != null && !samlAssertion.isEmpty()) {
                password = Base64.encodeBase64String(samlAssertion.getBytes(StandardCharsets.UTF_8));
            } else {
                // Check for code and exchange for token
                String code = callbackData.getProperty("code");
                // With no usable code, the provider's error fields are reported, with placeholder
                // text when they are absent.
                if (code == null || code.trim().isEmpty()) {
                    String error = callbackData.getProperty("error", "unknown_error");
                    String errorDescription = callbackData.getProperty("error_description", "No error description provided");
                    throw new AzureOAuthException("Authorization failed: " + error + " - " + errorDescription);
                }

                // Exchange authorization code for a token
                password = exchangeCodeForToken(code, redirectUri);
            }

            credentials.setProperty("password", password);

            if (iamRoleArn != null && !iamRoleArn.trim().isEmpty()) {
                // The ARN is appended untrimmed after "-c quabeto.lakebase_iam_role=".
                credentials.setProperty("options", "-c quabeto.lakebase_iam_role=" + iamRoleArn);
            }

            return credentials;

        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so callers can still see the thread was
            // interrupted.
            Thread.currentThread().interrupt();
            throw new AzureOAuthException("Azure OAuth2 authentication interrupted", e);
        } catch (AzureOAuthException e) {
            // Rethrown as is so its own failures are not wrapped a second time by the catch below.
            throw e;
        } catch (Exception e) {
            throw new AzureOAuthException("Azure OAuth2 authentication failed: " + e.getMessage(), e);
        }
    }
    
    
    /**
     * Builds the Azure AD authorization URL
     */
    private String buildAuthorizationUrl(String redirectUri, String state) {
        try {
            StringBuilder url = new StringBuilder();
            
            // Azure AD OAuth2 v2.0 authorization endpoint
            url.append("https://login.microsoftonline.com/").append(tenantId).append("/oauth2/v2.0/authorize");
            url.append("?client_id=").append(URLEncoder.encode(clientId, StandardCharsets.UTF_8));
            url.append("&response_type=code");  // Auth Code Flow
            // With form_post, the provider sends code, state or error as a POST body to the local
            // callback server, not in the query string.
            url.append("&response_mode=form_post");  // Callback is delivered as a form POST
            url.append("&redirect_uri=").append(URLEncoder.encode(redirectUri, StandardCharsets.UTF_8));
            url.append("&scope=").append(URLEncoder.encode(scope, StandardCharsets.UTF_8));
            // Encoding is needed because Base64 state can contain '+', '/' and '=', which are
            // special in URLs.
            url.append("&state=").append(URLEncoder.encode(state, StandardCharsets.UTF_8));
            
            return url.toString();
        } catch (Exception e) {
            // Errors such as a NullPointerException for a null clientId become RuntimeException
            // here, and authenticate's generic catch then wraps them.
            throw new RuntimeException("Failed to build authorization URL", e);
        }
    }
    
    /**
     * Exchanges authorization code for a SAML or ID token
     */
    private String exchangeCodeForToken(String code, String redirectUri) throws IOException, InterruptedException, AzureOAuthException {
        // This endpoint has no "v2.0" segment, unlike the authorize URL, and the form below sends
        // "resource" instead of "scope".
        String tokenUrl = String.format("https://login.microsoftonline.com/%s/oauth2/token", tenantId);

        // Build request body
        StringBuilder formData = new StringBuilder();
        formData.append("grant_type=authorization_code");
        formData.append("&code=").append(URLEncoder.encode(code, StandardCharsets.UTF_8));
        formData.append("&client_id=").append(URLEncoder.encode(clientId, StandardCharsets.UTF_8));
        formData.append("&client_secret=").append(URLEncoder.encode(clientSecret, StandardCharsets.UTF_8));
        formData.append("&redirect_uri=").append(URLEncoder.encode(redirectUri, StandardCharsets.UTF_8));
        formData.append("&resource=").append(URLEncoder.encode(clientId, StandardCharsets.UTF_8)); // Use clientId as resource
        // Asks for a SAML 2 token type; the response is then read for access_token first.
        formData.append("&requested_token_type=").append(URLEncoder.encode("urn:ietf:params:oauth:token-type:saml2", StandardCharsets.UTF_8));

        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(tokenUrl))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(formData.toString()))
            .build();

        // Blocks until the response arrives; an IOException propagates to authenticate and is
        // wrapped there.
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

        // Any status other than 200, including other 2xx codes, fails with the raw response body
        // in the message.
        if (response.statusCode() != 200) {
            throw new AzureOAuthException("Token exchange failed: " + response.body());
        }

        JsonNode json = objectMapper.readTree(response.body());

        // Check for access_token first (SAML token)
        if (json.has("access_token")) {

            try {
                String token = json.get("access_token").asText();
                // The decoded bytes become a String in the platform default charset.
                String samlContent = new String(Base64.decodeBase64(token));
                // Wraps the decoded content in a samlp:Response with a Success status code, then
                // Base64-encodes it and passes it to LocalAuthServer.getGzippedPassword.
                final String samlResponse = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\"><samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>" + samlContent + "</samlp:Response>";
                return LocalAuthServer.getGzippedPassword(Base64.encodeBase64String(samlResponse.getBytes(StandardCharsets.UTF_8)));
            } catch (IllegalArgumentException e) {
                logger.error("Failed to parse saml response: {}", e.getMessage());
            }
        }

        // Fallback to id_token
        if (json.has("id_token")) {
            String token = json.get("id_token").asText();

            // Validate the token for IAM role assumption
            if (iamRoleArn != null && !iamRoleArn.trim().isEmpty()) {
                validateIdTokenForIamRole(token);
            }

            return token;
        } else {
            // Reached when id_token is absent, whether access_token was missing or failed to
            // parse.
            throw new AzureOAuthException("Token response missing id_token and access_token");
        }
    }

    /**
     * Validates the ID token for AWS IAM role assumption compatibility
     */
    private void validateIdTokenForIamRole(String idToken) throws AzureOAuthException {
        try {
            // Parse the JWT without signature verification
            String[] parts = idToken.split("\\.");
            // Splitting on literal dots must give exactly three segments, so "a.b" or "a.b.c.d"
            // fails here.
            if (parts.length != 3) {
                throw new AzureOAuthException("Invalid JWT format");
            }
            
            // Decode the payload (middle part)
            String payload = new String(Base64.decodeBase64UrlSafe(parts[1]));
            JsonNode claims = objectMapper.readTree(payload);
            
            logger.info(SEPARATOR_LINE);
            logger.info("ID TOKEN VALIDATION FOR AWS IAM ROLE ASSUMPTION");
            logger.info(SEPARATOR_LINE);
            
            // Log all claims for debugging
            logger.info("\nALL CLAIMS IN ID TOKEN:");
            logger.info(SEPARATOR_LINE);
            // Arrays and objects print as JSON; the four time claims print raw epoch seconds plus
            // an ISO-8601 instant; everything else prints as text.
            claims.fields().forEachRemaining(entry -> {
                String claimName = entry.getKey();
                JsonNode claimValue = entry.getValue();
                String displayValue;
                
                if (claimValue.isArray()) {
                    displayValue = claimValue.toString();
                } else if (claimValue.isObject()) {
                    displayValue = claimValue.toString();
                } else if (claimValue.isNumber()) {
                    // Handle timestamp claims
                    if (claimName.equals("exp") || claimName.equals("iat") || 
                        claimName.equals("nbf") || claimName.equals("auth_time")) {
                        long timestamp = claimValue.asLong();
                        String readable = Instant.ofEpochSecond(timestamp).toString();
                        displayValue = timestamp + " (" + readable + ")";
                    } else {
                        displayValue = claimValue.asText();
                    }
                } else {
                    displayValue = claimValue.asText();
                }
                
                logger.info("{}: {}", claimName, displayValue);
            });
            logger.info(SEPARATOR_LINE);
            
            // Validation of critical claims for AWS IAM
            logger.info("VALIDATING STANDARD CLAIMS:");
            logger.info(SEPARATOR_LINE);
            
            // 1. Issuer (iss) - Must be Azure AD
            String issuer = claims.has("iss") ? claims.get("iss").asText() : null;
            logger.info("✓ Issuer (iss): {}", issuer);
            // Only a substring test on the issuer: any iss containing the host passes, and a
            // missing iss fails.
            if (issuer == null || !issuer.contains("login.microsoftonline.com")) {
                throw new AzureOAuthException("Invalid issuer: " + issuer);
            }
            
            // 2. Audience (aud) - Only warns when it does not match the client ID
            String audience = claims.has("aud") ? claims.get("aud").asText() : null;
            // A mismatch only logs a warning. An array-valued aud gives empty text from asText, so
            // it also lands in the warning branch.
            if (audience != null && audience.equals(clientId)) {
                logger.info("✓ Audience (aud): {} (matches client ID)", audience);
            } else {
                logger.info("⚠ Audience (aud): {} (WARNING: Does not match client ID: {})", 
                    audience, clientId);
            }
            
            // 3. Expiration (exp) - Token must be valid
            long exp = claims.has("exp") ? claims.get("exp").asLong() : 0;
            long now = System.currentTimeMillis() / 1000;
            long remainingSeconds = exp - now;
            if (exp <= now) {
                throw new AzureOAuthException("Token has expired");
            }
            logger.info("✓ Expiration (exp): {} (valid for {} minutes)", 
                Instant.ofEpochSecond(exp), remainingSeconds / 60);
            
            // 4. Subject (sub) - Required for role assumption
            String subject = claims.has("sub") ? claims.get("sub").asText() : null;
            // sub must be present and not blank; the claims checked after it are only logged.
            if (subject == null || subject.trim().isEmpty()) {
                throw new AzureOAuthException("Missing subject (sub) claim");
            }
            logger.info("✓ Subject (sub): {}", subject);
            
            // 5. Email/UPN - Common for identity federation
            String preferredUsername = claims.has("preferred_username") ? 
                claims.get("preferred_username").asText() : null;
            String email = claims.has("email") ? claims.get("email").asText() : null;
            
            if (preferredUsername != null) {
                logger.info("✓ Preferred Username: {}", preferredUsername);
            }
            if (email != null) {
                logger.info("✓ Email: {}", email);
            }
            
            // 6. Groups - If present, note for policy configuration
            if (claims.has("groups")) {
                JsonNode groups = claims.get("groups");
                logger.info("✓ Groups ({}): {}", groups.size(), groups);
            } else {
                logger.info("  Groups: Not present");
            }
            
            // 7. Roles - If present, note for policy configuration
            if (claims.has("roles")) {
                JsonNode roles = claims.get("roles");
                logger.info("✓ Roles ({}): {}", roles.size(), roles);
            } else {
                logger.info("  Roles: Not present");
            }
            
            // Guidance text only; nothing below checks the role ARN or any trust policy.
            logger.info(SEPARATOR_LINE);
            logger.info("\nAWS IAM Role Configuration:");
            logger.info("IAM Role ARN: {}", iamRoleArn);
            logger.info("\nNOTE: For AWS IAM role assumption to work:");
            logger.info("1. The IAM role trust policy must trust Azure AD as OIDC provider");
            logger.info("2. The trust policy should validate the 'aud' claim matches your client ID");
            logger.info("3. The trust policy may include conditions on 'sub', 'email', or custom claims");
            logger.info("4. Example trust policy condition:");
            logger.info("   \"oidc.login.microsoftonline.com/{}:aud\": \"{}\"", tenantId, clientId);
            logger.info(SEPARATOR_LINE);
            
        } catch (Exception e) {
            // Keeps its own exceptions, such as the JWT format error above, unwrapped; JSON or
            // decoding failures get wrapped with their message.
            if (e instanceof AzureOAuthException) {
                throw (AzureOAuthException) e;
            }
            throw new AzureOAuthException("Failed to validate ID token: " + e.getMessage(), e);
        }
    }
    
    /**
     * Generates a secure state parameter for CSRF protection
     */
    private String generateState() {
        // 32 random bytes give a 44-character Base64 string, padding included.
        byte[] bytes = new byte[32];
        secureRandom.nextBytes(bytes);
        return Base64.encodeBase64String(bytes);
    }
    
    /**
     * Opens the default browser with the authorization URL
     */
    private void openBrowser(String url) {
        try {
            // On a headless system or without BROWSE support nothing happens, and the user relies
            // on the logged URL.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI.create(url));
            } 
        } catch (Exception e) {
            // Ignored; the URL is also logged for manual use
        }
    }
    
    /**
     * Custom exception for Azure OAuth errors
     */
    public static class AzureOAuthException extends Exception {
        /**
         * Used for validation failures that have no underlying cause; the two-argument form below
         * keeps the cause.
         */
        public AzureOAuthException(String message) {
            super(message);
        }
        
        public AzureOAuthException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
