package ai.quabeto.jdbc.auth;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Metadata-driven OIDC discovery. Endpoints are read from the issuer's
 * {@code /.well-known/openid-configuration}; the device-authorization and authorization endpoints
 * are optional, the token endpoint is required.
 */
public final class OidcDiscovery {

  private static final Logger logger = LoggerFactory.getLogger(OidcDiscovery.class);
  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static final Duration TIMEOUT = Duration.ofSeconds(30);

  private final String deviceAuthorizationEndpoint; // null unless the IdP advertises it
  private final String authorizationEndpoint;       // null unless the IdP advertises it
  private final String tokenEndpoint;

  OidcDiscovery(String deviceAuthorizationEndpoint, String authorizationEndpoint,
      String tokenEndpoint) {
    this.deviceAuthorizationEndpoint = deviceAuthorizationEndpoint;
    this.authorizationEndpoint = authorizationEndpoint;
    this.tokenEndpoint = tokenEndpoint;
  }

  /** The {@code device_authorization_endpoint}, or null when the IdP does not advertise one. */
  public String deviceAuthorizationEndpoint() {
    return deviceAuthorizationEndpoint;
  }

  /** The {@code authorization_endpoint}, or null when the IdP does not advertise one. */
  public String authorizationEndpoint() {
    return authorizationEndpoint;
  }

  public String tokenEndpoint() {
    return tokenEndpoint;
  }

  /**
   * Fetches and parses the discovery document for {@code issuerUrl}. Throws when the document cannot
   * be fetched or lacks the required {@code token_endpoint}.
   */
  public static OidcDiscovery fetch(HttpClient httpClient, String issuerUrl)
      throws DiscoveryException {
    String url = issuerUrl.replaceAll("/$", "") + "/.well-known/openid-configuration";
    logger.debug("Fetching OIDC discovery document from {}", url);
    try {
      HttpResponse<String> response = httpClient.send(
          HttpRequest.newBuilder().uri(URI.create(url)).timeout(TIMEOUT).GET().build(),
          HttpResponse.BodyHandlers.ofString());
      // Any non-200 status, including redirects not followed by the client, is treated as a failed
      // discovery.
      if (response.statusCode() != 200) {
        throw new DiscoveryException("OIDC discovery failed: " + url + " returned HTTP "
            + response.statusCode());
      }
      JsonNode doc = MAPPER.readTree(response.body());
      return new OidcDiscovery(
          optional(doc, "device_authorization_endpoint"),
          optional(doc, "authorization_endpoint"),
          required(doc, "token_endpoint", url));
    } catch (IOException e) {
      throw new DiscoveryException("OIDC discovery failed: could not reach " + url, e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new DiscoveryException("OIDC discovery interrupted", e);
    }
  }

  /**
   * A missing field, a JSON null and an empty string all map to null; a non-text node becomes its
   * asText value, which is empty for objects and arrays.
   */
  private static String optional(JsonNode doc, String field) {
    JsonNode node = doc.get(field);
    return isAbsent(node) ? null : node.asText();
  }

  /**
   * Same emptiness rule as optional, but absence is an error naming the field and the document
   * URL.
   */
  private static String required(JsonNode doc, String field, String url) throws DiscoveryException {
    JsonNode node = doc.get(field);
    if (isAbsent(node)) {
      throw new DiscoveryException("OIDC discovery document at " + url + " has no '" + field + "'");
    }
    return node.asText();
  }

  /**
   * Picks the credential token from a token response: {@code access_token} first when
   * {@code preferAccessToken} is set, otherwise {@code id_token}. Falls back to the other field, and
   * returns null when neither is present; a JSON null counts as absent.
   */
  public static String credentialToken(JsonNode tokenResponse, boolean preferAccessToken) {
    String first = preferAccessToken ? "access_token" : "id_token";
    String second = preferAccessToken ? "id_token" : "access_token";
    JsonNode token = tokenResponse.get(first);
    // The second field is tried only when the first is missing, null or empty; if both are set,
    // the second is ignored.
    if (isAbsent(token)) {
      token = tokenResponse.get(second);
    }
    return isAbsent(token) ? null : token.asText();
  }

  /** A missing field, a JSON null and an empty string all count as absent. */
  private static boolean isAbsent(JsonNode node) {
    return node == null || node.isNull() || node.asText().isEmpty();
  }

  /** Thrown when an IdP's OIDC discovery document cannot be fetched or parsed. */
  public static class DiscoveryException extends Exception {
    public DiscoveryException(String message) {
      super(message);
    }

    public DiscoveryException(String message, Throwable cause) {
      super(message, cause);
    }
  }
}
