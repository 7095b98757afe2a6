/*
 * Keeps a financial subscription bill (cim_finsubscribe) in step with the payment bill pushed from
 * it. Validation hooks check the subscription through PushPayBillVerifyHelper, the pay type for
 * online trades and the bank write-off rules. Execute hooks either store the payment bill id, the
 * locked amount and the pushed flag, or clear them on delete, chargeback and renote. When the
 * subscription is already written off, saving also registers an asynchronous write-off link for
 * the new payment bill.
 */
package kd.tmc.cim.mservice.paybill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.helper.PushPayBillVerifyHelper;
import kd.tmc.cim.common.helper.WriteOffHelper;
import kd.tmc.fbp.common.enums.BankWriteOffStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.inst.helper.BizBill2PayBillWriteBackHelper;
import kd.tmc.fbp.service.paywriteback.AbstractPayBillWriteBackService;
import kd.tmc.fbp.service.paywriteback.PayBillWriteBackOperateEnum;
import kd.tmc.fbp.service.paywriteback.PayBillWriteBackParam;
import kd.tmc.fbp.service.writeoff.bean.WriteOffParam;

/**
 * 理财申购单<cim_finsubscribe>下推付款单<cas_paybill>的回写服务
 */
public class Finsub2PayBillWriteBackService extends AbstractPayBillWriteBackService {

    private static final Log logger = LogFactory.getLog(Finsub2PayBillWriteBackService.class);

    /**
     * bankwriteoffstatus and batchid feed the write-off checks and registration; paybill,
     * lockpayamt and ispushpay are the fields written back.
     */
    private static final String selectProps = "id,billno,currency,paybill,lockpayamt,amount,tradechannel,isinit,isrenewal,eassrcid,bebankstatus,ispushpay,billstatus,finservicestatus, bankwriteoffstatus, batchid";


    @Override
    protected void doSaveExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        super.doSaveExecute(param, sourceBill);

        // Links the subscription to the payment bill and locks its amount; the update below
        // persists these values.
        sourceBill.set("paybill", param.getPayBill().getPayBillId());
        sourceBill.set("lockpayamt", param.getPayBill().getAmount());
        sourceBill.set("ispushpay", Boolean.TRUE);

        //短交易事务隔离
        try (TXHandle tx = TX.requiresNew()){
            try {
                // 保存更新
                SaveServiceHelper.update(sourceBill);
                writeOffWriteBack(param, sourceBill);
            } catch (Exception e) {
                logger.error("Finsub2PayBillWriteBackService doSaveExecute error", e);
                tx.markRollback();
                throw e;
            }
        }


    }

    @Override
    protected void doSubmitExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        super.doSubmitExecute(param, sourceBill);

        // Submitting writes back exactly as saving does, including the write-off registration.
        doSaveExecute(param, sourceBill);
    }

    /**
     * Deleting, charging back or renoting the payment bill unlinks the subscription: no payment
     * bill, zero locked amount, not pushed.
     */
    protected void doDeleteExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        updateBizBill(sourceBill, null, BigDecimal.ZERO, Boolean.FALSE);
    }

    protected void doChargebackExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        updateBizBill(sourceBill, null, BigDecimal.ZERO, Boolean.FALSE);
    }

    protected void doRenoteExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        updateBizBill(sourceBill, null, BigDecimal.ZERO, Boolean.FALSE);
    }

    @Override
    protected void doSaveValidateExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        super.doSaveValidateExecute(param, sourceBill);

        // Save, submit and pay all run the same three checks: the subscription's own state, the
        // pay type for online trades and the write-off rules. The first check that fails throws.
        validateBizCore(sourceBill);
        BizBill2PayBillWriteBackHelper.checkPayTypeWhenOnline(param, sourceBill);
        writeOffValid(param, sourceBill);
    }

    @Override
    protected void doSubmitValidateExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        super.doSubmitValidateExecute(param, sourceBill);

        validateBizCore(sourceBill);
        BizBill2PayBillWriteBackHelper.checkPayTypeWhenOnline(param, sourceBill);
        writeOffValid(param, sourceBill);
    }

    @Override
    protected void doPayValidateExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        super.doPayValidateExecute(param, sourceBill);

        validateBizCore(sourceBill);
        BizBill2PayBillWriteBackHelper.checkPayTypeWhenOnline(param, sourceBill);
        writeOffValid(param, sourceBill);
    }

    protected void doCommitToBeValidateExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        super.doPayValidateExecute(param, sourceBill);

        // 已核销的申购单不允许提交银企
        if (BankWriteOffStatusEnum.C.getValue().equals(sourceBill.getString("bankwriteoffstatus"))) {
            // A subscription in write-off status C cannot be sent to the bank-enterprise channel;
            // the message names the bill number.
            throw new KDBizException(String.format(ResManager.loadKDString("提交银企失败，理财申购单“%1$s”已核销，"
                            + "不支持提交银企。", "Finsub2PayBillWriteBackService_0", "tmc-cim-mservice"),
                    sourceBill.getString("billno")));
        }
    }

    protected DynamicObject getSourceBill(PayBillWriteBackParam.PayBillInfo billInfo) {
        Long sourceBillId = billInfo.getSourceBillId();
        // Loads one subscription by the source bill id, with only the fields in selectProps.
        return TmcDataServiceHelper.loadSingle("cim_finsubscribe",
                selectProps,
                new QFilter[]{new QFilter("id", "=", sourceBillId)});
    }

    protected Long getSourceBillCurrencyId(DynamicObject sourceBill) {
        // Returns 0 instead of throwing when the bill or its currency is missing.
        return Optional.ofNullable(sourceBill)
                .map(bill -> bill.getDynamicObject("currency"))
                .map(currency -> currency.getLong("id"))
                .orElse(0L);
    }

    protected BigDecimal getSourceBillPayAmount(DynamicObject sourceBill) {
        // A missing amount counts as zero.
        return Optional.ofNullable(sourceBill.getBigDecimal("amount")).orElse(BigDecimal.ZERO);
    }

    /**
     * paybillId may be null to clear the link; the change is saved through DBTxBizUpdate.
     */
    private void updateBizBill(DynamicObject sourceBill, Long paybillId, BigDecimal lockPayAmt, boolean isPushPay) {
        sourceBill.set("paybill", paybillId);
        sourceBill.set("lockpayamt", lockPayAmt);
        sourceBill.set("ispushpay", isPushPay);

        DBTxBizUpdate(sourceBill);
    }


    private void validateBizCore(DynamicObject sourceBill) {
        String msg = PushPayBillVerifyHelper.verifyFinsubBill(sourceBill);
        // Any non-empty message from the verifier is thrown as is; a null or empty message means
        // the bill passes.
        if (EmptyUtil.isNoEmpty(msg)) {
            throw new KDBizException(msg);
        }
    }

    private void writeOffWriteBack(PayBillWriteBackParam param, DynamicObject sourceBill) {
        // 核销处理
        Long payBillId = param.getPayBill().getPayBillId();
        // 是否核销后生成
        PayBillWriteBackParam.PayBillInfo payBillInfo = param.getPayBill();
        logger.info("matchFlag:{}, bankwriteoffstatus:{}", payBillInfo.getMatchFlag(), sourceBill.getString("bankwriteoffstatus"));
        // Registration happens only when the payment bill carries matchFlag 0, the subscription is
        // in write-off status C, and WriteOffHelper confirms the write-off for this bill id and
        // batch.
        if ("0".equals(payBillInfo.getMatchFlag()) && BankWriteOffStatusEnum.C.getValue().equals(sourceBill.getString("bankwriteoffstatus"))) {
            if (WriteOffHelper.isWriteOff("cim_finsubscribe", sourceBill.getLong("id"), sourceBill.getString("batchid"))) {
                List<Long> payIdList = new ArrayList<>(1);
                payIdList.add(payBillId);
                WriteOffParam writeOffParam = new WriteOffParam();
                writeOffParam.setBillType("cim_finsubscribe");
                // 生成 cas_paybill
                writeOffParam.setGenType("cas_paybill");
                writeOffParam.setBatchId(sourceBill.getString("batchid"));
                writeOffParam.setGenIds(payIdList);
                logger.info("WriteOffParam：{}", writeOffParam.toString());
                // A global eventual-consistency session is begun on the tmc route and set to
                // async. TransDetailBillLinkService of bei is then registered with a parameter
                // listing the one new payment bill, all inside the new transaction opened in
                // doSaveExecute.
                ECGlobalSession.begin("bei_writeoff", DBRoute.of("tmc"), true);
                ECGlobalSession.setAsync(true);
                ECGlobalSession.register("tmc", "bei", "TransDetailBillLinkService", writeOffParam);
            }
        }
    }

    private void writeOffValid(PayBillWriteBackParam param, DynamicObject sourceBill) {
        // 核销处理 ，是否核销后生成
        if (!BankWriteOffStatusEnum.A.getValue().equals(sourceBill.getString("bankwriteoffstatus"))) {
            PayBillWriteBackParam.PayBillInfo payBillInfo = param.getPayBill();
            String operate = PayBillWriteBackOperateEnum.getName(param.getOperate());
            // A missing payment identify record fails the same way as a wrong type.
            DynamicObject identifyDyn = QueryServiceHelper.queryOne("cas_paymentidentify", "type", new QFilter[]{new QFilter("id", "=", payBillInfo.getPaymentidentify())});
            if (EmptyUtil.isEmpty(identifyDyn) || !"1".equals(identifyDyn.getString("type"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("“%1$s”失败，理财申购单“%2$s”"
                                + "为“已核销”状态，下推生成的付款处理单的“付款标识”应为“被动付款”。",
                        "Finsub2PayBillWriteBackService_1", "tmc-cim-mservice"), operate,
                        sourceBill.getString("billno")));
            }
            if (!payBillInfo.isFromWriteOff()) {
                throw new KDBizException(String.format(ResManager.loadKDString("“%1$s”失败，理财申购单“%2$s”为“已核销”状态，下推生成的付款处理单的应开启“核销生成标识”参数。",
                        "Finsub2PayBillWriteBackService_2", "tmc-cim-mservice"), operate,
                        sourceBill.getString("billno")));
            }
        }

    }

}
