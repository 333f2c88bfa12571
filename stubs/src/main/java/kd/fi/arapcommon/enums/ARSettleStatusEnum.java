/* Replacement for the shared AR/AP module's settle statuses of a receivable (settlestatus): none, part or all
 * of its amount settled. */
package kd.fi.arapcommon.enums;

public enum ARSettleStatusEnum {
    UNSETTLE("unsettle"),
    PARTSETTLE("partsettle"),
    SETTLED("settled");

    private final String value;

    ARSettleStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
