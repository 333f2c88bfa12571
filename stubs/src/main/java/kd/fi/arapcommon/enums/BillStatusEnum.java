/* Replacement for the shared AR/AP module's bill statuses, with the codes of the project's own
 * kd.fi.ar.enums.BillStatusEnum: A saved, C audited. */
package kd.fi.arapcommon.enums;

public enum BillStatusEnum {
    SAVE("A"),
    AUDIT("C");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
