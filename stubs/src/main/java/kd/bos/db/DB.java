/* Host stand-in: raw SQL, as written, on one in-memory H2 database for every route. Its tables come
 * from every resource schema.sql on the class path, loaded at first use. A statement runs in the
 * thread's open transaction (see TXHandle), or else on its own and commits at once. Ids come from
 * the store's sequence. An update by id of an entity's own table ("update t_<entity> set fa = ?, fb = ?
 * where fid in (ids)") that no schema defines writes the stored objects instead: column fa is
 * property a. */
package kd.bos.db;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.RunScript;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TXHandle;
import kd.bos.host.Store;

public class DB {
    private static final String URL = "jdbc:h2:mem:host;DB_CLOSE_DELAY=-1";
    private static final Pattern ENTITY_UPDATE = Pattern.compile("update\\s+t_(\\w+)\\s+set\\s+(\\w+\\s*=\\s*\\?(?:\\s*,\\s*\\w+\\s*=\\s*\\?)*)"
            + "\\s+where\\s+fid\\s+in\\s*\\(([\\d,\\s]+)\\)\\s*;?", Pattern.CASE_INSENSITIVE);
    private static boolean loaded;

    /** A new connection to the database, whose schemas are loaded at the first one. */
    public static synchronized Connection connect() throws SQLException {
        Connection connection = DriverManager.getConnection(URL);
        if (!loaded) {
            try {
                Enumeration<URL> schemas = DB.class.getClassLoader().getResources("schema.sql");
                while (schemas.hasMoreElements()) {
                    try (Reader in = new InputStreamReader(schemas.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        RunScript.execute(connection, in);
                    }
                }
            } catch (IOException e) {
                throw new SQLException(e);
            }
            loaded = true;
        }
        return connection;
    }

    /** Drops every table; the schemas load again at the next use. */
    public static synchronized void reset() {
        if (loaded) {
            run(connection -> {
                try (Statement statement = connection.createStatement()) {
                    return statement.execute("drop all objects");
                }
            });
            loaded = false;
        }
    }

    public static long genLongId(String tableName) {
        return Store.nextId();
    }

    public static long genGlobalLongId() {
        return Store.nextId();
    }

    public static void execute(DBRoute route, String sql, Object[] params) {
        executeBatch(route, sql, Collections.singletonList(params));
    }

    public static void executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        Matcher update = ENTITY_UPDATE.matcher(sql.trim());
        // The stored objects are written only when the whole statement matches this shape, with
        // the ids written into the SQL itself. Any other update, such as one with its ids bound as
        // parameters, goes to H2 as written and needs a table from some schema.sql. The platform's
        // DB, by contrast, runs every statement against the route's database.
        if (update.matches() && queryDataSet("table", route, "select 1 from information_schema.tables where lower(table_name) = ?",
                new Object[]{"t_" + update.group(1).toLowerCase()}).isEmpty()) {
            updateStore(update.group(1).toLowerCase(), update.group(2).split(","), update.group(3).split(","), paramsList);
            return;
        }
        run(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    bind(statement, params);
                    statement.addBatch();
                }
                return statement.executeBatch();
            }
        });
    }

    private static void updateStore(String entity, String[] sets, String[] ids, List<Object[]> paramsList) {
        for (Object[] params : paramsList) {
            for (String id : ids) {
                DynamicObject obj = Store.get(entity, Long.valueOf(id.trim()));
                for (int i = 0; obj != null && i < sets.length; i++) {
                    obj.set(sets[i].split("=")[0].trim().toLowerCase().substring(1), params[i]);
                }
                if (obj != null) {
                    Store.save(obj);
                }
            }
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    /** The result rows, keyed by lower-case column name. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return run(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                bind(statement, params);
                List<Map<String, Object>> rows = new ArrayList<>();
                try (ResultSet result = statement.executeQuery()) {
                    ResultSetMetaData meta = result.getMetaData();
                    while (result.next()) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        for (int i = 1; i <= meta.getColumnCount(); i++) {
                            row.put(meta.getColumnLabel(i).toLowerCase(), result.getObject(i));
                        }
                        rows.add(row);
                    }
                }
                return new DataSet(rows);
            }
        });
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object value = params[i];
            statement.setObject(i + 1, value instanceof Date ? new Timestamp(((Date) value).getTime()) : value);
        }
    }

    private interface Work<T> {
        T run(Connection connection) throws SQLException;
    }

    private static <T> T run(Work<T> work) {
        TXHandle tx = TXHandle.current();
        try {
            if (tx != null) {
                return work.run(tx.getConnection());
            }
            try (Connection connection = connect()) {
                return work.run(connection);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
