/* Replacement for the shared AR/AP module's settle parameter: the org, the settle type and the
 * assistant entity. */
package kd.fi.arapcommon.api.param;

public class BaseSettleParam {
    private Long orgId;
    private String settleType;
    private String asstEntity;

    public BaseSettleParam(Long orgId, String settleType) {
        this.orgId = orgId;
        this.settleType = settleType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getSettleType() {
        return settleType;
    }

    public String getAsstEntity() {
        return asstEntity;
    }

    public void setAsstEntity(String asstEntity) {
        this.asstEntity = asstEntity;
    }
}
