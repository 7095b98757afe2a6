/*
 * Reads the revenue totals of a financial subscription.
 */
package kd.tmc.cim.common.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class RevenuePlanCalHelper {

    private RevenuePlanCalHelper() {
    }

    /**
     * 理财申购单的总实际收益，无则为0
     */
    public static BigDecimal getTotalAmount(Long finBillId) {
        // Reads only the totalamount field of the subscription with this id. When no such
        // subscription exists, the result is BigDecimal.ZERO rather than null.
        DynamicObject finBill = QueryServiceHelper.queryOne("cim_finsubscribe", "totalamount", new QFilter[]{new QFilter("id", "=", finBillId)});
        return finBill == null ? BigDecimal.ZERO : finBill.getBigDecimal("totalamount");
    }
}
