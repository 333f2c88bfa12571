/* Replacement for the shared AR/AP module's verify record: a settle record of quantities, one main
 * bill row verified against the assistant rows in its entries. */
package kd.fi.arapcommon.vo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class VerifyRecordVO extends SettleRecordVO {
    private long materialId;
    private long measureunitId;
    private long baseunitId;
    private BigDecimal qty = BigDecimal.ZERO;
    private BigDecimal verifyQty = BigDecimal.ZERO;
    private BigDecimal verifyBaseQty = BigDecimal.ZERO;
    private BigDecimal verifyAmt = BigDecimal.ZERO;
    private final List<VerifyRecordEntryVO> vrEntrys = new ArrayList<>();

    public long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(long materialId) {
        this.materialId = materialId;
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

    public List<VerifyRecordEntryVO> getVrEntrys() {
        return vrEntrys;
    }
}
