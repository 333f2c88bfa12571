/* Replacement for the shared AR/AP module's parameter of a manual settlement: the org, the entry
 * level (1 detail rows, 2 plan rows), whole bills or picked rows, and what to settle first. */
package kd.fi.arapcommon.vo;

import java.util.Date;

public class ManualSettleParam {
    private Object orgPk;
    private int settleEntryParam = 1;
    private boolean total;
    private boolean singleSettle;
    private boolean settleSelfFirst;
    private boolean diffCurrencySettle;
    private Date settleDate;

    public Object getOrgPk() {
        return orgPk;
    }

    public void setOrgPk(Long orgPk) {
        this.orgPk = orgPk;
    }

    public int getSettleEntryParam() {
        return settleEntryParam;
    }

    public void setSettleEntryParam(int settleEntryParam) {
        this.settleEntryParam = settleEntryParam;
    }

    public boolean isTotal() {
        return total;
    }

    public void setTotal(boolean total) {
        this.total = total;
    }

    public boolean isSingleSettle() {
        return singleSettle;
    }

    public void setSingleSettle(boolean singleSettle) {
        this.singleSettle = singleSettle;
    }

    public boolean isSettleSelfFirst() {
        return settleSelfFirst;
    }

    public boolean isDiffCurrencySettle() {
        return diffCurrencySettle;
    }

    public Date getSettleDate() {
        return settleDate;
    }
}
