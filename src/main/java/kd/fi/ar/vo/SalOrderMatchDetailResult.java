/*
 * Reports how a match moved one source order row: the bill and entry it was previously tied to and
 * the entry it is now tied to. It is a plain bean with no checks, and any field may be null.
 */
package kd.fi.ar.vo;

public class SalOrderMatchDetailResult {
    /**
     *  源单主键（财务云单据id）
     */
    private Long sourceBillId;

    /**
     * 订单行id
     */
    private Long sourceBillEntryId;

    /**
     *  原目标单据主键
     */
    private Long oldBillId;

    /**
     *  原目标分录主键
     */
    private Long oldBillEntryId;

    /**
     *  新目标分录主键
     */
    private Long newBillEntryId;

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public Long getSourceBillEntryId() {
        return sourceBillEntryId;
    }

    public void setSourceBillEntryId(Long sourceBillEntryId) {
        this.sourceBillEntryId = sourceBillEntryId;
    }

    public Long getOldBillId() {
        return oldBillId;
    }

    public void setOldBillId(Long oldBillId) {
        this.oldBillId = oldBillId;
    }

    public Long getOldBillEntryId() {
        return oldBillEntryId;
    }

    public void setOldBillEntryId(Long oldBillEntryId) {
        this.oldBillEntryId = oldBillEntryId;
    }

    public Long getNewBillEntryId() {
        return newBillEntryId;
    }

    /**
     * The new side has only an entry key; this class has no matching new bill id field, so the new
     * bill is not carried here.
     */
    public void setNewBillEntryId(Long newBillEntryId) {
        this.newBillEntryId = newBillEntryId;
    }

    @Override
    public String toString() {
        // Prints all five keys, and any that were never set appear as null.
        return "SalOrderMatchDetailResult{" +
                "sourceBillId=" + sourceBillId +
                ", sourceBillEntryId=" + sourceBillEntryId +
                ", oldBillId=" + oldBillId +
                ", oldBillEntryId=" + oldBillEntryId +
                ", newBillEntryId=" + newBillEntryId +
                '}';
    }
}
