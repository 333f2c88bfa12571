/* Stand-in for the cost accounting app's service (fi/cal CalWriteOffParentCostService): the cost of
 * kit parents from their kit children. A child's cost is its main-account, not charged-off cost record
 * in the store (cal_costrecord: costaccount.ismainaccount, ischargeoff, entry.writeoffid,
 * entry.actualcost). */
package kd.bos.host.apps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class CalWriteOffParentCostService {

    /**
     * For each parent verify record (ar_verifyrecord id), actualCost: the sum of its children's actual
     * costs; baseUnitActualCost: that sum per base unit of the parent's verifybaseqty (the sum itself
     * when the quantity is 0). A parent whose children have no cost is left out.
     */
    public Map<Long, Map<String, BigDecimal>> getParentCost(Map<Long, Set<Long>> parentAndChildIds) {
        Map<Long, Map<String, BigDecimal>> costs = new HashMap<>();
        for (Map.Entry<Long, Set<Long>> parent : parentAndChildIds.entrySet()) {
            BigDecimal total = null;
            for (DynamicObject row : QueryServiceHelper.query("cal_costrecord", "entry.actualcost", new QFilter[]{
                    new QFilter("entry.writeoffid", "in", parent.getValue()), new QFilter("costaccount.ismainaccount", "=", true),
                    new QFilter("ischargeoff", "=", false)})) {
                total = (total == null ? BigDecimal.ZERO : total).add(row.getBigDecimal("entry.actualcost"));
            }
            if (total != null) {
                DynamicObject record = BusinessDataServiceHelper.loadSingle(parent.getKey(), "ar_verifyrecord");
                BigDecimal qty = record == null ? BigDecimal.ZERO : record.getBigDecimal("verifybaseqty");
                Map<String, BigDecimal> cost = new HashMap<>();
                cost.put("actualCost", total);
                cost.put("baseUnitActualCost", qty.signum() == 0 ? total : total.divide(qty, 10, RoundingMode.HALF_UP));
                costs.put(parent.getKey(), cost);
            }
        }
        return costs;
    }
}
