/*
 * Stand-in for the treasury base library: the base of receipt-bill write-backs. The cashier
 * application calls writeBack; it loads the source bill and runs the validate hook, then the
 * execute hook, of the param's operation. The base validate hooks check the receipt bill's
 * currency and amount against the source bill; the base execute hooks do nothing.
 */
package kd.tmc.fbp.service.recwriteback;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public abstract class AbstractRecBillWriteBackService {

    protected final Log logger = LogFactory.getLog(getClass());

    public void writeBack(RecBillWriteBackParam param) {
        DynamicObject sourceBill = getSourceBill(param);
        if (sourceBill == null) {
            throw new KDBizException("The source bill " + param.getRecBill().getSourceBillId() + " does not exist.");
        }
        switch (param.getOperate()) {
            case "save":
                doSaveValidateExecute(param, sourceBill);
                doSaveExecute(param, sourceBill);
                break;
            case "submit":
                doSubmitValidateExecute(param, sourceBill);
                doSubmitExecute(param, sourceBill);
                break;
            case "delete":
                doDeleteExecute(param, sourceBill);
                break;
            default:
                throw new KDBizException("Unknown operation " + param.getOperate());
        }
    }

    protected abstract DynamicObject getSourceBill(RecBillWriteBackParam param);

    protected abstract Long getSourceBillCurrencyId(RecBillWriteBackParam param, DynamicObject sourceBill);

    protected abstract BigDecimal getSourceBillRecAmount(RecBillWriteBackParam param, DynamicObject sourceBill);

    protected void doSaveValidateExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
        checkCurrencyAndAmount(param, sourceBill);
    }

    protected void doSubmitValidateExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
        checkCurrencyAndAmount(param, sourceBill);
    }

    protected void doSaveExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
        // no base work on save
    }

    protected void doSubmitExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
        // no base work on submit
    }

    protected void doDeleteExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
        // no base work on delete
    }

    /**
     * Saves the source bill in a transaction of its own.
     */
    protected void DBTxBizUpdate(DynamicObject sourceBill) {
        try (TXHandle tx = TX.requiresNew()) {
            SaveServiceHelper.update(sourceBill);
        }
    }

    private void checkCurrencyAndAmount(RecBillWriteBackParam param, DynamicObject sourceBill) {
        RecBillWriteBackParam.RecBillInfo recBill = param.getRecBill();
        if (!getSourceBillCurrencyId(param, sourceBill).equals(recBill.getCurrencyId())) {
            throw new KDBizException("The currency of the receipt bill differs from that of bill " + sourceBill.getString("billno") + ".");
        }
        if (recBill.getAmount().compareTo(getSourceBillRecAmount(param, sourceBill)) > 0) {
            throw new KDBizException("The receipt amount exceeds the amount of bill " + sourceBill.getString("billno") + ".");
        }
    }
}
