/* Replacement for the shared AR/AP module's verify modes (field verifytype of a verify record). */
package kd.fi.arapcommon.enums;

public enum VerifyModeEnum {
    AUTO("auto");

    private final String value;

    VerifyModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
