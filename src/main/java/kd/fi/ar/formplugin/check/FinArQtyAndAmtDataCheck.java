/*
 * Walks the bill's material rows in order and returns a failure for the first row whose verified
 * quantity or amount exceeds that row's quantity or amount in size; otherwise it returns a result
 * with no message.
 */
package kd.fi.ar.formplugin.check;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.arapcommon.check.base.DataCheckResult;

/**
 * ar_finarbill应收账单--物料行数量与金额检查：已核销数量、已核销金额不能大于数量、金额
 */
public class FinArQtyAndAmtDataCheck {

    public DataCheckResult returnResult(DynamicObject bill) {
        String msg;
        for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
            // The row's seq, not the loop position, fills the %s in each message.
            int seq = entry.getInt("seq");
            // Magnitudes are compared, so red (negative) rows follow the same rule.
            if (entry.getBigDecimal("e_verifiedqty").abs().compareTo(entry.getBigDecimal("e_quantity").abs()) > 0) {
                msg = ResManager.loadKDString("物料行第%s行，“已核销数量”大于“数量”。",
                        "FinArQtyAndAmtDataCheck_0", "fi-ar-formplugin", seq);
                return new DataCheckResult(msg);
            }
            if (entry.getBigDecimal("e_verifiedamt").abs().compareTo(entry.getBigDecimal("e_amount").abs()) > 0) {
                msg = ResManager.loadKDString("物料行第%s行，“已核销金额”大于“金额”。",
                        "FinArQtyAndAmtDataCheck_1", "fi-ar-formplugin", seq);
                return new DataCheckResult(msg);
            }
        }
        return new DataCheckResult();
    }
}
