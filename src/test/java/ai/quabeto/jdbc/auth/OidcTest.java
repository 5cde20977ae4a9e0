/*
 * Tests OIDC sign-in and discovery over real HTTP. The PKCE code flow runs in the background
 * against an issuer at localhost:9080 while the test opens the logged authorize URL. The error
 * cases use a throwaway HttpServer on a free port that serve fills with fixed JSON. That server is
 * created on first use in a test and stopped after each test. The remaining checks call static
 * helpers of BrowserAuthHandler and OidcDiscovery directly.
 */
package ai.quabeto.jdbc.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.quabeto.Browser;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The OIDC code flow with PKCE as a library call, and the error branches of the OIDC flows. */
@Timeout(60)
class OidcTest {
    /**
     * Created lazily by serve and left null in tests that need no fake provider, which stopIdp
     * checks.
     */
    private HttpServer idp;

    /** A fake identity provider that answers the path (and those below it) with this status and JSON. */
    private String serve(String path, int status, String json) throws Exception {
        if (idp == null) {
            // Port 0 lets the system pick a free port, which base reads back from the bound
            // address.
            idp = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            idp.start();
        }
        // {base} in the JSON is replaced by this address, so the endpoints it advertises point
        // back at the same server.
        String base = "http://localhost:" + idp.getAddress().getPort();
        // HttpServer chooses the longest matching context, so "/" catches every path that has no
        // more specific registration.
        idp.createContext(path, exchange -> {
            byte[] body = json.replace("{base}", base).getBytes(StandardCharsets.UTF_8);
            // The length is sent before the body, and closing the exchange ends the response.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return base;
    }

    @AfterEach
    void stopIdp() {
        if (idp != null) {
            idp.stop(0);
        }
    }

    /**
     * Each call gets a new LocalAuthServer on the fixed port 8898, so two code flows cannot
     * overlap.
     */
    private static CompletableFuture<Properties> codeFlow(OidcBrowserFlowHandler handler) {
        return Browser.inBackground(() -> handler.authenticate("http://localhost:8898/callback",
            new LocalAuthServer(8898, "/callback")));
    }

    @Test
    void codeFlowWithPkceReturnsTheIssuedTokenAndRefusesAnotherState() throws Exception {
        OidcBrowserFlowHandler handler = new OidcBrowserFlowHandler("library-client", "http://localhost:9080", "openid");
        int mark = Browser.mark();
        CompletableFuture<Properties> login = codeFlow(handler);
        // The GET alone is expected to finish sign-in, with the client following the provider's
        // redirects to the callback.
        assertEquals(200, Browser.get(Browser.awaitUrl(mark, "http://localhost:9080/oauth2/v1/authorize?")).statusCode());
        Properties credentials = login.get(30, TimeUnit.SECONDS);
        assertEquals("user", credentials.getProperty("user"));
        // The stand-in is not the driver's own realm, so the ID token is chosen over the access token.
        String[] idToken = credentials.getProperty("password").split("\\.");
        // The payload is the second dot-separated part of the JWT in base64url; an aud equal to
        // the client id identifies the ID token.
        assertEquals("library-client", new ObjectMapper().readTree(Base64.getUrlDecoder().decode(idToken[1])).get("aud").asText());

        mark = Browser.mark();
        CompletableFuture<Properties> refused = codeFlow(handler);
        Browser.awaitUrl(mark, "http://localhost:9080/oauth2/v1/authorize?");
        // A state this handler did not issue must be refused.
        Browser.post("http://localhost:8898/callback", "code=stolen&state=other");
        ExecutionException e = assertThrows(ExecutionException.class, () -> refused.get(30, TimeUnit.SECONDS));
        assertTrue(e.getCause().getMessage().contains("no matching state"), e.getCause().getMessage());
    }

    @Test
    void onlyTheDriversOwnRealmPrefersTheAccessTokenAndANullTokenCountsAsAbsent() throws Exception {
        // The match needs quabeto.ai as the host or a dot-separated suffix of it, ignoring case; a
        // host that only contains it or ends in notquabeto.ai does not match.
        assertTrue(BrowserAuthHandler.isQuabetoRealm("https://quabeto.ai"));
        assertTrue(BrowserAuthHandler.isQuabetoRealm("https://login.eu.Quabeto.ai/oauth2"));
        assertFalse(BrowserAuthHandler.isQuabetoRealm("https://quabeto.ai.example.com"));
        assertFalse(BrowserAuthHandler.isQuabetoRealm("https://notquabeto.ai"));

        ObjectMapper json = new ObjectMapper();
        // The JSON null id_token counts as absent, so the access token is returned; with only a
        // null access token the result is null.
        assertEquals("a", OidcDiscovery.credentialToken(json.readTree("{\"id_token\": null, \"access_token\": \"a\"}"), false));
        assertNull(OidcDiscovery.credentialToken(json.readTree("{\"access_token\": null}"), true));
    }

    @Test
    void discoveryWithoutAuthorizationEndpointFailsOnEveryCall() throws Exception {
        OidcBrowserFlowHandler missing = new OidcBrowserFlowHandler("c", serve("/", 200,
            "{\"token_endpoint\": \"{base}/token\"}"), "openid");
        // An endpoint given as JSON null is not advertised either.
        OidcBrowserFlowHandler nullEndpoint = new OidcBrowserFlowHandler("c", serve("/null", 200,
            "{\"token_endpoint\": \"{base}/token\", \"authorization_endpoint\": null}") + "/null", "openid");
        // The first is called twice, as a failed check is not cached.
        for (OidcBrowserFlowHandler handler : List.of(missing, missing, nullEndpoint)) {
            // The flow fails before any browser step, so no URL has to be opened and 10 seconds is
            // enough.
            ExecutionException e = assertThrows(ExecutionException.class, () -> codeFlow(handler).get(10, TimeUnit.SECONDS));
            assertTrue(e.getCause().getMessage().contains("does not advertise an authorization endpoint"));
        }
    }

    @Test
    void discoveryWithoutTokenEndpointIsRefused() throws Exception {
        String issuer = serve("/", 200, "{\"authorization_endpoint\": \"{base}/authorize\"}");
        // fetch throws directly rather than through a future.
        OidcDiscovery.DiscoveryException e = assertThrows(OidcDiscovery.DiscoveryException.class,
            () -> OidcDiscovery.fetch(HttpClient.newHttpClient(), issuer));
        assertTrue(e.getMessage().endsWith("has no 'token_endpoint'"), e.getMessage());
    }

    @Test
    void deviceFlowReportsTheIdpsError() throws Exception {
        // Every path except the device endpoint answers 400 with access_denied, so the request
        // made after the device code is issued gets that error.
        String issuer = serve("/", 400, "{\"error\": \"access_denied\"}");
        serve("/oauth2/v1/device/authorize", 200,
            "{\"device_code\": \"d\", \"verification_uri_complete\": \"{base}/activate\", \"interval\": 1}");
        OidcDeviceFlowHandler handler = new OidcDeviceFlowHandler("c", "", issuer, "arn:aws:iam::123456789012:role/example");
        OidcDeviceFlowHandler.OidcAuthenticationException e = assertThrows(
            OidcDeviceFlowHandler.OidcAuthenticationException.class, handler::authenticate);
        assertEquals("OIDC authentication failed: Authorization failed: access_denied", e.getMessage());
    }
}
