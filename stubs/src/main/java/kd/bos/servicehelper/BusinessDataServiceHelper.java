/*
 * Stand-in for the host platform's bill loading: whole bills with their entries.
 */
package kd.bos.servicehelper;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;

public class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    /**
     * The whole bill, or null when there is none.
     */
    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        DynamicObject[] bills = ORM.load(type.getName(), Collections.singletonList(pk));
        return bills.length == 0 ? null : bills[0];
    }
}
