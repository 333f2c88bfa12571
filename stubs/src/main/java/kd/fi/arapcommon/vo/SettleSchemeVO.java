/* Replacement for the shared AR/AP module's settle scheme: how one settle or verify run matches rows
 * and what it does to the bills. */
package kd.fi.arapcommon.vo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SettleSchemeVO {
    // true when settling or verifying, false when undoing
    private boolean settle;
    private boolean manual;
    // rows match only along bill conversion links
    private boolean onlyByBotp;
    // rows match only by core bill number and row
    private boolean onlyByCoreBill;
    private boolean schemeSettle;
    private boolean transferPay;
    private boolean redVerifyRecord;
    private boolean confirmLogo;
    private boolean diffCurrencySettle;
    private boolean liquidateSettle;
    private boolean settleSelf;
    private int settleEntryParam;
    private Date settleDate;
    // the ids of the records saved in this run
    private List<Object> recordPks = new ArrayList<>();

    public boolean isSettle() {
        return settle;
    }

    public void setSettle(boolean settle) {
        this.settle = settle;
    }

    public boolean isManual() {
        return manual;
    }

    public void setManual(boolean manual) {
        this.manual = manual;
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

    public boolean isSchemeSettle() {
        return schemeSettle;
    }

    public void setSchemeSettle(boolean schemeSettle) {
        this.schemeSettle = schemeSettle;
    }

    public boolean isTransferPay() {
        return transferPay;
    }

    public boolean isRedVerifyRecord() {
        return redVerifyRecord;
    }

    public boolean isConfirmLogo() {
        return confirmLogo;
    }

    public void setConfirmLogo(boolean confirmLogo) {
        this.confirmLogo = confirmLogo;
    }

    public boolean isDiffCurrencySettle() {
        return diffCurrencySettle;
    }

    public void setDiffCurrencySettle(boolean diffCurrencySettle) {
        this.diffCurrencySettle = diffCurrencySettle;
    }

    public void setLiquidateSettle(boolean liquidateSettle) {
        this.liquidateSettle = liquidateSettle;
    }

    public void setSettleSelf(boolean settleSelf) {
        this.settleSelf = settleSelf;
    }

    /** 2 = settle by plan rows, anything else by detail rows. */
    public int getSettleEntryParam() {
        return settleEntryParam;
    }

    public void setSettleEntryParam(int settleEntryParam) {
        this.settleEntryParam = settleEntryParam;
    }

    public Date getSettleDate() {
        return settleDate;
    }

    public void setSettleDate(Date settleDate) {
        this.settleDate = settleDate;
    }

    public List<Object> getRecordPks() {
        return recordPks;
    }

    public void setRecordPks(List<Object> recordPks) {
        this.recordPks = recordPks;
    }
}
