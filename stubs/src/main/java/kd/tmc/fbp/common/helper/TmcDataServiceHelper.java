/*
 * Stand-in for the treasury base library: loading bills; a loaded bill always holds its id.
 */
package kd.tmc.fbp.common.helper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class TmcDataServiceHelper {

    private TmcDataServiceHelper() {
    }

    public static DynamicObject loadSingle(String entity, String props, QFilter[] filters) {
        DynamicObject[] bills = load(entity, props, filters, null, 1);
        return bills.length == 0 ? null : bills[0];
    }

    public static DynamicObject loadSingle(Object pk, String entity, String props) {
        return loadSingle(entity, props, new QFilter("id", "=", pk).toArray());
    }

    public static DynamicObject[] load(String entity, String props, QFilter[] filters) {
        return load(entity, props, filters, null, -1);
    }

    public static DynamicObject[] load(String entity, String props, QFilter[] filters, String orderBy, int top) {
        boolean hasId = Arrays.stream(props.split(",")).anyMatch(prop -> "id".equals(prop.trim()));
        return ORM.query(entity, hasId ? props : "id," + props, filters, orderBy, top).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] ids, DynamicObjectType type) {
        return ORM.load(type.getName(), Arrays.asList(ids));
    }
}
