/* Replacement for the shared AR/AP module's settle types: how a settlement was made, as a settle
 * record keeps it in settletype. */
package kd.fi.arapcommon.enums;

public enum SettleTypeEnum {
    AUTO("auto"),
    MANUAL("manual"),
    MATCH("match");

    private final String value;

    SettleTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
