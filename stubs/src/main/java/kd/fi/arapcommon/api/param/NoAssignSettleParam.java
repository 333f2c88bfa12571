/* Replacement for the shared AR/AP module's parameter of a settlement whose amounts the service
 * matches itself. */
package kd.fi.arapcommon.api.param;

import java.util.Set;

public class NoAssignSettleParam extends BaseSettleParam {
    private Set<Long> mainBillIds;
    private Set<Long> asstBillIds;
    private boolean onlyByBotp;
    private boolean onlyByCoreBill;
    private boolean lockWait;
    private boolean confirmLogo;

    public NoAssignSettleParam(Long orgId, String settleType) {
        super(orgId, settleType);
    }

    public Set<Long> getMainBillIds() {
        return mainBillIds;
    }

    public void setMainBillIds(Set<Long> mainBillIds) {
        this.mainBillIds = mainBillIds;
    }

    public Set<Long> getAsstBillIds() {
        return asstBillIds;
    }

    public void setAsstBillIds(Set<Long> asstBillIds) {
        this.asstBillIds = asstBillIds;
    }

    public boolean isOnlyByBotp() {
        return onlyByBotp;
    }

    public void setOnlyByBotp(boolean onlyByBotp) {
        this.onlyByBotp = onlyByBotp;
    }

    public boolean isOnlyByCoreBill() {
        return onlyByCoreBill;
    }

    public void setOnlyByCoreBill(boolean onlyByCoreBill) {
        this.onlyByCoreBill = onlyByCoreBill;
    }

    public boolean isLockWait() {
        return lockWait;
    }

    public void setLockWait(boolean lockWait) {
        this.lockWait = lockWait;
    }

    public boolean isConfirmLogo() {
        return confirmLogo;
    }

    public void setConfirmLogo(boolean confirmLogo) {
        this.confirmLogo = confirmLogo;
    }
}
