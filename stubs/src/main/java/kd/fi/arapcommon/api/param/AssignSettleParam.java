/* Replacement for the shared AR/AP module's parameter of a settlement whose rows and amounts the
 * caller names: the named amounts of the main and the assistant bills, by bill or by row
 * (SettleDetailTypeEnum). */
package kd.fi.arapcommon.api.param;

import java.util.ArrayList;
import java.util.List;

public class AssignSettleParam extends BaseSettleParam {
    private String settleDetailType;
    private List<SettleDetailParam> mainDetails = new ArrayList<>();
    private List<SettleDetailParam> asstDetails = new ArrayList<>();

    public AssignSettleParam(Long orgId, String settleType) {
        super(orgId, settleType);
    }

    public String getSettleDetailType() {
        return settleDetailType;
    }

    public void setSettleDetailType(String settleDetailType) {
        this.settleDetailType = settleDetailType;
    }

    public List<SettleDetailParam> getMainDetails() {
        return mainDetails;
    }

    public void setMainDetails(List<SettleDetailParam> mainDetails) {
        this.mainDetails = mainDetails;
    }

    public List<SettleDetailParam> getAsstDetails() {
        return asstDetails;
    }

    public void setAsstDetails(List<SettleDetailParam> asstDetails) {
        this.asstDetails = asstDetails;
    }
}
