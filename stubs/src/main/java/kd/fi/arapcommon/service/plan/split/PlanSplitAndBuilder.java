/* Replacement for the shared AR/AP module's payment-plan builder: the plan of a bill by its own split
 * scheme (see kd.bos.ext.fi.plugin.ArApConvert.Plan.ArPlanSplitAndBuilder). */
package kd.fi.arapcommon.service.plan.split;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.plugin.ArApConvert.Plan.ArPlanSplitAndBuilder;

public class PlanSplitAndBuilder {

    public static void splitAndBuild(DynamicObject bill) {
        ArPlanSplitAndBuilder.splitAndBuild(bill, bill.getDynamicObject("splitscheme"));
    }
}
