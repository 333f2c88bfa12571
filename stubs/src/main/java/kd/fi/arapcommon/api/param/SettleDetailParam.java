/* Replacement for the shared AR/AP module's named settle amount: how much of one bill (or one row
 * of it) an assigned settlement settles. */
package kd.fi.arapcommon.api.param;

import java.math.BigDecimal;

public class SettleDetailParam {
    private long billId;
    private long billEntryId;
    private BigDecimal settleAmt = BigDecimal.ZERO;

    public SettleDetailParam(long billId, long billEntryId, BigDecimal settleAmt) {
        this.billId = billId;
        this.billEntryId = billEntryId;
        this.settleAmt = settleAmt;
    }

    public long getBillId() {
        return billId;
    }

    public long getBillEntryId() {
        return billEntryId;
    }

    public BigDecimal getSettleAmt() {
        return settleAmt;
    }
}
