/* Replacement for the shared AR/AP module's parameter of a settlement whose rows and amounts the
 * caller names. */
package kd.fi.arapcommon.api.param;

public class AssignSettleParam extends BaseSettleParam {
    private String settleDetailType;

    public AssignSettleParam(Long orgId, String settleType) {
        super(orgId, settleType);
    }

    public String getSettleDetailType() {
        return settleDetailType;
    }

    public void setSettleDetailType(String settleDetailType) {
        this.settleDetailType = settleDetailType;
    }
}
