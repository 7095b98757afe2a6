/*
 * Stand-in for the host platform: a filter of "property operator value" conditions joined by AND.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import kd.bos.db.DB;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /**
     * The SQL condition, with the columns from columnOf and the values appended to params.
     */
    public String toSql(Function<String, String> columnOf, List<Object> params) {
        String column = columnOf.apply(property);
        String sql;
        String op = cp.trim().toLowerCase();
        if ("in".equals(op) || "not in".equals(op)) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
            if (values.isEmpty()) {
                sql = "in".equals(op) ? "1 = 0" : "1 = 1";
            } else {
                List<String> marks = new ArrayList<>();
                for (Object v : values) {
                    marks.add("?");
                    params.add(DB.toDbValue(v));
                }
                sql = column + " " + op + " (" + String.join(", ", marks) + ")";
            }
        } else if (value == null) {
            sql = column + ("=".equals(op) ? " IS NULL" : " IS NOT NULL");
        } else {
            sql = column + " " + cp + " ?";
            params.add(DB.toDbValue(value));
        }
        for (QFilter filter : ands) {
            sql = sql + " AND " + filter.toSql(columnOf, params);
        }
        return "(" + sql + ")";
    }
}
