/* Replacement for the shared AR/AP module's write-back of transfer receivables to the receivables they
 * were transferred from: the receivable amount (e_recamount) of each transfer row is locked on its
 * source row (e_srcentryid): e_lockedamt up, e_unlockamt down, and on the source's plan rows of that
 * row's split (e_splitdimensionid), first rows first, each by at most its unlocked amount:
 * planlockedamt up, unplanlockamt down. The source bills are saved. */
package kd.fi.arapcommon.service.writeback.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;

public class ArTransferWBFinBillServiceHelper {

    public static void directWriteBack(DynamicObject[] sourceBills, List<DynamicObject> transferBills) {
        Map<Long, BigDecimal> amounts = new HashMap<>();
        for (DynamicObject transferBill : transferBills) {
            for (DynamicObject row : transferBill.getDynamicObjectCollection("entry")) {
                amounts.merge(row.getLong("e_srcentryid"), row.getBigDecimal("e_recamount"), BigDecimal::add);
            }
        }
        for (DynamicObject sourceBill : sourceBills) {
            for (DynamicObject row : sourceBill.getDynamicObjectCollection("entry")) {
                BigDecimal amount = amounts.get(row.getLong("id"));
                if (amount == null) {
                    continue;
                }
                CommonSettleServiceHelper.move(row, "e_unlockamt", "e_lockedamt", amount);
                for (DynamicObject plan : sourceBill.getDynamicObjectCollection("planentity")) {
                    if (amount.signum() != 0 && plan.getInt("p_splitdimensionid") == row.getInt("e_splitdimensionid")) {
                        BigDecimal part = amount.abs().min(plan.getBigDecimal("unplanlockamt").abs());
                        part = amount.signum() < 0 ? part.negate() : part;
                        CommonSettleServiceHelper.move(plan, "unplanlockamt", "planlockedamt", part);
                        amount = amount.subtract(part);
                    }
                }
            }
        }
        SaveServiceHelper.save(sourceBills);
    }
}
