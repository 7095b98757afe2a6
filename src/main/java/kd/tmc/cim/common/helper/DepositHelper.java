/*
 * Deposit rules shared by the deposit bills: the settlement-centre check and the revenue plan.
 */
package kd.tmc.cim.common.helper;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;

public class DepositHelper {

    private static final String REVENUE_PLAN = "revenueplan";

    private DepositHelper() {
    }

    /**
     * 金融机构是否为结算中心
     */
    public static boolean isSettleCenterBill(DynamicObject bill) {
        DynamicObject finOrg = QueryServiceHelper.queryOne("bd_finorginfo", "issettlecenter",
                new QFilter[]{new QFilter("id", "=", bill.getLong("finorginfo"))});
        return finOrg != null && finOrg.getBoolean("issettlecenter");
    }

    /**
     * 重置收息计划分录：opType "add" adds a row for each audited deposit revenue bill of the deposit
     * that the entry does not list yet, and keeps the rows it has.
     */
    public static void resetRevenueProjectEntry(DynamicObject deposit, String opType) {
        DynamicObjectCollection planEntry = deposit.getDynamicObjectCollection(REVENUE_PLAN);
        Set<Long> listed = planEntry.stream().map(row -> row.getLong("revenueid")).collect(Collectors.toSet());
        QFilter filter = new QFilter("sourcebillid", "=", deposit.getLong("id")).and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        for (DynamicObject revenue : QueryServiceHelper.query("cim_dptrevenue", "id, revenuedate, actpreinstamt", filter.toArray())) {
            if (!listed.contains(revenue.getLong("id"))) {
                DynamicObject row = new DynamicObject(new DynamicObjectType(REVENUE_PLAN));
                row.set("revenueid", revenue.getLong("id"));
                row.set("revenuedate", revenue.getDate("revenuedate"));
                row.set("revenueamt", revenue.getBigDecimal("actpreinstamt"));
                planEntry.add(row);
            }
        }
    }
}
