/*
 * Stand-in for the host platform's database access, over one embedded in-memory H2 database. On
 * the first connection it runs every classpath resource dbscript/tables.sql once. The two-argument
 * DATEADD(date, seconds) of the given SQL is rewritten to H2's DATEADD(SECOND, seconds, date).
 */
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;

public class DB {

    /**
     * One connection is shared by every thread and caller, so a TX scope opened on one thread also
     * takes in statements that other threads run meanwhile; the platform keeps each transaction on
     * its own connection.
     */
    private static Connection connection;

    private DB() {
    }

    public static synchronized Connection getConnection() {
        if (connection == null) {
            try {
                connection = DriverManager.getConnection("jdbc:h2:mem:tmc;DB_CLOSE_DELAY=-1");
                Enumeration<URL> scripts = DB.class.getClassLoader().getResources("dbscript/tables.sql");
                for (URL script : Collections.list(scripts)) {
                    try (InputStream in = script.openStream(); Statement st = connection.createStatement()) {
                        Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter(";");
                        while (scanner.hasNext()) {
                            String sql = scanner.next().trim();
                            if (!sql.isEmpty()) {
                                st.execute(sql);
                            }
                        }
                    }
                }
            } catch (SQLException | IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return connection;
    }

    public static synchronized int update(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static synchronized int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (PreparedStatement ps = getConnection().prepareStatement(rewrite(sql))) {
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /**
     * True when the statement changed at least one row.
     */
    public static synchronized boolean execute(DBRoute route, String sql) {
        return update(route, sql, new Object[0]) > 0;
    }

    public static synchronized DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        List<String> labels = new ArrayList<>();
        return new DataSet(query(sql, new Object[0], labels), labels.toArray(new String[0]));
    }

    /**
     * Rows keyed by lower-case column label, in the order of the select list.
     */
    public static synchronized List<Map<String, Object>> query(String sql, Object[] params) {
        return query(sql, params, new ArrayList<>());
    }

    private static List<Map<String, Object>> query(String sql, Object[] params, List<String> labels) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                labels.add(meta.getColumnLabel(i).toLowerCase());
            }
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(labels.get(i - 1), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = getConnection().prepareStatement(rewrite(sql));
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, toDbValue(params[i]));
        }
    }

    /**
     * Booleans are stored as '1'/'0', references as their id.
     */
    public static Object toDbValue(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Date && !(value instanceof java.sql.Date) && !(value instanceof java.sql.Timestamp)) {
            return new java.sql.Timestamp(((Date) value).getTime());
        }
        return value;
    }

    private static String rewrite(String sql) {
        return sql.replaceAll("(?i)DATEADD\\(\\s*([\\w.]+)\\s*,\\s*([^,()]+)\\)", "DATEADD(SECOND, $2, $1)");
    }
}
