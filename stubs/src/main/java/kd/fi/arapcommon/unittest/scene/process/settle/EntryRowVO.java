/* Replacement for the shared AR/AP module's scene-test pick of one row of a bill for a manual settlement, with the amount typed. */
package kd.fi.arapcommon.unittest.scene.process.settle;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryRowVO extends BillRowVO {
    private final DynamicObject entry;

    public EntryRowVO(DynamicObject bill, DynamicObject entry, BigDecimal settleAmt) {
        super(bill, settleAmt);
        this.entry = entry;
    }

    public DynamicObject getEntry() {
        return entry;
    }
}
