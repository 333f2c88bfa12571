/* Replacement for the shared AR/AP module's settle-version helper: a bill saved before settlement by
 * payment plan came in has no settleversion and is settled the old way. */
package kd.fi.arapcommon.service.settle;

import kd.bos.dataentity.entity.DynamicObject;

public class SettleVersionServiceHelper {

    public static Boolean isOldVersion(DynamicObject bill) {
        return bill.getString("settleversion").isEmpty();
    }
}
