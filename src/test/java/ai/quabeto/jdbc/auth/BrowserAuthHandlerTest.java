/*
 * Calls BrowserAuthHandler.authenticate against real callback listeners. Each case runs
 * authenticate in the background on the test's handler, waits for the sign-in URL it logs, posts
 * the callback the browser would send, and checks the returned credentials or the error message.
 * Together the cases cover the order in which flows are chosen from the properties and the
 * fallbacks for a blank or unreadable port or path. They also cover how the callback URL is placed
 * into a redirect URL and which properties keep cache entries apart.
 */
package ai.quabeto.jdbc.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.quabeto.Browser;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Which flow BrowserAuthHandler picks, where its callback listens, and what its cache shares. */
@Timeout(60)
class BrowserAuthHandlerTest {
    /**
     * Shared by every call in a test, so a later call can receive credentials an earlier call
     * cached.
     */
    private final BrowserAuthHandler handler = new BrowserAuthHandler();

    /**
     * Arguments are name, value, name, value and so on; an odd count throws
     * ArrayIndexOutOfBoundsException when the last name has no value.
     */
    private static Properties props(String... pairs) {
        Properties props = new Properties();
        for (int i = 0; i < pairs.length; i += 2) {
            props.setProperty(pairs[i], pairs[i + 1]);
        }
        return props;
    }

    /**
     * authenticate blocks until a callback arrives, so it runs in the background while the test
     * posts.
     */
    private CompletableFuture<Properties> login(String url, Properties props) {
        return Browser.inBackground(() -> handler.authenticate(url, props));
    }

    /**
     * Expects the login to fail and returns the cause's message; a success or a wait longer than
     * 30 seconds fails the assertion instead.
     */
    private static String failure(CompletableFuture<Properties> login) throws Exception {
        ExecutionException e = assertThrows(ExecutionException.class, () -> login.get(30, TimeUnit.SECONDS));
        return e.getCause().getMessage();
    }

    @Test
    void picksTheFirstFullyConfiguredFlow() throws Exception {
        // Both the Azure OAuth and OIDC settings are present but the role is blank, so the OIDC
        // flow is incomplete and Azure OAuth should be chosen.
        Properties azureOAuth = props("azureOAuthTenantId", "t1", "azureOAuthClientId", "c1",
            "azureOAuthClientSecret", "s1", "authCallbackPort", "8893", "oidcClientId", "o1",
            "oidcIssuerUrl", "http://localhost:1", "oidcIamRole", " ");
        Properties oidc = new Properties();
        oidc.putAll(azureOAuth);
        oidc.setProperty("oidcIamRole", "arn:aws:iam::123456789012:role/example");
        // With the role filled in, the OIDC error shows that OIDC is picked ahead of the equally
        // complete Azure OAuth settings.
        assertTrue(failure(login("jdbc:a", oidc)).startsWith("OIDC authentication failed"));

        int mark = Browser.mark();
        CompletableFuture<Properties> azure = login("jdbc:a", azureOAuth);
        // client_id=c1 right after the authorize path confirms that the Azure OAuth flow was
        // chosen.
        Browser.awaitUrl(mark, "https://login.microsoftonline.com/t1/oauth2/v2.0/authorize?client_id=c1&");
        // A state different from the one in the logged URL must be refused.
        Browser.post("http://localhost:8893/lakebase", "state=forged&code=c");
        assertEquals("Azure OAuth2 authentication failed: State parameter mismatch - possible CSRF attack",
            failure(azure));

        // With the Azure OAuth secret blank, the Entra SAML URL wins over a redirect URL.
        Properties saml = props("azureOAuthTenantId", "t1", "azureOAuthClientId", "c1",
            "azureOAuthClientSecret", "", "azureTenantId", "t2", "azureEntityId", "urn:e",
            "authRedirectUrl", "http://idp.test/login", "authCallbackPort", "8894");
        mark = Browser.mark();
        CompletableFuture<Properties> entra = login("jdbc:a", saml);
        Browser.awaitUrl(mark, "https://login.microsoftonline.com/t2/saml2?SAMLRequest=");
        // %2B decodes to + during parameter parsing, so the handler receives the base64 text with
        // its plus sign, and the expected password is computed from that decoded text.
        Browser.post("http://localhost:8894/lakebase", "SAMLResponse=PHNhbWw%2B");
        Properties credentials = entra.get(30, TimeUnit.SECONDS);
        assertEquals("user", credentials.getProperty("user"));
        assertEquals(LocalAuthServer.getGzippedPassword("PHNhbWw+"), credentials.getProperty("password"));
    }

    @Test
    void azureOAuthReportsTheErrorThatTheCallbackCarriesAndReleasesThePort() throws Exception {
        Properties props = props("azureOAuthTenantId", "t1",
            "azureOAuthClientId", "c1", "azureOAuthClientSecret", "s1", "authCallbackPort", "8899");
        int mark = Browser.mark();
        CompletableFuture<Properties> login = login("jdbc:a", props);
        // The real state from the logged URL is sent back, so the state check passes and the error
        // fields decide the outcome.
        String state = Browser.queryParameter(Browser.awaitUrl(mark, "https://login.microsoftonline.com/t1/"), "state");
        Browser.post("http://localhost:8899/lakebase", "state=" + URLEncoder.encode(state, StandardCharsets.UTF_8)
            + "&error=access_denied&error_description=The+user+declined");
        assertEquals("Azure OAuth2 authentication failed: Authorization failed: access_denied - The user declined",
            failure(login));

        // The failed sign-in released its callback port, so a retry in this process listens on it again.
        mark = Browser.mark();
        // This second listener can only start on 8899 if the failed attempt released the port.
        login = login("jdbc:a", props);
        Browser.awaitUrl(mark, "https://login.microsoftonline.com/t1/");
        Browser.post("http://localhost:8899/lakebase", "state=forged&code=c");
        assertEquals("Azure OAuth2 authentication failed: State parameter mismatch - possible CSRF attack",
            failure(login));
    }

    @Test
    void callbackFallsBackToDefaultPortAndPathAndIsPutIntoTheRedirectUrl() throws Exception {
        int mark = Browser.mark();
        // " 9000" with its leading space is not used as the port and the blank path is ignored, so
        // the callback falls back to 8888 and /lakebase.
        CompletableFuture<Properties> login = login("jdbc:b", props("authRedirectUrl",
            "http://idp.test/login?cb={callback}", "authCallbackPort", " 9000", "authCallbackPath", " "));
        // {callback} is replaced by the URL-encoded callback address.
        assertEquals("http://idp.test/login?cb=http%3A%2F%2Flocalhost%3A8888%2Flakebase",
            Browser.awaitUrl(mark, "http://idp.test/login"));
        Browser.post("http://localhost:8888/lakebase", "user=a&password=b");
        assertEquals("b", login.get(30, TimeUnit.SECONDS).getProperty("password"));

        mark = Browser.mark();
        // Without a {callback} placeholder, the callback is appended as redirect_uri, joined with
        // & because the URL already has a query.
        login = login("jdbc:b", props("authRedirectUrl", "http://idp.test/login?x=1",
            "authCallbackPort", "8895", "authCallbackPath", "/cb"));
        assertEquals("http://idp.test/login?x=1&redirect_uri=http%3A%2F%2Flocalhost%3A8895%2Fcb",
            Browser.awaitUrl(mark, "http://idp.test/login"));
        Browser.post("http://localhost:8895/cb", "user=c&password=d");
        assertEquals("d", login.get(30, TimeUnit.SECONDS).getProperty("password"));
    }

    @Test
    void cacheIsSharedAcrossSecretsAndPortsButNotRedirectUrlsOrRoles() throws Exception {
        int mark = Browser.mark();
        CompletableFuture<Properties> login = login("jdbc:c", props("authRedirectUrl", "http://idp.test/one",
            "authCallbackPort", "8896"));
        Browser.awaitUrl(mark, "http://idp.test/one");
        Browser.post("http://localhost:8896/lakebase", "user=a&password=first");
        assertEquals("first", login.get(30, TimeUnit.SECONDS).getProperty("password"));

        mark = Browser.mark();
        // A different client secret and port still hit the cache; this call runs on the test
        // thread with no post, so a miss would block.
        Properties cached = handler.authenticate("jdbc:c", props("authRedirectUrl", "http://idp.test/one",
            "authCallbackPort", "8897", "azureOAuthClientSecret", "other"));
        assertEquals("first", cached.getProperty("password"));
        assertFalse(Browser.logSince(mark).contains("AUTHENTICATION REQUIRED"));

        // The mark from the cached call still works here because that call logged no /two URL.
        login = login("jdbc:c", props("authRedirectUrl", "http://idp.test/two", "authCallbackPort", "8896"));
        Browser.awaitUrl(mark, "http://idp.test/two");
        Browser.post("http://localhost:8896/lakebase", "user=a&password=second");
        assertEquals("second", login.get(30, TimeUnit.SECONDS).getProperty("password"));

        // Another IAM role signs in again rather than taking the credentials issued for the first.
        mark = Browser.mark();
        // Same redirect URL as the cached entry, but a different oidcIamRole must force a fresh
        // sign-in.
        login = login("jdbc:c", props("authRedirectUrl", "http://idp.test/one", "authCallbackPort", "8896",
            "oidcIamRole", "arn:aws:iam::123456789012:role/admin"));
        Browser.awaitUrl(mark, "http://idp.test/one");
        Browser.post("http://localhost:8896/lakebase", "user=a&password=admin");
        assertEquals("admin", login.get(30, TimeUnit.SECONDS).getProperty("password"));
    }
}
