/* Replacement for the shared AR/AP module's verify row: one bill entry offered for verification, with
 * its quantities, prices and what it must match on; the unsettled quantity and amount go down as it is
 * verified. */
package kd.fi.arapcommon.vo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class BillVerifyVO {
    private long id;
    private long orgId;
    private String billNo;
    private String billType;
    private Date bizdate;
    private long currencyId;
    private long baseCurrencyId;
    private String quotation;
    private BigDecimal exchangeRate;
    private int precision;
    private int basePrecision;
    private BigDecimal payableAmt = BigDecimal.ZERO;
    private String asstActType;
    private long asstActId;
    private long entryId;
    private String entryEntityName;
    private long entrySouBillId;
    private BigDecimal entryPayableAmt = BigDecimal.ZERO;
    private BigDecimal entryUnSettleAmt = BigDecimal.ZERO;
    private BigDecimal entryQty = BigDecimal.ZERO;
    private BigDecimal entryUnSettleQty = BigDecimal.ZERO;
    private BigDecimal baseUnitQty = BigDecimal.ZERO;
    private BigDecimal unitCoefficient;
    private BigDecimal price = BigDecimal.ZERO;
    private BigDecimal priceTax;
    private long entryMeasureUnitId;
    private DynamicObject entryMeasureUnit;
    private long entryBaseUnitId;
    private DynamicObject entryBaseUnit;
    private long entryMaterialId;
    private long entryMaterialVersion;
    private String entryMaterialSpecType;
    private String entryMaterialAuxProp;
    private long entryMaterialConfigNumber;
    private long entryMaterialTrackNumber;
    private String entryCoreBillNum;
    private String entryCoreBillseq;
    private boolean present;
    private boolean allVerify;
    // the core and contract bill of the row, not filled by the AR rows
    private String mainBillEntity;
    private String mainBillNumber;
    private long mainBillId;
    private long mainBillEntryId;
    private int mainBillEntrySeq;
    private String conBillEntity;
    private String conBillNumber;
    private int conBillRowNum;
    private long conBillId;
    private long conBillEntryId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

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

    public Date getBizdate() {
        return bizdate;
    }

    public void setBizdate(Date bizdate) {
        this.bizdate = bizdate;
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

    public int getPrecision() {
        return precision;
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

    public void setPayableAmt(BigDecimal payableAmt) {
        this.payableAmt = payableAmt;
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

    public long getEntryId() {
        return entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    public String getEntryEntityName() {
        return entryEntityName;
    }

    public void setEntryEntityName(String entryEntityName) {
        this.entryEntityName = entryEntityName;
    }

    public long getEntrySouBillId() {
        return entrySouBillId;
    }

    public void setEntrySouBillId(long entrySouBillId) {
        this.entrySouBillId = entrySouBillId;
    }

    public BigDecimal getEntryPayableAmt() {
        return entryPayableAmt;
    }

    public void setEntryPayableAmt(BigDecimal entryPayableAmt) {
        this.entryPayableAmt = entryPayableAmt;
    }

    public BigDecimal getEntryUnSettleAmt() {
        return entryUnSettleAmt;
    }

    public void setEntryUnSettleAmt(BigDecimal entryUnSettleAmt) {
        this.entryUnSettleAmt = entryUnSettleAmt;
    }

    public BigDecimal getEntryQty() {
        return entryQty;
    }

    public void setEntryQty(BigDecimal entryQty) {
        this.entryQty = entryQty;
    }

    public BigDecimal getEntryUnSettleQty() {
        return entryUnSettleQty;
    }

    public void setEntryUnSettleQty(BigDecimal entryUnSettleQty) {
        this.entryUnSettleQty = entryUnSettleQty;
    }

    public BigDecimal getBaseUnitQty() {
        return baseUnitQty;
    }

    public void setBaseUnitQty(BigDecimal baseUnitQty) {
        this.baseUnitQty = baseUnitQty;
    }

    public BigDecimal getUnitCoefficient() {
        return unitCoefficient;
    }

    public void setUnitCoefficient(BigDecimal unitCoefficient) {
        this.unitCoefficient = unitCoefficient;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getPriceTax() {
        return priceTax;
    }

    public void setPriceTax(BigDecimal priceTax) {
        this.priceTax = priceTax;
    }

    public long getEntryMeasureUnitId() {
        return entryMeasureUnitId;
    }

    public void setEntryMeasureUnitId(long entryMeasureUnitId) {
        this.entryMeasureUnitId = entryMeasureUnitId;
    }

    public DynamicObject getEntryMeasureUnit() {
        return entryMeasureUnit;
    }

    public void setEntryMeasureUnit(DynamicObject entryMeasureUnit) {
        this.entryMeasureUnit = entryMeasureUnit;
    }

    public long getEntryBaseUnitId() {
        return entryBaseUnitId;
    }

    public void setEntryBaseUnitId(long entryBaseUnitId) {
        this.entryBaseUnitId = entryBaseUnitId;
    }

    public DynamicObject getEntryBaseUnit() {
        return entryBaseUnit;
    }

    public void setEntryBaseUnit(DynamicObject entryBaseUnit) {
        this.entryBaseUnit = entryBaseUnit;
    }

    public long getEntryMaterialId() {
        return entryMaterialId;
    }

    public void setEntryMaterialId(long entryMaterialId) {
        this.entryMaterialId = entryMaterialId;
    }

    public long getEntryMaterialVersion() {
        return entryMaterialVersion;
    }

    public void setEntryMaterialVersion(long entryMaterialVersion) {
        this.entryMaterialVersion = entryMaterialVersion;
    }

    public void setEntryMaterialSpecType(String entryMaterialSpecType) {
        this.entryMaterialSpecType = entryMaterialSpecType;
    }

    public String getEntryMaterialAuxProp() {
        return entryMaterialAuxProp;
    }

    public void setEntryMaterialAuxProp(String entryMaterialAuxProp) {
        this.entryMaterialAuxProp = entryMaterialAuxProp;
    }

    public long getEntryMaterialConfigNumber() {
        return entryMaterialConfigNumber;
    }

    public void setEntryMaterialConfigNumber(long entryMaterialConfigNumber) {
        this.entryMaterialConfigNumber = entryMaterialConfigNumber;
    }

    public long getEntryMaterialTrackNumber() {
        return entryMaterialTrackNumber;
    }

    public void setEntryMaterialTrackNumber(long entryMaterialTrackNumber) {
        this.entryMaterialTrackNumber = entryMaterialTrackNumber;
    }

    public String getEntryCoreBillNum() {
        return entryCoreBillNum;
    }

    public void setEntryCoreBillNum(String entryCoreBillNum) {
        this.entryCoreBillNum = entryCoreBillNum;
    }

    public String getEntryCoreBillseq() {
        return entryCoreBillseq;
    }

    public void setEntryCoreBillseq(String entryCoreBillseq) {
        this.entryCoreBillseq = entryCoreBillseq;
    }

    public boolean isPresent() {
        return present;
    }

    public void setPresent(boolean present) {
        this.present = present;
    }

    public boolean isAllVerify() {
        return allVerify;
    }

    public void setAllVerify(boolean allVerify) {
        this.allVerify = allVerify;
    }

    public String getMainBillEntity() {
        return mainBillEntity;
    }

    public String getMainBillNumber() {
        return mainBillNumber;
    }

    public long getMainBillId() {
        return mainBillId;
    }

    public long getMainBillEntryId() {
        return mainBillEntryId;
    }

    public int getMainBillEntrySeq() {
        return mainBillEntrySeq;
    }

    public String getConBillEntity() {
        return conBillEntity;
    }

    public String getConBillNumber() {
        return conBillNumber;
    }

    public int getConBillRowNum() {
        return conBillRowNum;
    }

    public long getConBillId() {
        return conBillId;
    }

    public long getConBillEntryId() {
        return conBillEntryId;
    }
}
