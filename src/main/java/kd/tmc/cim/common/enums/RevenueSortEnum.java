/*
 * How a revenue bill came about; redeem revenue is revenue produced by a redemption.
 */
package kd.tmc.cim.common.enums;

/**
 * 收益产生方式
 */
public enum RevenueSortEnum {

    redeem_revenue("redeem_revenue");

    private final String value;

    RevenueSortEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
