/*
 * Stand-in for the host platform's operations. save gives new bills an id and a bill number and
 * saves them; delete deletes bills in status A; submit, audit, pay and receivingrec move the bill
 * status A to B, B to C, C to D and C to D; pushrecbill and pushpaybill push the bills to
 * cas_recbill or cas_paybill and save them. Any other operation has no rule here and fails only
 * for bills that don't exist.
 */
package kd.bos.servicehelper.operation;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;

public class OperationServiceHelper {

    private static final Map<String, String[]> STATUS_MOVES = new HashMap<>();

    static {
        STATUS_MOVES.put("submit", new String[]{"A", "B"});
        STATUS_MOVES.put("audit", new String[]{"B", "C"});
        STATUS_MOVES.put("pay", new String[]{"C", "D"});
        STATUS_MOVES.put("receivingrec", new String[]{"C", "D"});
    }

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operateKey, String entity, DynamicObject[] bills, OperateOption option) {
        if (!"save".equals(operateKey)) {
            return executeOperate(operateKey, entity, Arrays.stream(bills).map(DynamicObject::getPkValue).toArray(), option);
        }
        OperationResult result = new OperationResult();
        for (DynamicObject bill : bills) {
            if (bill.getString("billno") == null || bill.getString("billno").trim().isEmpty()) {
                bill.set("billno", CodeRuleServiceHelper.getNumber(entity, bill, String.valueOf(bill.getLong("org_id"))));
            }
            ORM.save(bill);
            result.getSuccessPkIds().add(bill.getLong("id"));
        }
        return result;
    }

    public static OperationResult executeOperate(String operateKey, String entity, Object[] ids, OperateOption option) {
        if ("pushrecbill".equals(operateKey) || "pushpaybill".equals(operateKey)) {
            String target = "pushrecbill".equals(operateKey) ? "cas_recbill" : "cas_paybill";
            return executeOperate("save", target, TmcBotpHelper.batchPush(ids, entity, target), option);
        }
        OperationResult result = new OperationResult();
        for (Object id : ids) {
            DynamicObjectCollection rows = ORM.query(entity, ORM.hasColumn(entity, "fbillstatus") ? "id, billno, billstatus" : "id",
                    new QFilter("id", "=", id).toArray(), null, 1);
            String status = rows.isEmpty() ? null : rows.get(0).getString("billstatus");
            String[] move = STATUS_MOVES.get(operateKey);
            if (rows.isEmpty()) {
                result.getErrors().add(String.format("%s: bill %s does not exist.", operateKey, id));
            } else if ("delete".equals(operateKey) && !"A".equals(status) || move != null && !move[0].equals(status)) {
                result.getErrors().add(String.format("%s: bill %s is in status %s.", operateKey, rows.get(0).getString("billno"), status));
            } else {
                if ("delete".equals(operateKey)) {
                    ORM.delete(entity, id);
                } else if (move != null) {
                    DynamicObject bill = rows.get(0);
                    bill.set("billstatus", move[1]);
                    ORM.save(bill);
                }
                result.getSuccessPkIds().add(id);
            }
        }
        return result;
    }
}
