/*
 * Runs a loopback-only HTTP listener that turns a browser's sign-in callback into a future of
 * Properties. start() binds the server and registers two handlers. The callback handler parses
 * query and form parameters, adds a user and a gzipped password when a SAMLResponse is present,
 * answers with a closing page and completes the future. The /auth handler renders a form that
 * posts back to that same callback path. The server field is shared by start and stop, so stop on
 * the same instance is what releases the port.
 */
package ai.quabeto.jdbc.auth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local HTTP listener for browser-based flows. It serves the built-in login page on /auth and
 * receives the browser's callback on the configured path, as a GET query or a form POST.
 */
public class LocalAuthServer {
    private static final Logger logger = LoggerFactory.getLogger(LocalAuthServer.class);

    /**
     * TCP port bound on the loopback interface when start runs, so a port already in use surfaces
     * there as an IOException rather than in the constructor.
     */
    private final int port;
    /**
     * Context path of the callback handler, also written escaped into the login form's action so
     * the built-in page posts back to the same handler.
     */
    private final String callbackPath;
    /**
     * Null before start and after stop; stop checks it, so calling stop twice or before start does
     * nothing.
     */
    private HttpServer server;

    public LocalAuthServer(int port, String callbackPath) {
        this.port = port;
        this.callbackPath = callbackPath;
    }

    /**
     * Starts listening on the loopback address. The future completes with the non-empty parameters
     * of the first callback; a SAMLResponse also yields user "user" and its gzipped form as
     * password.
     */
    public CompletableFuture<Properties> start() throws IOException {
        // Only the first completion counts, since CompletableFuture.complete ignores later calls;
        // a repeated callback still gets the page but cannot change the credentials already handed
        // out.
        CompletableFuture<Properties> callback = new CompletableFuture<>();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // HttpServer matches contexts by path prefix, so requests to paths below callbackPath also
        // reach this handler.
        server.createContext(callbackPath, exchange -> {
            Properties params = readParameters(exchange);
            String samlResponse = params.getProperty("SAMLResponse");
            // A SAML post carries no user name, so the user becomes the literal "user" and the
            // password is the response gzipped and base64-encoded; callers can reproduce the
            // expected value with getGzippedPassword on the same input.
            if (samlResponse != null) {
                params.setProperty("user", "user");
                params.setProperty("password", getGzippedPassword(samlResponse));
            }
            // The page is sent before the future completes, so the browser gets its answer even if
            // the waiting caller stops the server as soon as the future completes.
            respond(exchange, "<html><body><h2>Authentication complete</h2>"
                + "<p>You can close this window and return to the application.</p></body></html>");
            callback.complete(params);
        });
        // Title and database come from this request's query and are escaped before being placed in
        // the HTML.
        server.createContext("/auth", exchange -> {
            Properties query = readParameters(exchange);
            respond(exchange, "<html><body><h2>" + escape(query.getProperty("title", "")) + "</h2>"
                + "<p>Database: " + escape(query.getProperty("database", "")) + "</p>"
                + "<form method=\"post\" action=\"" + escape(callbackPath) + "\">"
                + "<label>User <input type=\"text\" name=\"user\"></label><br>"
                + "<label>Password <input type=\"password\" name=\"password\"></label><br>"
                + "<button type=\"submit\">Sign in</button></form></body></html>");
        });
        // The server is started before its URL is logged, because readers of the log may connect
        // as soon as the line appears.
        server.start();
        logger.info("Listening for the authentication callback on http://localhost:{}{}", port, callbackPath);
        return callback;
    }

    public void stop() {
        if (server != null) {
            // A delay of zero stops at once without waiting for exchanges still in progress.
            server.stop(0);
            server = null;
        }
    }

    /**
     * Gzips the given base64 SAML response and returns the result base64-encoded.
     */
    public static String getGzippedPassword(String samlResponse) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Try-with-resources closes the gzip stream before toByteArray is read; closing is what
        // writes the gzip trailer, so reading inside the block would give an incomplete stream.
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(samlResponse.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /**
     * The query string and, for a POST, the form body; empty values are left out.
     */
    private static Properties readParameters(HttpExchange exchange) throws IOException {
        // The raw query is split before decoding, so an encoded & or = inside a value cannot break
        // a pair apart.
        String data = exchange.getRequestURI().getRawQuery();
        if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            // The body is treated as urlencoded form data. When a POST also has a query, both are
            // joined with & and parsed as one list, so a name in the body overwrites the same name
            // from the query.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            data = data == null ? body : data + "&" + body;
        }
        Properties params = new Properties();
        if (data != null) {
            for (String pair : data.split("&")) {
                // Only the first = splits a pair, so a value may itself contain =. A pair with no
                // = gets an empty value and is dropped. For example, "user=postgres&password="
                // yields only user=postgres.
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                // A blank form field therefore reads as an absent property rather than an empty
                // one.
                if (!name.isEmpty() && !value.isEmpty()) {
                    params.setProperty(name, value);
                }
            }
        }
        return params;
    }

    private static void respond(HttpExchange exchange, String html) throws IOException {
        byte[] body = html.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        // The content length is the UTF-8 byte count, not the string length, so non-ASCII text is
        // framed correctly.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Escapes text for an HTML or XML attribute or element. */
    static String escape(String text) {
        // & is replaced first so the entities produced by the later replacements are not escaped
        // again; for example, a<b becomes a&lt;b rather than a&amp;lt;b.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
