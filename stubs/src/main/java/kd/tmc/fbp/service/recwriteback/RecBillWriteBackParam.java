/*
 * Stand-in for the treasury base library: what the cashier application hands to a receipt
 * write-back, the operation and the receipt bill.
 */
package kd.tmc.fbp.service.recwriteback;

import java.math.BigDecimal;

public class RecBillWriteBackParam {

    private final String operate;
    private final RecBillInfo recBill;

    public RecBillWriteBackParam(String operate, RecBillInfo recBill) {
        this.operate = operate;
        this.recBill = recBill;
    }

    public String getOperate() {
        return operate;
    }

    public RecBillInfo getRecBill() {
        return recBill;
    }

    /**
     * The receipt bill: its id and number, source bill, currency and amount, how it was made.
     */
    public static class RecBillInfo {
        private Long recBillId;
        private String recBillNo;
        private Long sourceBillId;
        private Long currencyId;
        private BigDecimal amount;
        private String matchFlag;
        private boolean fromWriteOff;

        public RecBillInfo(Long recBillId, String recBillNo, Long sourceBillId, Long currencyId, BigDecimal amount) {
            this.recBillId = recBillId;
            this.recBillNo = recBillNo;
            this.sourceBillId = sourceBillId;
            this.currencyId = currencyId;
            this.amount = amount;
        }

        public Long getRecBillId() {
            return recBillId;
        }

        public String getRecBillNo() {
            return recBillNo;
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

        public boolean isFromWriteOff() {
            return fromWriteOff;
        }

        public void setFromWriteOff(boolean fromWriteOff) {
            this.fromWriteOff = fromWriteOff;
        }
    }
}
