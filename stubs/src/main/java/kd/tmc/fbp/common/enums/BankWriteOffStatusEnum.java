/*
 * Stand-in for the treasury base library: the bank write-off status of a bill (A none, B reserved,
 * C written off).
 */
package kd.tmc.fbp.common.enums;

public enum BankWriteOffStatusEnum {
    A("A"),
    B("B"),
    C("C");

    private final String value;

    BankWriteOffStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
