/*
 * Writes receipt-bill results back onto a cim_redeem source bill and, when the bank write-off
 * conditions hold, registers an asynchronous link between the bank transaction detail and the new
 * receipt bill. Save and submit set recbillno and ispushrec, then update the bill and register the
 * write-off inside one new transaction, so both succeed or both roll back. Delete clears those two
 * fields. Validation runs the base check, the redeem business check and a write-off status check,
 * in that order, before any write-back happens.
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
import kd.tmc.cim.common.enums.RedeemWayEnum;
import kd.tmc.cim.common.helper.PushRecBillVerifyHelper;
import kd.tmc.cim.common.helper.WriteOffHelper;
import kd.tmc.fbp.common.enums.BankWriteOffStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.recwriteback.AbstractRecBillWriteBackService;
import kd.tmc.fbp.service.recwriteback.RecBillWriteBackOperateEnum;
import kd.tmc.fbp.service.recwriteback.RecBillWriteBackParam;
import kd.tmc.fbp.service.writeoff.bean.WriteOffParam;

public class RedeemRecBillWriteBackService extends AbstractRecBillWriteBackService {

    /**
     * Besides the amount fields, bankwriteoffstatus and batchid are loaded because both the
     * write-off check and the registration read them.
     */
    private static final String SELECT_PROP = "id,billno,billstatus,currency.id,redeemway,amount,realrevenue,combineinst,recbillno,ispushrec,isrenewal," +
            "isinit,tradechannel,bebankstatus, bankwriteoffstatus, batchid";

    @Override
    protected void doSaveExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
        super.doSaveExecute(param, sourceBill);
        sourceBill.set("recbillno", param.getRecBill().getRecBillNo());
        // ispushrec marks the redeem bill as having pushed a receipt bill; delete resets it to
        // false.
        sourceBill.set("ispushrec", true);
        // A new, independent transaction wraps the update and the registration: if either throws,
        // the transaction is marked for rollback and the exception rethrown, so the bill is not
        // left updated without its write-off registration.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                SaveServiceHelper.update(sourceBill);
                writeOffWriteBack(param, sourceBill);
            } catch (Exception e) {
                logger.error("RedeemRecBillWriteBackService doSaveExecute error", e);
                tx.markRollback();
                throw e;
            }
        }
    }

    @Override
    protected void doSubmitExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
        super.doSubmitExecute(param, sourceBill);
        // Submit reuses the save path, so the same transactional update and registration run after
        // the base submit step.
        doSaveExecute(param, sourceBill);
    }

    @Override
    protected void doDeleteExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
        super.doDeleteExecute(param, sourceBill);
        sourceBill.set("recbillno", null);
        sourceBill.set("ispushrec", false);
        // 事务方式回写
        DBTxBizUpdate(sourceBill);
    }

    /**
     * Both validate hooks run the base check, then validateBizCore, then writeOffValid; the first
     * to throw KDBizException stops the operation.
     */
    @Override
    protected void doSaveValidateExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
        // 接口校验
        super.doSaveValidateExecute(param, sourceBill);
        // 业务校验
        validateBizCore(sourceBill);
        // 核销状态校验
        writeOffValid(param, sourceBill);
    }

    @Override
    protected void doSubmitValidateExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
        // 接口校验
        super.doSubmitValidateExecute(param, sourceBill);
        // 业务校验
        validateBizCore(sourceBill);
        // 核销状态校验
        writeOffValid(param, sourceBill);
    }

    @Override
    protected DynamicObject getSourceBill(RecBillWriteBackParam param) {
        return TmcDataServiceHelper.loadSingle(param.getRecBill().getSourceBillId(), "cim_redeem", SELECT_PROP);
    }

    @Override
    protected Long getSourceBillCurrencyId(RecBillWriteBackParam param, DynamicObject sourceBill) {
        return sourceBill.getLong("currency.id");
    }

    @Override
    protected BigDecimal getSourceBillRecAmount(RecBillWriteBackParam param, DynamicObject sourceBill) {
        // How the expected receipt amount is built depends on the redeem way and whether interest
        // is combined.
        String redeemWay = sourceBill.getString("redeemway");
        // Example: an amount redeem with combineinst true, amount 1000 and realrevenue 50 expects
        // 1050; any other redeem way, or combineinst false, expects 1000.
        if (RedeemWayEnum.isAmountRedeem(redeemWay) && sourceBill.getBoolean("combineinst")) {
            return sourceBill.getBigDecimal("amount").add(sourceBill.getBigDecimal("realrevenue"));
        } else {
            return sourceBill.getBigDecimal("amount");
        }
    }

    private void validateBizCore(DynamicObject sourceBill) {
        // A non-empty message from PushRecBillVerifyHelper means the redeem bill failed
        // verification and is thrown as KDBizException.
        String msg = PushRecBillVerifyHelper.verifyRedeemBill(sourceBill);
        if (EmptyUtil.isNoEmpty(msg)) {
            throw new KDBizException(msg);
        }
    }

    /**
     *  满足核销条件时，异步注册银行交易明细关联业务服务
     */
    private void writeOffWriteBack(RecBillWriteBackParam param, DynamicObject sourceBill) {
        // The receipt bill id becomes the single generated id handed to the write-off service.
        Long recBillId = param.getRecBill().getRecBillId();
        RecBillWriteBackParam.RecBillInfo recBillInfo = param.getRecBill();
        // Registration needs all three conditions: matchFlag equal to "0", bankwriteoffstatus
        // equal to BankWriteOffStatusEnum C, and WriteOffHelper.isWriteOff confirming for this
        // cim_redeem id and batchid; otherwise save finishes with only the update.
        logger.info("matchFlag:{}, bankwriteoffstatus:{}",recBillInfo.getMatchFlag(),sourceBill.getString("bankwriteoffstatus"));
        // 匹配标识为"0"且银行核销状态为C时继续执行
        if("0".equals(recBillInfo.getMatchFlag())
                && BankWriteOffStatusEnum.C.getValue().equals(sourceBill.getString("bankwriteoffstatus"))
                && WriteOffHelper.isWriteOff("cim_redeem", sourceBill.getLong("id"), sourceBill.getString("batchid"))){
            // Capacity 1 because exactly one receipt bill id is added.
            List<Long> recIdList = new ArrayList<>(1);
            recIdList.add(recBillId);
            // 构造参数
            WriteOffParam writeOffParam = new WriteOffParam();
            // Bill type names the source entity and gen type the receipt bill entity cas_recbill;
            // batchid is copied from the redeem bill.
            writeOffParam.setBillType("cim_redeem");
            writeOffParam.setGenType("cas_recbill");
            writeOffParam.setBatchId(sourceBill.getString("batchid"));
            writeOffParam.setGenIds(recIdList);
            logger.info("WriteOffParam：{}", writeOffParam.toString());
            // Starts a global session on the tmc route, sets it asynchronous, then registers
            // TransDetailBillLinkService of the bei app with the parameter; this runs inside the
            // transaction opened in doSaveExecute.
            ECGlobalSession.begin("bei_writeoff", DBRoute.of("tmc"), true);
            ECGlobalSession.setAsync(true);
            ECGlobalSession.register("tmc", "bei", "TransDetailBillLinkService", writeOffParam);
        }
    }

    /**
     *  银行核销状态不为A时，收款处理单须由核销生成
     */
    private void writeOffValid(RecBillWriteBackParam param, DynamicObject sourceBill) {
        // Status A passes straight through; any other status, including null, requires the receipt
        // bill to report isFromWriteOff, else the operation fails.
        if(!BankWriteOffStatusEnum.A.getValue().equals(sourceBill.getString("bankwriteoffstatus"))){
            RecBillWriteBackParam.RecBillInfo recBillInfo = param.getRecBill();
            // The operation name is resolved from the param's operate code and fills %1$s of the
            // message, with the bill number in %2$s.
            String operate = RecBillWriteBackOperateEnum.getName(param.getOperate());
            if(!recBillInfo.isFromWriteOff()){
                 throw new KDBizException(String.format(ResManager.loadKDString("“%1$s”失败，理财赎回单“%2$s”为“已核销”状态，下推生成的收款处理单的应开启“核销生成标识”参数。",
                                                        "RedeemRecBillWriteBackService_0", "tmc-cim-mservice"), operate, sourceBill.getString("billno")));
            }
        }
    }
}
