/* Replacement for the shared AR/AP module's bill field mapping VO: one source field (and the entity
 * or entry it sits on) copied to one target field (and its site). */
package kd.fi.arapcommon.vo.adjexch;

public class BillFieldMappingVO {
    private final String srcFieldSite;
    private final String srcField;
    private final String targetFieldSite;
    private final String targetField;

    public BillFieldMappingVO(String srcFieldSite, String srcField, String targetFieldSite, String targetField) {
        this.srcFieldSite = srcFieldSite;
        this.srcField = srcField;
        this.targetFieldSite = targetFieldSite;
        this.targetField = targetField;
    }

    public String getSrcFieldSite() {
        return srcFieldSite;
    }

    public String getSrcField() {
        return srcField;
    }

    public String getTargetFieldSite() {
        return targetFieldSite;
    }

    public String getTargetField() {
        return targetField;
    }
}
