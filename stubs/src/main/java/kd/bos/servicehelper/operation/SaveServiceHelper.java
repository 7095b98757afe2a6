/*
 * Stand-in for the host platform's save service: inserts or updates by id the fields a bill holds.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            ORM.save(bill);
        }
        return bills;
    }

    public static void update(DynamicObject bill) {
        ORM.save(bill);
    }
}
