/*
 * Answers whether a bill has been written off against a bank transaction.
 */
package kd.tmc.cim.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BankWriteOffStatusEnum;

public class WriteOffHelper {

    private WriteOffHelper() {
    }

    /**
     * 单据是否已在该批次下核销
     */
    public static boolean isWriteOff(String entity, Long billId, String batchId) {
        QFilter filter = new QFilter("id", "=", billId).and("batchid", "=", batchId)
                .and("bankwriteoffstatus", "=", BankWriteOffStatusEnum.C.getValue());
        return QueryServiceHelper.queryOne(entity, "id", filter.toArray()) != null;
    }
}
