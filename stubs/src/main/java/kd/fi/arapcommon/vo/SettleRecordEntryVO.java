/* Replacement for the shared AR/AP module's settle record entry: one assistant-side bill row of a
 * settle (or verify) record. */
package kd.fi.arapcommon.vo;

import java.math.BigDecimal;
import java.util.Date;

public class SettleRecordEntryVO {
    private long billId;
    private long billEntryId;
    private String billNum;
    private String billType;
    private Date billDate;
    private long currencyId;
    private long baseCurrencyId;
    private String quotation;
    private BigDecimal exchangeRate;
    private int precision;
    private int basePrecision;
    private String asstActType;
    private long asstActId;
    private String description;
    private BigDecimal payableAmt = BigDecimal.ZERO;
    private BigDecimal settleAmt = BigDecimal.ZERO;
    // the main row's share of this settlement, in the main bill's sign
    private BigDecimal mainSettleAmt = BigDecimal.ZERO;
    private int settleEntry = 1;

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public long getBillEntryId() {
        return billEntryId;
    }

    public void setBillEntryId(long billEntryId) {
        this.billEntryId = billEntryId;
    }

    public String getBillNum() {
        return billNum;
    }

    public void setBillNum(String billNum) {
        this.billNum = billNum;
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

    public String getDescription() {
        return description;
    }

    public BigDecimal getPayableAmt() {
        return payableAmt;
    }

    public void setPayableAmt(BigDecimal payableAmt) {
        this.payableAmt = payableAmt;
    }

    public BigDecimal getSettleAmt() {
        return settleAmt;
    }

    public void setSettleAmt(BigDecimal settleAmt) {
        this.settleAmt = settleAmt;
    }

    public BigDecimal getMainSettleAmt() {
        return mainSettleAmt;
    }

    public void setMainSettleAmt(BigDecimal mainSettleAmt) {
        this.mainSettleAmt = mainSettleAmt;
    }

    /** 1 = a detail row, 2 = a plan row. */
    public int getSettleEntry() {
        return settleEntry;
    }

    public void setSettleEntry(int settleEntry) {
        this.settleEntry = settleEntry;
    }
}
