// Stand-in for the maker's core library: one JDBC connection (MySQL Connector/J, MariaDB
// Connector/J or sqlite-jdbc) with a current prepared statement kept per thread. SQL errors are
// logged through the plugin's logger; the call then gives an empty result or 0.
package eu.ixtator.core.sql;

import eu.ixtator.core.TaigaPlugin;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;

public class SQLManager {

    public enum DataType { MYSQL, MARIADB, SQLITE }

    public final DataType dataType;
    private final TaigaPlugin plugin;
    private final Connection connection;
    private final ThreadLocal<PreparedStatement> statement = new ThreadLocal<>();

    private SQLManager(TaigaPlugin plugin, DataType dataType, Connection connection) {
        this.plugin = plugin;
        this.dataType = dataType;
        this.connection = connection;
    }

    public static SQLManager connectMySQL(TaigaPlugin plugin, String host, int port, String user, String password, String database) throws SQLException {
        return new SQLManager(plugin, DataType.MYSQL, connect("com.mysql.cj.jdbc.Driver",
                "jdbc:mysql://" + host + ":" + port + "/" + database, user, password));
    }

    public static SQLManager connectMariaDB(TaigaPlugin plugin, String host, int port, String user, String password, String database) throws SQLException {
        return new SQLManager(plugin, DataType.MARIADB, connect("org.mariadb.jdbc.Driver",
                "jdbc:mariadb://" + host + ":" + port + "/" + database, user, password));
    }

    // A relative path is taken inside the plugin's data folder.
    public static SQLManager connectSQLite(TaigaPlugin plugin, String path) throws SQLException {
        File file = new File(path);
        if (!file.isAbsolute())
            file = new File(plugin.getDataFolder(), path);
        file.getAbsoluteFile().getParentFile().mkdirs();
        return new SQLManager(plugin, DataType.SQLITE, connect("org.sqlite.JDBC",
                "jdbc:sqlite:" + file.getAbsolutePath(), null, null));
    }

    // The driver is made directly: a plugin's class loader may hide it from DriverManager.
    private static Connection connect(String driverClass, String url, String user, String password) throws SQLException {
        Driver driver;
        try {
            driver = (Driver) Class.forName(driverClass, true, SQLManager.class.getClassLoader()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new SQLException("JDBC driver " + driverClass + " not found", e);
        }
        Properties properties = new Properties();
        if (user != null)
            properties.setProperty("user", user);
        if (password != null)
            properties.setProperty("password", password);
        Connection connection = driver.connect(url, properties);
        if (connection == null)
            throw new SQLException("The driver doesn't take " + url);
        connection.setAutoCommit(true);
        return connection;
    }

    private void error(String what, SQLException e) {
        plugin.logger.error("SQL error while " + what + ": " + e.getMessage(), e);
    }

    // Makes a new current statement for this thread, closing the previous one.
    public void prepareStatement(String sql) {
        closeStatement();
        try {
            statement.set(connection.prepareStatement(sql));
        } catch (SQLException e) {
            error("preparing " + sql, e);
        }
    }

    private interface Binder {
        void bind(PreparedStatement s) throws SQLException;
    }

    private void bind(Binder binder) {
        PreparedStatement s = statement.get();
        if (s == null)
            return;
        try {
            binder.bind(s);
        } catch (SQLException e) {
            error("setting a parameter", e);
        }
    }

    public void addString(int index, String value) {
        bind(s -> {
            if (value == null)
                s.setNull(index, Types.VARCHAR);
            else
                s.setString(index, value);
        });
    }

    public void addInt(int index, int value) {
        bind(s -> s.setInt(index, value));
    }

    public void addLong(int index, Long value) {
        bind(s -> {
            if (value == null)
                s.setNull(index, Types.BIGINT);
            else
                s.setLong(index, value);
        });
    }

    public void addNull(int index, int sqlType) {
        bind(s -> s.setNull(index, sqlType));
    }

    public void addObject(int index, Object value, int sqlType) {
        bind(s -> {
            if (value == null)
                s.setNull(index, sqlType);
            else
                s.setObject(index, value, sqlType);
        });
    }

    public SQLResult get() {
        PreparedStatement s = statement.get();
        if (s == null)
            return new SQLResult(plugin);
        try (ResultSet rs = s.executeQuery()) {
            return new SQLResult(plugin, rs);
        } catch (SQLException e) {
            error("querying", e);
            return new SQLResult(plugin);
        }
    }

    public int update() {
        PreparedStatement s = statement.get();
        if (s == null)
            return 0;
        try {
            return s.executeUpdate();
        } catch (SQLException e) {
            error("updating", e);
            return 0;
        }
    }

    // Autocommit is on, so this commits only if a caller turned it off.
    public void commit() {
        try {
            if (!connection.getAutoCommit())
                connection.commit();
        } catch (SQLException e) {
            error("committing", e);
        }
    }

    public void closeStatement() {
        PreparedStatement s = statement.get();
        statement.remove();
        if (s == null)
            return;
        try {
            s.close();
        } catch (SQLException e) {
            error("closing a statement", e);
        }
    }

    public void fastExecute(String sql) {
        try (Statement s = connection.createStatement()) {
            s.execute(sql);
        } catch (SQLException e) {
            error("executing " + sql, e);
        }
    }

    public int fastUpdate(String sql) {
        try (Statement s = connection.createStatement()) {
            return s.executeUpdate(sql);
        } catch (SQLException e) {
            error("executing " + sql, e);
            return 0;
        }
    }

    public SQLMetaData getMetaData() {
        return new SQLMetaData(plugin, connection);
    }
}
