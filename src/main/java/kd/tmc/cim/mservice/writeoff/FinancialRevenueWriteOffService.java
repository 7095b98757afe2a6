/*
 * Drives the bank write-off of financial revenue bills against one incoming bank transaction
 * record. invokeVerify checks the pairing and runs the bills' bankwriteoff operation. invokeCampOn
 * reserves each revenue row by stamping status 'B' and the batch id, and invokeWriteOff finalises
 * only rows still reserved under that batch; it also carries the posted amount to redeem and
 * subscription rows and pushes receipt bills. invokeCancelCompOn releases a reservation, while
 * invokeCancelVerify and invokeCancelWriteOff undo a finished write-off. Every method keeps only
 * bills whose type equals the param's bill type, so other types in the list are ignored.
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
import kd.bos.orm.query.QFilter;
import kd.bos.service.GenericServiceResult;
import kd.bos.service.ResultCodeEnum;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.cim.common.enums.RevenueSortEnum;
import kd.tmc.cim.common.helper.RevenuePlanCalHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.enums.BankWriteOffStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.writeoff.bean.BillParam;
import kd.tmc.fbp.service.writeoff.bean.WriteOffParam;

/**
 * 理财收益单核销服务实现
 *
 */
public class FinancialRevenueWriteOffService implements WriteOffService
{

    private static final Log LOGGER = LogFactory.getLog(FinancialRevenueWriteOffService.class);

    /**
     * Resource project key passed to every ResManager.loadKDString call, so the localized messages
     * come from this service's resources.
     */
    private static final String SYSTEM_TYPE = "tmc-cim-mservice";

    /**
     * Stops at the first structural problem: more than one transaction, more than one matching
     * bill, a missing transaction, or a non-positive credit amount. After those checks it gathers
     * all remaining errors into one newline-separated message instead of stopping at the first.
     */
    @Override
    public GenericServiceResult<Map<String, Object>> invokeVerify(WriteOffParam param)
    {
        GenericServiceResult<Map<String, Object>> result = new GenericServiceResult<>(ResultCodeEnum.SUCCESS);
        if (param.getTransIds().size() > 1)
        {
            result.setSuccess(ResultCodeEnum.ERROR.getSuccess());
            result.setCode(ResultCodeEnum.ERROR.getCode());
            String msg = ResManager.loadKDString("理财收益单不支持多条交易流水核销。", "FinancialRevenueWriteOffService_0", SYSTEM_TYPE);
            result.setMessage(msg);
            return result;
        }
        // Only bills of the requested type count, and two or more of them are rejected, so at most
        // one revenue bill is paired with the single transaction.
        List<BillParam> billParamList = param.getBillList().stream()
                .filter(b -> Objects.equals(param.getBillType(), b.getBillType()))
                .collect(Collectors.toList());
        if (billParamList.size() > 1) {
            result.setSuccess(ResultCodeEnum.ERROR.getSuccess());
            result.setCode(ResultCodeEnum.ERROR.getCode());
            String msg = ResManager.loadKDString("多笔理财收益不支持核销同一条交易流水。", "FinancialRevenueWriteOffService_2", SYSTEM_TYPE);
            result.setMessage(msg);
            return result;
        }
        // Loads the transaction by its only id; its bank account, currency and number are compared
        // with the bill below.
        DynamicObject transDetailObject = QueryServiceHelper.queryOne("bei_transdetail_cas", "billno, creditamount, accountbank, currency", new QFilter[] { new QFilter("id", "=", param.getTransIds().get(0)) });
        if (transDetailObject == null) {
            result.setSuccess(ResultCodeEnum.ERROR.getSuccess());
            result.setCode(ResultCodeEnum.ERROR.getCode());
            String msg = ResManager.loadKDString("交易流水不存在，请检查。", "FinancialRevenueWriteOffService_3", SYSTEM_TYPE);
            result.setMessage(msg);
            return result;
        }
        // A credit amount of zero or less means the record is not an incoming payment, so values
        // such as 0 or -50 are both rejected here.
        if (transDetailObject.getBigDecimal("creditamount").compareTo(BigDecimal.ZERO) <= 0) {
            result.setSuccess(ResultCodeEnum.ERROR.getSuccess());
            result.setCode(ResultCodeEnum.ERROR.getCode());
            String msg = ResManager.loadKDString("理财收益单只允许与收款流水核销。", "FinancialRevenueWriteOffService_7", SYSTEM_TYPE);
            result.setMessage(msg);
            return result;
        }
        StringBuilder errorMsg = new StringBuilder();
        Long transAccountBankId = transDetailObject.getLong("accountbank");
        Long transCurrencyId = transDetailObject.getLong("currency");
        String transBillNo = transDetailObject.getString("billno");
        List<Long> cimIdList = billParamList.stream().map(BillParam::getBillId).collect(Collectors.toList());
        try {
            // Runs the bankwriteoff operation on the bills before the account and currency checks.
            // A failure, whether reported in the result or thrown as KDBizException, is only
            // collected, so the checks below still run and everything is reported together.
            OperationResult operationResult = OperationServiceHelper.executeOperate("bankwriteoff", param.getBillType(), cimIdList.toArray(), OperateOption.create());
            if (!operationResult.isSuccess()) {
                errorMsg.append(TmcOperateServiceHelper.decodeErrorMsg(operationResult)).append("\n");
            }
        } catch (KDBizException e) {
            errorMsg.append(e.getMessage()).append("\n");
        }
        QFilter idFilter = new QFilter("id", "in", cimIdList);
        DynamicObjectCollection cimObjectCollection = QueryServiceHelper.query(param.getBillType(), "id, billno, recaccountf7, currency", idFilter.toArray());
        for (DynamicObject cimObj : cimObjectCollection) {
            String billNo = cimObj.getString("billno");
            // The account comparison is skipped when EmptyUtil treats the bill's receiving account
            // id as empty; the currency comparison below always applies.
            if (EmptyUtil.isNoEmpty(cimObj.getLong("recaccountf7")) && !Objects.equals(cimObj.getLong("recaccountf7"), transAccountBankId))
            {
                String msg = String.format(ResManager.loadKDString("理财收益单“%1$s”的“收款账户”与交易明细“%2$s”的“银行账户”不一致。", "FinancialRevenueWriteOffService_4", SYSTEM_TYPE), billNo, transBillNo);
                errorMsg.append(msg).append("\n");
            }
            if (!Objects.equals(cimObj.getLong("currency"), transCurrencyId)) {
                String msg = String.format(ResManager.loadKDString("理财收益单（编号：%1$s）与交易明细（编号：%2$s）的币种不一致。", "FinancialRevenueWriteOffService_5", SYSTEM_TYPE), billNo, transBillNo);
                errorMsg.append(msg).append("\n");
            }
        }
        // Drops the newline appended after the last message, so "a\nb\n" becomes "a\nb".
        if (errorMsg.length() != 0) {
            result.setSuccess(ResultCodeEnum.ERROR.getSuccess());
            result.setCode(ResultCodeEnum.ERROR.getCode());
            result.setMessage(errorMsg.substring(0, errorMsg.length() - 1));
        }
        return result;
    }

    /**
     * Reserves each matching revenue row for this batch and returns an error at the first row that
     * is not updated. Rows stamped earlier in the loop stay reserved.
     */
    @Override
    public GenericServiceResult<Map<String, Object>> invokeCampOn(WriteOffParam param) {
        GenericServiceResult<Map<String, Object>> result = new GenericServiceResult<>(ResultCodeEnum.SUCCESS);
        List<BillParam> billParamList = param.getBillList().stream()
                .filter(b -> Objects.equals(param.getBillType(), b.getBillType()))
                .collect(Collectors.toList());
        // The fbatchid = ' ' condition makes the reservation exclusive: a row that already holds a
        // batch id is not matched, so a row count of 0 means the bill is taken or absent.
        String sql = "UPDATE t_cim_revenue_e SET fbankwriteoffstatus = 'B', fbatchid = ? WHERE fid = ? and fbatchid = ' '";
        for (BillParam billParam : billParamList) {
            int row = DB.update(DBRouteConst.TMC, sql, new Object[] { param.getBatchId(), billParam.getBillId() });
            if (row <= 0) {
                result.setSuccess(ResultCodeEnum.ERROR.getSuccess());
                result.setCode(ResultCodeEnum.ERROR.getCode());
                String msg = ResManager.loadKDString("理财收益单预占失败，请检查数据。", "FinancialRevenueWriteOffService_6", SYSTEM_TYPE);
                result.setMessage(msg);
                return result;
            }
        }
        return result;
    }

    /**
     * Releases reservations made by invokeCampOn, setting status back to 'A' and the batch id to
     * the blank value. Because the update also matches on batch id, rows reserved by another batch
     * are left untouched.
     */
    @Override
    public void invokeCancelCompOn(WriteOffParam param) {
        List<BillParam> billParamList = param.getBillList().stream()
                .filter(b -> Objects.equals(param.getBillType(), b.getBillType()))
                .collect(Collectors.toList());
        List<Object[]> paramsList = new ArrayList<>(billParamList.size());
        String sql = "UPDATE t_cim_revenue_e SET fbankwriteoffstatus = 'A', fbatchid = ' ' WHERE  fid = ? and fbatchid = ? ";
        for (BillParam billParam : billParamList) {
            Object[] params = { billParam.getBillId(), param.getBatchId() };
            paramsList.add(params);
        }
        DB.executeBatch(DBRouteConst.TMC, sql, paramsList);
    }

    /**
     * Finalises reserved bills and produces receipt bills for them. Revenue rows change only while
     * still in status 'B' under this batch, so a bill that invokeCampOn did not reserve is left as
     * it is without any error. Amount propagation runs in one new transaction and receipt pushing
     * in a second. The generated receipt ids are then handed on through a global session.
     */
    @Override
    public void invokeWriteOff(WriteOffParam param) {
        List<BillParam> billParamList = param.getBillList().stream()
                .filter(b -> Objects.equals(param.getBillType(), b.getBillType()))
                .collect(Collectors.toList());
        List<Long> cimIdList = billParamList.stream()
                .map(BillParam::getBillId).collect(Collectors.toList());
        // Filled with every bill id in the loop below; ids of bills that already have a receipt are
        // removed later, leaving the ones still to push.
        List<Long> pushCimIdList = new ArrayList<>(cimIdList.size());
        QFilter qFilter = new QFilter("id", "in", cimIdList);
        // 理财单号,初始已实现收益,赎回业务单ID,收益产生方式,是否合并投资收益信息
        DynamicObjectCollection bills = QueryServiceHelper.query(param.getBillType(),
                "id, finbillno, initrealrevenue, redeemid, revenuesort, combineinst", qFilter.toArray());
        // Indexes the queried bills by id; if an id appears twice, the first row is kept.
        Map<Long, DynamicObject> billParamMap = bills.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (o1, o2) -> o1));
        // Sets both the total written-off amount and the actual amount to the posted bill amount,
        // and sets the residue to zero.
        String sql = "UPDATE t_cim_revenue_e SET fbankwriteoffstatus = ?, ftotalwriteoffamount = ?, fresiduewriteoffamount = 0, famount = ? WHERE fid = ? and fbatchid = ? and fbankwriteoffstatus = 'B'";
        String redeemSql = "UPDATE t_cim_redeem_e SET frealrevenue = ? WHERE fid = ? ";
        String financialSql = "UPDATE t_cim_finsubscribe_e SET ftotalamount = ? WHERE fid = ?";
        List<Object[]> paramsList = new ArrayList<>(billParamList.size());
        List<Object[]> redeemParamsList = new ArrayList<>(10);
        List<Object[]> financialParamsList = new ArrayList<>(10);
        for (BillParam billParam : billParamList) {
            DynamicObject bill = billParamMap.get(billParam.getBillId());
            BigDecimal initRealRevenue = bill.getBigDecimal("initrealrevenue");
            String revenueSort = bill.getString("revenuesort");
            boolean combineInst = bill.getBoolean("combineinst");
            BigDecimal realRevenue = billParam.getBillAmount();
            Long finBillPkId = bill.getLong("finbillno");
            String writeOffStatus = BankWriteOffStatusEnum.C.getValue();
            Object[] params = { writeOffStatus, billParam.getBillAmount(), realRevenue, billParam.getBillId(), param.getBatchId() };
            paramsList.add(params);
            pushCimIdList.add(billParam.getBillId());
            // Related rows are adjusted only when the posted amount differs from the initial
            // realized revenue; equal amounts need no change.
            if (billParam.getBillAmount().compareTo(initRealRevenue) != 0) {
                // Only redeem-type revenue that is not combined and has a redeem bill gets that
                // redeem bill's realized revenue overwritten with the posted amount.
                if (RevenueSortEnum.redeem_revenue.getValue().equals(revenueSort) && !combineInst && EmptyUtil.isNoEmpty(bill.getLong("redeemid"))) {
                    Object[] redeemParams = { billParam.getBillAmount(), bill.getLong("redeemid") };
                    redeemParamsList.add(redeemParams);
                }
                // Shifts the subscription total by the difference between posted and initial
                // revenue. For example, a total of 1000, posted 120 and initial 100 gives 1000 +
                // 120 - 100 = 1020.
                BigDecimal totalAmount = RevenuePlanCalHelper.getTotalAmount(finBillPkId).add(realRevenue).subtract(initRealRevenue);
                Object[] financialParams = { totalAmount, finBillPkId };
                financialParamsList.add(financialParams);
            }
        }
        // The three batches run together in one new transaction, separate from any transaction the
        // caller holds.
        try (TXHandle txHandle = TX.requiresNew()) {
            DB.executeBatch(DBRouteConst.TMC, sql, paramsList);
            if (!redeemParamsList.isEmpty()) {
                DB.executeBatch(DBRouteConst.TMC, redeemSql, redeemParamsList);
            }
            if (!financialParamsList.isEmpty()) {
                DB.executeBatch(DBRouteConst.TMC, financialSql, financialParamsList);
            }
        }
        // Finds receipts already sourced from these bills, so pushing does not create a second
        // receipt for the same bill; their ids still go into the generated list.
        QFilter payBillFilter = new QFilter("sourcebillid", "in", pushCimIdList).and("sourcebilltype", "=", param.getBillType());
        DynamicObjectCollection existPayBills = QueryServiceHelper.query("cas_recbill", "id, sourcebillid", payBillFilter.toArray());
        List<Long> payIdList = existPayBills.stream().map(payBill -> payBill.getLong("id")).collect(Collectors.toList());
        // 已生成收款单的收益单ID
        List<Long> existsCimIdList = existPayBills.stream().map(payBill -> payBill.getLong("sourcebillid")).collect(Collectors.toList());
        // 除去已生成收款单的收益单ID, 剩余为待下推收款单的收益单ID列表
        pushCimIdList.removeAll(existsCimIdList);
        LOGGER.info("pushCimIdList:{}, existsCimIdList:{}", pushCimIdList, existsCimIdList);
        if (!pushCimIdList.isEmpty()) {
            try (TXHandle txHandle = TX.requiresNew()) {
                // Pushes and saves receipts for the remaining bills. A failed save is only logged,
                // and only successfully saved ids are added; any exception is logged and thrown
                // on, though the write-off above is not undone.
                DynamicObject[] payBills = TmcBotpHelper.batchPush(pushCimIdList.toArray(), param.getBillType(), "cas_recbill");
                OperationResult operationResult = OperationServiceHelper.executeOperate("save", "cas_recbill", payBills,
                        OperateOption.create());
                if (!operationResult.isSuccess()) {
                    LOGGER.info("cas_paybill save valid {}", TmcOperateServiceHelper.decodeErrorMsg(operationResult));
                }
                for (Object pkId : operationResult.getSuccessPkIds()) {
                    payIdList.add((Long) pkId);
                }
            } catch (Exception e) {
                LOGGER.error("cas_paybill save error", e);
                throw e;
            }
        }
        // Records the receipt type and ids on the param. The param is then registered for the bei
        // TransDetailBillLinkService under a global session begun on the tmc route.
        param.setGenType("cas_recbill");
        param.setGenIds(payIdList);
        LOGGER.info("WriteOffParam: {},", param.toString());
        ECGlobalSession.begin("bei_writeoff", DBRoute.of("tmc"), true);
        ECGlobalSession.register("tmc", "bei", "TransDetailBillLinkService", param);
    }

    /**
     * Allows cancellation only when every receipt generated from these bills, apart from those in
     * status G or F, is still in the saved draft state. Each receipt that blocks cancellation adds
     * its number to the message.
     */
    @Override
    public GenericServiceResult<Map<String, Object>> invokeCancelVerify(WriteOffParam param) {
        GenericServiceResult<Map<String, Object>> result = new GenericServiceResult<>(ResultCodeEnum.SUCCESS);
        List<BillParam> billParamList = param.getBillList().stream()
                .filter(b -> Objects.equals(param.getBillType(), b.getBillType()))
                .collect(Collectors.toList());
        List<Long> cimIdList = billParamList.stream().map(BillParam::getBillId).collect(Collectors.toList());
        StringBuilder errorMsg = new StringBuilder();
        // Receipts in status G or F are left out, both here and in the deletion in
        // invokeCancelWriteOff.
        QFilter payBillFilter = new QFilter("sourcebillid", "in", cimIdList).and("sourcebilltype", "=", param.getBillType()).and("billstatus", "not in", Arrays.asList("G", "F"));
        DynamicObjectCollection existPayBills = QueryServiceHelper.query("cas_recbill", "id, billno, billstatus", payBillFilter.toArray());
        for (DynamicObject payBill : existPayBills) {
            if (!BillStatusEnum.SAVE.getValue().equals(payBill.getString("billstatus"))) {
                String msg = String.format(ResManager.loadKDString("收款处理单“%1$s”的单据状态应为“暂存”。", "FinancialRevenueWriteOffService_1", SYSTEM_TYPE), payBill.getString("billno"));
                errorMsg.append(msg).append("\n");
            }
        }
        if (errorMsg.length() != 0) {
            result.setSuccess(ResultCodeEnum.ERROR.getSuccess());
            result.setCode(ResultCodeEnum.ERROR.getCode());
            result.setMessage(errorMsg.substring(0, errorMsg.length() - 1));
        }
        return result;
    }

    /**
     * Reverses invokeWriteOff. Revenue rows of this batch go back to status A with the batch id
     * cleared, redeem and subscription totals are restored, and draft receipts from these bills
     * are then deleted. The revenue update runs in its own new transaction before the deletion's
     * transaction, and a failed deletion throws KDBizException.
     */
    @Override
    public void invokeCancelWriteOff(WriteOffParam param) {
        // Unlike invokeWriteOff, this update does not require status 'B'; it matches on the batch
        // id alone.
        String sql = "UPDATE t_cim_revenue_e SET fbankwriteoffstatus = ?, ftotalwriteoffamount = 0, fresiduewriteoffamount = ?, famount = ?, fbatchid = ' '  WHERE fid = ? AND fbatchid = ?";
        // Restores the redeem bill's realized revenue from that row's own stored initial value,
        // not from an amount passed in.
        String redeemSql = "UPDATE t_cim_redeem_e SET frealrevenue = finitrealrevenue WHERE fid = ? ";
        // 理财收益单，理财产品，修改总已实现收益
        String financialSql = "UPDATE t_cim_finsubscribe_e SET ftotalamount = ? WHERE fid = ?";
        List<BillParam> billParamList = param.getBillList().stream()
                .filter(b -> Objects.equals(param.getBillType(), b.getBillType()))
                .collect(Collectors.toList());
        List<Long> cimIdList = billParamList.stream()
                .map(BillParam::getBillId).collect(Collectors.toList());
        // 待取消核销的收益单ID
        List<Long> cancelCimIdList = billParamList.stream()
                .map(BillParam::getBillId).collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", cimIdList);
        DynamicObjectCollection bills = QueryServiceHelper.query(param.getBillType(),
                "id, finbillno, residuewriteoffamount, totalwriteoffamount, initrealrevenue, amount, redeemid,"
                        + " revenuesort, combineinst", qFilter.toArray());
        Map<Long, DynamicObject> billParamMap = bills.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (o1, o2) -> o1));
        List<Object[]> paramsList = new ArrayList<>(billParamList.size());
        List<Object[]> redeemParamsList = new ArrayList<>(10);
        List<Object[]> financialParamsList = new ArrayList<>(10);
        for (BillParam billParam : billParamList) {
            DynamicObject bill = billParamMap.get(billParam.getBillId());
            String writeOffStatus = BankWriteOffStatusEnum.A.getValue();
            BigDecimal initRealRevenue = bill.getBigDecimal("initrealrevenue");
            BigDecimal amount = bill.getBigDecimal("amount");
            String revenueSort = bill.getString("revenuesort");
            boolean combineInst = bill.getBoolean("combineinst");
            Long finBillPkId = bill.getLong("finbillno");
            // Combined bills get a residue of 0 and other bills the initial realized revenue;
            // famount is also reset to the initial value.
            BigDecimal residueWriteOffAmount = combineInst ? BigDecimal.ZERO : initRealRevenue;
            // 银行核销状态，剩余核销金额，实际收益，收益单ID，批次ID
            Object[] params = {writeOffStatus, residueWriteOffAmount, initRealRevenue, billParam.getBillId(), param.getBatchId()};
            paramsList.add(params);
            cancelCimIdList.add(billParam.getBillId());
            // Mirrors the write-off adjustment using the stored amount. For example, a total of
            // 1020, amount 120 and initial 100 gives 1020 - 120 + 100 = 1000.
            if (amount.compareTo(initRealRevenue) != 0) {
                // 修改赎回业务单 已实现收益
                if (RevenueSortEnum.redeem_revenue.getValue().equals(revenueSort) && !combineInst && EmptyUtil.isNoEmpty(bill.getLong("redeemid"))) {
                    // 赎回单ID
                    Object[] redeemParams = {bill.getLong("redeemid")};
                    redeemParamsList.add(redeemParams);
                }
                // 修改理财产品已实现收益
                BigDecimal totalAmount = RevenuePlanCalHelper.getTotalAmount(finBillPkId).subtract(amount).add(initRealRevenue);
                // 总实际收益，理财单ID
                Object[] financialParams = {totalAmount, finBillPkId};
                financialParamsList.add(financialParams);
            }
        }
        try (TXHandle txHandle = TX.requiresNew()) {
            DB.executeBatch(DBRouteConst.TMC, sql, paramsList);
            if (!redeemParamsList.isEmpty()) {
                DB.executeBatch(DBRouteConst.TMC, redeemSql, redeemParamsList);
            }
            if (!financialParamsList.isEmpty()) {
                DB.executeBatch(DBRouteConst.TMC, financialSql, financialParamsList);
            }
        }
        if (!cancelCimIdList.isEmpty()) {
            // 删除收款单
            QFilter payBillFilter = new QFilter("sourcebillid", "in", cancelCimIdList).and("sourcebilltype", "=", param.getBillType()).and("billstatus", "not in", Arrays.asList("G", "F"));
            // Only receipts outside status G and F are deleted, the same set that
            // invokeCancelVerify checked.
            DynamicObjectCollection existPayBills = QueryServiceHelper.query("cas_recbill", "id", payBillFilter.toArray());
            if (!existPayBills.isEmpty()) {
                try (TXHandle txHandle = TX.requiresNew()) {
                    OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "cas_recbill", existPayBills.stream().map(payBill -> payBill.getLong("id")).toArray(), OperateOption.create());
                    if (!operationResult.isSuccess()) {
                        // A failed delete throws with the decoded operation errors, so the caller
                        // sees the failure.
                        throw new KDBizException(TmcOperateServiceHelper.decodeErrorMsg(operationResult));
                    }
                }
            }
        }
    }
}
