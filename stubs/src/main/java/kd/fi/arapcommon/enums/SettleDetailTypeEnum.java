/* Replacement for the shared AR/AP module's kinds of named settle amounts: an amount for a whole
 * bill, spread over its rows, or an amount for one row. */
package kd.fi.arapcommon.enums;

public enum SettleDetailTypeEnum {
    BYHEAD("byhead"),
    BYENTRY("byentry");

    private final String value;

    SettleDetailTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
