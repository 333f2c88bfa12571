package kd.fi.ar.writeback;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 收款计划写回：把单据本次锁定（负数为解锁）的金额分摊到收款计划行并保存单据
 */
public class PlanEntryDisposer {

    /**
     * Locks the amount on the plan rows in order, each up to its unlocked amount; the last row
     * takes what is left. A negative amount unlocks from the last row backwards, each up to its
     * locked amount. Example: rows unlocked 60 and 40 with 70 locked become locked 60 and 10.
     * The bill, with whatever the caller changed on it, is then saved.
     */
    public void saveDispose(DynamicObject bill, BigDecimal disposeAmt) {
        DynamicObjectCollection plans = bill.getDynamicObjectCollection("planentity");
        boolean lock = disposeAmt.signum() >= 0;
        BigDecimal rest = disposeAmt.abs();
        for (int i = 0; i < plans.size() && rest.signum() > 0; i++) {
            DynamicObject plan = plans.get(lock ? i : plans.size() - 1 - i);
            BigDecimal room = plan.getBigDecimal(lock ? "unplanlockamt" : "planlockedamt");
            BigDecimal amt = i == plans.size() - 1 ? rest : rest.min(room.max(BigDecimal.ZERO));
            BigDecimal signed = lock ? amt : amt.negate();
            plan.set("planlockedamt", plan.getBigDecimal("planlockedamt").add(signed));
            plan.set("unplanlockamt", plan.getBigDecimal("unplanlockamt").subtract(signed));
            rest = rest.subtract(amt);
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }
}
