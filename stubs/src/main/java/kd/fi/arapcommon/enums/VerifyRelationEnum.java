/* Replacement for the shared AR/AP module's verify relations (field verifyrelation of a verify record):
 * which bills a record verifies against which. */
package kd.fi.arapcommon.enums;

public enum VerifyRelationEnum {
    ARSALOUT("arsalout"),
    ARSALRETURN("arsalreturn"),
    ARFINSELF("arfinself"),
    SALSELF("salself"),
    FINARWRITTENOFF("finarwrittenoff"),
    SALOUTWRITTENOFF("saloutwrittenoff"),
    SALRETURNWRITTENOFF("salreturnwrittenoff");

    private final String value;

    VerifyRelationEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
