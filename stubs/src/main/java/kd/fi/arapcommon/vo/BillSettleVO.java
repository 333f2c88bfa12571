/* Replacement for the shared AR/AP module's settle row: one row of a bill as a settlement sees it,
 * with the amount it may still settle (in the bill's own sign) and what it may be matched by. The
 * direction is +1 for a bill that raises what the customer owes (a receivable, a payment to the
 * customer) and -1 for one that lowers it (a receipt, a payable); rows settle against rows whose
 * amount times direction has the other sign. */
package kd.fi.arapcommon.vo;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BillSettleVO {
    private String billType;
    private long billId;
    private long entryId;
    private String billNo;
    private long orgId;
    private long currencyId;
    private BigDecimal exchangeRate = BigDecimal.ONE;
    private int settleEntry = 1;
    private int direction = 1;
    private long srcBillId;
    private BigDecimal entryUnSettleAmt = BigDecimal.ZERO;
    private Set<String> coreBillNum = new HashSet<>();
    private final Map<String, Object> extFields = new HashMap<>();

    public BillSettleVO(String billType, long billId, long entryId, BigDecimal entryUnSettleAmt) {
        this.billType = billType;
        this.billId = billId;
        this.entryId = entryId;
        this.entryUnSettleAmt = entryUnSettleAmt;
    }

    public String getBillType() {
        return billType;
    }

    public long getBillId() {
        return billId;
    }

    public long getEntryId() {
        return entryId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(BigDecimal exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    /** 1 = a detail row, 2 = a plan row. */
    public int getSettleEntry() {
        return settleEntry;
    }

    public void setSettleEntry(int settleEntry) {
        this.settleEntry = settleEntry;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    /** The bill this row was made from, where the row says so (0 otherwise). */
    public long getSrcBillId() {
        return srcBillId;
    }

    public void setSrcBillId(long srcBillId) {
        this.srcBillId = srcBillId;
    }

    public BigDecimal getEntryUnSettleAmt() {
        return entryUnSettleAmt;
    }

    public void setEntryUnSettleAmt(BigDecimal entryUnSettleAmt) {
        this.entryUnSettleAmt = entryUnSettleAmt;
    }

    /** The core bill numbers this row may be matched by; when empty, its own ext field corebillno. */
    public Set<String> getCoreBillNum() {
        return coreBillNum;
    }

    public void setCoreBillNum(Set<String> coreBillNum) {
        this.coreBillNum = coreBillNum;
    }

    public Map<String, Object> getExtFields() {
        return extFields;
    }
}
