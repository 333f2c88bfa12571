/* Replacement for the shared AR/AP module's scene-test pick of a whole bill for a manual settlement, with the amount typed. */
package kd.fi.arapcommon.unittest.scene.process.settle;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class BillRowVO {
    private final DynamicObject bill;
    private final BigDecimal settleAmt;

    public BillRowVO(DynamicObject bill, BigDecimal settleAmt) {
        this.bill = bill;
        this.settleAmt = settleAmt;
    }

    public DynamicObject getBill() {
        return bill;
    }

    public BigDecimal getSettleAmt() {
        return settleAmt;
    }
}
