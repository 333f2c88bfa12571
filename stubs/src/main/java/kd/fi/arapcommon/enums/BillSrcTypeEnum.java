/* Replacement for the shared AR/AP module's bill source types (how a bill came to be). "fromeas" is the
 * code the callers compare with as text; the other codes are named here after their constants. */
package kd.fi.arapcommon.enums;

public enum BillSrcTypeEnum {
    PARAM("param"),
    VERIFY("verify"),
    FROMEAS("fromeas"),
    COORDINATEADJUST("coordinateadjust");

    private final String value;

    BillSrcTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
