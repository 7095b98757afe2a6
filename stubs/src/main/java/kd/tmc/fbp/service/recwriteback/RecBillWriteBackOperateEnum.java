/*
 * Stand-in for the treasury base library: the receipt-bill operations written back to a source
 * bill, with their display names.
 */
package kd.tmc.fbp.service.recwriteback;

public enum RecBillWriteBackOperateEnum {
    SAVE("save", "保存"),
    SUBMIT("submit", "提交"),
    DELETE("delete", "删除");

    private final String value;
    private final String name;

    RecBillWriteBackOperateEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public static String getName(String operate) {
        for (RecBillWriteBackOperateEnum item : values()) {
            if (item.value.equals(operate)) {
                return item.name;
            }
        }
        return operate;
    }
}
