/* Replacement for the shared AR/AP module's payment-plan split schemes. A scheme is a stored
 * "plansplitscheme": entity (the bill entity it serves), org (none: every org), enable, splitfield
 * (the entry field whose values split the plan, see ArPlanSplitAndBuilder). */
package kd.fi.arapcommon.service.plan.split.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PlanSplitSchemeServiceHelper {

    /** The enabled schemes of the bill entity. */
    public static DynamicObject[] getMatchSchemes(String entity) {
        return BusinessDataServiceHelper.load("plansplitscheme", "org,splitfield", new QFilter[]{
                new QFilter("entity", "=", entity), new QFilter("enable", "=", Boolean.TRUE)});
    }

    /** The first scheme of the bill's org, else the first for every org; null when none fits. */
    public static DynamicObject matchSingleScheme(DynamicObject bill, DynamicObject[] schemes) {
        DynamicObject common = null;
        for (DynamicObject scheme : schemes) {
            if (scheme.getLong("org.id") == bill.getLong("org.id")) {
                return scheme;
            }
            if (common == null && scheme.get("org") == null) {
                common = scheme;
            }
        }
        return common;
    }
}
