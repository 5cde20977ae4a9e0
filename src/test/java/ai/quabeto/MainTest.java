/*
 * Runs Main end to end with the Browser helper in the user's place. Each test starts Main in the
 * background with one mode's arguments, waits for the URL Main logs, and does the browser's part
 * with a GET, a POST or a form submission. It then checks Main's logged output for "Result: 1" or
 * the expected error. Besides the listeners Main opens itself, the tests expect a page server at
 * localhost:9080 and a database reachable by Main.
 */
package ai.quabeto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Each of the harness's modes, run as a user runs it, with the test playing the browser. */
@Timeout(60)
class MainTest {

    /**
     * Bounds each run at 30 seconds, inside the class's 60-second limit, so a hang fails with a
     * timeout instead of blocking.
     */
    private static String finished(CompletableFuture<String> run) throws Exception {
        return run.get(30, TimeUnit.SECONDS);
    }

    @Test
    void helpPrintsTheUsage() throws Exception {
        String log = finished(Browser.runMain("--help"));
        assertTrue(log.contains("Usage Examples"), log);
        assertTrue(log.contains("azure-oauth <tenant-id> <client-id> <client-secret> [callback-path] [iam-role-arn]"), log);
        assertTrue(log.contains("cache credentials for 4 minutes"), log);
    }

    @Test
    void traditionalConnectsWithUserAndPassword() throws Exception {
        assertTrue(finished(Browser.runMain("traditional")).contains("Result: 1"));
    }

    @Test
    void formPostsUserAndPasswordFromTheDriversLoginPage() throws Exception {
        // Taking the mark before runMain means awaitUrl matches only URLs logged by this run.
        int mark = Browser.mark();
        CompletableFuture<String> run = Browser.runMain("form");
        String page = Browser.get(Browser.awaitUrl(mark, "http://localhost:8888/auth?")).body();
        assertTrue(page.contains("action=\"/lakebase\"") && page.contains("name=\"password\""), page);
        // The empty password is dropped by the callback's parameter parsing, so Main sees only the
        // user and reports missing credentials.
        Browser.post("http://localhost:8888/lakebase", "user=postgres&password=");
        assertTrue(finished(run).contains("missing username or password"));

        mark = Browser.mark();
        run = Browser.runMain("form");
        // The second run waits for its own login URL before posting, so the post reaches the
        // listener this run opened.
        Browser.awaitUrl(mark, "http://localhost:8888/auth?");
        assertEquals(200, Browser.post("http://localhost:8888/lakebase", "user=postgres&password=123").statusCode());
        assertTrue(finished(run).contains("Result: 1"));
    }

    @Test
    void oidcDeviceFlowConnectsOnceTheUserApproves() throws Exception {
        int mark = Browser.mark();
        // The OIDC mode takes a client id, an issuer, an IAM role and a secret; the second run
        // below leaves out the role and must fail.
        CompletableFuture<String> run = Browser.runMain("oidc", "harness-client", "http://localhost:9080",
            "arn:aws:iam::123456789012:role/example", "secret");
        // The GET to the logged activation URL is all the test does to approve the device request.
        assertEquals(200, Browser.get(Browser.awaitUrl(mark, "http://localhost:9080/activate?")).statusCode());
        assertTrue(finished(run).contains("Result: 1"));

        String log = finished(Browser.runMain("oidc", "harness-client", "http://localhost:9080"));
        assertTrue(log.contains("Error: OIDC mode requires client ID, issuer URL, and IAM role ARN"), log);
        // The missing role must stop Main before it opens any connection.
        assertFalse(log.contains("Connection established"), log);
    }

    @Test
    void redirectPostsTheExternalPagesSamlResponseToTheCallback() throws Exception {
        int mark = Browser.mark();
        // {callback} in the template is replaced by the callback URL, which the test reads back
        // from the logged URL.
        CompletableFuture<String> run = Browser.runMain("redirect", "http://localhost:9080/saml?callback={callback}");
        String url = Browser.awaitUrl(mark, "http://localhost:9080/saml?callback=http");
        // The redirect mode's callback listens on port 5001 at /auth-helper/acs, not on the 8888
        // default the form mode uses.
        assertEquals("http://localhost:5001/auth-helper/acs", Browser.queryParameter(url, "callback"));
        // The page at 9080 returns a form with hidden fields; submit posts them to the form's
        // action, which must be the callback.
        assertEquals(200, Browser.submit(Browser.get(url).body()).statusCode());
        assertTrue(finished(run).contains("Result: 1"));
    }

    @Test
    void azureOAuthExchangesTheCodeThatTheFormPosts() throws Exception {
        // The second argument list adds the optional callback path and IAM role; both runs must
        // produce the same redirect_uri.
        String[][] runs = {{"azure-oauth", "tenant-1", "client-1", "secret"},
            {"azure-oauth", "tenant-1", "client-2", "secret", "/lakebase", "arn:aws:iam::123456789012:role/example"}};
        for (String[] args : runs) {
            int mark = Browser.mark();
            CompletableFuture<String> run = Browser.runMain(args);
            String url = Browser.awaitUrl(mark, "https://login.microsoftonline.com/tenant-1/oauth2/v2.0/authorize?");
            // The first run names no path yet still gets port 8888 with /lakebase, the defaults.
            assertEquals("http://localhost:8888/lakebase", Browser.queryParameter(url, "redirect_uri"));
            assertEquals(200, Browser.submit(Browser.get(url).body()).statusCode());
            assertTrue(finished(run).contains("Result: 1"));
        }

        // Leaving out the client secret must be refused with the usage error.
        String log = finished(Browser.runMain("azure-oauth", "tenant-1", "client-3"));
        assertTrue(log.contains("Error: Azure OAuth2 mode requires tenant ID, client ID, and client secret"), log);
    }

    @Test
    void azureEntraPostsTheSamlResponseToTheCallback() throws Exception {
        int mark = Browser.mark();
        CompletableFuture<String> run = Browser.runMain("azure", "tenant-1", "urn:quabeto:jdbc:driver");
        // The Entra sign-in URL carries the request in the SAML redirect binding form that
        // SamlRequestGenerator builds.
        String url = Browser.awaitUrl(mark, "https://login.microsoftonline.com/tenant-1/saml2?SAMLRequest=");
        assertEquals(200, Browser.submit(Browser.get(url).body()).statusCode());
        assertTrue(finished(run).contains("Result: 1"));
    }
}
