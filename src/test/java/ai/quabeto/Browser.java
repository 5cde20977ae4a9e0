package ai.quabeto;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays the user's browser in tests: reads the URLs the driver logs (slf4j-simple writes to
 * System.err), opens them and posts what their pages would post.
 */
public final class Browser {
    private static final StringBuffer LOG = new StringBuffer();
    private static final HttpClient HTTP = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL).connectTimeout(Duration.ofSeconds(5)).build();

    static {
        PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                err.write(b);
                LOG.append((char) b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                err.write(b, off, len);
                LOG.append(new String(b, off, len, StandardCharsets.UTF_8));
            }
        }, true));
    }

    private Browser() {
    }

    /** The current end of the log, to read what comes after it. */
    public static int mark() {
        return LOG.length();
    }

    public static String logSince(int mark) {
        return LOG.substring(mark);
    }

    /** Waits for the first URL logged after mark that starts with prefix. */
    public static String awaitUrl(int mark, String prefix) throws InterruptedException {
        Pattern url = Pattern.compile(Pattern.quote(prefix) + "\\S*");
        for (int i = 0; i < 200; i++) {
            Matcher m = url.matcher(logSince(mark));
            if (m.find()) {
                return m.group();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No URL starting with " + prefix + " was logged:\n" + logSince(mark));
    }

    /** Runs the call on a daemon thread, as the program would while the user is in the browser. */
    public static <T> CompletableFuture<T> inBackground(Callable<T> call) {
        CompletableFuture<T> result = new CompletableFuture<>();
        Thread thread = new Thread(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        thread.setDaemon(true);
        thread.start();
        return result;
    }

    /** Runs Main with the given arguments in the background; completes with what it logged. */
    public static CompletableFuture<String> runMain(String... args) {
        int mark = mark();
        return inBackground(() -> {
            Main.main(args);
            return logSince(mark);
        });
    }

    public static HttpResponse<String> get(String url) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Posts a form body, retrying while nothing listens yet on the callback port. */
    public static HttpResponse<String> post(String url, String form) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(form)).build();
        for (int i = 0; ; i++) {
            try {
                return HTTP.send(request, HttpResponse.BodyHandlers.ofString());
            } catch (ConnectException e) {
                if (i == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /** Submits the page's form as a browser would: its action with its hidden fields. */
    public static HttpResponse<String> submit(String html) throws Exception {
        Matcher action = Pattern.compile("<form[^>]*action=\"([^\"]*)\"").matcher(html);
        if (!action.find()) {
            throw new AssertionError("No form in:\n" + html);
        }
        StringBuilder form = new StringBuilder();
        Matcher input = Pattern.compile("<input[^>]*name=\"([^\"]*)\"[^>]*value=\"([^\"]*)\"").matcher(html);
        while (input.find()) {
            form.append(form.length() == 0 ? "" : "&").append(input.group(1)).append('=')
                .append(URLEncoder.encode(unescape(input.group(2)), StandardCharsets.UTF_8));
        }
        return post(unescape(action.group(1)), form.toString());
    }

    /** The value of a query parameter of a logged URL. */
    public static String queryParameter(String url, String name) {
        Matcher m = Pattern.compile("[?&]" + name + "=([^&]*)").matcher(url);
        if (!m.find()) {
            throw new AssertionError(name + " not in " + url);
        }
        return URLDecoder.decode(m.group(1), StandardCharsets.UTF_8);
    }

    private static String unescape(String text) {
        return text.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }
}
