/*
 * Uses the driver through plain JDBC. One test connects twice with browser auth and checks that
 * the second connection reuses the credentials the first obtained, without a new prompt and
 * without writing into the caller's Properties. The other checks which URL prefixes the driver
 * accepts and that connect returns null for any other URL.
 */
package ai.quabeto.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.quabeto.Browser;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The driver as a library, found by DriverManager. */
@Timeout(60)
class QuabetoDriverTest {

    /**
     * Returns 1 when the connection works from driver to database.
     */
    private static int selectOne(Connection conn) throws Exception {
        try (ResultSet rs = conn.createStatement().executeQuery("SELECT 1")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void secondBrowserConnectionReusesCachedCredentials() throws Exception {
        String url = "jdbc:quabeto:postgresql://localhost:5433/postgres";
        Properties props = new Properties();
        props.setProperty("browserAuth", "true");
        // A port of its own keeps this listener apart from the callback ports other tests use.
        props.setProperty("authCallbackPort", "8890");

        int mark = Browser.mark();
        // getConnection blocks until the browser posts, so it runs in the background while the
        // test posts the form.
        CompletableFuture<Connection> first = Browser.inBackground(() -> DriverManager.getConnection(url, props));
        Browser.awaitUrl(mark, "http://localhost:8890/auth?");
        Browser.post("http://localhost:8890/lakebase", "user=postgres&password=123");
        try (Connection conn = first.get(30, TimeUnit.SECONDS)) {
            assertTrue(conn instanceof QuabetoConnection);
            assertEquals(1, selectOne(conn));
        }

        mark = Browser.mark();
        // This call runs on the test thread with no post; if the cache missed, it would wait for a
        // browser that never answers and the class timeout would fail the test.
        try (Connection conn = DriverManager.getConnection(url, props)) {
            assertEquals(1, selectOne(conn));
        }
        assertFalse(Browser.logSince(mark).contains("AUTHENTICATION REQUIRED"), Browser.logSince(mark));
        // The same props object was passed to both calls, and the password must not have been
        // copied into it.
        assertNull(props.getProperty("password"), "the caller's properties are left as they were");
    }

    @Test
    void acceptsQuabetoAndPostgresqlUrlsOnly() throws Exception {
        QuabetoDriver driver = new QuabetoDriver();
        assertTrue(driver.acceptsURL("jdbc:quabeto:postgresql://localhost:5433/postgres"));
        assertTrue(driver.acceptsURL("jdbc:postgresql://localhost:5433/postgres"));
        assertFalse(driver.acceptsURL("jdbc:mysql://localhost:3306/db"));
        // A null URL is answered with false rather than an exception.
        assertFalse(driver.acceptsURL(null));
        // Under JDBC, connect returns null for a URL it does not accept, so DriverManager can try
        // the other registered drivers.
        assertNull(driver.connect("jdbc:mysql://localhost:3306/db", new Properties()));
        // Credentials in the URL query are enough even when the properties are null.
        try (Connection conn = driver.connect("jdbc:postgresql://localhost:5433/postgres?user=postgres&password=123", null)) {
            assertEquals(1, selectOne(conn));
        }
    }
}
