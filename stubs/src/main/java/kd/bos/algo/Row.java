/*
 * Stand-in for the host platform: one row of a DataSet, read by column name.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field.toLowerCase());
    }

    public Long getLong(String field) {
        Object value = get(field);
        return value == null ? null : ((Number) value).longValue();
    }

    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }

    public Date getDate(String field) {
        return (Date) get(field);
    }

    public BigDecimal getBigDecimal(String field) {
        return (BigDecimal) get(field);
    }
}
