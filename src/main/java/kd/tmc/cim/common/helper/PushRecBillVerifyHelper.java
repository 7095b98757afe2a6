/*
 * Checks whether a bill may push a receipt bill; an empty message means it may.
 */
package kd.tmc.cim.common.helper;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

public class PushRecBillVerifyHelper {

    private static final String PROJECT = "tmc-cim-common";

    private PushRecBillVerifyHelper() {
    }

    /**
     * Both short verifiers reuse verifyBill with the receipt bill as the target and differ only in
     * the source bill's name.
     */
    public static String verifyRedeemBill(DynamicObject bill) {
        return PushPayBillVerifyHelper.verifyBill(bill, ResManager.loadKDString("理财赎回单", "PushRecBillVerifyHelper_0", PROJECT), recBillName());
    }

    public static String verifyRevenueBill(DynamicObject bill) {
        return PushPayBillVerifyHelper.verifyBill(bill, ResManager.loadKDString("理财收益单", "PushRecBillVerifyHelper_1", PROJECT), recBillName());
    }

    /**
     * 收益已随赎回单转账的，除内部自动下推外不能生成收款处理单
     */
    public static String verifyDptRevenueBill(DynamicObject bill, String innerAutoPushFlag, Set<Long> releaseSet) {
        String msg = PushPayBillVerifyHelper.verifyBill(bill, ResManager.loadKDString("存款收益单", "PushRecBillVerifyHelper_2", PROJECT), recBillName());
        // The extra check runs only after the base checks pass. It refuses when releaseSet is
        // non-empty and the flag is anything but exactly "true", null included. Example: an
        // audited, non-initialization bill with releaseSet {5} and flag null gets the message; the
        // same bill with flag "true" gets ""; an empty releaseSet gives "" whatever the flag.
        if (msg.isEmpty() && !releaseSet.isEmpty() && !"true".equals(innerAutoPushFlag)) {
            msg = String.format(ResManager.loadKDString("存款收益单“%1$s”的收益已随赎回转账，不能生成收款处理单。", "PushRecBillVerifyHelper_3", PROJECT),
                    bill.getString("billno"));
        }
        return msg;
    }

    private static String recBillName() {
        return ResManager.loadKDString("收款处理单", "PushRecBillVerifyHelper_4", PROJECT);
    }
}
