/* Replacement for the shared AR/AP module's verify statuses of a receivable bill (field verifystatus). */
package kd.fi.arapcommon.enums;

public enum ARVerifyStatusEnum {
    UNVERIFY("unverify"),
    PARTVERIFY("partverify"),
    VERIFIED("verified");

    private final String value;

    ARVerifyStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
