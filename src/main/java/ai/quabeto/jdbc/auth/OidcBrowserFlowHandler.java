/*
 * Signs a user in to an OIDC identity provider through the browser, using the authorization-code
 * flow with PKCE, and turns the resulting token into JDBC connection properties. authenticate
 * builds the authorize URL from a fresh verifier and state, starts the local callback server,
 * opens the browser and waits for the callback. It then checks the returned state and exchanges
 * the code at the token endpoint. Both endpoints come from a discovery document that is fetched
 * once per handler and cached in a shared field.
 */
package ai.quabeto.jdbc.auth;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Desktop;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OAuth2 Authorization Code flow with PKCE for a generic OIDC IdP.
 *
 * <p>No client secret is involved — the PKCE {@code code_verifier} proves possession. Token selection
 * is delegated to {@link OidcDiscovery#credentialToken}.
 */
public class OidcBrowserFlowHandler {

  private static final Logger logger = LoggerFactory.getLogger(OidcBrowserFlowHandler.class);
  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static final String SEPARATOR_LINE = "=".repeat(80);
  /**
   * How long authenticate blocks waiting for the browser callback: 300 seconds, or five minutes.
   */
  private static final int DEFAULT_TIMEOUT_SECONDS = 300;

  private final String clientId;
  private final String issuerUrl;
  private final String scope;
  private final HttpClient httpClient;
  /**
   * Filled lazily by endpoints() and reused by both the authorize step and the token exchange.
   */
  private OidcDiscovery discovery;

  public OidcBrowserFlowHandler(String clientId, String issuerUrl, String scope) {
    this.clientId = clientId;
    this.issuerUrl = issuerUrl;
    this.scope = scope;
    this.httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();
  }

  /**
   * Runs the full authorization-code handshake and returns JDBC credentials
   * ({@code user}="user", {@code password}=token).
   */
  public Properties authenticate(String redirectUri, LocalAuthServer authServer)
      throws BrowserFlowException {
    try {
      // 64 random bytes encode to 86 base64url characters, which falls within PKCE's 43 to 128
      // character range.
      String verifier = newCodeVerifier();
      String state = randomUrlSafe(32);
      String authUrl = endpoints().authorizationEndpoint()
          + "?response_type=code&client_id=" + enc(clientId)
          + "&redirect_uri=" + enc(redirectUri)
          + "&scope=" + enc(scope)
          + "&state=" + enc(state)
          + "&code_challenge=" + enc(challengeFor(verifier))
          + "&code_challenge_method=S256";

      // The callback future is obtained before the browser opens, so a redirect that arrives
      // quickly still has a listener.
      CompletableFuture<Properties> callback = authServer.start();
      openBrowser(authUrl);

      // If the wait times out, the TimeoutException reaches the generic catch and is reported as
      // "Browser authentication failed".
      Properties callbackData = callback.get(DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
      // Reject any callback whose state differs from the one sent in the authorize URL.
      if (!state.equals(callbackData.getProperty("state"))) {
        throw new BrowserFlowException(
            "Authorization response carried no matching state; refusing the callback");
      }
      String code = callbackData.getProperty("code");
      if (code == null || code.isEmpty()) {
        throw new BrowserFlowException("Authorization response carried no code");
      }

      String token = exchange(code, redirectUri, verifier);
      Properties credentials = new Properties();
      credentials.setProperty("user", "user");
      credentials.setProperty("password", token);
      return credentials;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new BrowserFlowException("Browser authentication interrupted", e);
    } catch (BrowserFlowException e) {
      // Rethrown unchanged so the generic catch below does not wrap it a second time.
      throw e;
    } catch (Exception e) {
      throw new BrowserFlowException("Browser authentication failed: " + e.getMessage(), e);
    } finally {
      // Runs on every outcome, including success, so the local server never outlives the call.
      authServer.stop();
    }
  }

  private String exchange(String code, String redirectUri, String verifier) throws Exception {
    // No client secret is sent; the IdP hashes code_verifier and compares the result with the
    // earlier code_challenge.
    String form = "grant_type=authorization_code"
        + "&client_id=" + enc(clientId)
        + "&code=" + enc(code)
        + "&redirect_uri=" + enc(redirectUri)
        + "&code_verifier=" + enc(verifier);

    HttpResponse<String> response = httpClient.send(
        HttpRequest.newBuilder()
            .uri(URI.create(endpoints().tokenEndpoint()))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .timeout(Duration.ofSeconds(30))
            .POST(HttpRequest.BodyPublishers.ofString(form))
            .build(),
        HttpResponse.BodyHandlers.ofString());

    // Only HTTP 200 is accepted; the error body is not read.
    if (response.statusCode() != 200) {
      throw new BrowserFlowException("Token exchange failed with HTTP " + response.statusCode());
    }
    // When isQuabetoRealm is true, access_token is preferred; otherwise id_token is tried first.
    String token = OidcDiscovery.credentialToken(MAPPER.readTree(response.body()),
        BrowserAuthHandler.isQuabetoRealm(issuerUrl));
    if (token == null) {
      throw new BrowserFlowException("Token response carried neither access_token nor id_token");
    }
    return token;
  }

  /**
   * Synchronized, so concurrent callers trigger a single fetch and later callers get the cached
   * result.
   */
  private synchronized OidcDiscovery endpoints() throws OidcDiscovery.DiscoveryException {
    if (discovery == null) {
      OidcDiscovery fetched = OidcDiscovery.fetch(httpClient, issuerUrl);
      // Cached only once it has passed this check, so a failed check is retried on the next call.
      if (fetched.authorizationEndpoint() == null) {
        throw new OidcDiscovery.DiscoveryException(
            "The issuer does not advertise an authorization endpoint");
      }
      discovery = fetched;
    }
    return discovery;
  }

  private void openBrowser(String url) {
    logger.info(SEPARATOR_LINE);
    logger.info("BROWSER AUTHENTICATION REQUIRED");
    logger.info(SEPARATOR_LINE);
    logger.info("\nIf the browser didn't open automatically, visit:");
    logger.info("    {}", url);
    logger.info(SEPARATOR_LINE);
    // A missing desktop or a browse failure is only logged at debug level. The flow still waits
    // for the user to open the logged URL by hand.
    try {
      if (Desktop.isDesktopSupported()
          && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
        Desktop.getDesktop().browse(new URI(url));
      }
    } catch (Exception e) {
      logger.debug("Could not open a browser automatically", e);
    }
  }

  private static String newCodeVerifier() {
    return randomUrlSafe(64);
  }

  private static String challengeFor(String verifier) throws Exception {
    // S256 method: the SHA-256 of the ASCII verifier gives 32 bytes, which encode to a
    // 43-character challenge without padding.
    byte[] digest = MessageDigest.getInstance("SHA-256")
        .digest(verifier.getBytes(StandardCharsets.US_ASCII));
    return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
  }

  private static String randomUrlSafe(int bytes) {
    byte[] buf = new byte[bytes];
    // A new SecureRandom is created on each call; 32 bytes for state give 43 characters.
    new SecureRandom().nextBytes(buf);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(buf);
  }

  private static String enc(String value) {
    // URLEncoder uses form encoding, so a scope of "openid profile" is sent as "openid+profile".
    return URLEncoder.encode(value, StandardCharsets.UTF_8);
  }

  /**
   * A checked exception that authenticate uses to report every failure, with the underlying
   * exception attached where there is one.
   */
  public static class BrowserFlowException extends Exception {
    public BrowserFlowException(String message) {
      super(message);
    }

    public BrowserFlowException(String message, Throwable cause) {
      super(message, cause);
    }
  }
}
