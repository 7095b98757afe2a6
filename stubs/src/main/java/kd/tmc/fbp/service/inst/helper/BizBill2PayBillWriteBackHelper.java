/*
 * Stand-in for the treasury base library: pay-type checks of payment write-backs. A bill whose
 * tradechannel is "online" must be paid by an online payment.
 */
package kd.tmc.fbp.service.inst.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.service.paywriteback.PayBillWriteBackParam;

public class BizBill2PayBillWriteBackHelper {

    private BizBill2PayBillWriteBackHelper() {
    }

    public static void checkPayTypeWhenOnline(PayBillWriteBackParam param, DynamicObject bill) {
        if ("online".equals(bill.getString("tradechannel")) && !param.getPayBill().isOnlinePay()) {
            throw new KDBizException(String.format("Bill %s is traded online, so its payment bill must be an online payment.",
                    bill.getString("billno")));
        }
    }
}
