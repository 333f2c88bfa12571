/* Replacement for the shared AR/AP module's settle statuses of a receivable (settlestatus). */
package kd.fi.arapcommon.enums;

public enum ARSettleStatusEnum {
    UNSETTLE("unsettle");

    private final String value;

    ARSettleStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
