/*
 * Implements the bank write-off lifecycle that matches financial redemption bills with one
 * incoming bank transaction. invokeVerify checks that a single credit transaction is matched by a
 * single bill of the requested type whose amount, receiving account and currency agree, and it
 * also runs the bill's bankwriteoff operation. invokeCampOn reserves bills by stamping status B
 * and the batch id, and invokeCancelCompOn releases that reservation. invokeWriteOff finalizes
 * reserved bills, adjusts revenue and subscription totals for amount redemptions with merged
 * revenue, pushes cas_recbill receipts and registers a distributed transaction with the bei side.
 * invokeCancelVerify and invokeCancelWriteOff reverse that work, and the batch id stored in
 * t_cim_redeem_e ties all these steps together.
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
import kd.tmc.cim.common.enums.RedeemWayEnum;
import kd.tmc.cim.common.helper.RevenuePlanCalHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.enums.BankWriteOffStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.service.writeoff.bean.BillParam;
import kd.tmc.fbp.service.writeoff.bean.WriteOffParam;

/**
 * 金融赎回单核销服务
 */
public class FinancialRedemptionWriteOffService implements WriteOffService {

    private static final Log LOGGER = LogFactory.getLog(FinancialRedemptionWriteOffService.class);
    /**
     * Passed as the project argument of every ResManager.loadKDString lookup below.
     */
    private static final String SYSTEM_TYPE = "tmc-cim-mservice";

    /**
     * Returns SUCCESS or an ERROR result whose message lists the problems found. The first four
     * checks return at once. The bankwriteoff operation and the per-bill checks instead accumulate
     * messages, so the user sees them all together.
     */
    @Override
    public GenericServiceResult<Map<String, Object>> invokeVerify(WriteOffParam param) {
        // Starts as success; every failure path below overwrites success and code with the ERROR
        // values and sets a message.
        GenericServiceResult<Map<String, Object>> serviceResult = new GenericServiceResult<>(ResultCodeEnum.SUCCESS);
        //理财赎回单只能核销一条交易流水
        if (param.getTransIds().size() > 1) {
            serviceResult.setSuccess(ResultCodeEnum.ERROR.getSuccess());
            serviceResult.setCode(ResultCodeEnum.ERROR.getCode());
            String message = ResManager.loadKDString("理财赎回单不支持多条交易流水核销。", "FinancialRedemptionWriteOffService_0", SYSTEM_TYPE);
            serviceResult.setMessage(message);
            return serviceResult;
        }

        //一条交易流水只能由一张理财赎回单核销
        List<BillParam> billParamList = param.getBillList().stream().filter(b -> Objects.equals(param.getBillType(), b.getBillType())).collect(Collectors.toList());
        // Only bills of the requested bill type are counted, so bills of other types in the same
        // list do not trip this limit.
        if (billParamList.size() > 1) {
            serviceResult.setSuccess(ResultCodeEnum.ERROR.getSuccess());
            serviceResult.setCode(ResultCodeEnum.ERROR.getCode());
            String message = ResManager.loadKDString("多笔理财赎回单不支持核销同一条交易流水。", "FinancialRedemptionWriteOffService_1", SYSTEM_TYPE);
            serviceResult.setMessage(message);
            return serviceResult;
        }

        // Only the first transaction id is read, which the size check above limits to one; its
        // bank account, currency and number feed the per-bill checks.
        DynamicObject transDetail = QueryServiceHelper.queryOne("bei_transdetail_cas", "billno, creditamount, accountbank, currency", new QFilter[]{new QFilter("id", "=", param.getTransIds().get(0))});
        if (transDetail == null) {
            serviceResult.setSuccess(ResultCodeEnum.ERROR.getSuccess());
            serviceResult.setCode(ResultCodeEnum.ERROR.getCode());
            String message = ResManager.loadKDString("交易流水不存在，请检查。", "FinancialRedemptionWriteOffService_6", SYSTEM_TYPE);
            serviceResult.setMessage(message);
            return serviceResult;
        }

        //只允进账收款回单核销
        if (transDetail.getBigDecimal("creditamount").compareTo(BigDecimal.ZERO) <= 0) {
            // A credit amount of zero or less means the transaction is not a receipt, so for
            // example a 0.00 credit line is rejected.
            serviceResult.setSuccess(ResultCodeEnum.ERROR.getSuccess());
            serviceResult.setCode(ResultCodeEnum.ERROR.getCode());
            String message = ResManager.loadKDString("理财赎回单只允许与收款流水核销。", "FinancialRedemptionWriteOffService_9", SYSTEM_TYPE);
            serviceResult.setMessage(message);
            return serviceResult;
        }
        // Collects messages from the operation and from every bill check, one per line, so all
        // problems come back in a single result.
        StringBuilder errorMessage = new StringBuilder();
        Long accountBank = transDetail.getLong("accountbank");
        Long currency = transDetail.getLong("currency");
        String detailBillNo = transDetail.getString("billno");
        // Keyed by bill id so each queried bill row can find the amount the caller proposes to
        // write off; a duplicate id keeps its first entry.
        Map<Long, BillParam> billParamMap = billParamList.stream().collect(Collectors.toMap(BillParam::getBillId, v -> v, (k1, k2) -> k1));
        List<Long> cimIdList = billParamList.stream().map(BillParam::getBillId).collect(Collectors.toList());

        // Runs the bill type's bankwriteoff operation on the selected bills. A failed result and a
        // thrown business exception both become messages rather than stopping the remaining
        // checks.
        try {
            OperationResult operationResult = OperationServiceHelper.executeOperate(
                    "bankwriteoff", param.getBillType(), cimIdList.toArray(), OperateOption.create());
            if (!operationResult.isSuccess()) {
                errorMessage.append(TmcOperateServiceHelper.decodeErrorMsg(operationResult)).append("\n");
            }
        } catch (KDBizException e) {
            errorMessage.append(e.getMessage()).append("\n");
        }

        // 查询回单列表
        QFilter filter = new QFilter("id", "in", cimIdList);
        // Reloads the bills so the checks compare against stored amount, redemption way, revenue
        // flags, receiving account and currency rather than values from the caller.
        DynamicObjectCollection bills = QueryServiceHelper.query(param.getBillType(),
                "id, billno, amount, redeemway, isrevenue, combineinst, recaccountf7, currency", filter.toArray());
        for (DynamicObject bill : bills) {
            String billNo = bill.getString("billno");
            // 校验赎回方式
            BillParam billParam = billParamMap.get(bill.getLong("id"));
            // For share redemption the write-off amount must equal the redemption amount exactly;
            // compareTo makes 100.0 and 100.00 count as equal.
            if (RedeemWayEnum.copies_redeem.getValue().equals(bill.getString("redeemway"))) {
                if (billParam.getBillAmount().compareTo(bill.getBigDecimal("amount")) != 0) {
                    String message = String.format(
                            ResManager.loadKDString("赎回方式为“份额赎回”，理财赎回单“%1$s”的核销金额应等于“赎回金额”。",
                                    "FinancialRedemptionWriteOffService_2", SYSTEM_TYPE),
                            billNo);
                    errorMessage.append(message).append("\n");
                }
            } else if (RedeemWayEnum.amount_redeem.getValue().equals(bill.getString("redeemway"))) {
                // Amount redemption needs an exact match only when revenue or merged revenue is
                // off. With both flags on, the write-off amount may differ, and invokeWriteOff
                // treats the difference as revenue.
                if (!bill.getBoolean("isrevenue") || !bill.getBoolean("combineinst")) {
                    if (billParam.getBillAmount().compareTo(bill.getBigDecimal("amount")) != 0) {
                        String message = String.format(ResManager.loadKDString(
                                "赎回方式为“金额赎回”且未开启“赎回产生收益”和“收益合并”，理财赎回单“%1$s”的“核销金额”应等于“赎回金额”。",
                                "FinancialRedemptionWriteOffService_3", SYSTEM_TYPE), billNo);
                        errorMessage.append(message).append("\n");
                    }
                }
            }

            //银行账户校验
            if (!Objects.equals(bill.getLong("recaccountf7"), accountBank)) {
                // The bill's receiving account must be the same id as the transaction's bank
                // account; the currency check below compares ids the same way.
                String message = String.format(
                        ResManager.loadKDString("理财赎回单“%1$s”的“收款账户”与交易明细“%2$s”的“银行账户”不一致。",
                                "FinancialRedemptionWriteOffService_7", SYSTEM_TYPE),
                        billNo, detailBillNo);
                errorMessage.append(message).append("\n");
            }

            //币种校验
            if (!Objects.equals(bill.getLong("currency"), currency)) {
                String message = String.format(
                        ResManager.loadKDString("理财赎回单（编号：%1$s）与交易明细（编号：%2$s）的币种不一致。",
                                "FinancialRedemptionWriteOffService_8", SYSTEM_TYPE),
                        billNo, detailBillNo);
                errorMessage.append(message).append("\n");
            }
        }

        // Any accumulated text turns the result into an error.
        if (errorMessage.length() != 0) {
            serviceResult.setSuccess(ResultCodeEnum.ERROR.getSuccess());
            serviceResult.setCode(ResultCodeEnum.ERROR.getCode());
            // Drops the newline appended after the last message.
            serviceResult.setMessage(errorMessage.substring(0, errorMessage.length() - 1));
        }
        return serviceResult;
    }

    /**
     * Reserves the bills for this batch by setting status B and the batch id. The WHERE clause
     * only matches a bill whose batch id is still the blank placeholder, so a bill already held by
     * a batch updates zero rows.
     */
    @Override
    public GenericServiceResult<Map<String, Object>> invokeCampOn(WriteOffParam param) {
        GenericServiceResult<Map<String, Object>> serviceResult = new GenericServiceResult<>(ResultCodeEnum.SUCCESS);
        List<BillParam> billParamList = param.getBillList().stream().filter(b -> Objects.equals(param.getBillType(), b.getBillType())).collect(Collectors.toList());

        String sql = "UPDATE t_cim_redeem_e SET fbankwriteoffstatus = 'B', fbatchid = ? WHERE fid = ? and fbatchid = ' '";
        for (BillParam billParam : billParamList) {
            int row = DB.update(DBRouteConst.TMC, sql, new Object[]{param.getBatchId(), billParam.getBillId()});
            // Stops at the first bill that could not be reserved; the result is then ERROR with
            // one generic message.
            if (row <= 0) {
                serviceResult.setSuccess(ResultCodeEnum.ERROR.getSuccess());
                serviceResult.setCode(ResultCodeEnum.ERROR.getCode());
                String message = ResManager.loadKDString("理财赎回单预占失败，请检查数据。", "FinancialRedemptionWriteOffService_5", SYSTEM_TYPE);
                serviceResult.setMessage(message);
                break;
            }
        }
        return serviceResult;
    }

    /**
     * Releases reservations made by invokeCampOn by returning status to A and blanking the batch
     * id. Matching on the batch id leaves bills reserved by other batches untouched.
     */
    @Override
    public void invokeCancelCompOn(WriteOffParam param) {
        List<BillParam> billParamList = param.getBillList().stream().filter(b -> Objects.equals(param.getBillType(), b.getBillType())).collect(Collectors.toList());
        List<Object[]> paramsList = new ArrayList<>(billParamList.size());

        String sql = "UPDATE t_cim_redeem_e SET fbankwriteoffstatus = 'A', fbatchid = ' ' WHERE  fid = ? and fbatchid = ? ";
        for (BillParam billParam : billParamList) {
            Object[] params = new Object[]{billParam.getBillId(), param.getBatchId()};
            paramsList.add(params);
        }
        // All bills are released in one batch statement without checking row counts, so bills not
        // held by this batch are simply not changed.
        DB.executeBatch(DBRouteConst.TMC, sql, paramsList);
    }

    /**
     * Updates the redemption rows in one new transaction, and for amount redemption with merged
     * revenue it also updates the revenue and subscription rows there. It then creates cas_recbill
     * receipts for bills that lack one and hands the receipt ids to the bei side under a
     * distributed transaction.
     */
    @Override
    public void invokeWriteOff(WriteOffParam param) {
        List<BillParam> billParamList = param.getBillList().stream().filter(b -> Objects.equals(param.getBillType(), b.getBillType())).collect(Collectors.toList());
        List<Long> cimIdList = billParamList.stream().map(BillParam::getBillId).collect(Collectors.toList());
        // Filled with every selected bill id in the loop below; ids that already have an active
        // receipt are removed before pushing.
        List<Long> pushCimIdList = new ArrayList<>(cimIdList.size());

        //查询理财回单
        QFilter qFilter = new QFilter("id", "in", cimIdList);
        DynamicObjectCollection bills = QueryServiceHelper.query(param.getBillType(),
                "id, finbillno, initrealrevenue, recamount, amount, redeemway, realrevenue, isrevenue, combineinst", qFilter.toArray());
        Map<Long, DynamicObject> billParamMap = bills.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (k1, k2) -> k1));

        // Writes the final status, the total write-off amount, the received amount and the real
        // revenue, and zeroes the residue. Only rows still reserved with status B by this same
        // batch id change, so a bill whose reservation was released is left as it is.
        String sql = "UPDATE t_cim_redeem_e SET fbankwriteoffstatus = ?, ftotalwriteoffamount = ?, frecamount = ?, fresiduewriteoffamount = 0 , frealrevenue = ? WHERE fid = ? and fbatchid = ? and fbankwriteoffstatus = 'B'";
        String revenueSql = "UPDATE t_cim_revenue_e SET famount = ? where fredeemid = ?";
        String financialSql = "UPDATE t_cim_finsubscribe_e SET ftotalamount = ? WHERE fid = ?";
        List<Object[]> paramsList = new ArrayList<>(billParamList.size());
        List<Object[]> revenueParamsList = new ArrayList<>(10);
        List<Object[]> financialParamsList = new ArrayList<>(10);
        for (BillParam billParam : billParamList) {
            String writeOffStatus = BankWriteOffStatusEnum.C.getValue();
            DynamicObject bill = billParamMap.get(billParam.getBillId());
            BigDecimal initRealRevenue = bill.getBigDecimal("initrealrevenue");
            BigDecimal realRevenue = bill.getBigDecimal("realrevenue");
            BigDecimal amount = bill.getBigDecimal("amount");
            BigDecimal recAmount = bill.getBigDecimal("recamount");
            Long finBillPkId = bill.getLong("finbillno");
            // 金额赎回 并且 产生收益 + 收益合并
            if (RedeemWayEnum.amount_redeem.getValue().equals(bill.getString("redeemway")) && bill.getBoolean("isrevenue") && bill.getBoolean("combineinst")) {
                // 实收收益 = 核销金额 - 赎回金额
                realRevenue = billParam.getBillAmount().subtract(amount);
                // Revenue and subscription rows are rewritten only when the computed revenue
                // differs from the initial revenue. For example, a write-off of 10,500 against an
                // amount of 10,000 gives revenue 500, and an initial 300 triggers the updates.
                if (initRealRevenue.compareTo(realRevenue) != 0) {
                    Object[] params = new Object[]{realRevenue, billParam.getBillId()};
                    revenueParamsList.add(params);

                    // Shifts the subscription total by the revenue difference: with the numbers
                    // above, the total from RevenuePlanCalHelper grows by 500 − 300 = 200.
                    BigDecimal totalAmount = RevenuePlanCalHelper.getTotalAmount(finBillPkId).add(realRevenue).subtract(initRealRevenue);
                    Object[] financialParams = new Object[]{totalAmount, finBillPkId};
                    financialParamsList.add(financialParams);

                    // The received amount becomes the full write-off amount, 10,500 in the
                    // example, instead of the stored value.
                    recAmount = billParam.getBillAmount();
                }
            }
            // Parameter order must match the placeholders of sql: status, total write-off,
            // received amount, real revenue, bill id, batch id.
            Object[] params = new Object[]{writeOffStatus, billParam.getBillAmount(), recAmount, realRevenue,
                    billParam.getBillId(), param.getBatchId()};
            paramsList.add(params);
            pushCimIdList.add(billParam.getBillId());
        }

        // The three batch updates run together in one new transaction, separate from any caller
        // transaction.
        try (TXHandle tx = TX.requiresNew()) {
            DB.executeBatch(DBRouteConst.TMC, sql, paramsList);
            if (!revenueParamsList.isEmpty()) {
                DB.executeBatch(DBRouteConst.TMC, revenueSql, revenueParamsList);
            }
            if (!financialParamsList.isEmpty()) {
                DB.executeBatch(DBRouteConst.TMC, financialSql, financialParamsList);
            }
        }

        // Finds receipts already generated from these bills, ignoring those in statuses G and F,
        // so a repeated write-off reuses them instead of pushing duplicates.
        QFilter filter = new QFilter("sourcebillid", "in", pushCimIdList).and("sourcebilltype", "=", param.getBillType()).
                and("billstatus", "not in", Arrays.asList("G", "F"));
        DynamicObjectCollection existPayBills = QueryServiceHelper.query("cas_recbill", "id, sourcebillid", filter.toArray());
        // Existing receipt ids start the list later reported back as generated ids.
        List<Long> payIdList = existPayBills.stream().map(existPayBill -> existPayBill.getLong("id")).collect(Collectors.toList());
        List<Long> existsCimIdList = existPayBills.stream().map(existPayBill -> existPayBill.getLong("sourcebillid")).collect(Collectors.toList());
        pushCimIdList.removeAll(existsCimIdList);
        LOGGER.info("pushCimIdList:{}, existsCimIdList:{}", pushCimIdList, existsCimIdList);
        if (!pushCimIdList.isEmpty()) {
            try {
                try (TXHandle txHandle = TX.requiresNew()) {
                    // Converts the bills into cas_recbill receipts through the conversion rules
                    // and saves them in their own new transaction. A failed save is only logged,
                    // and ids that did save are added to the generated ids.
                    DynamicObject[] payBills = TmcBotpHelper.batchPush(pushCimIdList.toArray(), param.getBillType(), "cas_recbill");
                    OperationResult operationResult = OperationServiceHelper.executeOperate("save", "cas_recbill", payBills, OperateOption.create());
                    if (!operationResult.isSuccess()) {
                        LOGGER.info("cas_recbill save valid {}", TmcOperateServiceHelper.decodeErrorMsg(operationResult));
                    }
                    for (Object pkId : operationResult.getSuccessPkIds()) {
                        payIdList.add((Long) pkId);
                    }
                }
            } catch (Exception e) {
                // Any push or save exception is logged and thrown on, so the method does not
                // register the distributed transaction without the receipts.
                LOGGER.error("cas_recbill save error", e);
                throw e;
            }
        }
        // Records the generated receipt type and ids on the param passed to the registered bei
        // service.
        param.setGenType("cas_recbill");
        param.setGenIds(payIdList);

        LOGGER.info("WriteOffParam: {},", param.toString());
        // Begins the bei_writeoff distributed transaction on the tmc route, then registers
        // TransDetailBillLinkService with the updated param under it.
        ECGlobalSession.begin("bei_writeoff", DBRoute.of("tmc"), true); //开启分布式事务
        ECGlobalSession.register("tmc", "bei", "TransDetailBillLinkService", param); //关联交易明细核销方案
    }

    /**
     * Allows cancelling only when every active receipt pushed from these bills is still in the
     * saved state. Each receipt in another status adds a message with its number, and an empty
     * receipt list passes.
     */
    @Override
    public GenericServiceResult<Map<String, Object>> invokeCancelVerify(WriteOffParam param) {

        GenericServiceResult<Map<String, Object>> serviceResult = new GenericServiceResult<>(ResultCodeEnum.SUCCESS);
        List<BillParam> billParamList = param.getBillList().stream().filter(b -> Objects.equals(param.getBillType(), b.getBillType())).collect(Collectors.toList());
        List<Long> cimIdList = billParamList.stream().map(BillParam::getBillId).collect(Collectors.toList());

        StringBuilder errorMessage = new StringBuilder();
        QFilter payBillFilter = new QFilter("sourcebillid", "in", cimIdList).and("sourcebilltype", "=", param.getBillType()).and("billstatus", "not in", Arrays.asList("G", "F"));
        DynamicObjectCollection existPayBills = QueryServiceHelper.query("cas_recbill", "id, billno, billstatus", payBillFilter.toArray());
        for (DynamicObject payBill : existPayBills) {
            if (!BillStatusEnum.SAVE.getValue().equals(payBill.getString("billstatus"))) {
                String message = String.format(
                        ResManager.loadKDString("收款处理单“%1$s”的单据状态应为“暂存”。",
                                "FinancialRedemptionWriteOffService_4", SYSTEM_TYPE),
                        payBill.getString("billno"));
                errorMessage.append(message).append("\n");
            }
        }
        // Reports errors the same way as invokeVerify: any message makes the result an error, and
        // the trailing newline is removed.
        if (errorMessage.length() != 0) {
            serviceResult.setSuccess(ResultCodeEnum.ERROR.getSuccess());
            serviceResult.setCode(ResultCodeEnum.ERROR.getCode());
            serviceResult.setMessage(errorMessage.substring(0, errorMessage.length() - 1));
        }
        return serviceResult;
    }

    /**
     * Reverses invokeWriteOff for bills carrying this batch id. It restores status A, the residue,
     * the received amount and the initial revenue, reverts revenue and subscription changes and
     * clears the batch id. It then deletes the active receipts generated from these bills.
     */
    @Override
    public void invokeCancelWriteOff(WriteOffParam param) {

        // Zeroes the total write-off and resets the batch id to the blank placeholder, which lets
        // invokeCampOn reserve the bill again; only rows carrying this batch id change.
        String sql = "UPDATE t_cim_redeem_e SET fbankwriteoffstatus = ?, ftotalwriteoffamount = 0, fresiduewriteoffamount = ?, frecamount = ?, frealrevenue = ?, fbatchid = ' ' WHERE fid = ? AND fbatchid = ?";
        // Restores each revenue entry's amount from its stored initial real revenue.
        String revenueSql = "UPDATE t_cim_revenue_e SET famount = finitrealrevenue where fredeemid = ?";
        String financialSql = "UPDATE t_cim_finsubscribe_e SET ftotalamount = ? WHERE fid = ?";
        List<BillParam> billParamList = param.getBillList().stream().filter(b -> Objects.equals(param.getBillType(), b.getBillType())).collect(Collectors.toList());
        List<Long> cimIdList = billParamList.stream().map(BillParam::getBillId).collect(Collectors.toList());
        List<Object[]> paramsList = new ArrayList<>(billParamList.size());
        List<Object[]> revenueParamsList = new ArrayList<>(10);
        List<Object[]> financialParamsList = new ArrayList<>(10);

        List<Long> cancelCimIdList = billParamList.stream().map(BillParam::getBillId).collect(Collectors.toList());

        //查询理财回单
        QFilter qFilter = new QFilter("id", "in", cimIdList);
        DynamicObjectCollection bills = QueryServiceHelper.query(param.getBillType(),
                "id, finbillno, amount, recamount, redeemway, isrevenue, combineinst, initrealrevenue, realrevenue", qFilter.toArray());
        Map<Long, DynamicObject> billParamMap = bills.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (k1, k2) -> k1));

        for (BillParam billParam : billParamList) {
            DynamicObject bill = billParamMap.get(billParam.getBillId());
            String writeOffStatus = BankWriteOffStatusEnum.A.getValue();
            BigDecimal amount = bill.getBigDecimal("amount");
            BigDecimal initRealRevenue = bill.getBigDecimal("initrealrevenue");
            BigDecimal realRevenue = bill.getBigDecimal("realrevenue");
            // Defaults the residue to the redemption amount; the branches below change it only for
            // amount redemption with both revenue flags on.
            BigDecimal residueWriteOffAmount = bill.getBigDecimal("amount");

            BigDecimal recAmount = bill.getBigDecimal("recamount");
            Long finBillPkId = bill.getLong("finbillno");

            if (RedeemWayEnum.copies_redeem.getValue().equals(bill.getString("redeemway"))) {
                residueWriteOffAmount = amount;
            } else if (RedeemWayEnum.amount_redeem.getValue().equals(bill.getString("redeemway"))) {
                if (bill.getBoolean("isrevenue") && bill.getBoolean("combineinst")) {
                    // With merged revenue the residue includes the initial revenue, so an amount
                    // of 10,000 plus initial revenue 300 gives 10,300.
                    residueWriteOffAmount = amount.add(initRealRevenue);
                    // Revenue and subscription rows are reverted only when the real revenue was
                    // moved away from its initial value.
                    if (realRevenue.compareTo(initRealRevenue) != 0) {
                        Object[] params = new Object[]{billParam.getBillId()};
                        revenueParamsList.add(params);

                        // Reverses the write-off adjustment: with real revenue 500 and initial
                        // 300, the subscription total drops by 200.
                        BigDecimal totalAmount = RevenuePlanCalHelper.getTotalAmount(finBillPkId).subtract(realRevenue).add(initRealRevenue);
                        Object[] financialParams = new Object[]{totalAmount, finBillPkId};
                        financialParamsList.add(financialParams);

                        recAmount = residueWriteOffAmount; // 收款金额恢复为取消核销后的余额
                    }
                } else {
                    residueWriteOffAmount = amount;
                }
            }

            // Real revenue is always written back as the initial value, whichever branch ran.
            Object[] params = new Object[]{writeOffStatus, residueWriteOffAmount, recAmount, initRealRevenue, billParam.getBillId(), param.getBatchId()};
            paramsList.add(params);
            cancelCimIdList.add(billParam.getBillId());
        }

        // The redemption, revenue and subscription updates run together in one new transaction.
        try (TXHandle tx = TX.requiresNew()) {
            DB.executeBatch(DBRouteConst.TMC, sql, paramsList);
            if (!revenueParamsList.isEmpty()) {
                DB.executeBatch(DBRouteConst.TMC, revenueSql, revenueParamsList);
            }
            if (!financialParamsList.isEmpty()) {
                DB.executeBatch(DBRouteConst.TMC, financialSql, financialParamsList);
            }
        }
        // Active receipts are found with the same filter used in invokeWriteOff.
        if (!cancelCimIdList.isEmpty()) {
            QFilter filter = new QFilter("sourcebillid", "in", cancelCimIdList).and("sourcebilltype", "=", param.getBillType()).
                    and("billstatus", "not in", Arrays.asList("G", "F"));
            DynamicObjectCollection existPayBills = QueryServiceHelper.query("cas_recbill", "id", filter.toArray());
            if (!existPayBills.isEmpty()) {
                // Deletes the receipts in a new transaction; a failed delete throws the decoded
                // error as KDBizException to the caller.
                try (TXHandle txHandle = TX.requiresNew()) {
                    OperationResult operationResult = OperationServiceHelper.executeOperate(
                            "delete", "cas_recbill", existPayBills.stream().map(existPayBill -> existPayBill.getLong("id")).toArray(), OperateOption.create());
                    if (!operationResult.isSuccess()) {
                        throw new KDBizException(TmcOperateServiceHelper.decodeErrorMsg(operationResult));
                    }
                }
            }
        }
    }
}
