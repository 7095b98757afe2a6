/*
 * Repairs audited (fbillstatus 'C') initialization deposits that lack follow-up documents.
 * Deposits with a manual redeem amount and a manual last revenue date, but no manual last redeem
 * date, get an audited release bill dated the day after that revenue date. Deposits with a manual
 * revenue amount, but no initialization revenue bill, get one from DepositInitHelper. Both passes
 * run in one new transaction, and the per-bill methods mostly collect bills and ids in the
 * instance fields. updateHistoryData then fills the missing dates by SQL, saves what was collected
 * and restores the statuses that dealForBackUp changed. The fields are never cleared, so entries
 * accumulate across calls on the same instance.
 */
package kd.tmc.cim.mservice.upgrade;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.cim.common.helper.DepositInitHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p>定期初始化历史数据修正升级服务</p>
 */
public class DepositInitUpdateHandLastService implements IUpgradeService {

    private static final Log log = LogFactory.getLog(DepositInitUpdateHandLastService.class);
    /**
     * Release bills pushed in dealInitReleasePart; they are saved together only in
     * updateHistoryData, after the SQL date update.
     */
    private List<DynamicObject> releaseBillList = new ArrayList<>(32);
    /**
     * Ids of deposits whose lastredeemdate was empty; updateHistoryData later copies
     * handlastredeemdate into it.
     */
    private List<Long> depositIdList = new ArrayList<>(32);
    /**
     * Revenue bill ids returned by DepositInitHelper.setRevenueInitBill, which updateHistoryData
     * later sets to audited.
     */
    private List<Object> revenueIdList = new ArrayList<>(32);
    /**
     * Deposit id mapped to its original bizstatus and surplusamount, recorded before dealForBackUp
     * overwrites them. The field names are used as keys so the values can be set back as they are.
     */
    private Map<Long, Map<String, Object>> backStatDepIdMap = new HashMap<>(32);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        log.info("History Data Update Begins.");
        // Revenue candidates: audited initialization deposits with a manual last revenue date and
        // a positive manual revenue amount.
        String sqlStr = "select fid,fbilltype,fhandlastrevenuedate,fhandrevenueamt from t_cim_deposit_e where fid in " +
                " (select fid from t_cim_deposit where  fbillstatus='C') and fisinit='1' and fhandlastrevenuedate is not null " +
                "and fhandrevenueamt>0";
        DataSet depForRevDs = DB.queryDataSet("queryDepositForRevenue", DBRouteConst.TMC, sqlStr);
        sqlStr = "select fsourcebillid,fbillno from t_cim_dptrevenue where fisinit='1' ";
        DataSet revenueDs = DB.queryDataSet("queryRevenueInit", DBRouteConst.TMC, sqlStr);

        // Left join on fid = fsourcebillid, followed by a filter on a null fbillno, keeps only
        // deposits that no initialization revenue row points to. Example: deposit 1001 with a
        // matching t_cim_dptrevenue row gets a billno and is dropped, while deposit 1002 with no
        // such row keeps a null billno and stays.
        DataSet joinDs = depForRevDs.leftJoin(revenueDs).on("fid", "fsourcebillid")
                .select(depForRevDs.getRowMeta().getFieldNames(), revenueDs.getRowMeta().getFieldNames()).finish();
        DataSet revenueDealDs = joinDs.filter("fbillno is null");

        // Release candidates. The condition is the same as in the UPDATE in updateHistoryData,
        // which fills fhandlastredeemdate; that is why the UPDATE must run only after these rows
        // have been read.
        sqlStr = "select fid,fbilltype,fhandlastrevenuedate,fhandrevenueamt from t_cim_deposit_e where fid in " +
                " (select fid from t_cim_deposit where  fbillstatus='C') and fisinit='1' and fhandredeemamt>0 " +
                " and fhandlastrevenuedate is not null and fhandlastredeemdate is null";
        DataSet depositInitDs = DB.queryDataSet("queryDepositForRelease", DBRouteConst.TMC, sqlStr);
        // isNoData is passed to updateHistoryData so that a false return from the UPDATE is
        // accepted only when there were no release candidates.
        boolean isNoData = depositInitDs.isEmpty();
        if (isNoData && revenueDealDs.isEmpty()) {
            log.info("No DepositInit Bills To Deal!");
            return result;
        }
        // The counts run on copies, which leaves depositInitDs and revenueDealDs for the loops
        // below.
        log.info("There are {} datas to add release.", depositInitDs.copy().count("fid", false));
        log.info("There are {} datas to add revenue.", revenueDealDs.copy().count("fid", false));
        // Holds the deposit being processed so the catch block can log it; 0 means the failure
        // came before any row.
        Long currentDealId = 0L;
        // Both passes and updateHistoryData share this one new transaction.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                /* 生成初始化赎回单 */
                for (Row row : depositInitDs) {
                    currentDealId = row.getLong("fid");
                    String depositEntity = row.getString("fbilltype");
                    // The entity type comes from fbilltype, so each row loads its own deposit entity
                    // rather than always cim_deposit.
                    DynamicObject depositBill = BusinessDataServiceHelper.loadSingle(currentDealId,
                            MetadataServiceHelper.getDataEntityType(depositEntity));

                    dealInitReleasePart(row, depositBill);
                }
                log.info("Add Release Data is Success!");
                /* 推送收息单（仅处理尚无初始化收息单的存款） */
                for (Row row : revenueDealDs) {
                    currentDealId = row.getLong("fid");
                    String depositEntity = row.getString("fbilltype");
                    DynamicObject depositBill = BusinessDataServiceHelper.loadSingle(currentDealId,
                            MetadataServiceHelper.getDataEntityType(depositEntity));
                    dealInitRevenuePart(row, depositBill);
                }
                // Called inside the transaction and after both loops, because it saves everything the
                // loops collected.
                updateHistoryData(isNoData);
            } catch (Exception e) {
                // Marked before the handle closes, so nothing the passes saved is committed.
                handle.markRollback();
                throw e;
            }
        } catch (Exception e) {
            result.setSuccess(false);
            log.error("History Data Update Ends With Exception.");
            log.error("Current DepositId Is {}", currentDealId);
            // The failure is rethrown after logging, so the caller gets the exception and not the
            // result.
            throw e;
        }

        log.info("History Data Update Ends Successfully.");
        return result;
    }

    /* 补全手工最后赎回日期，并保存暂存的单据 */
    private void updateHistoryData(boolean isNoData) {
        /* 手工最后赎回日期取手工最后收息日期的次日 */
        String updateSql = "update t_cim_deposit_e t set fhandlastredeemdate= " +
                "DATEADD(fhandlastrevenuedate,1*60*60*24) where fid in  (select fid from t_cim_deposit where " +
                " fbillstatus='C') and fisinit='1' and fhandredeemamt>0 and fhandlastrevenuedate is not null " +
                "and fhandlastredeemdate is null";
        // 1*60*60*24 is 86400 seconds, which is one day: a manual last revenue date of day N
        // yields a redeem date of day N+1. This matches DateUtils.getNextDay(lastRevenueDate, 1)
        // used for the release bill date.
        boolean isSuccess = DB.execute(DBRouteConst.TMC, updateSql);
        // When there were no release candidates the UPDATE may touch no rows, so a false return is
        // an error only if candidates existed.
        if (!isNoData && !isSuccess) {
            throw new KDBizException("Update fhandlastredeemdate Error.Please Check!");
        }
        /* 保存初始化生成的赎回单 */
        if (EmptyUtil.isNoEmpty(releaseBillList)) {
            SaveServiceHelper.save(releaseBillList.toArray(new DynamicObject[0]));
        }
        /* 回写存款单的最后赎回日期 */
        if (EmptyUtil.isNoEmpty(depositIdList)) {
            // Must follow the UPDATE above, because handlastredeemdate is only filled by that
            // statement.
            DynamicObject[] depositBills = TmcDataServiceHelper.load("cim_deposit",
                    "lastredeemdate,handlastredeemdate", new QFilter[]{
                            new QFilter("id", "in", depositIdList)});
            for (DynamicObject deposit : depositBills) {
                deposit.set("lastredeemdate", deposit.getDate("handlastredeemdate"));
            }
            SaveServiceHelper.save(depositBills);
        }
        /* 还原临时调整的业务状态及剩余金额 */
        if (backStatDepIdMap.size() >= 1) {
            // The restore runs after the release bills are saved, so the pushes saw the temporary
            // status.
            DynamicObject[] depositBills = TmcDataServiceHelper.load("cim_deposit", "id,bizstatus,surplusamount",
                    new QFilter[]{new QFilter("id", "in", backStatDepIdMap.keySet())});
            for (DynamicObject depositBill : depositBills) {
                // Never null here, because the ids loaded are taken from this map's own key set.
                Map<String, Object> pairMap = backStatDepIdMap.get(depositBill.getLong("id"));
                for (Map.Entry<String, Object> entry : pairMap.entrySet()) {
                    depositBill.set(entry.getKey(), entry.getValue());
                }
            }
            SaveServiceHelper.save(depositBills);
        }
        /* 更新新增的收息单 */
        if (EmptyUtil.isNoEmpty(revenueIdList)) {
            // One source id is added per revenue bill, so a deposit with several revenue bills
            // appears more than once.
            List<Long> srcIdList = new ArrayList<>(revenueIdList.size());

            DynamicObject[] revenueBills = TmcDataServiceHelper.load("cim_dptrevenue", "billstatus,sourcebillid",
                    new QFilter[]{new QFilter("id", "in", revenueIdList)});
            for (DynamicObject revenueBill : revenueBills) {
                // The revenue bills are created first and only here set to audited, in a separate
                // load and save.
                revenueBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
                srcIdList.add(revenueBill.getLong("sourcebillid"));
            }
            SaveServiceHelper.save(revenueBills);
            /* 重置源存款单的收息计划分录 */
            DynamicObject[] depositBills = TmcDataServiceHelper.load(srcIdList.toArray(),
                    MetadataServiceHelper.getDataEntityType("cim_deposit"));
            for (DynamicObject depositBill : depositBills) {
                // Each source deposit's revenue plan entries are rebuilt in "add" mode once its
                // new revenue bill is audited.
                DepositHelper.resetRevenueProjectEntry(depositBill, "add");
            }
            SaveServiceHelper.save(depositBills);
        }
    }

    /* 定期初始化收息部分 */
    private void dealInitRevenuePart(Row row, DynamicObject depositBill) {
        BigDecimal handRevenueAmt = row.getBigDecimal("fhandrevenueamt");
        // The query already requires fhandrevenueamt > 0, so this return only guards against an
        // empty value.
        if (EmptyUtil.isEmpty(handRevenueAmt)) {
            return;
        }
        /* 认购已结束的单据临时调整为部分执行 */
        dealForBackUp(depositBill);

        // The revenue entity depends on the deposit's own entity type.
        String revenueEntity = getTargetRevenueEntity(row.getString("fbilltype"));
        OperateOption option = OperateOption.create();
        // A new OperateOption is created per bill. The returned ids are kept so updateHistoryData
        // can audit those bills.
        List<Object> revenueIds = DepositInitHelper.setRevenueInitBill(depositBill, handRevenueAmt, revenueEntity, option);
        revenueIdList.addAll(revenueIds);
    }

    /* 定期初始化赎回部分 */
    private void dealInitReleasePart(Row row, DynamicObject depositBill) {
        /* 记录最后赎回日期为空的存款单，最后统一回写 */
        if (EmptyUtil.isEmpty(depositBill.getDate("lastredeemdate"))) {
            // Only deposits with an empty lastredeemdate are queued; an existing date is left as
            // it is.
            depositIdList.add(depositBill.getLong("id"));
        }
        /* 认购已结束的单据临时调整为部分执行 */
        dealForBackUp(depositBill);

        String depositEntity = row.getString("fbilltype");
        /* 推送赎回单赋值 */
        DynamicObject[] targetBills = TmcBotpHelper.push(depositBill, getTargetReleaseEntity(depositEntity));
        DynamicObject releaseBill = targetBills[0];
        /* 赎回日期取手工最后收息日期的次日 */
        Date lastRevenueDate = row.getDate("fhandlastrevenuedate");
        // The release date is the manual last revenue date plus one day, the same rule the SQL
        // update uses for fhandlastredeemdate.
        DepositInitHelper.setReleaseInitBill(releaseBill, depositBill, DateUtils.getNextDay(lastRevenueDate, 1),
                depositEntity);
        releaseBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
        // A bill number is generated by code rule, using the bill's org_id, only when the push
        // left billno empty.
        if (EmptyUtil.isEmpty(releaseBill.getString("billno"))) {
            String releaseNum = CodeRuleServiceHelper.getNumber(releaseBill.getDynamicObjectType().getName(),
                    releaseBill, String.valueOf(releaseBill.getLong("org_id")));
            releaseBill.set("billno", releaseNum);
        }
        /* 清空赎回单的最后赎回日期 */
        releaseBill.set("lastredeemdate", null);
        // surplusamount on the release bill is the deposit's full amount.
        releaseBill.set("surplusamount", depositBill.getBigDecimal("amount"));
        // Not saved here; updateHistoryData saves all release bills in one call.
        releaseBillList.add(releaseBill);
        /* 保存单据关联关系 */
        TmcBotpHelper.saveRelation(depositEntity, depositBill.getLong("id"), getTargetReleaseEntity(depositEntity),
                releaseBill.getLong("id"));
    }

    /* 认购已结束的单据临时调整为部分执行，并记录原状态以便最后还原 */
    private void dealForBackUp(DynamicObject depositBill) {
        // Deposits whose status is not subscribe-end are left untouched and not recorded, so
        // updateHistoryData restores nothing for them.
        String bizStatus = depositBill.getString("bizstatus");

        if (FinServiceStatusEnum.isSubscribeEnd(bizStatus)) {
            /* 记录业务状态 */
            Map<String, Object> pairMap = new HashMap<>(8);
            pairMap.put("bizstatus", bizStatus);
            pairMap.put("surplusamount", depositBill.getBigDecimal("surplusamount"));
            // If the same deposit passes through here twice, the later call replaces the earlier
            // record.
            backStatDepIdMap.put(depositBill.getLong("id"), pairMap);
            /* 业务状态设置为部分执行 */
            depositBill.set("bizstatus", FinServiceStatusEnum.subscribe_part.getValue());
            // surplusamount is reset to the full amount while the status is temporarily
            // subscribe_part.
            depositBill.set("surplusamount", depositBill.getBigDecimal("amount"));
            // Saved at once, unlike the release bills. The original values wait in
            // backStatDepIdMap for updateHistoryData.
            SaveServiceHelper.save(new DynamicObject[]{depositBill});
        }
    }

    /**
     * Maps a deposit entity to its release entity; cim_deposit and any unlisted entity fall back
     * to cim_release.
     */
    private String getTargetReleaseEntity(String currentEntity) {
        String targetEntity;
        switch (currentEntity) {
            case "cim_noticedeposit":
                targetEntity = "cim_noticerelease";
                break;
            case "ifm_deposit":
                targetEntity = "ifm_release";
                break;
            case "ifm_notice_deposit":
                targetEntity = "ifm_notice_release";
                break;
            default:
                targetEntity = "cim_release";
        }
        return targetEntity;
    }

    /**
     * Both ifm deposit types map to ifm_dptrevenue; every other type maps to cim_dptrevenue.
     */
    private String getTargetRevenueEntity(String currentEntity) {
        String targetEntity;
        switch (currentEntity) {
            case "cim_noticedeposit":
                targetEntity = "cim_dptrevenue";
                break;
            case "ifm_deposit":
                targetEntity = "ifm_dptrevenue";
                break;
            case "ifm_notice_deposit":
                targetEntity = "ifm_dptrevenue";
                break;
            default:
                targetEntity = "cim_dptrevenue";
        }
        return targetEntity;
    }

}
