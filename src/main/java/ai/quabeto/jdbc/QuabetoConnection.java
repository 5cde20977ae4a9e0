/*
 * Adapts the java.sql.Connection returned by the PostgreSQL driver so that QuabetoDriver.connect
 * can hand out its own Connection type. The constructor captures one inner connection, and every
 * interface method forwards to it with the same arguments and returns its result unchanged.
 * Exceptions thrown by the inner connection propagate as they are, with nothing caught or
 * translated. The only added behaviour is logging in the constructor, createStatement(),
 * prepareStatement(String) and close(). A QuabetoConnection is usable exactly as long as its inner
 * connection is, and closing either one ends the same session.
 */
package ai.quabeto.jdbc;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper around PostgreSQL connection.
 * Delegates all methods to the underlying PostgreSQL connection.
 * <p>
 * Pure pass-through wrapper. Every call goes straight to the wrapped connection with no extra
 * state, so transactions, savepoints, warnings and closed status all come from that
 * connection.
 */
public class QuabetoConnection implements Connection {
    /**
     * One logger is shared by every instance: close() logs at info, while the constructor and
     * statement creation log at debug.
     */
    private static final Logger logger = LoggerFactory.getLogger(QuabetoConnection.class);

    /**
     * A null value is not rejected. QuabetoDriver.connect never passes one: when the underlying
     * driver returns null, it returns null too.
     */
    private final Connection postgresConnection;

    /**
     * The reference is stored as given, without a copy or check. Closing this wrapper closes that
     * inner connection.
     */
    public QuabetoConnection(Connection postgresConnection) {
        this.postgresConnection = postgresConnection;
        logger.debug("QuabetoConnection wrapper created");
    }

    // Connection methods

    @Override
    public Statement createStatement() throws SQLException {
        logger.debug("Creating statement");
        // Only this no-argument overload and prepareStatement(String) log; the overloads taking
        // result-set type, concurrency or holdability forward without logging.
        return postgresConnection.createStatement();
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        // The full SQL text is logged at debug level, so any literal values written into the query
        // string appear in the log when debug is enabled.
        logger.debug("Preparing statement: {}", sql);
        return postgresConnection.prepareStatement(sql);
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        return postgresConnection.prepareCall(sql);
    }

    @Override
    public String nativeSQL(String sql) throws SQLException {
        return postgresConnection.nativeSQL(sql);
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        // Auto-commit and all transaction state live in the inner connection, so commit, rollback
        // and savepoints below act on the same session this setting changes.
        postgresConnection.setAutoCommit(autoCommit);
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        return postgresConnection.getAutoCommit();
    }

    @Override
    public void commit() throws SQLException {
        // Commit and rollback forward directly; whether they are allowed while auto-commit is on
        // is decided by the inner connection.
        postgresConnection.commit();
    }

    @Override
    public void rollback() throws SQLException {
        postgresConnection.rollback();
    }

    @Override
    public void close() throws SQLException {
        // The two log lines bracket the inner close, so if it throws, the SQLException propagates
        // and "closed successfully" is not logged. Calling close twice logs both messages again,
        // because this class keeps no closed flag of its own.
        logger.debug("Closing connection");

        // Close the underlying PostgreSQL connection
        postgresConnection.close();

        logger.info("Connection closed successfully");
    }

    @Override
    public boolean isClosed() throws SQLException {
        // Reports the inner connection's state, so this is also true after that connection was
        // closed directly or through abort().
        return postgresConnection.isClosed();
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        // The returned metadata comes from the inner connection. Main's testConnection calls this
        // twice, once for the product name and once for the version.
        return postgresConnection.getMetaData();
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        postgresConnection.setReadOnly(readOnly);
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        return postgresConnection.isReadOnly();
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        postgresConnection.setCatalog(catalog);
    }

    @Override
    public String getCatalog() throws SQLException {
        return postgresConnection.getCatalog();
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        // The level is one of the Connection.TRANSACTION_* constants; checking it and rejecting an
        // unsupported value are left to the inner connection.
        postgresConnection.setTransactionIsolation(level);
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        return postgresConnection.getTransactionIsolation();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return postgresConnection.getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException {
        postgresConnection.clearWarnings();
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        return postgresConnection.createStatement(resultSetType, resultSetConcurrency);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return postgresConnection.prepareStatement(sql, resultSetType, resultSetConcurrency);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return postgresConnection.prepareCall(sql, resultSetType, resultSetConcurrency);
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        return postgresConnection.getTypeMap();
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        postgresConnection.setTypeMap(map);
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        postgresConnection.setHoldability(holdability);
    }

    @Override
    public int getHoldability() throws SQLException {
        return postgresConnection.getHoldability();
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        return postgresConnection.setSavepoint();
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        // Savepoints are created by the inner connection, and that same object is what
        // rollback(Savepoint) and releaseSavepoint later forward back to it.
        return postgresConnection.setSavepoint(name);
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        postgresConnection.rollback(savepoint);
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        postgresConnection.releaseSavepoint(savepoint);
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return postgresConnection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return postgresConnection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return postgresConnection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        return postgresConnection.prepareStatement(sql, autoGeneratedKeys);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        return postgresConnection.prepareStatement(sql, columnIndexes);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        return postgresConnection.prepareStatement(sql, columnNames);
    }

    @Override
    public Clob createClob() throws SQLException {
        return postgresConnection.createClob();
    }

    @Override
    public Blob createBlob() throws SQLException {
        return postgresConnection.createBlob();
    }

    @Override
    public NClob createNClob() throws SQLException {
        return postgresConnection.createNClob();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        return postgresConnection.createSQLXML();
    }

    @Override
    public boolean isValid(int timeout) throws SQLException {
        // The timeout is in seconds under the JDBC contract, with 0 meaning no limit; range checks
        // are done by the inner connection.
        return postgresConnection.isValid(timeout);
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        // Declared to throw only SQLClientInfoException, as the interface requires, so the inner
        // call's failures pass through with that type.
        postgresConnection.setClientInfo(name, value);
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        postgresConnection.setClientInfo(properties);
    }

    @Override
    public String getClientInfo(String name) throws SQLException {
        return postgresConnection.getClientInfo(name);
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        return postgresConnection.getClientInfo();
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        return postgresConnection.createArrayOf(typeName, elements);
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        return postgresConnection.createStruct(typeName, attributes);
    }

    @Override
    public void setSchema(String schema) throws SQLException {
        postgresConnection.setSchema(schema);
    }

    @Override
    public String getSchema() throws SQLException {
        return postgresConnection.getSchema();
    }

    @Override
    public void abort(Executor executor) throws SQLException {
        // Abort forwards the executor untouched, and no close() log lines are written on this
        // path, unlike a normal close.
        postgresConnection.abort(executor);
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        // This timeout is in milliseconds, unlike the seconds taken by isValid; the executor is
        // passed through as given.
        postgresConnection.setNetworkTimeout(executor, milliseconds);
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        return postgresConnection.getNetworkTimeout();
    }

    /**
     * Unwrapping is delegated to the wrapped connection. That means
     * unwrap(QuabetoConnection.class) depends on it, and isWrapperFor is never true for this
     * wrapper class itself.
     */
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return postgresConnection.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return postgresConnection.isWrapperFor(iface);
    }
}
