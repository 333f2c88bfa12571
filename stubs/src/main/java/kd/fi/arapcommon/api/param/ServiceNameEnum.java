/* Replacement for the shared AR/AP module's names of the open settle and push services. */
package kd.fi.arapcommon.api.param;

public enum ServiceNameEnum {
    ARRECSETTLE("arrecsettle"),
    ARAPSETTLE("arapsettle"),
    ARSELFSETTLE("arselfsettle"),
    RECPAYSETTLE("recpaysettle"),
    RECSELFSETTLE("recselfsettle"),
    FINARPUSH("finarpush"),
    BUSARPUSH("busarpush"),
    FINARWRITEOFF("finarwriteoff"),
    BUSARWRITEOFF("busarwriteoff"),
    FINARTRANSFER("finartransfer");

    private final String value;

    ServiceNameEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
