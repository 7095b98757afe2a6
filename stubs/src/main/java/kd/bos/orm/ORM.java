/*
 * Stand-in for the host platform's object-relational mapping over the stand-in database. Entity x
 * lives in t_x (keyed by fid) and, where it exists, t_x_e joined on fid; field "name" is column
 * fname in either, a reference "name" column fnameid. Entry e lives in t_x_e (any suffix but "e"
 * whose table has fentryid), keyed by fentryid with fid naming the bill. The other deposit kinds,
 * their releases and ifm_dptrevenue share the cim_deposit, cim_release and cim_dptrevenue tables.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

public class ORM {

    private static final AtomicLong IDS = new AtomicLong(100_000_000L);
    private static Map<String, Set<String>> tables;
    private static final Map<String, Meta> METAS = new HashMap<>();
    private static final Map<String, String> SHARED = new HashMap<>();

    static {
        for (String kind : new String[]{"cim_notice", "ifm_", "ifm_notice_"}) {
            SHARED.put(kind + "deposit", "cim_deposit");
            SHARED.put(kind + "release", "cim_release");
        }
        SHARED.put("ifm_dptrevenue", "cim_dptrevenue");
    }

    private ORM() {
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /**
     * Plain rows holding the selected properties under the names given; an entry property
     * "e.field" gives one row per entry row.
     */
    public static DynamicObjectCollection query(String entity, String props, QFilter[] filters, String orderBy, int top) {
        Meta meta = meta(entity);
        Set<String> joins = new LinkedHashSet<>();
        List<String> names = new ArrayList<>();
        StringBuilder select = new StringBuilder();
        for (String prop : props.split(",")) {
            names.add(prop.trim());
            select.append(select.length() == 0 ? "" : ", ").append(meta.column(prop.trim(), joins)).append(" AS c").append(names.size());
        }
        List<Object> params = new ArrayList<>();
        String where = where(meta, filters, joins, params);
        StringBuilder sql = new StringBuilder("SELECT ").append(select).append(meta.from(joins)).append(where);
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            List<String> orders = new ArrayList<>();
            for (String order : orderBy.split(",")) {
                String[] parts = order.trim().split("\\s+");
                orders.add(meta.column(parts[0], joins) + (parts.length > 1 ? " " + parts[1] : ""));
            }
            sql.append(" ORDER BY ").append(String.join(", ", orders));
        }
        if (top > 0) {
            sql.append(" LIMIT ").append(top);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Map<String, Object> row : DB.query(sql.toString(), params.toArray())) {
            DynamicObject obj = new DynamicObject(new DynamicObjectType(entity));
            for (int i = 0; i < names.size(); i++) {
                obj.set(names.get(i), row.get("c" + (i + 1)));
            }
            rows.add(obj);
        }
        return rows;
    }

    /**
     * Whole bills with all their fields and entries, in the order of the ids found.
     */
    public static DynamicObject[] load(String entity, Collection<?> ids) {
        Meta meta = meta(entity);
        List<DynamicObject> bills = new ArrayList<>();
        Set<String> joins = new LinkedHashSet<>();
        List<String> selected = new ArrayList<>();
        for (String column : meta.main) {
            selected.add("m." + column);
        }
        for (String column : meta.ext == null ? new LinkedHashSet<String>() : meta.ext) {
            if (!"fid".equals(column)) {
                selected.add("x." + column);
                joins.add("e");
            }
        }
        String columns = String.join(", ", selected);
        for (Object id : new LinkedHashSet<>(ids)) {
            List<Map<String, Object>> rows = DB.query("SELECT " + columns + meta.from(joins) + " WHERE m.fid = ?", new Object[]{id});
            if (rows.isEmpty()) {
                continue;
            }
            DynamicObject bill = toObject(entity, rows.get(0), "fid");
            for (String entry : meta.entries.keySet()) {
                DynamicObjectCollection entryRows = bill.getDynamicObjectCollection(entry);
                for (Map<String, Object> row : DB.query("SELECT * FROM " + meta.table + "_" + entry + " WHERE fid = ? ORDER BY fentryid", new Object[]{id})) {
                    row.remove("fid");
                    entryRows.add(toObject(entry, row, "fentryid"));
                }
            }
            bills.add(bill);
        }
        return bills.toArray(new DynamicObject[0]);
    }

    /**
     * Inserts or updates by id the fields the bill holds; a held entry replaces the stored rows.
     */
    public static void save(DynamicObject bill) {
        String entity = bill.getDynamicObjectType().getName();
        Meta meta = meta(entity);
        if (bill.getLong("id") == 0L) {
            bill.set("id", newId());
        }
        Object id = bill.getLong("id");
        Map<String, Object> mainCols = new LinkedHashMap<>();
        Map<String, Object> extCols = new LinkedHashMap<>();
        for (Map.Entry<String, Object> value : bill.getValues().entrySet()) {
            if (value.getValue() instanceof DynamicObjectCollection) {
                saveEntry(entity, meta, value.getKey(), id, (DynamicObjectCollection) value.getValue());
            } else if (!"id".equals(value.getKey())) {
                String column = meta.column(value.getKey(), new LinkedHashSet<>());
                (column.startsWith("m.") ? mainCols : extCols).put(column.substring(2), DB.toDbValue(value.getValue()));
            }
        }
        upsert(meta.table, "fid", id, mainCols);
        if (meta.ext != null) {
            upsert(meta.table + "_e", "fid", id, extCols);
        }
    }

    public static void delete(String entity, Object id) {
        Meta meta = meta(entity);
        DB.update(null, "DELETE FROM " + meta.table + " WHERE fid = ?", new Object[]{id});
        if (meta.ext != null) {
            DB.update(null, "DELETE FROM " + meta.table + "_e WHERE fid = ?", new Object[]{id});
        }
        for (String entry : meta.entries.keySet()) {
            DB.update(null, "DELETE FROM " + meta.table + "_" + entry + " WHERE fid = ?", new Object[]{id});
        }
    }

    public static boolean hasColumn(String entity, String column) {
        Meta meta = meta(entity);
        return meta.main.contains(column) || meta.ext != null && meta.ext.contains(column);
    }

    public static Set<String> entries(String entity) {
        return meta(entity).entries.keySet();
    }

    public static boolean hasEntryColumn(String entity, String entry, String column) {
        return meta(entity).entries.get(entry).contains(column);
    }

    private static void saveEntry(String entity, Meta meta, String entry, Object id, DynamicObjectCollection rows) {
        Set<String> columns = meta.entries.get(entry);
        if (columns == null) {
            throw new IllegalArgumentException("no entry " + entry + " on " + entity);
        }
        String table = meta.table + "_" + entry;
        DB.update(null, "DELETE FROM " + table + " WHERE fid = ?", new Object[]{id});
        for (DynamicObject row : rows) {
            if (row.getLong("id") == 0L) {
                row.set("id", newId());
            }
            Map<String, Object> cols = new LinkedHashMap<>();
            cols.put("fid", id);
            for (Map.Entry<String, Object> value : row.getValues().entrySet()) {
                String column = "id".equals(value.getKey()) ? "fentryid" : "f" + value.getKey();
                column = columns.contains(column) || !columns.contains(column + "id") ? column : column + "id";
                if (!columns.contains(column)) {
                    throw new IllegalArgumentException("no column " + column + " in " + table);
                }
                cols.put(column, DB.toDbValue(value.getValue()));
            }
            insert(table, cols);
        }
    }

    private static void upsert(String table, String key, Object id, Map<String, Object> cols) {
        if (DB.query("SELECT " + key + " FROM " + table + " WHERE " + key + " = ?", new Object[]{id}).isEmpty()) {
            cols.put(key, id);
            insert(table, cols);
        } else if (!cols.isEmpty()) {
            List<String> sets = new ArrayList<>();
            for (String column : cols.keySet()) {
                sets.add(column + " = ?");
            }
            List<Object> params = new ArrayList<>(cols.values());
            params.add(id);
            DB.update(null, "UPDATE " + table + " SET " + String.join(", ", sets) + " WHERE " + key + " = ?", params.toArray());
        }
    }

    private static void insert(String table, Map<String, Object> cols) {
        String marks = String.join(", ", java.util.Collections.nCopies(cols.size(), "?"));
        DB.update(null, "INSERT INTO " + table + " (" + String.join(", ", cols.keySet()) + ") VALUES (" + marks + ")", cols.values().toArray());
    }

    private static DynamicObject toObject(String type, Map<String, Object> row, String idColumn) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(type));
        for (Map.Entry<String, Object> column : row.entrySet()) {
            obj.set(idColumn.equals(column.getKey()) ? "id" : column.getKey().substring(1), column.getValue());
        }
        return obj;
    }

    private static String where(Meta meta, QFilter[] filters, Set<String> joins, List<Object> params) {
        StringBuilder where = new StringBuilder();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            where.append(where.length() == 0 ? " WHERE " : " AND ").append(filter.toSql(prop -> meta.column(prop, joins), params));
        }
        return where.toString();
    }

    /**
     * The table list is read from the H2 schema once and each entity's Meta is cached, so a table
     * created after the first call is never found; the platform resolves entities from their
     * metadata instead.
     */
    private static synchronized Meta meta(String entity) {
        if (tables == null) {
            tables = new HashMap<>();
            for (Map<String, Object> row : DB.query("SELECT table_name, column_name FROM information_schema.columns WHERE table_schema = 'PUBLIC'", new Object[0])) {
                tables.computeIfAbsent(row.get("table_name").toString().toLowerCase(), k -> new LinkedHashSet<>()).add(row.get("column_name").toString().toLowerCase());
            }
        }
        Meta known = METAS.get(entity);
        if (known != null) {
            return known;
        }
        String main = "t_" + SHARED.getOrDefault(entity, entity);
        if (!tables.containsKey(main)) {
            throw new IllegalArgumentException("unknown entity " + entity);
        }
        Meta meta = new Meta(main, tables.get(main), tables.get(main + "_e"));
        for (Map.Entry<String, Set<String>> table : tables.entrySet()) {
            String suffix = table.getKey().startsWith(main + "_") ? table.getKey().substring(main.length() + 1) : "";
            if (!suffix.isEmpty() && !"e".equals(suffix) && table.getValue().contains("fentryid")) {
                meta.entries.put(suffix, table.getValue());
            }
        }
        METAS.put(entity, meta);
        return meta;
    }

    private static final class Meta {
        private final String table;
        private final Set<String> main;
        private final Set<String> ext;
        private final Map<String, Set<String>> entries = new HashMap<>();

        private Meta(String table, Set<String> main, Set<String> ext) {
            this.table = table;
            this.main = main;
            this.ext = ext;
        }

        private String from(Set<String> joins) {
            StringBuilder from = new StringBuilder(" FROM ").append(table).append(" m");
            for (String join : joins) {
                String joined = "e".equals(join) ? table + "_e x" : table + "_" + join + " n_" + join;
                from.append(" LEFT JOIN ").append(joined).append(" ON ").append("e".equals(join) ? "x" : "n_" + join).append(".fid = m.fid");
            }
            return from.toString();
        }

        /**
         * The qualified column of a property; records the joins it needs.
         */
        private String column(String prop, Set<String> joins) {
            int dot = prop.indexOf('.');
            if (dot > 0 && entries.containsKey(prop.substring(0, dot))) {
                String entry = prop.substring(0, dot);
                String field = prop.substring(dot + 1);
                joins.add(entry);
                String column = "id".equals(field) ? "fentryid" : "f" + field;
                return "n_" + entry + "." + (entries.get(entry).contains(column) ? column : column + "id");
            }
            String name = prop.endsWith(".id") || prop.endsWith("_id") ? prop.substring(0, prop.length() - 3) + "id" : prop;
            if ("id".equals(name)) {
                return "m.fid";
            }
            for (String column : new String[]{"f" + name, "f" + name + "id"}) {
                if (main.contains(column)) {
                    return "m." + column;
                }
                if (ext != null && ext.contains(column)) {
                    joins.add("e");
                    return "x." + column;
                }
            }
            throw new IllegalArgumentException("no column for " + table + "." + prop);
        }
    }
}
