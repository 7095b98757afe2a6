/*
 * The business status of a financial bill as far as subscription goes: partly executed, or ended.
 */
package kd.tmc.cim.common.enums;

/**
 * 业务状态
 */
public enum FinServiceStatusEnum {

    subscribe_part("subscribe_part"),
    subscribe_end("subscribe_end");

    private final String value;

    FinServiceStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isSubscribeEnd(String value) {
        return subscribe_end.getValue().equals(value);
    }
}
