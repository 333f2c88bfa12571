/* Replacement for the shared AR/AP module's settlement relations: the codes a settlement record
 * carries in settlerelation, the same keys SettleServiceFactory maps to settle services. */
package kd.fi.arapcommon.enums;

public enum SettleRelationEnum {
    RECSETTLE("recsettle"),
    ARSELF("arself"),
    RECSELF("recself"),
    ARAPSETTLE("arapsettle"),
    ARWRITEOFF("arwriteoff"),
    ARTRANSFER("artransfer"),
    ARPREMSETTLE("artranswar"),
    PAYRECSETTLE("payrecsettle"),
    ARPAYSETTLE("arpaysettle"),
    BADDEBTLOSS("baddebtloss"),
    BADDEBTRECOVERY("baddebtrecovery"),
    RECPAYSETTLE("recpaysettle"),
    ARLIQSETTLE("arliqsettle"),
    RECCLEARING("recclearing");

    private final String value;

    SettleRelationEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
