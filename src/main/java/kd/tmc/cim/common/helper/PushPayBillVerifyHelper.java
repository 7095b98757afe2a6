/*
 * Checks whether a bill may push a payment bill; an empty message means it may.
 */
package kd.tmc.cim.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.enums.BillStatusEnum;

public class PushPayBillVerifyHelper {

    private PushPayBillVerifyHelper() {
    }

    /**
     * 理财申购单须已审核且不是初始化单据
     */
    public static String verifyFinsubBill(DynamicObject bill) {
        return verifyBill(bill, ResManager.loadKDString("理财申购单", "PushPayBillVerifyHelper_0", "tmc-cim-common"),
                ResManager.loadKDString("付款处理单", "PushPayBillVerifyHelper_1", "tmc-cim-common"));
    }

    /**
     * Also used by PushRecBillVerifyHelper. The audit check runs first, so an unaudited
     * initialization bill is reported as unaudited. Both messages fill %1$s with billName, %2$s
     * with the bill's billno and %3$s with targetName.
     */
    static String verifyBill(DynamicObject bill, String billName, String targetName) {
        if (!BillStatusEnum.AUDIT.getValue().equals(bill.getString("billstatus"))) {
            return String.format(ResManager.loadKDString("%1$s“%2$s”未审核，不能生成%3$s。", "PushPayBillVerifyHelper_2", "tmc-cim-common"),
                    billName, bill.getString("billno"), targetName);
        }
        if (bill.getBoolean("isinit")) {
            return String.format(ResManager.loadKDString("%1$s“%2$s”为初始化单据，不能生成%3$s。", "PushPayBillVerifyHelper_3", "tmc-cim-common"),
                    billName, bill.getString("billno"), targetName);
        }
        // Callers treat the empty string as a pass; verifyDptRevenueBill, for one, runs its extra
        // check only when this comes back empty.
        return "";
    }
}
