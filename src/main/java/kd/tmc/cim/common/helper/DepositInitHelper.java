/*
 * Builds the initialization bills of an initialization deposit: its release and its revenue.
 */
package kd.tmc.cim.common.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * Static helpers that fill a deposit's initialization bills from the deposit's hand-entered
 * fields; the private constructor keeps it from being instantiated.
 */
public class DepositInitHelper {

    private DepositInitHelper() {
    }

    /**
     * 初始化赎回单：初始化标识、赎回日期、手工赎回金额
     */
    public static void setReleaseInitBill(DynamicObject release, DynamicObject deposit, Date redeemDate, String depositEntity) {
        // Only these three fields are set: the redeem amount is copied from the deposit's
        // handredeemamt, not computed, and the redeem date comes from the caller.
        release.set("isinit", Boolean.TRUE);
        release.set("redeemdate", redeemDate);
        release.set("redeemamount", deposit.getBigDecimal("handredeemamt"));
    }

    /**
     * 下推并保存初始化收息单，收息金额为手工收息金额，收息日期为手工最后收息日期，返回新单据id
     */
    public static List<Object> setRevenueInitBill(DynamicObject deposit, BigDecimal amount, String revenueEntity, OperateOption option) {
        // Each bill pushed from the deposit gets the same flag, the caller's amount and the
        // deposit's handlastrevenuedate, and then all of them are saved in a single save call.
        DynamicObject[] revenueBills = TmcBotpHelper.push(deposit, revenueEntity);
        for (DynamicObject revenueBill : revenueBills) {
            revenueBill.set("isinit", Boolean.TRUE);
            revenueBill.set("actpreinstamt", amount);
            revenueBill.set("revenuedate", deposit.getDate("handlastrevenuedate"));
        }
        OperationResult result = OperationServiceHelper.executeOperate("save", revenueEntity, revenueBills, option);
        // A failed save throws with the decoded messages, so the caller gets ids only when the
        // save succeeds.
        if (!result.isSuccess()) {
            throw new KDBizException(TmcOperateServiceHelper.decodeErrorMsg(result));
        }
        return result.getSuccessPkIds();
    }
}
