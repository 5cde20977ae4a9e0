/*
 * Obtains database login credentials through one of three interactive flows and keeps the result
 * in a short-lived, process-wide cache. authenticate first looks up the static cache, using a key
 * built from the URL and several auth properties. On a miss it picks the OIDC device flow if
 * client id, issuer and IAM role are all non-blank. Failing that, it picks Azure OAuth2 if tenant,
 * client id and secret are all non-blank. Otherwise it starts a LocalAuthServer, builds a login
 * URL (Azure SAML, a custom redirect or a local page), opens or logs that URL, and waits for the
 * server's future to yield credentials. Each flow that succeeds stores a copy in the cache before
 * it returns.
 */
package ai.quabeto.jdbc.auth;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles browser-based authentication by starting a local HTTP server,
 * opening the browser, and waiting for credentials via callback.
 */
public class BrowserAuthHandler {

    /**
     * Used when authCallbackPort is absent or not an integer; every callback URL and the local
     * fallback page URL are built on this port.
     */
    private static final int DEFAULT_CALLBACK_PORT = 8888;
    public static final String DEFAULT_CALLBACK_PATH = "/lakebase";
    /**
     * Caps how long credentialsFuture.get waits; when it runs out, get throws TimeoutException,
     * which authenticate wraps in an AuthenticationException.
     */
    private static final int AUTH_TIMEOUT_SECONDS = 300; // 5 minutes
    private static final String REDIRECT_URL_PROPERTY = "authRedirectUrl";
    private static final String CALLBACK_PATH_PROPERTY = "authCallbackPath";
    private static final String AZURE_TENANT_ID_PROPERTY = "azureTenantId";
    private static final String AZURE_ENTITY_ID_PROPERTY = "azureEntityId";
    private static final String OIDC_CLIENT_ID_PROPERTY = "oidcClientId";
    private static final String OIDC_CLIENT_SECRET_PROPERTY = "oidcClientSecret";
    private static final String OIDC_ISSUER_URL_PROPERTY = "oidcIssuerUrl";
    private static final String OIDC_IAM_ROLE_PROPERTY = "oidcIamRole";
    private static final String AZURE_OAUTH_TENANT_ID_PROPERTY = "azureOAuthTenantId";
    private static final String AZURE_OAUTH_CLIENT_ID_PROPERTY = "azureOAuthClientId";
    private static final String AZURE_OAUTH_CLIENT_SECRET_PROPERTY = "azureOAuthClientSecret";
    private static final String AZURE_OAUTH_SCOPE_PROPERTY = "azureOAuthScope";
    private static final String AZURE_OAUTH_IAM_ROLE_PROPERTY = "azureOAuthIamRole";
    /**
     * 240000 ms; an entry stored at time t counts as valid only while the current time is below t
     * + 240000.
     */
    private static final long CREDENTIAL_CACHE_TTL_MS = Duration.ofMinutes(4).toMillis(); // Reuse credentials for 4 minutes
    private static final Logger logger = LoggerFactory.getLogger(BrowserAuthHandler.class);
    private static final String SEPARATOR_LINE = "=".repeat(80);

    // Cache credentials per connection URL + tenant + OAuth configs, issuers and IAM roles
    // Key format: databaseUrl + "|" + redirectUrl + "|" + azureTenantId + "|" + oidcClientId + "|" + azureOAuthClientId
    //             + "|" + oidcIssuerUrl + "|" + oidcIamRole + "|" + azureOAuthTenantId + "|" + azureOAuthIamRole
    private static final Map<String, CachedCredentials> credentialCache = new ConcurrentHashMap<>();

    /**
     * Pairs a private copy of the credentials with an absolute expiry time; the constructor copies
     * them into a new Properties, so later changes to the caller's object do not reach the cache.
     */
    private static class CachedCredentials {
        final Properties credentials;
        final long expirationTime;

        CachedCredentials(Properties credentials, long ttlMs) {
            this.credentials = new Properties();
            this.credentials.putAll(credentials);
            this.expirationTime = System.currentTimeMillis() + ttlMs;
        }

        /**
         * An entry that lacks user or password is treated as a miss even before it expires.
         */
        boolean isValid() {
            // Must have both user and password to be valid
            return credentials.containsKey("user") && credentials.containsKey("password")
                   && System.currentTimeMillis() < expirationTime;
        }
    }
    
    /**
     * Authenticates the user via browser and returns credentials.
     * Caches credentials so repeated calls within the cache lifetime reuse them.
     *
     * @param databaseUrl The database URL to use in the auth flow
     * @param existingProperties Existing properties (may already contain user/password)
     * @return Properties containing user and password
     * @throws AuthenticationException if authentication fails or times out
     */
    public Properties authenticate(String databaseUrl, Properties existingProperties)
            throws AuthenticationException {

        // Check if we have valid cached credentials for this URL
        String cacheKey = getCacheKey(databaseUrl, existingProperties);
        // The key is computed once, before a flow is chosen, so a cache hit skips every flow,
        // including OIDC and Azure OAuth.
        CachedCredentials cached = credentialCache.get(cacheKey);
        if (cached != null && cached.isValid()) {
            // Hands back a fresh copy so that changes the caller makes to the result never alter
            // the cached entry.
            Properties cachedProps = new Properties();
            cachedProps.putAll(cached.credentials);
            return cachedProps;
        }

        // Check if OIDC device flow should be used
        String oidcClientId = existingProperties.getProperty(OIDC_CLIENT_ID_PROPERTY);
        String oidcIssuerUrl = existingProperties.getProperty(OIDC_ISSUER_URL_PROPERTY);
        String oidcIamRole = existingProperties.getProperty(OIDC_IAM_ROLE_PROPERTY);

        // OIDC takes priority over every other flow; it needs all three of these values to be
        // non-blank, while the client secret stays optional.
        if (oidcClientId != null && !oidcClientId.trim().isEmpty() &&
            oidcIssuerUrl != null && !oidcIssuerUrl.trim().isEmpty() &&
            oidcIamRole != null && !oidcIamRole.trim().isEmpty()) {
            // Use OIDC device flow authentication
            return authenticateWithOidc(databaseUrl, existingProperties);
        }

        // Check if Azure OAuth2 flow should be used
        String azureOAuthTenantId = existingProperties.getProperty(AZURE_OAUTH_TENANT_ID_PROPERTY);
        String azureOAuthClientId = existingProperties.getProperty(AZURE_OAUTH_CLIENT_ID_PROPERTY);
        String azureOAuthClientSecret = existingProperties.getProperty(AZURE_OAUTH_CLIENT_SECRET_PROPERTY);

        // Reached only when OIDC is not fully configured; the scope and IAM role are optional for
        // this flow and are filled in or left null inside authenticateWithAzureOAuth.
        if (azureOAuthTenantId != null && !azureOAuthTenantId.trim().isEmpty() &&
            azureOAuthClientId != null && !azureOAuthClientId.trim().isEmpty() &&
            azureOAuthClientSecret != null && !azureOAuthClientSecret.trim().isEmpty()) {
            // Use Azure OAuth2 authentication
            return authenticateWithAzureOAuth(databaseUrl, existingProperties);
        }

        // No cached credentials, perform authentication via browser
        int callbackPort = getCallbackPort(existingProperties);
        String callbackPath = getCallbackPath(existingProperties);
        LocalAuthServer authServer = new LocalAuthServer(callbackPort, callbackPath);
        try {
            // The server is started before the browser is opened, because every login URL that
            // buildAuthUrl returns points back at this port.
            CompletableFuture<Properties> credentialsFuture = authServer.start();

            // Open browser, or log the URL if no browser is available
            openBrowserForAuth(callbackPort, databaseUrl, existingProperties);

            // Wait for credentials from callback
            Properties credentials = credentialsFuture.get(AUTH_TIMEOUT_SECONDS, TimeUnit.SECONDS);

            // Give browser a moment to show success page before stopping server
            Thread.sleep(500);

            // Cache the credentials
            credentialCache.put(cacheKey, new CachedCredentials(credentials, CREDENTIAL_CACHE_TTL_MS));
            logger.info("Credential cache updated");

            return credentials;
            
        } catch (InterruptedException e) {
            // Restores the interrupt flag and fails without caching anything.
            Thread.currentThread().interrupt();
            throw new AuthenticationException("Browser authentication interrupted", e);
        } catch (Exception e) {
            // TimeoutException, ExecutionException from the future, an IOException from
            // Desktop.browse and similar errors all end here, with the cause's message appended.
            throw new AuthenticationException("Failed to authenticate via browser: " + e.getMessage(), e);
        } finally {
            // Runs on every path, so the callback port is always released.
            authServer.stop();
        }
    }
    
    /**
     * Authenticates using OIDC device flow.
     *
     * @param databaseUrl The database URL
     * @param existingProperties Existing properties
     * @return Properties with token and IAM role configuration
     * @throws AuthenticationException if authentication fails
     */
    private Properties authenticateWithOidc(String databaseUrl, Properties existingProperties)
            throws AuthenticationException {
        String oidcClientId = existingProperties.getProperty(OIDC_CLIENT_ID_PROPERTY);
        // An absent secret becomes the empty string, which OidcDeviceFlowHandler treats as "no
        // secret" and so leaves out of its form bodies.
        String oidcClientSecret = existingProperties.getProperty(OIDC_CLIENT_SECRET_PROPERTY, "");
        String oidcIssuerUrl = existingProperties.getProperty(OIDC_ISSUER_URL_PROPERTY);
        String oidcIamRole = existingProperties.getProperty(OIDC_IAM_ROLE_PROPERTY);

        try {
            // authenticate only calls this after checking that the role is non-blank, so the
            // constructor's IllegalArgumentException for a blank role does not fire on this path.
            OidcDeviceFlowHandler oidcHandler = new OidcDeviceFlowHandler(
                oidcClientId,
                oidcClientSecret,
                oidcIssuerUrl,
                oidcIamRole
            );

            Properties credentials = oidcHandler.authenticate();

            // Cache the credentials
            String cacheKey = getCacheKey(databaseUrl, existingProperties);
            // Stored under the same key that authenticate computed, so the next call with the same
            // properties hits the cache for 4 minutes.
            credentialCache.put(cacheKey, new CachedCredentials(credentials, CREDENTIAL_CACHE_TTL_MS));

            return credentials;
        } catch (OidcDeviceFlowHandler.OidcAuthenticationException e) {
            // Produces a message with a nested prefix, such as "OIDC authentication failed: OIDC
            // authentication failed: Authorization failed: access_denied", because the handler has
            // already wrapped the error once.
            throw new AuthenticationException("OIDC authentication failed: " + e.getMessage(), e);
        }
    }

    /**
     * Authenticates using Azure OAuth2 with callback handling through the local auth server.
     *
     * @param databaseUrl The database URL
     * @param existingProperties Existing properties
     * @return Properties with credentials
     * @throws AuthenticationException if authentication fails
     */
    private Properties authenticateWithAzureOAuth(String databaseUrl, Properties existingProperties)
            throws AuthenticationException {
        String azureOAuthTenantId = existingProperties.getProperty(AZURE_OAUTH_TENANT_ID_PROPERTY);
        String azureOAuthClientId = existingProperties.getProperty(AZURE_OAUTH_CLIENT_ID_PROPERTY);
        String azureOAuthClientSecret = existingProperties.getProperty(AZURE_OAUTH_CLIENT_SECRET_PROPERTY);
        // The scope defaults to "openid" when it is not set; the IAM role may be null and is
        // passed on as null.
        String azureOAuthScope = existingProperties.getProperty(AZURE_OAUTH_SCOPE_PROPERTY, "openid");
        String azureOAuthIamRole = existingProperties.getProperty(AZURE_OAUTH_IAM_ROLE_PROPERTY);

        // Get callback port and path from properties
        int callbackPort = getCallbackPort(existingProperties);
        String callbackPath = getCallbackPath(existingProperties);

        // Create local auth server to handle the callback
        LocalAuthServer authServer = new LocalAuthServer(callbackPort, callbackPath);
        try {
            // Create Azure OAuth handler
            AzureOAuthHandler azureHandler = new AzureOAuthHandler(
                azureOAuthTenantId,
                azureOAuthClientId,
                azureOAuthClientSecret,
                azureOAuthScope,
                azureOAuthIamRole,
                callbackPath
            );

            // Perform OAuth2 flow with integrated callback handling
            Properties credentials = azureHandler.authenticate(callbackPort, authServer);

            // Give browser a moment to show success page before stopping server
            Thread.sleep(500);

            // Cache the credentials
            String cacheKey = getCacheKey(databaseUrl, existingProperties);
            credentialCache.put(cacheKey, new CachedCredentials(credentials, CREDENTIAL_CACHE_TTL_MS));

            return credentials;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // As in authenticate, an interrupt fails and nothing is cached.
            throw new AuthenticationException("Azure OAuth2 authentication interrupted", e);
        } catch (Exception e) {
            throw new AuthenticationException("Azure OAuth2 authentication failed: " + e.getMessage(), e);
        } finally {
            // Runs on every path, so the callback port is always released.
            authServer.stop();
        }
    }

    /**
     * Generates a cache key for credential caching.
     * Includes database URL and all auth flow configs to ensure uniqueness.
     *
     * @param databaseUrl The database URL
     * @param existingProperties Connection properties
     * @return Cache key string
     */
    private String getCacheKey(String databaseUrl, Properties existingProperties) {
        // Missing properties become empty strings. For example, URL "jdbc:x" with only
        // oidcClientId "abc" gives the key "jdbc:x|||abc|||||". The secrets, scope, callback port
        // and path are not part of the key, so connections that differ only in those share an
        // entry; another issuer or IAM role gets its own entry.
        String redirectUrl = existingProperties.getProperty(REDIRECT_URL_PROPERTY, "");
        String azureTenantId = existingProperties.getProperty(AZURE_TENANT_ID_PROPERTY, "");
        String oidcClientId = existingProperties.getProperty(OIDC_CLIENT_ID_PROPERTY, "");
        String azureOAuthClientId = existingProperties.getProperty(AZURE_OAUTH_CLIENT_ID_PROPERTY, "");

        return databaseUrl + "|" + redirectUrl + "|" + azureTenantId + "|" + oidcClientId + "|" + azureOAuthClientId
            + "|" + existingProperties.getProperty(OIDC_ISSUER_URL_PROPERTY, "")
            + "|" + existingProperties.getProperty(OIDC_IAM_ROLE_PROPERTY, "")
            + "|" + existingProperties.getProperty(AZURE_OAUTH_TENANT_ID_PROPERTY, "")
            + "|" + existingProperties.getProperty(AZURE_OAUTH_IAM_ROLE_PROPERTY, "");
    }
    
    /**
     * Opens the default browser with the authentication URL.
     * If no browser is available, logs the URL instead.
     *
     * @param callbackPort The port of the local callback server
     * @param databaseUrl The database URL to authenticate against
     * @param existingProperties Connection properties containing optional redirectUrl
     * @throws IOException if browser opening fails
     */
    private void openBrowserForAuth(int callbackPort, String databaseUrl, Properties existingProperties)
            throws IOException {
        // The URL is fully built before any desktop check, so the same string is either opened or
        // logged.
        String authUrl = buildAuthUrl(callbackPort, databaseUrl, existingProperties);

        // On headless systems, or where BROWSE is unsupported, the URL is logged instead. An
        // IOException from browse propagates to authenticate, which wraps it.
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(URI.create(authUrl));
        } else {
            logger.info(SEPARATOR_LINE);
            logger.info("AUTHENTICATION REQUIRED");
            logger.info(SEPARATOR_LINE);
            logger.info("Please open the following URL in your browser to authenticate:");
            logger.info("\n    {}\n", authUrl);
            logger.info(SEPARATOR_LINE);
        }
    }
    
    /**
     * Builds the authentication URL.
     * Generates Azure Entra SAML URL at runtime if azureTenantId and azureEntityId are provided.
     * Otherwise uses the redirectUrl if provided, or local auth page.
     *
     * @param callbackPort The port of the local callback server
     * @param databaseUrl The database URL
     * @param existingProperties Properties that may contain redirectUrl, azureTenantId, or azureEntityId
     * @return The authentication URL
     */
    private String buildAuthUrl(int callbackPort, String databaseUrl, Properties existingProperties) {
        // Check if Azure SAML parameters are provided
        String azureTenantId = existingProperties.getProperty(AZURE_TENANT_ID_PROPERTY);
        String azureEntityId = existingProperties.getProperty(AZURE_ENTITY_ID_PROPERTY);

        // The SAML URL wins over authRedirectUrl; it needs both the tenant and the entity id to be
        // non-blank.
        if (azureTenantId != null && !azureTenantId.trim().isEmpty() &&
            azureEntityId != null && !azureEntityId.trim().isEmpty()) {
            // Generate Azure Entra SAML login URL at runtime
            String callbackPath = getCallbackPath(existingProperties);
            String callbackUrl = String.format("http://localhost:%d%s", callbackPort, callbackPath);
            return SamlRequestGenerator.buildAzureEntraLoginUrl(azureTenantId, callbackUrl, azureEntityId);
        }

        // Check if redirect URL is provided
        String redirectUrl = existingProperties.getProperty(REDIRECT_URL_PROPERTY);

        if (redirectUrl != null && !redirectUrl.trim().isEmpty()) {
            // Use custom redirect URL with callback injected
            String callbackPath = getCallbackPath(existingProperties);
            String callbackUrl = String.format("http://localhost:%d%s", callbackPort, callbackPath);
            // Form-encodes the callback URL, so the default becomes
            // "http%3A%2F%2Flocalhost%3A8888%2Flakebase" and can sit inside a query string.
            String encodedCallback = URLEncoder.encode(callbackUrl, StandardCharsets.UTF_8);

            // Check if URL contains {callback} placeholder
            if (redirectUrl.contains("{callback}")) {
                // Replaces every occurrence of the placeholder, not just the first.
                return redirectUrl.replace("{callback}", encodedCallback);
            }

            // Otherwise append as query parameter
            String separator = redirectUrl.contains("?") ? "&" : "?";
            return redirectUrl + separator + "redirect_uri=" + encodedCallback;
        }

        // Fall back to local auth page
        String encodedUrl = URLEncoder.encode(databaseUrl, StandardCharsets.UTF_8);
        // This fallback page is served from the same local port, with the database URL and a fixed
        // title passed as encoded query parameters.
        return String.format("http://localhost:%d/auth?database=%s&title=%s",
            callbackPort,
            encodedUrl,
            URLEncoder.encode("Quabeto JDBC Authentication", StandardCharsets.UTF_8)
        );
    }
    
    /**
     * Gets the callback port from properties or uses default.
     *
     * @param existingProperties Properties that may contain authCallbackPort
     * @return The callback port
     */
    private int getCallbackPort(Properties existingProperties) {
        // Integer.parseInt does not trim, so a value such as " 9000" or "abc" falls back to 8888,
        // while any parseable int is returned unchanged.
        String port = existingProperties.getProperty("authCallbackPort");
        if (port != null) {
            try {
                return Integer.parseInt(port);
            } catch (NumberFormatException e) {
                return DEFAULT_CALLBACK_PORT;
            }
        }
        return DEFAULT_CALLBACK_PORT;
    }

    /**
     * Gets the callback path from properties or uses default.
     *
     * @param existingProperties Properties that may contain authCallbackPath
     * @return The callback path
     */
    private String getCallbackPath(Properties existingProperties) {
        String path = existingProperties.getProperty(CALLBACK_PATH_PROPERTY);
        // A blank value falls back to "/lakebase"; a non-blank value is returned untrimmed.
        if (path != null && !path.trim().isEmpty()) {
            return path;
        }
        return DEFAULT_CALLBACK_PATH;
    }

    /**
     * Whether the issuer is the driver's own realm: host quabeto.ai or a subdomain of it.
     *
     * @param issuerUrl The OIDC issuer URL
     * @return true for the driver's own issuer
     */
    public static boolean isQuabetoRealm(String issuerUrl) {
        String host = URI.create(issuerUrl).getHost();
        return host != null && (host.equalsIgnoreCase("quabeto.ai") || host.toLowerCase(Locale.ROOT).endsWith(".quabeto.ai"));
    }
    
    /**
     * The single checked failure type for all three flows; the causes from the underlying flow are
     * kept for diagnosis.
     */
    public static class AuthenticationException extends Exception {
        public AuthenticationException(String message, Throwable cause) {
            super(message, cause);
        }
        
        public AuthenticationException(String message) {
            super(message);
        }
    }
}
