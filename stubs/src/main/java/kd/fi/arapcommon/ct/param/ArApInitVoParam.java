/* Replacement for the shared AR/AP module's parameter of the initial setup open API: an organisation
 * and its setup, each named by number. */
package kd.fi.arapcommon.ct.param;

public class ArApInitVoParam {
    private String orgNumber;
    private String currencyNumber;
    private String exratetableNumber;
    private String periodtypeNumber;
    private String startPeriodNumber;
    private String settleModel;
    private String policytypeNumber;
    private String badDebtPolicy;

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public String getCurrencyNumber() {
        return currencyNumber;
    }

    public void setCurrencyNumber(String currencyNumber) {
        this.currencyNumber = currencyNumber;
    }

    public String getExratetableNumber() {
        return exratetableNumber;
    }

    public void setExratetableNumber(String exratetableNumber) {
        this.exratetableNumber = exratetableNumber;
    }

    public String getPeriodtypeNumber() {
        return periodtypeNumber;
    }

    public void setPeriodtypeNumber(String periodtypeNumber) {
        this.periodtypeNumber = periodtypeNumber;
    }

    public String getStartPeriodNumber() {
        return startPeriodNumber;
    }

    public void setStartPeriodNumber(String startPeriodNumber) {
        this.startPeriodNumber = startPeriodNumber;
    }

    public String getSettleModel() {
        return settleModel;
    }

    public void setSettleModel(String settleModel) {
        this.settleModel = settleModel;
    }

    public String getPolicytypeNumber() {
        return policytypeNumber;
    }

    public void setPolicytypeNumber(String policytypeNumber) {
        this.policytypeNumber = policytypeNumber;
    }

    public String getBadDebtPolicy() {
        return badDebtPolicy;
    }

    public void setBadDebtPolicy(String badDebtPolicy) {
        this.badDebtPolicy = badDebtPolicy;
    }
}
