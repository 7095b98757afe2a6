/*
 * Stand-in for the treasury base library: what the cashier application hands to a payment
 * write-back, the operation and the payment bill.
 */
package kd.tmc.fbp.service.paywriteback;

import java.math.BigDecimal;

public class PayBillWriteBackParam {

    private final String operate;
    private final PayBillInfo payBill;

    public PayBillWriteBackParam(String operate, PayBillInfo payBill) {
        this.operate = operate;
        this.payBill = payBill;
    }

    public String getOperate() {
        return operate;
    }

    public PayBillInfo getPayBill() {
        return payBill;
    }

    /**
     * The payment bill: its id, source bill, currency and amount, how it was made and paid.
     */
    public static class PayBillInfo {
        private Long payBillId;
        private Long sourceBillId;
        private Long currencyId;
        private BigDecimal amount;
        private String matchFlag;
        private Long paymentidentify;
        private boolean fromWriteOff;
        private boolean onlinePay;

        public PayBillInfo(Long payBillId, Long sourceBillId, Long currencyId, BigDecimal amount) {
            this.payBillId = payBillId;
            this.sourceBillId = sourceBillId;
            this.currencyId = currencyId;
            this.amount = amount;
        }

        public Long getPayBillId() {
            return payBillId;
        }

        public Long getSourceBillId() {
            return sourceBillId;
        }

        public Long getCurrencyId() {
            return currencyId;
        }

        public BigDecimal getAmount() {
            return amount;
        }

        public String getMatchFlag() {
            return matchFlag;
        }

        public void setMatchFlag(String matchFlag) {
            this.matchFlag = matchFlag;
        }

        public Long getPaymentidentify() {
            return paymentidentify;
        }

        public void setPaymentidentify(Long paymentidentify) {
            this.paymentidentify = paymentidentify;
        }

        public boolean isFromWriteOff() {
            return fromWriteOff;
        }

        public void setFromWriteOff(boolean fromWriteOff) {
            this.fromWriteOff = fromWriteOff;
        }

        public boolean isOnlinePay() {
            return onlinePay;
        }

        public void setOnlinePay(boolean onlinePay) {
            this.onlinePay = onlinePay;
        }
    }
}
