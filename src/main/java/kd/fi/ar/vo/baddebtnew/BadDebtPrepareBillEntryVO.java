/*
 * Holds one entry of an earlier bad-debt prepare bill while it is read back for the next accrual,
 * and is filled one setter at a time. Apart from toString, only the two extension maps can be read
 * out. Both maps are live and final, so callers fill them in place through the getters. In the
 * handler test, the entry read back for source bill 80 carries ext1 = P8 in its bill map, copied
 * from the prepare bill's mapped field.
 */
package kd.fi.ar.vo.baddebtnew;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * One entry of an earlier bad-debt prepare bill (ar_baddebtpreparebill) as read back for the next
 * accrual: its header and entry values, and the mapped extension fields in billMap and entryMap.
 */
public class BadDebtPrepareBillEntryVO {
    private Long asstactId;
    private String asstactType;
    private String billNo;
    /**
     * Boxed like the other flags and ids here, so a value never set stays null rather than false
     * or 0.
     */
    private Boolean offset;
    private String remark;
    private Long currencyId;
    private Long exrateTableId;
    private Date exrateDate;
    private String quotation;
    private BigDecimal exchangeRate;
    /**
     * These are plain ids, unlike the AccrualScheme object that BadDebtContext takes, and no link
     * between the two is kept here.
     */
    private Long accrualScheme;
    private Long accrualObj;
    private String individualReason;
    private String accrualMethod;
    private String accrualFrequency;
    private String sourceBillType;
    /**
     * 来源单据主键；取EAS期初计提表时为计提表自身主键
     */
    private String sourceBillId;
    private Date sourceBillDate;
    private String billSrcType;
    private Long materialId;
    private Long expenseItemId;
    /**
     * Each amount is stored as handed in; nothing here derives one amount from another or from
     * exchangeRate.
     */
    private BigDecimal curAccruedAmt;
    private BigDecimal curAccruedAmtLocal;
    private BigDecimal recAmount;
    private BigDecimal recLocalAmt;
    private String agingRange;
    private BigDecimal accrualPercent;
    /**
     * Kept apart from the String sourceBillId. In the handler test, the prepare entries carry
     * source bill 80 and source entry 801 in these two fields.
     */
    private Long srcBillId;
    private Long srcEntryId;
    /**
     * Presized for 8 keys, which is no limit: a HashMap grows past that, resizing once more than 6
     * entries are held at the default load factor.
     */
    private final Map<String, Object> billMap = new HashMap<>(8);
    private final Map<String, Object> entryMap = new HashMap<>(8);

    /**
     * Returns the field itself, not a copy, so the caller's puts show up in toString and in every
     * later read.
     */
    public Map<String, Object> getBillMap() {
        return billMap;
    }

    public Map<String, Object> getEntryMap() {
        return entryMap;
    }

    public void setAsstactId(Long asstactId) {
        this.asstactId = asstactId;
    }

    public void setAsstactType(String asstactType) {
        this.asstactType = asstactType;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public void setOffset(Boolean offset) {
        this.offset = offset;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public void setExrateTableId(Long exrateTableId) {
        this.exrateTableId = exrateTableId;
    }

    public void setExrateDate(Date exrateDate) {
        this.exrateDate = exrateDate;
    }

    public void setQuotation(String quotation) {
        this.quotation = quotation;
    }

    public void setExchangeRate(BigDecimal exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public void setAccrualScheme(Long accrualScheme) {
        this.accrualScheme = accrualScheme;
    }

    public void setAccrualObj(Long accrualObj) {
        this.accrualObj = accrualObj;
    }

    public void setIndividualReason(String individualReason) {
        this.individualReason = individualReason;
    }

    public void setAccrualMethod(String accrualMethod) {
        this.accrualMethod = accrualMethod;
    }

    public void setAccrualFrequency(String accrualFrequency) {
        this.accrualFrequency = accrualFrequency;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public void setSourceBillId(String sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public void setSourceBillDate(Date sourceBillDate) {
        this.sourceBillDate = sourceBillDate;
    }

    public void setBillSrcType(String billSrcType) {
        this.billSrcType = billSrcType;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public void setExpenseItemId(Long expenseItemId) {
        this.expenseItemId = expenseItemId;
    }

    public void setCurAccruedAmt(BigDecimal curAccruedAmt) {
        this.curAccruedAmt = curAccruedAmt;
    }

    public void setCurAccruedAmtLocal(BigDecimal curAccruedAmtLocal) {
        this.curAccruedAmtLocal = curAccruedAmtLocal;
    }

    public void setRecAmount(BigDecimal recAmount) {
        this.recAmount = recAmount;
    }

    public void setRecLocalAmt(BigDecimal recLocalAmt) {
        this.recLocalAmt = recLocalAmt;
    }

    public void setAgingRange(String agingRange) {
        this.agingRange = agingRange;
    }

    public void setAccrualPercent(BigDecimal accrualPercent) {
        this.accrualPercent = accrualPercent;
    }

    public void setSrcBillId(Long srcBillId) {
        this.srcBillId = srcBillId;
    }

    public void setSrcEntryId(Long srcEntryId) {
        this.srcEntryId = srcEntryId;
    }

    /**
     * Prints only the bill number, both source ids, the source entry id, curAccruedAmt and the two
     * maps, leaving out rates, dates and local amounts. HashMap order is unspecified, so the map
     * parts can print in any order.
     */
    @Override
    public String toString() {
        return "BadDebtPrepareBillEntryVO{billNo=" + billNo + ", sourceBillId=" + sourceBillId + ", srcBillId="
                + srcBillId + ", srcEntryId=" + srcEntryId + ", curAccruedAmt=" + curAccruedAmt
                + ", billMap=" + billMap + ", entryMap=" + entryMap + '}';
    }
}
