/* Replacement for the shared AR/AP module's settle-version helper: whether a bill was made under the
 * old settlement, which knows no split dimensions of the payment plan (its settleversion is blank or
 * "1"). */
package kd.fi.arapcommon.service.settle;

import kd.bos.dataentity.entity.DynamicObject;

public class SettleVersionServiceHelper {

    public static Boolean isOldVersion(DynamicObject bill) {
        String version = bill.getString("settleversion");
        return version.isEmpty() || "1".equals(version);
    }
}
