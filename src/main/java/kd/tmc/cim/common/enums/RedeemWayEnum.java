/*
 * How a financial product is redeemed: by copies (shares) or by amount.
 */
package kd.tmc.cim.common.enums;

/**
 * 赎回方式
 */
public enum RedeemWayEnum {

    copies_redeem("copies_redeem"),
    amount_redeem("amount_redeem");

    private final String value;

    RedeemWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isAmountRedeem(String value) {
        return amount_redeem.getValue().equals(value);
    }
}
