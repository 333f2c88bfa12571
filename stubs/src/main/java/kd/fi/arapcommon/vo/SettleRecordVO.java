/* Replacement for the shared AR/AP module's settle record: the main-side bill row of a settle (or
 * verify) record, its amounts and how it was settled. */
package kd.fi.arapcommon.vo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SettleRecordVO {
    private long orgId;
    private String billNo;
    private String billType;
    private Date billDate;
    private long mainBillId;
    private long mainBillEntryId;
    private BigDecimal mainPayableAmt = BigDecimal.ZERO;
    private String asstActType;
    private long asstActId;
    private long currencyId;
    private long baseCurrencyId;
    private String quotation;
    private BigDecimal exchangeRate;
    private int precision;
    private int basePrecision;
    private BigDecimal totalSettleAmt = BigDecimal.ZERO;
    private String settleType;
    private String settleRela;
    private Date settleDate;
    private Object settleSeq;
    private int settleEntry;
    private long creatorId;
    private final List<SettleRecordEntryVO> entrys = new ArrayList<>();

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public Date getBillDate() {
        return billDate;
    }

    public void setBillDate(Date billDate) {
        this.billDate = billDate;
    }

    public long getMainBillId() {
        return mainBillId;
    }

    public void setMainBillId(long mainBillId) {
        this.mainBillId = mainBillId;
    }

    public long getMainBillEntryId() {
        return mainBillEntryId;
    }

    public void setMainBillEntryId(long mainBillEntryId) {
        this.mainBillEntryId = mainBillEntryId;
    }

    public BigDecimal getMainPayableAmt() {
        return mainPayableAmt;
    }

    public void setMainPayableAmt(BigDecimal mainPayableAmt) {
        this.mainPayableAmt = mainPayableAmt;
    }

    public String getAsstActType() {
        return asstActType;
    }

    public void setAsstActType(String asstActType) {
        this.asstActType = asstActType;
    }

    public long getAsstActId() {
        return asstActId;
    }

    public void setAsstActId(long asstActId) {
        this.asstActId = asstActId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public long getBaseCurrencyId() {
        return baseCurrencyId;
    }

    public void setBaseCurrencyId(long baseCurrencyId) {
        this.baseCurrencyId = baseCurrencyId;
    }

    public String getQuotation() {
        return quotation;
    }

    public void setQuotation(String quotation) {
        this.quotation = quotation;
    }

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(BigDecimal exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getBasePrecision() {
        return basePrecision;
    }

    public void setBasePrecision(int basePrecision) {
        this.basePrecision = basePrecision;
    }

    public BigDecimal getTotalSettleAmt() {
        return totalSettleAmt;
    }

    public void setTotalSettleAmt(BigDecimal totalSettleAmt) {
        this.totalSettleAmt = totalSettleAmt;
    }

    public String getSettleType() {
        return settleType;
    }

    public void setSettleType(String settleType) {
        this.settleType = settleType;
    }

    public String getSettleRela() {
        return settleRela;
    }

    public void setSettleRela(String settleRela) {
        this.settleRela = settleRela;
    }

    public Date getSettleDate() {
        return settleDate;
    }

    public void setSettleDate(Date settleDate) {
        this.settleDate = settleDate;
    }

    public Object getSettleSeq() {
        return settleSeq;
    }

    public void setSettleSeq(Object settleSeq) {
        this.settleSeq = settleSeq;
    }

    /** 1 = settled by detail entry, 2 = by plan entry. */
    public int getSettleEntry() {
        return settleEntry;
    }

    public void setSettleEntry(int settleEntry) {
        this.settleEntry = settleEntry;
    }

    /** The assistant-side rows settled against this main row. */
    public List<SettleRecordEntryVO> getEntrys() {
        return entrys;
    }

    public long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(long creatorId) {
        this.creatorId = creatorId;
    }
}
