/*
 * Stand-in for the host platform: a bill, query row or entry row as property values. A reference
 * property "name" is held as its id, under "name" or "nameid"; "name.id" and "name_id" read it too.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /**
     * The property names held, with their values.
     */
    public Map<String, Object> getValues() {
        return values;
    }

    public Object getPkValue() {
        return getLong("id");
    }

    public Object get(String name) {
        String key = keyOf(name);
        return key == null ? null : values.get(key);
    }

    public void set(String name, Object value) {
        String key = keyOf(name);
        values.put(key == null ? name : key, value);
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value == null || "".equals(value.toString().trim())) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject || value == null) {
            return (DynamicObject) value;
        }
        long id = getLong(name);
        if (id == 0L) {
            return null;
        }
        // A reference held only as an id comes back as a new object that has just its id set and a
        // type named after the property, whereas the platform's bill holds the referenced object
        // with its loaded fields.
        DynamicObject ref = new DynamicObject(new DynamicObjectType(name));
        ref.set("id", id);
        return ref;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) values.computeIfAbsent(name, k -> new DynamicObjectCollection());
    }

    private String keyOf(String name) {
        if (values.containsKey(name)) {
            return name;
        }
        String base = name.endsWith(".id") || name.endsWith("_id") ? name.substring(0, name.length() - 3) : name;
        for (String key : new String[]{base, base + "id", base + ".id"}) {
            if (values.containsKey(key)) {
                return key;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
