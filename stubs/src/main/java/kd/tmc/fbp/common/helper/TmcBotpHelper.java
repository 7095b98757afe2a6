/*
 * Stand-in for the treasury base library's bill conversion. A pushed bill is unsaved: a new id,
 * status A, sourcebilltype and sourcebillid from the source, each field both entities store under
 * the same name copied, and one row holding e_sourcebillid in each target entry with that column.
 */
package kd.tmc.fbp.common.helper;

import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.orm.ORM;

public class TmcBotpHelper {

    private TmcBotpHelper() {
    }

    public static DynamicObject[] push(DynamicObject bill, String targetEntity) {
        DynamicObject target = new DynamicObject(new DynamicObjectType(targetEntity));
        target.set("id", ORM.newId());
        for (Map.Entry<String, Object> value : bill.getValues().entrySet()) {
            String key = value.getKey();
            boolean own = "id".equals(key) || "billno".equals(key) || "billstatus".equals(key);
            if (!own && !(value.getValue() instanceof DynamicObjectCollection) && ORM.hasColumn(targetEntity, "f" + key)) {
                target.set(key, value.getValue());
            }
        }
        target.set("billstatus", "A");
        target.set("sourcebilltype", bill.getDynamicObjectType().getName());
        target.set("sourcebillid", bill.getLong("id"));
        for (String entry : ORM.entries(targetEntity)) {
            if (ORM.hasEntryColumn(targetEntity, entry, "fe_sourcebillid")) {
                DynamicObject row = new DynamicObject(new DynamicObjectType(entry));
                row.set("e_sourcebillid", bill.getLong("id"));
                target.getDynamicObjectCollection(entry).add(row);
            }
        }
        return new DynamicObject[]{target};
    }

    public static DynamicObject[] batchPush(Object[] ids, String sourceEntity, String targetEntity) {
        return Arrays.stream(ORM.load(sourceEntity, Arrays.asList(ids)))
                .map(bill -> push(bill, targetEntity)[0]).toArray(DynamicObject[]::new);
    }

    /**
     * Writes a row of the host's bill-link table.
     */
    public static void saveRelation(String sourceEntity, long sourceBillId, String targetEntity, long targetBillId) {
        DB.update(null, "INSERT INTO t_botp_billlink (fsourceentity, fsourcebillid, ftargetentity, ftargetbillid) VALUES (?, ?, ?, ?)",
                new Object[]{sourceEntity, sourceBillId, targetEntity, targetBillId});
    }
}
