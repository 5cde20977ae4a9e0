/*
 * Runs a command-line check of the quabeto JDBC driver. The first argument picks an authentication
 * mode, and the matching method turns the remaining arguments into connection Properties. It then
 * opens a connection through DriverManager on a fixed jdbc:quabeto: URL and hands it to
 * testConnection for a one-row query. Loading QuabetoDriver by name runs its static initializer,
 * which registers an instance with DriverManager, and every later getConnection call depends on
 * that registration. Each mode method checks its argument count first; with too few it logs usage
 * and returns without connecting, and all other failures end in the single catch in main.
 */
package ai.quabeto;

import ai.quabeto.jdbc.QuabetoDriver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test harness for Quabeto JDBC driver supporting multiple authentication modes:
 * - traditional: Standard username/password authentication
 * - oidc: OIDC Device Flow (Okta, Auth0, etc.)
 * - azure-oauth: Azure AD OAuth2 (Authorization Code Flow)
 * - azure/azure-entra: Azure Entra ID SAML
 * - redirect/okta-saml: External redirect-based authentication
 * - form/browser-auth: Built-in HTML form authentication
 */
public class Main {
    private static final Logger logger = LoggerFactory.getLogger(Main.class);

    /**
     * Arguments are positional: args[0] is the mode and later entries are read by index by the
     * chosen method, so "oidc id url role" gives args[1] = "id". With no arguments the traditional
     * mode runs.
     */
    public static void main(String[] args) {
        logger.info("=== Quabeto JDBC Driver Demo ===");

        // Print usage when help is requested
        if (args.length > 0 && ("help".equals(args[0]) || "--help".equals(args[0]) || "-h".equals(args[0]))) {
            // Help is handled before the driver class is loaded, so printing usage never registers
            // the driver or opens a connection.
            printUsage();
            return;
        }

        // JDBC URL
        String url = "jdbc:quabeto:postgresql://localhost:5433/postgres";

        // Nothing inside is rethrown: driver loading, browser authentication and query errors are
        // logged by the catch below, and main then returns normally.
        try {
            // Step 1: Register the driver (done automatically by static block in QuabetoDriver)
            Class.forName("ai.quabeto.jdbc.QuabetoDriver");

            // A separate instance is built only to read version numbers. It is not the one
            // registered with DriverManager, and building it also creates its own
            // BrowserAuthHandler.
            QuabetoDriver driver = new QuabetoDriver();
            logger.info("Driver loaded successfully!");
            // Both numbers are constants in QuabetoDriver, so this always logs "1.0", not the
            // timestamped DRIVER_VERSION string logged at registration.
            logger.info("Driver version: {}.{}", driver.getMajorVersion(), driver.getMinorVersion());

            // Determine auth mode from first argument
            String mode = args.length > 0 ? args[0] : "traditional";

            // Step 2: Test connection based on auth mode
            switch (mode) {
                case "oidc":
                    testOidcDeviceFlow(url, args);
                    break;

                case "azure-oauth":
                    testAzureOAuth(url, args);
                    break;

                // Two spellings share each handler through case fall-through; the redirect and
                // form modes below follow the same pattern.
                case "azure":
                case "azure-entra":
                    testAzureEntra(url, args);
                    break;

                case "redirect":
                case "okta-saml":
                    testExternalRedirect(url, args);
                    break;

                case "form":
                case "browser-auth":
                    testBuiltInForm(url);
                    break;

                // Matching uses String.equals, so an unknown or differently cased mode such as
                // "OIDC" falls into default and runs the username/password test rather than
                // reporting a bad argument.
                case "traditional":
                default:
                    testTraditional(url);
                    break;
            }

        } catch (Exception e) {
            // The exception is passed both as the placeholder value and as the last argument;
            // SLF4J treats that trailing Throwable as the cause and logs its stack trace.
            logger.error("Error occurred: {}", e.getMessage(), e);
            logger.error("\nRun with 'help' argument to see usage examples.");
        }
    }

    /**
     * Prints example command lines for every mode. The four-minute credential caching note
     * describes how the driver behaves; nothing in this class enforces it.
     */
    private static void printUsage() {
        // Usage goes through the logger rather than standard output, so it appears only when the
        // SLF4J binding enables info level.
        logger.info("\n=== Quabeto JDBC Driver - Usage Examples ===\n");

        logger.info("1. Traditional Authentication:");
        logger.info("   java -cp lakecache-driver.jar ai.quabeto.Main traditional");
        logger.info("   (Uses hardcoded username/password)\n");

        logger.info("2. OIDC Device Flow (Okta, Auth0):");
        logger.info("   java -cp lakecache-driver.jar ai.quabeto.Main oidc <client-id> <issuer-url> <iam-role-arn> [client-secret]");
        logger.info("   Example:");
        logger.info("   java -cp lakecache-driver.jar ai.quabeto.Main oidc 0oa1b2c3d4e5f6g7h8i9 https://dev-12345.okta.com arn:aws:iam::123456789012:role/example-okta-role\n");

        logger.info("3. Azure AD OAuth2 (Authorization Code Flow):");
        logger.info("   java -cp lakecache-driver.jar ai.quabeto.Main azure-oauth <tenant-id> <client-id> <client-secret> [callback-path] [iam-role-arn]");
        logger.info("   Example:");
        logger.info("   java -cp lakecache-driver.jar ai.quabeto.Main azure-oauth 12345678-1234-1234-1234-123456789abc your-client-id your-client-secret\n");

        logger.info("4. Azure Entra ID SAML:");
        logger.info("   java -cp lakecache-driver.jar ai.quabeto.Main azure <tenant-id> <entity-id>");
        logger.info("   Example:");
        logger.info("   java -cp lakecache-driver.jar ai.quabeto.Main azure 12345678-1234-1234-1234-123456789abc urn:quabeto:jdbc:driver\n");

        logger.info("5. External Redirect (Okta SAML, Custom):");
        logger.info("   java -cp lakecache-driver.jar ai.quabeto.Main redirect <redirect-url>");
        logger.info("   Example:");
        logger.info("   java -cp lakecache-driver.jar ai.quabeto.Main redirect https://auth.example.com/saml?callback={callback}\n");

        logger.info("6. Built-in Form (Browser):");
        logger.info("   java -cp lakecache-driver.jar ai.quabeto.Main form\n");

        logger.info("All browser-based modes cache credentials for 4 minutes.");
        logger.info("Subsequent connections within 4 minutes reuse cached credentials.\n");
    }

    private static void testOidcDeviceFlow(String url, String[] args) throws Exception {
        // The count includes args[0], so four entries means mode plus client ID, issuer URL and
        // role. With fewer, the method returns normally and main ends without an error.
        if (args.length < 4) {
            logger.error("Error: OIDC mode requires client ID, issuer URL, and IAM role ARN");
            logger.error("Usage: java -cp lakecache-driver.jar ai.quabeto.Main oidc <client-id> <issuer-url> <iam-role-arn> [client-secret]");
            logger.error("Example: oidc 0oa1b2c3d4e5f6g7h8i9 https://dev-12345.okta.com arn:aws:iam::123456789012:role/example-okta-role");
            return;
        }

        String clientId = args[1];
        String issuerUrl = args[2];
        String iamRoleArn = args[3];
        // When the optional fifth entry is absent, the secret stays null and no oidcClientSecret
        // key is set at all, rather than an empty one.
        String clientSecret = args.length > 4 ? args[4] : null;

        logger.info("=== Testing OIDC Device Flow ===");
        logger.info("Client ID: {}", clientId);
        logger.info("Issuer URL: {}", issuerUrl);
        logger.info("IAM Role ARN: {}", iamRoleArn);
        logger.info("Client Secret: {}", (clientSecret != null ? "***PROVIDED***" : "Not provided"));

        // Create connection properties
        Properties props = new Properties();
        // Setting browserAuth to "true" makes QuabetoDriver.connect run
        // BrowserAuthHandler.authenticate before connecting and merge the returned credentials. If
        // user or password is still missing after that merge, connect throws SQLException.
        props.setProperty("browserAuth", "true");
        props.setProperty("oidcClientId", clientId);
        props.setProperty("oidcIssuerUrl", issuerUrl);
        props.setProperty("oidcIamRole", iamRoleArn);
        if (clientSecret != null) {
            props.setProperty("oidcClientSecret", clientSecret);
        }

        logger.info("\nOpening browser for OIDC device flow authentication...");
        logger.info("Complete the authorization in your browser.\n");

        // Use try-with-resources to auto-close connection
        try (Connection conn = DriverManager.getConnection(url, props)) {
            // Try-with-resources closes the connection after testConnection returns or throws, so
            // a failed query still releases it before the exception reaches main.
            testConnection(conn);
        }
    }

    /**
     * Expects args as mode, tenant ID, client ID, client secret, then optional callback path and
     * IAM role ARN, as the usage text lists them: args[4] is the callback path and the role is
     * args[5]. Without args[4] the callback path defaults to "/lakebase".
     */
    private static void testAzureOAuth(String url, String[] args) throws Exception {
        // The same four-entry minimum as the OIDC mode applies. With exactly four entries, for
        // example azure-oauth T C S, the role is null and its property is never set.
        if (args.length < 4) {
            logger.error("Error: Azure OAuth2 mode requires tenant ID, client ID, and client secret");
            logger.error("Usage: java -cp lakecache-driver.jar ai.quabeto.Main azure-oauth <tenant-id> <client-id> <client-secret> [callback-path] [iam-role-arn]");
            logger.error("Example: azure-oauth 12345678-1234-1234-1234-123456789abc your-client-id your-client-secret");
            return;
        }

        String tenantId = args[1];
        String clientId = args[2];
        String clientSecret = args[3];
        String callbackPath = args.length > 4 ? args[4] : "/lakebase";
        String iamRoleArn = args.length > 5 ? args[5] : null;

        logger.info("=== Testing Azure AD OAuth2 ===");
        logger.info("Tenant ID: {}", tenantId);
        logger.info("Client ID: {}", clientId);
        logger.info("Callback URL: {}", callbackPath);
        // The secret is always required in this mode, so only a fixed mask is logged, never its
        // presence or length.
        logger.info("Client Secret: ***");
        logger.info("IAM Role ARN: {}", (iamRoleArn != null ? iamRoleArn : "Not provided"));

        // Create connection properties
        Properties props = new Properties();
        props.setProperty("browserAuth", "true");
        props.setProperty("azureOAuthTenantId", tenantId);
        props.setProperty("azureOAuthClientId", clientId);
        props.setProperty("azureOAuthClientSecret", clientSecret);
        // authCallbackPath is the same key the redirect mode sets to a fixed path; here it comes
        // from the command line.
        props.setProperty("authCallbackPath", callbackPath);
        if (iamRoleArn != null) {
            props.setProperty("azureOAuthIamRole", iamRoleArn);
        }

        logger.info("\nOpening browser for Azure AD OAuth2 authentication...");
        logger.info("You may need to complete MFA if configured.\n");

        // Use try-with-resources to auto-close connection
        try (Connection conn = DriverManager.getConnection(url, props)) {
            testConnection(conn);
        }
    }

    private static void testAzureEntra(String url, String[] args) throws Exception {
        // Requires mode, tenant ID and entity ID; any entries after args[2] are ignored.
        if (args.length < 3) {
            logger.error("Error: Azure Entra mode requires tenant ID and entity ID");
            logger.error("Usage: java -cp lakecache-driver.jar ai.quabeto.Main azure <tenant-id> <entity-id>");
            return;
        }

        String tenantId = args[1];
        String entityId = args[2];

        logger.info("=== Testing Azure Entra ID SAML ===");
        logger.info("Tenant ID: {}", tenantId);
        logger.info("Entity ID: {}", entityId);

        // Create connection properties
        Properties props = new Properties();
        props.setProperty("browserAuth", "true");
        props.setProperty("azureTenantId", tenantId);
        props.setProperty("azureEntityId", entityId);

        logger.info("\nOpening browser for Azure Entra SAML authentication...");
        logger.info("You may need to complete MFA if configured.\n");

        // Use try-with-resources to auto-close connection
        try (Connection conn = DriverManager.getConnection(url, props)) {
            testConnection(conn);
        }
    }

    private static void testExternalRedirect(String url, String[] args) throws Exception {
        // Only the redirect URL is read, and it is passed as authRedirectUrl exactly as typed.
        // Nothing in this class replaces the {callback} text shown in the example.
        if (args.length < 2) {
            logger.error("Error: Redirect mode requires redirect URL");
            logger.error("Usage: java -cp lakecache-driver.jar ai.quabeto.Main redirect <redirect-url>");
            logger.error("Example: redirect 'https://auth.example.com/saml?callback={callback}'");
            return;
        }

        String redirectUrl = args[1];

        logger.info("=== Testing External Redirect ===");
        logger.info("Redirect URL: {}", redirectUrl);

        // Create connection properties
        Properties props = new Properties();
        props.setProperty("browserAuth", "true");
        props.setProperty("authRedirectUrl", redirectUrl);
        // Callback port and path are fixed here and cannot be changed from the command line,
        // unlike the callback path in azure-oauth mode.
        props.setProperty("authCallbackPort", "5001");
        props.setProperty("authCallbackPath", "/auth-helper/acs");

        logger.info("\nOpening browser for external redirect authentication...");
        logger.info("Browser will redirect to: {}\n", redirectUrl);

        // Use try-with-resources to auto-close connection
        try (Connection conn = DriverManager.getConnection(url, props)) {
            testConnection(conn);
        }
    }

    /**
     * No arguments beyond the mode are read. Only browserAuth and a callback port of 8888 are set,
     * so user and password must come entirely from BrowserAuthHandler for the driver's credential
     * check to pass.
     */
    private static void testBuiltInForm(String url) throws Exception {
        logger.info("=== Testing Built-in Form ===");
        logger.info("A browser window will open with a login form...");

        // Create connection properties
        Properties props = new Properties();
        props.setProperty("browserAuth", "true");
        props.setProperty("authCallbackPort", "8888");

        // Use try-with-resources to auto-close connection
        try (Connection conn = DriverManager.getConnection(url, props)) {
            testConnection(conn);
        }
    }

    /**
     * Does not set browserAuth, so QuabetoDriver.connect skips the authentication handler.
     * DriverManager hands user and password to the driver as the "user" and "password" properties.
     */
    private static void testTraditional(String url) throws Exception {
        logger.info("=== Testing Traditional Authentication ===");

        // Traditional authentication with username/password
        String user = "postgres";
        String password = "123";

        logger.info("Username: {}", user);
        logger.info("Password: ***");

        try (Connection conn = DriverManager.getConnection(url, user, password)) {
            testConnection(conn);
        }
    }

    /**
     * Makes two metadata calls and runs one query, logging the results. Closing is left to the
     * caller's try-with-resources, which invokes QuabetoConnection.close.
     */
    private static void testConnection(Connection conn) throws Exception {
        logger.info("Connection established successfully!");
        logger.info("Connected to: {} {}",
                conn.getMetaData().getDatabaseProductName(),
                conn.getMetaData().getDatabaseProductVersion());

        // Execute a simple query
        try (Statement stmt = conn.createStatement()) {
            // The ResultSet is not closed on its own; closing the Statement at the end of this
            // block closes its current ResultSet, as JDBC requires.
            ResultSet rs = stmt.executeQuery("SELECT 1 AS test_column");
            // If no row comes back, nothing is logged and no error is raised; for this query one
            // row with value 1 is expected.
            if (rs.next()) {
                logger.info("Query executed successfully!");
                logger.info("Result: {}", rs.getInt("test_column"));
            }
        }

        // The close happens after this returns, in the calling method's try block, so this message
        // comes before the wrapper's "Connection closed successfully" log.
        logger.info("Connection will now be closed.");
    }
}
