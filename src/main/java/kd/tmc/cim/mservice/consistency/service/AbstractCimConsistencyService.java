/*
 * Base for eventual-consistency services that turn business bills into receipt or payment bills
 * and carry those bills through to receipt or payment. execute restores the calling user when the
 * request has none and runs the subclass's doExecute. It then fills the response with the business
 * ids as JSON, the entity from getTransBillEntity, the business type and the trace id. doExecute
 * implementations can use doRecive or doPay, which push target bills only for source ids that have
 * none, then run the remaining operations by status and gather failures into one exception.
 */
package kd.tmc.cim.mservice.consistency.service;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.mservice.consistency.bean.CimConsistencyInfo;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public abstract class AbstractCimConsistencyService extends EventualConsistencyService {

    private static final Log logger = LogFactory.getLog(AbstractCimConsistencyService.class);
    private CommonDtxResponse response = new CommonDtxResponse();

    /**
     * param must be a CommonParam holding a CimConsistencyInfo under consistencyInfo, since the
     * error path reads its business type. A failure is logged with the scenario and trace id and
     * then rethrown unchanged.
     */
    public DtxResponse execute(Object param, Object lastReturn) {
        CommonParam commonParam = (CommonParam) param;
        try {
            setCurrentUser(commonParam);
            doExecute(commonParam, lastReturn);
            setResponse(commonParam);
        } catch (Exception e) {
            String businessType = ((CimConsistencyInfo) commonParam.get("consistencyInfo")).getBusinessType();
            logger.error("场景：{}，执行分布式事务失败，错误详情：{}，traceid：{}", businessType, e.getMessage(), RequestContext.get().getTraceId());
            throw e;
        }
        return response;
    }

    /**
     * Subclass hook holding the business logic; lastReturn is passed through from execute
     * untouched.
     */
    public abstract void doExecute(CommonParam param, Object lastReturn);

    /**
     * The empty default is written to the transBillEntity response key; a subclass can override it
     * to name its target entity.
     */
    public String getTransBillEntity() {
        return "";
    }

    /**
     * Fills in the user only when the context has no valid user id (zero or less) and the
     * parameter carries a non-empty currUserId, so an existing logged-in user is never replaced.
     */
    private void setCurrentUser(CommonParam param) {
        long currUserId = RequestContext.get().getCurrUserId();
        Object currentUser = param.get("currUserId");
        if (currUserId <= 0 && EmptyUtil.isNoEmpty(currentUser)) {
            RequestContext.get().setUserId(currentUser.toString());
            logger.info("设置当前登录人{}。", currentUser);
        }
    }

    private void setResponse(CommonParam param) {
        CimConsistencyInfo consistencyInfo = (CimConsistencyInfo) param.get("consistencyInfo");
        // Business ids are stored as a JSON string under businessIdStr, not as a collection.
        response.put("businessIdStr", SerializationUtils.toJsonString(consistencyInfo.getBusinessIds()));
        response.put("transBillEntity", this.getTransBillEntity());
        response.put("businessType", consistencyInfo.getBusinessType());
        response.put("traceId", RequestContext.get().getTraceId());
    }

    /**
     * 提交收款单
     */
    protected void doRecive(CimConsistencyInfo consistencyInfo, OperateOption operateOption, String pushRecBillOpKey) {

        // 1. 查询收款单
        Set<Object> businessIds = new HashSet<>(consistencyInfo.getBusinessIds());

        // The ids were copied into a new set just above, so the removal below leaves the list
        // inside consistencyInfo unchanged.
        QFilter qFilter = new QFilter("sourcebillid", "in", businessIds);
        DynamicObjectCollection recBills = QueryServiceHelper.query("cas_recbill", "id,billstatus,sourcebillid", qFilter.toArray());

        // 2. 过滤重复业务请求dtx
        Set<Long> sourceBillIdSet = recBills.stream().map(recBill -> recBill.getLong("sourcebillid")).collect(Collectors.toSet());
        // Ids that already have a receipt bill are dropped, so a repeated request does not push a
        // second bill. Example: ids {1,2,3} with an existing bill for 2 leave {1,3} to push.
        businessIds.removeAll(sourceBillIdSet);

        // 3. 下推生成收款单
        if (!businessIds.isEmpty()) {
            TmcOperateServiceHelper.execOperate(pushRecBillOpKey, consistencyInfo.getCimEntityName(), businessIds.toArray(), operateOption, true);
            // After a push, bills are re-read only for the newly pushed ids and only in status A,
            // B or C, so bills of ids that already had one are not processed on this call. When
            // every id already had a bill, the push is skipped and the first query result, in any
            // status, is processed instead.
            qFilter = new QFilter("sourcebillid", "in", businessIds).and("billstatus", "in", Arrays.asList("A", "B", "C"));
            recBills = QueryServiceHelper.query("cas_recbill", "id,billstatus,sourcebillid", qFilter.toArray());
        }

        // WF is set to TRUE on the shared option before the loop, so every submit, audit and
        // receivingrec call below receives it.
        operateOption.setVariableValue("WF", "TRUE");
        // 4. 调用提交审核收款单
        StringBuilder builder = new StringBuilder();
        for (DynamicObject recBill : recBills) {
            List<String> operateKeys = null;
            long recBillId = recBill.getLong("id");
            long sourcebillid = recBill.getLong("sourcebillid");

            // Status decides how far the bill still has to go. A runs submit, audit and
            // receivingrec; B runs audit and receivingrec; C runs only receivingrec; any other
            // status runs nothing.
            switch (recBill.getString("billstatus")) {
                case "A":
                    operateKeys = Arrays.asList("submit", "audit", "receivingrec");
                    break;
                case "B":
                    operateKeys = Arrays.asList("audit", "receivingrec");
                    break;
                case "C":
                    operateKeys = Collections.singletonList("receivingrec");
                    break;
                default:
                    operateKeys = Collections.emptyList();
                    break;
            }
            // A failure on one bill is logged and recorded, and the loop moves on to the next
            // bill; operations already done on the failed bill are not undone here.
            try {
                for (String operateKey : operateKeys) {
                    TmcOperateServiceHelper.execOperate(operateKey, "cas_recbill", new Object[]{recBillId}, operateOption, true);
                }
            } catch (Exception e) {
                String error = String.format("receivingrec recbill error, sourcebillid: %d, recBillId: %d, error: %s", sourcebillid, recBillId, e.getMessage());
                builder.append(error).append("\n");
                logger.error(error, e);
            }
        }

        // All per-bill errors are thrown together, one per line, after every bill has been tried.
        if (builder.length() > 0) {
            throw new KDBizException(builder.toString());
        }
    }

    /**
     * 提交付款单
     */
    protected void doPay(CimConsistencyInfo consistencyInfo, OperateOption operateOption, String pushPayBillOpKey) {

        // 1. 查询付款单
        Set<Object> businessIds = new HashSet<>(consistencyInfo.getBusinessIds());

        QFilter qFilter = new QFilter("entry.e_sourcebillid", "in", businessIds);
        DynamicObjectCollection payBills = QueryServiceHelper.query("cas_paybill", "id,billstatus,entry.e_sourcebillid", qFilter.toArray());

        // 2. 过滤重复业务请求dtx
        Set<Long> sourceBillIdSet = payBills.stream().map(payBill -> payBill.getLong("entry.e_sourcebillid")).collect(Collectors.toSet());
        // Source ids come from entry rows, and ids that already have a payment bill are dropped as
        // in doRecive.
        businessIds.removeAll(sourceBillIdSet);

        // 3. 下推生成付款单
        if (!businessIds.isEmpty()) {
            TmcOperateServiceHelper.execOperate(pushPayBillOpKey, consistencyInfo.getCimEntityName(), businessIds.toArray(), operateOption, true);
            qFilter = new QFilter("entry.e_sourcebillid", "in", businessIds).and("billstatus", "in", Arrays.asList("A", "B", "C"));
            payBills = QueryServiceHelper.query("cas_paybill", "id,billstatus,entry.e_sourcebillid", qFilter.toArray());
        }

        operateOption.setVariableValue("WF", "TRUE");
        // 4. 调用提交审核付款单
        StringBuilder builder = new StringBuilder();
        // Query rows are per entry, so a payment bill with several entries appears several times.
        // This set runs each bill's operations once, logging errors under the source id of its
        // first row.
        Set<Long> payBillIds = new HashSet<>(payBills.size());
        for (DynamicObject payBill : payBills) {
            List<String> operateKeys = null;
            long payBillId = payBill.getLong("id");
            if (!payBillIds.add(payBillId)) {
                continue;
            }
            long sourcebillid = payBill.getLong("entry.e_sourcebillid");
            // Same status ladder as for receipts, ending with pay instead of receivingrec.
            switch (payBill.getString("billstatus")) {
                case "A":
                    operateKeys = Arrays.asList("submit", "audit", "pay");
                    break;
                case "B":
                    operateKeys = Arrays.asList("audit", "pay");
                    break;
                case "C":
                    operateKeys = Collections.singletonList("pay");
                    break;
                default:
                    operateKeys = Collections.emptyList();
                    break;
            }
            try {
                for (String operateKey : operateKeys) {
                    TmcOperateServiceHelper.execOperate(operateKey, "cas_paybill", new Object[]{payBillId}, operateOption, true);
                }
            } catch (Exception e) {
                String error = String.format("pay paybill error, sourcebillid: %d, paybillId: %d, error: %s", sourcebillid, payBillId, e.getMessage());
                builder.append(error).append("\n");
                logger.error(error, e);
            }
        }

        if (builder.length() > 0) {
            throw new KDBizException(builder.toString());
        }
    }
}
