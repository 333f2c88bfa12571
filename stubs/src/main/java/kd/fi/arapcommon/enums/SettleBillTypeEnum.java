/* Replacement for the shared AR/AP module's settled bill types: the bill type a settlement record
 * row names, as the entity key of that bill. */
package kd.fi.arapcommon.enums;

public enum SettleBillTypeEnum {
    LIQUIDATION("ar_liquidation");

    private final String value;

    SettleBillTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
