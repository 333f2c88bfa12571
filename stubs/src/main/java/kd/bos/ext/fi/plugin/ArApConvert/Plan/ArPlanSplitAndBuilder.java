/* Replacement for the platform extension's payment-plan builder of receivables. The entry rows are
 * split by the values of the split scheme's splitfield (no scheme or field: the whole bill is one
 * split); splits are numbered from 0 (e_splitdimensionid of the rows) and each gets one plan row
 * (planentity, replacing the bill's plan): due date the bill's (else its business date), the rows'
 * receivable amount and its local amount, all of it unlocked and unsettled. */
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ArPlanSplitAndBuilder {

    public static void splitAndBuild(DynamicObject bill, DynamicObject splitScheme) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entry");
        Map<Integer, Integer> splits = splitAndBuildByPushAndSave(bill, rows, splitScheme);
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("e_splitdimensionid", splits.get(i));
        }
    }

    /** Builds the bill's plan from the given rows and gives each row's split by its index. */
    public static Map<Integer, Integer> splitAndBuildByPushAndSave(DynamicObject bill, List<DynamicObject> rows, DynamicObject splitScheme) {
        String field = splitScheme == null ? "" : splitScheme.getString("splitfield");
        DynamicObjectCollection plan = bill.getDynamicObjectCollection("planentity");
        plan.clear();
        List<Object> keys = new ArrayList<>();
        Map<Integer, Integer> splits = new HashMap<>();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            Object value = field.isEmpty() ? null : row.get(field);
            Object key = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
            int split = keys.indexOf(key);
            if (split < 0) {
                split = keys.size();
                keys.add(key);
                DynamicObject planRow = plan.addNew();
                planRow.set("seq", split + 1);
                planRow.set("p_splitdimensionid", split);
                planRow.set("planduedate", bill.getDate("duedate") == null ? bill.getDate("bizdate") : bill.getDate("duedate"));
            }
            splits.put(i, split);
            add(plan.get(split), "planpricetax", row.getBigDecimal("e_recamount"));
            add(plan.get(split), "planpricetaxloc", row.getBigDecimal("e_reclocalamt"));
        }
        for (DynamicObject planRow : plan) {
            planRow.set("unplanlockamt", planRow.getBigDecimal("planpricetax"));
            planRow.set("planlockedamt", BigDecimal.ZERO);
            planRow.set("unplansettleamt", planRow.getBigDecimal("planpricetax"));
            planRow.set("unplansettlelocamt", planRow.getBigDecimal("planpricetaxloc"));
        }
        return splits;
    }

    private static void add(DynamicObject row, String field, BigDecimal amount) {
        row.set(field, row.getBigDecimal(field).add(amount));
    }
}
