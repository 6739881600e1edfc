// Stand-in for the maker's core library: column and index lookups for the connection's own
// database.
package eu.ixtator.core.sql;

import eu.ixtator.core.TaigaPlugin;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SQLMetaData {

    private final TaigaPlugin plugin;
    private final Connection connection;

    SQLMetaData(TaigaPlugin plugin, Connection connection) {
        this.plugin = plugin;
        this.connection = connection;
    }

    // Names are search patterns in JDBC (`_` matches any character): the rows are narrowed to the
    // exact names afterwards.
    public SQLResult getColumns(String table, String column) {
        try (ResultSet rs = connection.getMetaData().getColumns(connection.getCatalog(), null, table, column)) {
            return new SQLResult(plugin, rs).filter("TABLE_NAME", table).filter("COLUMN_NAME", column);
        } catch (SQLException e) {
            plugin.logger.error("SQL error while reading the columns of " + table, e);
            return new SQLResult(plugin);
        }
    }

    public boolean hasColumn(String table, String column) {
        return getColumns(table, column).next();
    }

    public SQLResult getConstraints(String table, boolean unique) {
        try (ResultSet rs = connection.getMetaData().getIndexInfo(connection.getCatalog(), null, table, unique, false)) {
            return new SQLResult(plugin, rs);
        } catch (SQLException e) {
            plugin.logger.error("SQL error while reading the indexes of " + table, e);
            return new SQLResult(plugin);
        }
    }
}
