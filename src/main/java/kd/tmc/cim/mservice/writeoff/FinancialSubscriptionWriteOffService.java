/*
 * Carries out bank-transaction write-off for financial subscription bills, where one whole debit
 * transaction is matched against one bill. Verify checks the transaction and the bill. Reserve
 * stamps each bill row with the batch id and status 'B'. Write-off moves reserved rows to the
 * final status, pushes payment bills, and hands their ids to a link service in a global session.
 * The cancel steps reverse this: cancel verify blocks undo while any linked payment bill is not in
 * saved status, and cancel write-off clears the batch and amounts and deletes the payment bills.
 * Every step keeps only bill entries whose type equals the request's bill type, and the batch id
 * ties the SQL updates of the steps together.
 */
package kd.tmc.cim.mservice.writeoff;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.GenericServiceResult;
import kd.bos.service.ResultCodeEnum;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.enums.BankWriteOffStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.writeoff.bean.BillParam;
import kd.tmc.fbp.service.writeoff.bean.WriteOffParam;

/**
 * 理财申购按整条流水核销
 */

public class FinancialSubscriptionWriteOffService implements WriteOffService {

    private static final Log LOGGER = LogFactory.getLog(FinancialSubscriptionWriteOffService.class);

    /**
     * Resource project passed to every ResManager.loadKDString call in this class when it looks up
     * a localized message.
     */
    private static final String SYSTEM_TYPE = "tmc-cim-mservice";

    /**
     * 核销验证
     */
    @Override
    public GenericServiceResult<Map<String, Object>> invokeVerify(WriteOffParam param) {
        // The result starts as success. Each failing check overwrites its success flag, code and
        // message. The early checks return at once, while the later field checks collect their
        // messages.
        GenericServiceResult<Map<String, Object>> serviceResult = new GenericServiceResult<>(ResultCodeEnum.SUCCESS);
        // 只支持整条流水核销，不支持多条核销
        if (param.getTransIds().size() > 1) {
            serviceResult.setSuccess(ResultCodeEnum.ERROR.getSuccess());
            serviceResult.setCode(ResultCodeEnum.ERROR.getCode());
            String message = ResManager.loadKDString("理财申购单不支持多条交易流水核销。", "FinancialSubscriptionWriteOffService_0", SYSTEM_TYPE);
            serviceResult.setMessage(message);
            return serviceResult;
        }
        // Entries of other bill types in the same request are ignored here. For example, a request
        // with one entry of this bill type and one entry of another type leaves a list of one.
        List<BillParam> billParamList = param.getBillList().stream().filter(b -> Objects.equals(param.getBillType(), b.getBillType())).collect(Collectors.toList());
        // 不支持多笔理财申购单核销同一条流水
        if (billParamList.size() > 1) {
            serviceResult.setSuccess(ResultCodeEnum.ERROR.getSuccess());
            serviceResult.setCode(ResultCodeEnum.ERROR.getCode());
            String message = ResManager.loadKDString("多笔理财申购单不支持核销同一条交易流水。", "FinancialSubscriptionWriteOffService_3", SYSTEM_TYPE);
            serviceResult.setMessage(message);
            return serviceResult;
        }
        // 查询交易流水，流水须存在且为付款流水
        DynamicObject transDetail = QueryServiceHelper.queryOne("bei_transdetail_cas", "billno, debitamount, accountbank, currency", new QFilter[]{new QFilter("id", QCP.equals, param.getTransIds().get(0))});
        if (transDetail == null) {
            serviceResult.setSuccess(ResultCodeEnum.ERROR.getSuccess());
            serviceResult.setCode(ResultCodeEnum.ERROR.getCode());
            String message = ResManager.loadKDString("交易流水不存在，请检查。", "FinancialSubscriptionWriteOffService_7", SYSTEM_TYPE);
            serviceResult.setMessage(message);
            return serviceResult;
        }
        // A debit amount of zero or less is rejected, so only a strictly positive debit counts as
        // a payment transaction.
        if (transDetail.getBigDecimal("debitamount").compareTo(BigDecimal.ZERO) <= 0) {
            serviceResult.setSuccess(ResultCodeEnum.ERROR.getSuccess());
            serviceResult.setCode(ResultCodeEnum.ERROR.getCode());
            String message = ResManager.loadKDString("理财申购单只允许与付款流水核销。", "FinancialSubscriptionWriteOffService_8", SYSTEM_TYPE);
            serviceResult.setMessage(message);
            return serviceResult;
        }
        // From here on, errors are appended instead of returned, so one call reports every failing
        // check. Each message ends with a newline, and the trailing one is trimmed before the
        // result is set.
        StringBuilder errorMessage = new StringBuilder();
        // 核销校验
        Long accountBank = transDetail.getLong("accountbank");
        Long currency = transDetail.getLong("currency");
        String billNo = transDetail.getString("billno");
        // After the check above, the list holds zero or one entry, so this map and the id list
        // below hold at most one bill.
        Map<Long, BillParam> billParamMap = billParamList.stream().collect(Collectors.toMap(BillParam::getBillId, v -> v, (e1, e2) -> e1));
        List<Long> cimIdList = billParamList.stream().map(BillParam::getBillId).collect(Collectors.toList());
        QFilter filter = new QFilter("id", QCP.in, cimIdList);
        // Only bills found in the database are looped below, so a bill id with no row gets no
        // amount, account or currency check.
        DynamicObjectCollection bills = QueryServiceHelper.query(param.getBillType(), "id, billno, amount, settleaccount, currency", filter.toArray());
        try {
            // 校验单据状态
            OperationResult operationResult = OperationServiceHelper.executeOperate("bankwriteoff", param.getBillType(), cimIdList.toArray(), OperateOption.create());
            if (!operationResult.isSuccess()) {
                errorMessage.append(TmcOperateServiceHelper.decodeErrorMsg(operationResult)).append("\n");
            }
        } catch (KDBizException e) {
            errorMessage.append(e.getMessage()).append("\n");

        }
        for (DynamicObject bill : bills) {
            // 验证核销金额=理财金额，结算账户与流水银行账户一致，币种一致
            BillParam billParam = billParamMap.get(bill.getLong("id"));
            // Uses compareTo rather than equals, so the comparison ignores scale: 100.00 and 100
            // pass, while 99.99 against 100 adds an error.
            if (billParam.getBillAmount().compareTo(bill.getBigDecimal("amount")) != 0) {
                String message = String.format(ResManager.loadKDString("理财申购单“%1$s”应满足条件：核销金额=理财金额。", "FinancialSubscriptionWriteOffService_1", SYSTEM_TYPE),
                        bill.getString("billno"));
                errorMessage.append(message).append("\n");
            }
            // The account check is skipped when the bill's settlement account is empty. Only a set
            // account that differs from the transaction's bank account is reported.
            if (EmptyUtil.isNoEmpty(bill.getLong("settleaccount")) && !Objects.equals(bill.getLong("settleaccount"), accountBank)) {
                String message = String.format(ResManager.loadKDString("理财申购单“%1$s”的“结算账户”与交易明细“%2$s”的“银行账户”不一致。", "FinancialSubscriptionWriteOffService_5", SYSTEM_TYPE),
                        bill.getString("billno"), billNo);
                errorMessage.append(message).append("\n");
            }
            // The currency is compared as Long with Objects.equals, so both ids must be present
            // and identical to pass.
            if (!Objects.equals(bill.getLong("currency"), currency)) {
                String message = String.format(ResManager.loadKDString("理财申购单（编号：%1$s）与交易明细（编号：%2$s）的币种不一致。", "FinancialSubscriptionWriteOffService_6", SYSTEM_TYPE),
                        bill.getString("billno"), billNo);
                errorMessage.append(message).append("\n");
            }
        }

        if (errorMessage.length() != 0) {
            serviceResult.setSuccess(ResultCodeEnum.ERROR.getSuccess());
            serviceResult.setCode(ResultCodeEnum.ERROR.getCode());
            // Drops the final newline. For example, "A\nB\n" becomes "A\nB".
            serviceResult.setMessage(errorMessage.substring(0, errorMessage.length() - 1));
        }
        return serviceResult;
    }

    /**
     * 核销预占
     */
    @Override
    public GenericServiceResult<Map<String, Object>> invokeCampOn(WriteOffParam param) {
        GenericServiceResult<Map<String, Object>> serviceResult = new GenericServiceResult<>(ResultCodeEnum.SUCCESS);
        List<BillParam> billParamList = param.getBillList().stream().filter(b -> Objects.equals(param.getBillType(), b.getBillType())).collect(Collectors.toList());
        // 只预占尚未被其他批次占用的单据
        String sql = "UPDATE t_cim_finsubscribe_e SET fbankwriteoffstatus = 'B', fbatchid = ? WHERE fid = ? and fbatchid = ' '";
        for (BillParam billParam : billParamList) {
            int row = DB.update(DBRouteConst.TMC, sql, new Object[]{param.getBatchId(), billParam.getBillId()});
            if (row > 0) {
                continue;
            }
            // The first bill that fails to reserve stops the loop. Bills reserved earlier in the
            // loop keep their status 'B' and batch id, because this method undoes nothing.
            serviceResult.setSuccess(ResultCodeEnum.ERROR.getSuccess());
            serviceResult.setCode(ResultCodeEnum.ERROR.getCode());
            String message = ResManager.loadKDString("理财申购单预占失败，请检查数据。", "FinancialSubscriptionWriteOffService_4", SYSTEM_TYPE);
            serviceResult.setMessage(message);
            break;
        }
        return serviceResult;
    }

    /**
     * 取消预占
     */
    @Override
    public void invokeCancelCompOn(WriteOffParam param) {
        List<BillParam> billParamList = param.getBillList().stream().filter(b -> Objects.equals(param.getBillType(), b.getBillType())).collect(Collectors.toList());
        List<Object[]> paramsList = new ArrayList<>(billParamList.size());
        // 取消理财申购预占
        String sql = "UPDATE t_cim_finsubscribe_e SET fbankwriteoffstatus = 'A', fbatchid = ' ' WHERE  fid = ? and fbatchid = ? ";
        for (BillParam billParam : billParamList) {
            Object[] params = new Object[]{billParam.getBillId(), param.getBatchId()};
            paramsList.add(params);
        }
        // All bills are released in one batch statement, and this method opens no transaction of
        // its own.
        DB.executeBatch(DBRouteConst.TMC, sql, paramsList);
    }

    /**
     * 核销更新
     */
    @Override
    public void invokeWriteOff(WriteOffParam param) {
        List<BillParam> billParamList = param.getBillList().stream().filter(b -> Objects.equals(param.getBillType(), b.getBillType())).collect(Collectors.toList());
        List<Long> cimIdList = billParamList.stream().map(BillParam::getBillId).collect(Collectors.toList());
        List<Long> pushCimIdList = new ArrayList<>(cimIdList.size());
        // 核销理财申购单
        String sql = "UPDATE t_cim_finsubscribe_e SET fbankwriteoffstatus = ?, ftotalwriteoffamount = ?, fresiduewriteoffamount = 0 WHERE fid = ? AND fbatchid = ? AND fbankwriteoffstatus = 'B'";
        List<Object[]> paramsList = new ArrayList<>(billParamList.size());
        for (BillParam billParam : billParamList) {
            String writeOffStatus = BankWriteOffStatusEnum.C.getValue();
            Object[] params = new Object[]{writeOffStatus, billParam.getBillAmount(), billParam.getBillId(), param.getBatchId()};
            paramsList.add(params);
            pushCimIdList.add(billParam.getBillId());
        }

        // The update runs in its own new transaction and is committed when the handle closes,
        // before the payment bills are pushed, so a later push failure does not roll it back.
        try (TXHandle tx = TX.requiresNew()) {
            DB.executeBatch(DBRouteConst.TMC, sql, paramsList);
        }
        // 查询理财申购是否已经产生了付款单，如果没有则产生
        QFilter filter = new QFilter("sourcebillid", QCP.in, pushCimIdList).and("sourcebilltype", QCP.equals, param.getBillType()).and("billstatus", QCP.not_in, Arrays.asList("G", "F"));
        DynamicObjectCollection existPayBills = QueryServiceHelper.query("cas_paybill", "id, sourcebillid", filter.toArray());
        List<Long> payIdList = existPayBills.stream().map(payBill -> payBill.getLong("id")).collect(Collectors.toList());
        List<Long> existsCimIdList = existPayBills.stream().map(payBill -> payBill.getLong("sourcebillid")).collect(Collectors.toList());
        // Removes every id that already has a payment bill, so only the others are pushed. For
        // example, ids [1, 2] with an existing payment bill for 1 push only 2.
        pushCimIdList.removeAll(existsCimIdList);
        LOGGER.info("pushCimIdList:{}, existsCimIdList:{}", pushCimIdList, existsCimIdList);
        if (!pushCimIdList.isEmpty()) {
            // The push and save run in their own transaction. Any exception is logged and thrown
            // on, so the job fails instead of registering the link without its payment bills.
            try (TXHandle txHandle = TX.requiresNew()) {
                // 下推
                DynamicObject[] payBills = TmcBotpHelper.batchPush(pushCimIdList.toArray(), param.getBillType(), "cas_paybill");
                // 保存
                OperationResult operationResult = OperationServiceHelper.executeOperate("save", "cas_paybill", payBills, OperateOption.create());
                // A failed save is only logged. Whatever primary keys did save are still added to
                // the list passed on.
                if (!operationResult.isSuccess()) {
                    LOGGER.info("cas_paybill save valid {}", TmcOperateServiceHelper.decodeErrorMsg(operationResult));
                }
                for (Object pkId : operationResult.getSuccessPkIds()) {
                    payIdList.add((Long) pkId);
                }
            } catch (Exception ex) {
                LOGGER.info("cas_paybill save error {}", ex);
                throw ex;
            }
        }
        // 做推送，推送交易流水关联单据表
        param.setGenType("cas_paybill");
        param.setGenIds(payIdList);
        LOGGER.info("WriteOffParam: {},", param.toString());
        // Begins the "bei_writeoff" global session on the tmc route first. The
        // "TransDetailBillLinkService" of "bei" is then registered with the updated param inside
        // that session.
        ECGlobalSession.begin("bei_writeoff", DBRoute.of("tmc"), true);
        ECGlobalSession.register("tmc", "bei", "TransDetailBillLinkService", param);
    }

    /**
     * 取消核销验证
     */
    @Override
    public GenericServiceResult<Map<String, Object>> invokeCancelVerify(WriteOffParam param) {
        GenericServiceResult<Map<String, Object>> serviceResult = new GenericServiceResult<>(ResultCodeEnum.SUCCESS);
        List<BillParam> billParamList = param.getBillList().stream().filter(b -> Objects.equals(param.getBillType(), b.getBillType())).collect(Collectors.toList());
        List<Long> cimIdList = billParamList.stream().map(BillParam::getBillId).collect(Collectors.toList());
        // 验证理财申购单是否已经产生了付款处理单，若生成了，则验证其单据状态是否为暂存，否则不予取消核销
        StringBuilder errorMessage = new StringBuilder();
        // Uses the same payment bill filter as the write-off step. With no matching payment bills
        // the result stays success, and any payment bill not in saved status adds one error line.
        QFilter payBillFilter = new QFilter("sourcebillid", QCP.in, cimIdList).and("sourcebilltype", QCP.equals, param.getBillType()).and("billstatus", QCP.not_in, Arrays.asList("G", "F"));
        DynamicObjectCollection existPayBills = QueryServiceHelper.query("cas_paybill", "id, billno, billstatus", payBillFilter.toArray());
        for (DynamicObject payBill : existPayBills) {
            // 若生成了付款处理单，则验证其单据状态是否为暂存
            if (!BillStatusEnum.SAVE.getValue().equals(payBill.getString("billstatus"))) {
                String message = String.format(ResManager.loadKDString("付款处理单“%1$s”的单据状态应为“暂存”。", "FinancialSubscriptionWriteOffService_2", SYSTEM_TYPE),
                        payBill.getString("billno"));
                errorMessage.append(message).append("\n");
            }
        }
        if (errorMessage.length() != 0) {
            serviceResult.setSuccess(ResultCodeEnum.ERROR.getSuccess());
            serviceResult.setCode(ResultCodeEnum.ERROR.getCode());
            serviceResult.setMessage(errorMessage.substring(0, errorMessage.length() - 1));
        }
        return serviceResult;
    }

    /**
     * 取消核销更新
     */
    @Override
    public void invokeCancelWriteOff(WriteOffParam param) {
        // 取消核销，更新理财申购单的已核销金额为0，未核销金额等于总金额
        String sql = "UPDATE t_cim_finsubscribe_e SET fbankwriteoffstatus = ?, ftotalwriteoffamount = 0, fresiduewriteoffamount = famount, fbatchid = ' '  WHERE fid = ? AND fbatchid = ?";
        // The SQL above sets status 'A', the written-off total to 0 and the residue back to the
        // full amount, and clears the batch id. It does this only for rows whose batch id equals
        // this request's batch.
        List<BillParam> billParamList = param.getBillList().stream().filter(b -> Objects.equals(param.getBillType(), b.getBillType())).collect(Collectors.toList());
        List<Long> cancelCimIdList = billParamList.stream().map(BillParam::getBillId).collect(Collectors.toList());
        List<Object[]> paramsList = new ArrayList<>(billParamList.size());
        for (BillParam billParam : billParamList) {
            String writeOffStatus = BankWriteOffStatusEnum.A.getValue();
            Object[] params = new Object[]{writeOffStatus, billParam.getBillId(), param.getBatchId()};
            paramsList.add(params);
            cancelCimIdList.add(billParam.getBillId());
        }
        // The bill update commits in its own transaction before the payment bills are deleted.
        try (TXHandle tx = TX.requiresNew()) {
            DB.executeBatch(DBRouteConst.TMC, sql, paramsList);
        }
        // 查询理财申购已经产生的付款单，存在则删除
        if (!cancelCimIdList.isEmpty()) {
            QFilter filter = new QFilter("sourcebillid", QCP.in, cancelCimIdList).and("sourcebilltype", QCP.equals, param.getBillType()).and("billstatus", QCP.not_in, Arrays.asList("G", "F"));
            DynamicObjectCollection existPayBills = QueryServiceHelper.query("cas_paybill", "id", filter.toArray());
            if (!existPayBills.isEmpty()) {
                // The delete runs in a new transaction. A failed delete throws KDBizException, but
                // the bill rows updated above have already been committed.
                try (TXHandle txHandle = TX.requiresNew()) {
                    OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "cas_paybill", existPayBills.stream().map(payBill -> payBill.getLong("id")).toArray(), OperateOption.create());
                    if (!operationResult.isSuccess()) {
                        throw new KDBizException(TmcOperateServiceHelper.decodeErrorMsg(operationResult));
                    }
                }
            }
        }
    }
}
