/*
 * Stand-in for the treasury base library: the bill statuses the module reads.
 */
package kd.tmc.fbp.common.enums;

public enum BillStatusEnum {
    SAVE("A"),
    AUDIT("C");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
