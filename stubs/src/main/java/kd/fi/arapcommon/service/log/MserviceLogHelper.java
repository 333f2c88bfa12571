/* Replacement for the shared AR/AP module's micro-service call log, kept in the store as entity
 * "arap_mservicelog": service, status ("fail" until the call is marked a success), exceptioninfo. */
package kd.fi.arapcommon.service.log;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MserviceLogHelper {
    private static final String ENTITY = "arap_mservicelog";

    /** Logs a call to cost accounting as failed until told otherwise; gives the log's id. */
    public static Object insertFailMsLog4VerifyCal(String service, Object[] params) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        log.set("service", service);
        log.set("status", "fail");
        SaveServiceHelper.save(new DynamicObject[]{log});
        return log.getPkValue();
    }

    public static void updateMserviceLogSuccess(Object pk) {
        update(pk, "success", null);
    }

    public static void updateExceptionInfo(Object pk, String info) {
        update(pk, "fail", info);
    }

    private static void update(Object pk, String status, String info) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(pk, ENTITY);
        log.set("status", status);
        log.set("exceptioninfo", info);
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
