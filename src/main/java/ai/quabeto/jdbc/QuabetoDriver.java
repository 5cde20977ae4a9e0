package ai.quabeto.jdbc;

import ai.quabeto.jdbc.auth.BrowserAuthHandler;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;

import org.postgresql.Driver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JDBC Driver for Quabeto that wraps the PostgreSQL driver.
 * Automatically converts jdbc:quabeto:postgresql: URLs to jdbc:postgresql: URLs.
 * <p>
 * Supports browser-based authentication via "browserAuth=true" connection property.
 */
public class QuabetoDriver extends Driver {
    private static final Logger logger = LoggerFactory.getLogger(QuabetoDriver.class);

    private static final String QUABETO_URL_PREFIX = "jdbc:quabeto:postgresql:";
    private static final String STANDARD_URL_PREFIX = "jdbc:postgresql:";
    private static final String BROWSER_AUTH_PROPERTY = "browserAuth";

    // Static PostgreSQL driver (wrapped)
    private static final Driver postgresDriver;

    // Version identifier for debugging
    private static final String DRIVER_VERSION = "1.0-DEBUG-" + System.currentTimeMillis();

    // Authentication handler
    private final BrowserAuthHandler authHandler = new BrowserAuthHandler();

    static {
        // If constructing the PostgreSQL driver or registering with DriverManager fails, class
        // initialisation fails. Every later use of this class then throws NoClassDefFoundError.
        try {
            // Create instance of PostgreSQL driver
            postgresDriver = new Driver();

            // Register Quabeto driver
            DriverManager.registerDriver(new QuabetoDriver());
            logger.info("Quabeto JDBC Driver registered successfully (version {})", DRIVER_VERSION);
        } catch (SQLException e) {
            logger.error("Failed to register Quabeto JDBC driver", e);
            throw new RuntimeException("Failed to register Quabeto JDBC driver", e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        // Returns null for foreign URLs, as the Driver contract requires, so DriverManager can try
        // other drivers.
        if (!acceptsURL(url)) {
            return null;
        }

        // Create properties copy
        Properties connectionProps = new Properties();
        // The caller's Properties are copied, so browser credentials are never written back into
        // them. A null info is treated as empty.
        if (info != null) {
            connectionProps.putAll(info);
        }

        // Check if browser authentication is requested
        boolean useBrowserAuth = "true".equalsIgnoreCase(connectionProps.getProperty(BROWSER_AUTH_PROPERTY));

        if (useBrowserAuth) {
            logger.info("Browser authentication enabled");
            connectionProps = performBrowserAuth(url, connectionProps);
        }

        // Convert jdbc:quabeto:postgresql: to jdbc:postgresql: for the underlying driver
        String postgresUrl = getPostgresUrl(url);

        logger.debug("Connecting to database: {}", postgresUrl);

        // Use the actual PostgreSQL driver instance (without becoming it)
        Connection postgresConnection = postgresDriver.connect(postgresUrl, connectionProps);

        if (postgresConnection != null) {
            logger.info("Successfully established connection to database");
        }

        // As the underlying driver, null means this URL could not be handled.
        return postgresConnection != null ? new QuabetoConnection(postgresConnection) : null;
    }

    /**
     * Converts an quabeto JDBC URL to a standard PostgreSQL JDBC URL.
     */
    private String getPostgresUrl(String url) {
        if (url.startsWith(QUABETO_URL_PREFIX)) {
            return url.replace(QUABETO_URL_PREFIX, STANDARD_URL_PREFIX);
        }
        return url;
    }

    /**
     * Performs browser-based authentication and returns properties with credentials.
     */
    private Properties performBrowserAuth(String url, Properties existingProps) throws SQLException {
        try {
            Properties credentials = authHandler.authenticate(url, existingProps);

            // Merge credentials with existing properties
            Properties mergedProps = new Properties();
            mergedProps.putAll(existingProps);
            // Credentials are added last, so they override any user or password the caller already
            // set. A missing user or password is reported by listing the property names only,
            // never the values.
            mergedProps.putAll(credentials);

            // Verify user and password are present
            if (!mergedProps.containsKey("user") || !mergedProps.containsKey("password")) {
                logger.error("Missing required credentials after merge. Available keys: {}", mergedProps.stringPropertyNames());
                throw new SQLException(String.format("Authentication failed %s: missing username or password", mergedProps.stringPropertyNames()));
            }

            return mergedProps;

        } catch (BrowserAuthHandler.AuthenticationException e) {
            logger.error("Browser authentication failed", e);
            throw new SQLException("Browser authentication failed: " + e.getMessage(), e);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        if (url == null) {
            return false;
        }

        // Accept quabeto URLs
        if (url.startsWith(QUABETO_URL_PREFIX)) {
            return true;
        }

        // Also accept standard PostgreSQL URLs
        if (url.startsWith(STANDARD_URL_PREFIX)) {
            return true;
        }

        return false;
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        // Property info is looked up against the converted URL, because the PostgreSQL driver does
        // not accept the quabeto prefix.
        String postgresUrl = getPostgresUrl(url);
        return postgresDriver.getPropertyInfo(postgresUrl, info);
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return postgresDriver.jdbcCompliant();
    }

    @Override
    public java.util.logging.Logger getParentLogger() {
        return postgresDriver.getParentLogger();
    }
}
