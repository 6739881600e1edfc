// Stand-in for the maker's core library: the rows of a query, read at once so the statement may
// be closed or replaced while they are walked. Empty when the query failed.
package eu.ixtator.core.sql;

import eu.ixtator.core.TaigaPlugin;

import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SQLResult {

    private final TaigaPlugin plugin;
    private final Map<String, Integer> columns = new HashMap<>();
    private final List<Boolean> booleanColumns = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();
    private int cursor = -1;

    SQLResult(TaigaPlugin plugin) {
        this.plugin = plugin;
    }

    SQLResult(TaigaPlugin plugin, ResultSet rs) throws SQLException {
        this.plugin = plugin;
        ResultSetMetaData meta = rs.getMetaData();
        int count = meta.getColumnCount();
        for (int i = 1; i <= count; i++) {
            columns.putIfAbsent(meta.getColumnLabel(i).toLowerCase(), i - 1);
            String typeName = meta.getColumnTypeName(i);
            int type = meta.getColumnType(i);
            booleanColumns.add(type == Types.BOOLEAN || type == Types.BIT
                    || (typeName != null && (typeName.equalsIgnoreCase("BOOLEAN") || typeName.equalsIgnoreCase("BIT"))));
        }
        while (rs.next()) {
            Object[] row = new Object[count];
            for (int i = 1; i <= count; i++)
                row[i - 1] = rs.getObject(i);
            rows.add(row);
        }
    }

    // Keeps the rows whose named column equals the value (ignoring case).
    SQLResult filter(String column, String value) {
        Integer index = columns.get(column.toLowerCase());
        if (index == null || value == null)
            return this;
        rows.removeIf(row -> row[index] == null || !row[index].toString().equalsIgnoreCase(value));
        return this;
    }

    public boolean next() {
        if (cursor < rows.size())
            cursor++;
        return cursor < rows.size();
    }

    public boolean isBeforeFirst() {
        return cursor == -1 && !rows.isEmpty();
    }

    private Object value(String column) {
        Integer index = columns.get(column.toLowerCase());
        if (index == null) {
            plugin.logger.error("SQL result has no column " + column);
            return null;
        }
        if (cursor < 0 || cursor >= rows.size()) {
            plugin.logger.error("SQL result is not on a row (column " + column + ")");
            return null;
        }
        return rows.get(cursor)[index];
    }

    public int getInt(String column) {
        Long value = getLong(column);
        return value == null ? 0 : value.intValue();
    }

    public Long getLong(String column) {
        Object value = value(column);
        if (value == null)
            return null;
        if (value instanceof Number)
            return ((Number) value).longValue();
        if (value instanceof Boolean)
            return (Boolean) value ? 1L : 0L;
        try {
            return Long.parseLong(text(value).trim());
        } catch (NumberFormatException e) {
            plugin.logger.error("SQL column " + column + " is not a number: " + value);
            return null;
        }
    }

    public String getString(String column) {
        Object value = value(column);
        return value == null ? null : text(value);
    }

    // BOOLEAN and BIT columns come back as Boolean (SQLite alone would give integers).
    public Object getObject(String column) {
        Object value = value(column);
        Integer index = columns.get(column.toLowerCase());
        if (value == null || index == null || !booleanColumns.get(index) || value instanceof Boolean)
            return value;
        if (value instanceof Number)
            return ((Number) value).longValue() != 0;
        if (value instanceof byte[])
            return ((byte[]) value).length > 0 && ((byte[]) value)[0] != 0;
        String text = text(value).trim();
        return text.equalsIgnoreCase("true") || text.equals("1");
    }

    private static String text(Object value) {
        return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : value.toString();
    }
}
