/* Replacement for the shared AR/AP module's verify record entry: one assistant bill row with the
 * quantity and amounts verified against the record's main row. */
package kd.fi.arapcommon.vo;

import java.math.BigDecimal;

public class VerifyRecordEntryVO extends SettleRecordEntryVO {
    private long revcfmBillId;
    private long revcfmBillEntryId;
    private long materielId;
    private long measureunitId;
    private long baseunitId;
    private BigDecimal qty = BigDecimal.ZERO;
    private BigDecimal verifyQty = BigDecimal.ZERO;
    private BigDecimal verifyBaseQty = BigDecimal.ZERO;
    private BigDecimal verifyAmt = BigDecimal.ZERO;
    // the core and contract bill the main row came from, carried along with the row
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

    public Long getRevcfmBillId() {
        return revcfmBillId;
    }

    public void setRevcfmBillId(long revcfmBillId) {
        this.revcfmBillId = revcfmBillId;
    }

    public Long getRevcfmBillEntryId() {
        return revcfmBillEntryId;
    }

    public void setRevcfmBillEntryId(long revcfmBillEntryId) {
        this.revcfmBillEntryId = revcfmBillEntryId;
    }

    public long getMaterielId() {
        return materielId;
    }

    public void setMaterielId(long materielId) {
        this.materielId = materielId;
    }

    public long getMeasureunitId() {
        return measureunitId;
    }

    public void setMeasureunitId(long measureunitId) {
        this.measureunitId = measureunitId;
    }

    public long getBaseunitId() {
        return baseunitId;
    }

    public void setBaseunitId(long baseunitId) {
        this.baseunitId = baseunitId;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public BigDecimal getVerifyQty() {
        return verifyQty;
    }

    public void setVerifyQty(BigDecimal verifyQty) {
        this.verifyQty = verifyQty;
    }

    public BigDecimal getVerifyBaseQty() {
        return verifyBaseQty;
    }

    public void setVerifyBaseQty(BigDecimal verifyBaseQty) {
        this.verifyBaseQty = verifyBaseQty;
    }

    /** The verified amount with tax. */
    public BigDecimal getVerifyAmt() {
        return verifyAmt;
    }

    public void setVerifyAmt(BigDecimal verifyAmt) {
        this.verifyAmt = verifyAmt;
    }

    public void setMainBillEntity(String mainBillEntity) {
        this.mainBillEntity = mainBillEntity;
    }

    public void setMainBillNumber(String mainBillNumber) {
        this.mainBillNumber = mainBillNumber;
    }

    public void setMainBillId(long mainBillId) {
        this.mainBillId = mainBillId;
    }

    public void setMainBillEntryId(long mainBillEntryId) {
        this.mainBillEntryId = mainBillEntryId;
    }

    public void setMainBillEntrySeq(int mainBillEntrySeq) {
        this.mainBillEntrySeq = mainBillEntrySeq;
    }

    public void setConBillEntity(String conBillEntity) {
        this.conBillEntity = conBillEntity;
    }

    public void setConBillNumber(String conBillNumber) {
        this.conBillNumber = conBillNumber;
    }

    public void setConBillRowNum(int conBillRowNum) {
        this.conBillRowNum = conBillRowNum;
    }

    public void setConBillId(long conBillId) {
        this.conBillId = conBillId;
    }

    public void setConBillEntryId(long conBillEntryId) {
        this.conBillEntryId = conBillEntryId;
    }
}
