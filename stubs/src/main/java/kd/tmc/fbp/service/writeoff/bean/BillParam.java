/*
 * Stand-in for the treasury base library: one bill of a write-off request.
 */
package kd.tmc.fbp.service.writeoff.bean;

import java.io.Serializable;
import java.math.BigDecimal;

public class BillParam implements Serializable {

    private String billType;
    private Long billId;
    private BigDecimal billAmount;

    public BillParam(String billType, Long billId, BigDecimal billAmount) {
        this.billType = billType;
        this.billId = billId;
        this.billAmount = billAmount;
    }

    public String getBillType() {
        return billType;
    }

    public Long getBillId() {
        return billId;
    }

    public BigDecimal getBillAmount() {
        return billAmount;
    }

    @Override
    public String toString() {
        return "BillParam{billType=" + billType + ", billId=" + billId + ", billAmount=" + billAmount + "}";
    }
}
