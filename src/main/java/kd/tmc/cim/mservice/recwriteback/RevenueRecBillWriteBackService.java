/*
 * Writes receipt-bill results back onto a cim_revenue source bill and, when the bank write-off
 * conditions hold, registers an asynchronous link between the bank transaction detail and the new
 * receipt bill. Save and submit set recbillno and ispushrec, then update the bill and register the
 * write-off in one new transaction, so a failure in either rolls both back. Delete clears those
 * fields through DBTxBizUpdate. Validation runs the base check, the revenue business check and the
 * write-off status check, in that order.
 */
package kd.tmc.cim.mservice.recwriteback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.helper.PushRecBillVerifyHelper;
import kd.tmc.cim.common.helper.WriteOffHelper;
import kd.tmc.fbp.common.enums.BankWriteOffStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.recwriteback.AbstractRecBillWriteBackService;
import kd.tmc.fbp.service.recwriteback.RecBillWriteBackOperateEnum;
import kd.tmc.fbp.service.recwriteback.RecBillWriteBackParam;
import kd.tmc.fbp.service.writeoff.bean.WriteOffParam;

/**
 * @Description 理财收益写回
 */
public class RevenueRecBillWriteBackService extends AbstractRecBillWriteBackService {

    /**
     * bankwriteoffstatus and batchid are loaded because the write-off check and the registration
     * read them; amount feeds the expected receipt amount.
     */
    private static final String SELECT_PROP = "id,billno,billstatus,currency.id,amount,recbillno,ispushrec,revenuesort,combineinst,isinit," +
                                              "redeemid, bankwriteoffstatus, batchid";

    @Override
    protected void doSaveExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
        super.doSaveExecute(param, sourceBill);
        sourceBill.set("recbillno", param.getRecBill().getRecBillNo());
        // ispushrec records that this revenue bill has pushed a receipt bill; delete sets it back
        // to false.
        sourceBill.set("ispushrec", true);
        // 事务方式回写
        try (TXHandle tx = TX.requiresNew()) {
            // Any exception from the update or the registration marks the new transaction for
            // rollback and is rethrown, so the revenue bill never keeps recbillno and ispushrec
            // without the registration.
            try {
                SaveServiceHelper.update(sourceBill);
                writeOffWriteBack(param, sourceBill);
            } catch (Exception e) {
                logger.error("RevenueRecBillWriteBackService doSaveExecute error", e);
                tx.markRollback();
                throw e;
            }
        }
    }

    @Override
    protected void doSubmitExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
        super.doSubmitExecute(param, sourceBill);
        // Submit reuses the save path, so the transactional update and registration follow the
        // base submit step.
        doSaveExecute(param, sourceBill);
    }

    @Override
    protected void doDeleteExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
        super.doDeleteExecute(param, sourceBill);
        // Clearing recbillno and ispushrec undoes what save and submit wrote.
        sourceBill.set("recbillno", null);
        sourceBill.set("ispushrec", false);
        // 事务方式回写
        DBTxBizUpdate(sourceBill);
    }

    @Override
    protected void doSaveValidateExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
        // 接口校验
        super.doSaveValidateExecute(param, sourceBill);
        // 业务校验
        this.validateBizCore(sourceBill);
        // 核销状态校验
        writeOffValid(param, sourceBill);
    }

    @Override
    protected void doSubmitValidateExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
        // 接口校验
        super.doSubmitValidateExecute(param, sourceBill);
        // 业务校验
        this.validateBizCore(sourceBill);
        // 核销状态校验
        writeOffValid(param, sourceBill);
    }

    @Override
    protected DynamicObject getSourceBill(RecBillWriteBackParam param) {
        // Loads only SELECT_PROP from cim_revenue, keyed by the source bill id in the receipt bill
        // info.
        return TmcDataServiceHelper.loadSingle(param.getRecBill().getSourceBillId(), "cim_revenue", SELECT_PROP);
    }

    @Override
    protected Long getSourceBillCurrencyId(RecBillWriteBackParam param, DynamicObject sourceBill) {
        return sourceBill.getLong("currency.id");
    }

    @Override
    protected BigDecimal getSourceBillRecAmount(RecBillWriteBackParam param, DynamicObject sourceBill) {
        // Unlike the redeem service, the expected amount is always the stored amount, with no
        // interest added.
        return sourceBill.getBigDecimal("amount");
    }

    private void validateBizCore(DynamicObject sourceBill) {
        // A non-empty message from PushRecBillVerifyHelper means the revenue bill failed
        // verification and is thrown as KDBizException.
        String msg = PushRecBillVerifyHelper.verifyRevenueBill(sourceBill);
        if (EmptyUtil.isNoEmpty(msg)) {
            throw new KDBizException(msg);
        }
    }

    /*
     * 满足核销条件时，异步注册银行交易明细关联业务服务
     */
    private void writeOffWriteBack(RecBillWriteBackParam param, DynamicObject sourceBill) {
        // The receipt bill id is the only generated id passed to the write-off service.
        Long recBillId = param.getRecBill().getRecBillId();
        RecBillWriteBackParam.RecBillInfo recBillInfo = param.getRecBill();
        // Registration needs matchFlag equal to "0", bankwriteoffstatus equal to
        // BankWriteOffStatusEnum C, and WriteOffHelper.isWriteOff confirming for this cim_revenue
        // id and batchid; if any fails, nothing is registered.
        logger.info("matchFlag:{}, bankwriteoffstatus:{}",recBillInfo.getMatchFlag(),sourceBill.getString("bankwriteoffstatus"));
        // 匹配标识为"0"且银行核销状态为C时继续执行
        if("0".equals(recBillInfo.getMatchFlag())
                && BankWriteOffStatusEnum.C.getValue().equals(sourceBill.getString("bankwriteoffstatus"))
                && WriteOffHelper.isWriteOff("cim_revenue", sourceBill.getLong("id"), sourceBill.getString("batchid"))){
            // Capacity 1 because a single receipt bill id is added.
            List<Long> recIdList = new ArrayList<>(1);
            recIdList.add(recBillId);
            // 构造参数
            WriteOffParam writeOffParam = new WriteOffParam();
            // Bill type is the source entity cim_revenue and gen type the receipt bill entity
            // cas_recbill; batchid is taken from the revenue bill.
            writeOffParam.setBillType("cim_revenue");
            writeOffParam.setGenType("cas_recbill");
            writeOffParam.setBatchId(sourceBill.getString("batchid"));
            writeOffParam.setGenIds(recIdList);
            logger.info("WriteOffParam：{}", writeOffParam.toString());
            // Opens an asynchronous global session on the tmc route and registers
            // TransDetailBillLinkService of the bei app with the parameter, inside the transaction
            // from doSaveExecute.
            ECGlobalSession.begin("bei_writeoff", DBRoute.of("tmc"), true);
            ECGlobalSession.setAsync(true);
            ECGlobalSession.register("tmc", "bei", "TransDetailBillLinkService", writeOffParam);
        }
    }

    /*
     * 校验是否填写了“核销生成标识”参数
     */
    private void writeOffValid(RecBillWriteBackParam param, DynamicObject sourceBill) {
        // Status A passes; any other status, null included, requires isFromWriteOff on the receipt
        // bill, else KDBizException is thrown.
        if(!BankWriteOffStatusEnum.A.getValue().equals(sourceBill.getString("bankwriteoffstatus"))){
            RecBillWriteBackParam.RecBillInfo recBillInfo = param.getRecBill();
            // The resolved operation name fills %1$s of the localized message and the bill number
            // fills %2$s.
            String operate = RecBillWriteBackOperateEnum.getName(param.getOperate());
            if(!recBillInfo.isFromWriteOff()){
                throw new KDBizException(String.format(ResManager.loadKDString("“%1$s”失败，理财收益单“%2$s”为“已核销”状态，下推生成的收款处理单的应开启“核销生成标识”参数。",
                                        "RevenueRecBillWriteBackService_0", "tmc-cim-mservice"), operate, sourceBill.getString("billno")));
            }
        }
    }
}
