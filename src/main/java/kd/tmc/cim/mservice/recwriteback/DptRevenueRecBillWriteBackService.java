/*
 * Writes receipt-bill results back onto a cim_dptrevenue source bill by overriding the hooks of
 * AbstractRecBillWriteBackService, each of which runs the base step first. Save and submit stamp
 * the receipt bill number onto the source bill and persist it with DBTxBizUpdate, and delete
 * clears it again. Both validate hooks run validateBizCore, which looks up a qualifying release
 * bill and lets PushRecBillVerifyHelper decide whether the bill may go ahead.
 */
package kd.tmc.cim.mservice.recwriteback;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.cim.common.enums.RevenueSortEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.cim.common.helper.PushRecBillVerifyHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.recwriteback.AbstractRecBillWriteBackService;
import kd.tmc.fbp.service.recwriteback.RecBillWriteBackParam;

/**
 * @Description 存放收益领取写回
 */
public class DptRevenueRecBillWriteBackService extends AbstractRecBillWriteBackService {

    /**
     * Properties loaded for the source bill; every field read in this class (currency.id,
     * actpreinstamt, revenuesort, srcreleaseid, recbillno) must stay listed here, since
     * getSourceBill loads only these.
     */
    private static final String SELECT_PROP = "id,billno,billstatus,currency.id,actpreinstamt,recbillno,recaccount,isinit," +
            "ishistorybuild,combineinst,revenuesort,srcreleaseid,finorginfo";

    @Override
    protected void doSaveExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
        super.doSaveExecute(param, sourceBill);
        // The receipt bill number from the write-back parameter links the source bill to the
        // receipt bill that produced this call.
        sourceBill.set("recbillno", param.getRecBill().getRecBillNo());
        // 事务方式回写
        DBTxBizUpdate(sourceBill);
    }

    @Override
    protected void doSubmitExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
        super.doSubmitExecute(param, sourceBill);
        // Submit reuses the save path, so after the base submit step the bill number is stamped
        // and written exactly as on save.
        doSaveExecute(param, sourceBill);
    }

    @Override
    protected void doDeleteExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
        super.doDeleteExecute(param, sourceBill);
        // Clearing recbillno undoes the link set by save and submit.
        sourceBill.set("recbillno", null);
        // 事务方式回写
        DBTxBizUpdate(sourceBill);
    }

    @Override
    protected void doSaveValidateExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
        super.doSaveValidateExecute(param, sourceBill);
        // 业务校验
        this.validateBizCore(sourceBill);
    }

    @Override
    protected void doSubmitValidateExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
        super.doSubmitValidateExecute(param, sourceBill);
        // 业务校验
        this.validateBizCore(sourceBill);
    }

    @Override
    protected DynamicObject getSourceBill(RecBillWriteBackParam param) {
        // Loads only SELECT_PROP from cim_dptrevenue, keyed by the source bill id carried in the
        // receipt bill info.
        return TmcDataServiceHelper.loadSingle(param.getRecBill().getSourceBillId(), "cim_dptrevenue", SELECT_PROP);
    }

    @Override
    protected Long getSourceBillCurrencyId(RecBillWriteBackParam param, DynamicObject sourceBill) {
        return sourceBill.getLong("currency.id");
    }

    @Override
    protected BigDecimal getSourceBillRecAmount(RecBillWriteBackParam param, DynamicObject sourceBill) {
        // The expected receipt amount is actpreinstamt as stored, with no adjustment.
        return sourceBill.getBigDecimal("actpreinstamt");
    }

    /**
     * Builds the set of qualifying release ids, then passes it to PushRecBillVerifyHelper; a
     * non-empty message is thrown as KDBizException, so only an empty message lets the operation
     * continue.
     */
    private void validateBizCore(DynamicObject sourceBill) {
        //校验不过收益领取子流程不能提交
        Set<Long> releaseSet = new HashSet<Long>(8);
        // Only redeem-revenue bills with a non-empty srcreleaseid look up their release; every
        // other bill is verified with an empty set.
        if (RevenueSortEnum.redeem_revenue.getValue().equals(sourceBill.getString("revenuesort"))
                && EmptyUtil.isNoEmpty(sourceBill.getLong("srcreleaseid"))) {
            long srcReleaseId = sourceBill.getLong("srcreleaseid");
            QFilter qFilter = new QFilter("id", "=", srcReleaseId);
            qFilter.and(new QFilter("accepttransfer", "=", Boolean.TRUE));
            // The filter matches by primary key, so the set holds at most one cim_release id, and
            // only when that release has accepttransfer set to true.
            DynamicObject[] releaseBills = TmcDataServiceHelper.load("cim_release", "id", new QFilter[]{qFilter}, "", -1);
            if (EmptyUtil.isNoEmpty(releaseBills)) {
                releaseSet = Arrays.stream(releaseBills).map(r -> r.getLong("id")).collect(Collectors.toSet());
            }
        }
        boolean settleCenterBill = DepositHelper.isSettleCenterBill(sourceBill);
        // Settle-center bills pass the string "true" as the inner auto-push flag; all others pass
        // an empty string.
        String innerAutoPushFlag = settleCenterBill ? "true" : "";
        String msg = PushRecBillVerifyHelper.verifyDptRevenueBill(sourceBill, innerAutoPushFlag, releaseSet);
        if (EmptyUtil.isNoEmpty(msg)) {
            throw new KDBizException(msg);
        }
    }
}
