/*
 * Stand-in for the treasury base library: the payment-bill operations written back to a source
 * bill, with their display names.
 */
package kd.tmc.fbp.service.paywriteback;

public enum PayBillWriteBackOperateEnum {
    SAVE("save", "保存"),
    SUBMIT("submit", "提交"),
    DELETE("delete", "删除"),
    PAY("pay", "付款"),
    CHARGEBACK("chargeback", "退票"),
    RENOTE("renote", "重新出票"),
    COMMITBE("commitbe", "提交银企");

    private final String value;
    private final String name;

    PayBillWriteBackOperateEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public static String getName(String operate) {
        for (PayBillWriteBackOperateEnum item : values()) {
            if (item.value.equals(operate)) {
                return item.name;
            }
        }
        return operate;
    }
}
