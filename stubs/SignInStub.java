/*
 * STAND-IN, not a real identity provider: a plain replacement for the sign-in services that the
 * driver's identity-provider flows talk to, so that they can run on this machine. It keeps its
 * grants in memory, signs its tokens with a key made at start, and checks nothing a real back end
 * would rely on. JDK only; run as:
 *   java stubs/SignInStub.java <http-port> [<https-port> <pkcs12-keystore> <password>]
 *
 * On http://localhost:<http-port>, an Okta-style IdP, OIDC issuer and external SAML login page:
 *   POST /oauth2/v1/device/authorize    device flow: device_code, user_code, verification URIs
 *   GET  /activate?user_code=...        the verification page; opening it approves the grant
 *   GET  /.well-known/openid-configuration
 *   GET  /oauth2/v1/authorize           code flow with PKCE (S256): 302 to redirect_uri
 *   POST /oauth2/v1/token               device_code and authorization_code grants
 *   GET  /saml?callback=<url>           a form that posts a fresh SAMLResponse to the callback
 *
 * With an HTTPS port, the Azure AD / Entra sign-in for the name login.microsoftonline.com (the
 * caller's JVM maps that name to this machine and trusts the keystore's self-signed certificate):
 *   GET  /<tenant>/oauth2/v2.0/authorize   a form that posts a fresh code and the state (form_post)
 *   POST /<tenant>/oauth2/token            authorization_code grant: a SAML access token, an ID token
 *   GET  /<tenant>/saml2?SAMLRequest=...   a form that posts a SAMLResponse to the request's ACS URL
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;

/**
 * Serves the sign-in endpoints from static in-memory maps that both servers share. A device grant
 * is stored under its device code, and userCodes maps each user code back to that device code.
 * Opening the verification page removes the user code and flips the grant to approved. A token
 * request then removes the grant and returns the tokens. Authorization codes are removed on their
 * first token request whether or not it succeeds, so every code is single-use. All responses go
 * out through send, which sets the content type and length before writing the body.
 */
public class SignInStub {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final byte[] SIGNING_KEY = randomBytes(32);
    private static final String DEVICE_GRANT = "urn:ietf:params:oauth:grant-type:device_code";

    /** A device grant: its client, and whether the user has opened the verification page. */
    private record DeviceGrant(String clientId, String userCode, boolean approved) { }

    /** An authorization code: the client, redirect URI and PKCE challenge it was issued for. */
    private record CodeGrant(String clientId, String redirectUri, String challenge) { }

    private static final Map<String, DeviceGrant> deviceGrants = new ConcurrentHashMap<>();
    private static final Map<String, String> userCodes = new ConcurrentHashMap<>();
    private static final Map<String, CodeGrant> codeGrants = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        HttpServer http = HttpServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        http.createContext("/", SignInStub::identityProvider);
        http.start();
        System.out.println("Sign-in stand-in on http://localhost:" + args[0]);
        if (args.length > 1) {
            char[] password = args[3].toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(args[2])) {
                keyStore.load(in, password);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[1])), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            https.createContext("/", SignInStub::azure);
            https.start();
            System.out.println("Azure sign-in stand-in on https://login.microsoftonline.com:" + args[1]);
        }
    }

    private static void azure(HttpExchange ex) throws IOException {
        Map<String, String> p = parameters(ex);
        String[] path = ex.getRequestURI().getPath().split("/", 3);
        String tenant = path.length > 1 ? path[1] : "";
        String issuer = "https://login.microsoftonline.com/" + tenant;
        switch (path.length > 2 ? path[2] : "") {
            case "oauth2/v2.0/authorize" -> {
                String redirectUri = p.get("redirect_uri");
                if (redirectUri == null || !"code".equals(p.get("response_type"))) {
                    html(ex, 400, "<p>invalid_request</p>");
                    return;
                }
                // Codes are issued per tenant and client; Azure's form_post mode posts them back.
                String code = randomToken(32);
                // Unlike Azure, this authorize endpoint shows no sign-in page and drops any
                // code_challenge, so the token request later needs no code_verifier. Azure checks
                // PKCE whenever a challenge was sent.
                codeGrants.put(code, new CodeGrant(tenant + "/" + p.get("client_id"), redirectUri, null));
                Map<String, Object> fields = map("code", code);
                if (p.containsKey("state")) {
                    fields.put("state", p.get("state"));
                }
                postForm(ex, redirectUri, fields);
            }
            case "oauth2/token" -> {
                String clientId = p.get("client_id");
                CodeGrant grant = "authorization_code".equals(p.get("grant_type"))
                    ? codeGrants.remove(String.valueOf(p.get("code"))) : null;
                if (grant == null || !grant.clientId().equals(tenant + "/" + clientId)
                        || !grant.redirectUri().equals(p.get("redirect_uri"))) {
                    json(ex, 400, map("error", "invalid_grant"));
                    return;
                }
                long now = Instant.now().getEpochSecond();
                String assertion = samlAssertion(issuer + "/", clientId, grant.redirectUri(), null);
                json(ex, 200, map("token_type", "Bearer", "expires_in", 3600,
                    "access_token", Base64.getEncoder().encodeToString(assertion.getBytes(StandardCharsets.UTF_8)),
                    "id_token", jwt(map("iss", issuer + "/v2.0", "aud", clientId, "sub", "azure-user",
                        "tid", tenant, "iat", now, "exp", now + 3600))));
            }
            case "saml2" -> {
                Element request;
                try {
                    byte[] deflated = Base64.getMimeDecoder().decode(String.valueOf(p.get("SAMLRequest")));
                    byte[] xml = new InflaterInputStream(new ByteArrayInputStream(deflated), new Inflater(true)).readAllBytes();
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    factory.setNamespaceAware(true);
                    request = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
                } catch (Exception e) {
                    html(ex, 400, "<p>Unreadable SAMLRequest</p>");
                    return;
                }
                String acs = request.getAttribute("AssertionConsumerServiceURL");
                String entityId = request.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Issuer")
                    .item(0).getTextContent();
                samlPostForm(ex, acs, samlResponse(issuer + "/", acs, entityId, request.getAttribute("ID")));
            }
            default -> html(ex, 404, "<p>Not found</p>");
        }
    }

    private static void identityProvider(HttpExchange ex) throws IOException {
        Map<String, String> p = parameters(ex);
        String base = "http://" + ex.getRequestHeaders().getFirst("Host");
        switch (ex.getRequestURI().getPath()) {
            // Unlike a real OpenID provider, this discovery document has no jwks_uri, although
            // OpenID Connect Discovery requires one. ID tokens here are HS256 tokens keyed with
            // this run's random SIGNING_KEY, so clients cannot verify them the way they verify
            // Okta's RS256 tokens.
            case "/.well-known/openid-configuration" -> json(ex, 200, map("issuer", base,
                "authorization_endpoint", base + "/oauth2/v1/authorize",
                "token_endpoint", base + "/oauth2/v1/token",
                "device_authorization_endpoint", base + "/oauth2/v1/device/authorize"));
            case "/oauth2/v1/device/authorize" -> {
                String deviceCode = randomToken(32);
                String userCode = randomToken(6).toUpperCase().replaceAll("[^A-Z0-9]", "X");
                // Device grants here never expire, although the response below says expires_in
                // 600. The polling interval is never enforced either. Okta answers with
                // expired_token once the time is up and with slow_down when a client polls too
                // fast.
                deviceGrants.put(deviceCode, new DeviceGrant(p.get("client_id"), userCode, false));
                userCodes.put(userCode, deviceCode);
                json(ex, 200, map("device_code", deviceCode, "user_code", userCode,
                    "verification_uri", base + "/activate",
                    "verification_uri_complete", base + "/activate?user_code=" + userCode,
                    "expires_in", 600, "interval", 1));
            }
            case "/activate" -> {
                String deviceCode = userCodes.remove(String.valueOf(p.get("user_code")));
                DeviceGrant grant = deviceCode == null ? null : deviceGrants.get(deviceCode);
                if (grant == null) {
                    html(ex, 404, "<p>Unknown or used code.</p>");
                } else {
                    // Unlike Okta, opening the page approves the grant at once, with no sign-in or
                    // confirmation. Okta requires the user to authenticate and confirm the code
                    // first.
                    deviceGrants.put(deviceCode, new DeviceGrant(grant.clientId(), grant.userCode(), true));
                    html(ex, 200, "<p>Device approved. You can return to the application.</p>");
                }
            }
            case "/oauth2/v1/authorize" -> {
                String redirectUri = p.get("redirect_uri");
                if (redirectUri == null || !"code".equals(p.get("response_type"))
                        || !"S256".equals(p.get("code_challenge_method")) || p.get("code_challenge") == null) {
                    html(ex, 400, "<p>invalid_request</p>");
                    return;
                }
                String code = randomToken(32);
                codeGrants.put(code, new CodeGrant(p.get("client_id"), redirectUri, p.get("code_challenge")));
                String location = redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + enc(code)
                    + (p.containsKey("state") ? "&state=" + enc(p.get("state")) : "");
                ex.getResponseHeaders().set("Location", location);
                ex.sendResponseHeaders(302, -1);
                ex.close();
            }
            case "/oauth2/v1/token" -> token(ex, p, base);
            case "/saml" -> {
                String callback = p.get("callback");
                if (callback == null) {
                    html(ex, 400, "<p>callback is required</p>");
                    return;
                }
                samlPostForm(ex, callback, samlResponse(base, callback, callback, null));
            }
            default -> html(ex, 404, "<p>Not found</p>");
        }
    }

    private static void token(HttpExchange ex, Map<String, String> p, String issuer) throws IOException {
        String clientId = p.get("client_id");
        if (DEVICE_GRANT.equals(p.get("grant_type"))) {
            String deviceCode = String.valueOf(p.get("device_code"));
            DeviceGrant grant = deviceGrants.get(deviceCode);
            if (grant == null || !Objects.equals(grant.clientId(), clientId)) {
                json(ex, 400, map("error", "invalid_grant"));
            } else if (!grant.approved()) {
                json(ex, 400, map("error", "authorization_pending"));
            } else {
                deviceGrants.remove(deviceCode);
                json(ex, 200, tokens(issuer, clientId, "device-" + grant.userCode()));
            }
        } else if ("authorization_code".equals(p.get("grant_type"))) {
            CodeGrant grant = codeGrants.remove(String.valueOf(p.get("code")));
            if (grant == null || !Objects.equals(grant.clientId(), clientId) || !grant.redirectUri().equals(p.get("redirect_uri"))
                    || !grant.challenge().equals(s256(String.valueOf(p.get("code_verifier"))))) {
                json(ex, 400, map("error", "invalid_grant"));
            } else {
                json(ex, 200, tokens(issuer, clientId, "code-user"));
            }
        } else {
            json(ex, 400, map("error", "unsupported_grant_type"));
        }
    }

    /** A token response for one grant: a signed ID token and an opaque access token. */
    private static Map<String, Object> tokens(String issuer, String clientId, String subject) {
        long now = Instant.now().getEpochSecond();
        String idToken = jwt(map("iss", issuer, "aud", clientId, "sub", subject, "iat", now, "exp", now + 3600));
        return map("token_type", "Bearer", "expires_in", 3600, "scope", "openid",
            "access_token", randomToken(32), "id_token", idToken);
    }

    /** An HS256 JWT signed with this run's key. */
    private static String jwt(Map<String, Object> claims) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String unsigned = b64.encodeToString(toJson(map("alg", "HS256", "typ", "JWT")).getBytes(StandardCharsets.UTF_8))
            + "." + b64.encodeToString(toJson(claims).getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SIGNING_KEY, "HmacSHA256"));
            return unsigned + "." + b64.encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A SAML 2.0 assertion for the user "user", minted now. */
    private static String samlAssertion(String issuer, String audience, String recipient, String inResponseTo) {
        // Unlike the assertions real identity providers send, this one carries no XML signature. A
        // service provider that requires signed assertions will therefore reject it.
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        Instant until = now.plus(5, ChronoUnit.MINUTES);
        return "<saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_" + UUID.randomUUID()
            + "\" Version=\"2.0\" IssueInstant=\"" + now + "\"><saml:Issuer>" + esc(issuer) + "</saml:Issuer>"
            + "<saml:Subject><saml:NameID>user</saml:NameID>"
            + "<saml:SubjectConfirmation Method=\"urn:oasis:names:tc:SAML:2.0:cm:bearer\">"
            + "<saml:SubjectConfirmationData NotOnOrAfter=\"" + until + "\" Recipient=\"" + esc(recipient) + "\""
            + (inResponseTo == null ? "" : " InResponseTo=\"" + esc(inResponseTo) + "\"") + "/>"
            + "</saml:SubjectConfirmation></saml:Subject>"
            + "<saml:Conditions NotBefore=\"" + now + "\" NotOnOrAfter=\"" + until + "\"><saml:AudienceRestriction>"
            + "<saml:Audience>" + esc(audience) + "</saml:Audience></saml:AudienceRestriction></saml:Conditions>"
            + "<saml:AuthnStatement AuthnInstant=\"" + now + "\"><saml:AuthnContext><saml:AuthnContextClassRef>"
            + "urn:oasis:names:tc:SAML:2.0:ac:classes:Password</saml:AuthnContextClassRef></saml:AuthnContext>"
            + "</saml:AuthnStatement></saml:Assertion>";
    }

    /** A successful SAML 2.0 Response holding one fresh assertion. */
    private static String samlResponse(String issuer, String destination, String audience, String inResponseTo) {
        // The Response is unsigned, and its Status is always Success. Real IdPs sign responses or
        // assertions and can return failure statuses.
        return "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" ID=\"_" + UUID.randomUUID()
            + "\" Version=\"2.0\" IssueInstant=\"" + Instant.now().truncatedTo(ChronoUnit.SECONDS)
            + "\" Destination=\"" + esc(destination) + "\""
            + (inResponseTo == null ? "" : " InResponseTo=\"" + esc(inResponseTo) + "\"") + ">"
            + "<saml:Issuer xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\">" + esc(issuer) + "</saml:Issuer>"
            + "<samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>"
            + samlAssertion(issuer, audience, destination, inResponseTo) + "</samlp:Response>";
    }

    /** The page a browser gets back from a SAML login: it posts the response to the callback. */
    private static void samlPostForm(HttpExchange ex, String callback, String response) throws IOException {
        postForm(ex, callback, map("SAMLResponse",
            Base64.getEncoder().encodeToString(response.getBytes(StandardCharsets.UTF_8))));
    }

    private static void postForm(HttpExchange ex, String action, Map<String, Object> fields) throws IOException {
        StringBuilder page = new StringBuilder("<form method=\"post\" action=\"" + esc(action) + "\">");
        fields.forEach((name, value) -> page.append("<input type=\"hidden\" name=\"").append(esc(name))
            .append("\" value=\"").append(esc(String.valueOf(value))).append("\">"));
        page.append("<button type=\"submit\">Continue</button></form>")
            .append("<script>document.forms[0].submit()</script>");
        html(ex, 200, page.toString());
    }

    private static Map<String, String> parameters(HttpExchange ex) throws IOException {
        String data = ex.getRequestURI().getRawQuery();
        if ("POST".equals(ex.getRequestMethod())) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            data = data == null ? body : data + "&" + body;
        }
        Map<String, String> params = new LinkedHashMap<>();
        if (data != null && !data.isEmpty()) {
            for (String pair : data.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static String toJson(Map<String, Object> map) {
        StringBuilder json = new StringBuilder("{");
        map.forEach((key, value) -> json.append(json.length() > 1 ? "," : "").append(quote(key)).append(':')
            .append(value instanceof Number ? value.toString() : quote(String.valueOf(value))));
        return json.append('}').toString();
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void json(HttpExchange ex, int status, Map<String, Object> body) throws IOException {
        send(ex, status, "application/json", toJson(body));
    }

    private static void html(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "text/html; charset=utf-8", "<!DOCTYPE html><html><body>" + body + "</body></html>");
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String s256(String verifier) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static String randomToken(int bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes(bytes));
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
