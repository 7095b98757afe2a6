/*
 * Stand-in for the treasury base library: the base of payment-bill write-backs. The cashier
 * application calls writeBack; it loads the source bill and runs the validate hook, then the
 * execute hook, of the param's operation. The base validate hooks check the payment bill's
 * currency and amount against the source bill; the base execute hooks do nothing.
 */
package kd.tmc.fbp.service.paywriteback;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public abstract class AbstractPayBillWriteBackService {

    public void writeBack(PayBillWriteBackParam param) {
        DynamicObject sourceBill = getSourceBill(param.getPayBill());
        if (sourceBill == null) {
            throw new KDBizException("The source bill " + param.getPayBill().getSourceBillId() + " does not exist.");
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
            case "pay":
                doPayValidateExecute(param, sourceBill);
                break;
            case "chargeback":
                doChargebackExecute(param, sourceBill);
                break;
            case "renote":
                doRenoteExecute(param, sourceBill);
                break;
            case "commitbe":
                doCommitToBeValidateExecute(param, sourceBill);
                break;
            default:
                throw new KDBizException("Unknown operation " + param.getOperate());
        }
    }

    protected abstract DynamicObject getSourceBill(PayBillWriteBackParam.PayBillInfo billInfo);

    protected abstract Long getSourceBillCurrencyId(DynamicObject sourceBill);

    protected abstract BigDecimal getSourceBillPayAmount(DynamicObject sourceBill);

    protected void doSaveValidateExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        checkCurrencyAndAmount(param, sourceBill);
    }

    protected void doSubmitValidateExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        checkCurrencyAndAmount(param, sourceBill);
    }

    protected void doPayValidateExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        checkCurrencyAndAmount(param, sourceBill);
    }

    protected void doCommitToBeValidateExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        checkCurrencyAndAmount(param, sourceBill);
    }

    protected void doSaveExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        // no base work on save
    }

    protected void doSubmitExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        // no base work on submit
    }

    protected void doDeleteExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        // no base work on delete
    }

    protected void doChargebackExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        // no base work on chargeback
    }

    protected void doRenoteExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        // no base work on renote
    }

    /**
     * Saves the source bill in a transaction of its own.
     */
    protected void DBTxBizUpdate(DynamicObject sourceBill) {
        try (TXHandle tx = TX.requiresNew()) {
            SaveServiceHelper.update(sourceBill);
        }
    }

    private void checkCurrencyAndAmount(PayBillWriteBackParam param, DynamicObject sourceBill) {
        PayBillWriteBackParam.PayBillInfo payBill = param.getPayBill();
        if (!getSourceBillCurrencyId(sourceBill).equals(payBill.getCurrencyId())) {
            throw new KDBizException("The currency of the payment bill differs from that of bill " + sourceBill.getString("billno") + ".");
        }
        if (payBill.getAmount().compareTo(getSourceBillPayAmount(sourceBill)) > 0) {
            throw new KDBizException("The payment amount exceeds the amount of bill " + sourceBill.getString("billno") + ".");
        }
    }
}
