/* Replacement for the shared AR/AP module's log utility: service-call logs go to the host log; bill
 * operation logs are stored as "oplog" objects (see OpLogServiceHelper). */
package kd.fi.arapcommon.service.log;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.service.helper.OpLogServiceHelper;

public class LogUtil {
    private static final Log logger = LogFactory.getLog(LogUtil.class);

    public static void addInvokeLog(String name, Object[] params, Throwable error, boolean async) {
        if (error == null) {
            logger.info(name + " " + Arrays.toString(params));
        } else {
            addInvokeErrorLog(name, params, error, async);
        }
    }

    public static void addInvokeErrorLog(String name, Object[] params, Throwable error, boolean async) {
        logger.error(name + " " + Arrays.toString(params) + ": " + error);
    }

    public static void addOpLog(String entity, String billNo, String opName, String description, boolean async) {
        SaveServiceHelper.save(new DynamicObject[]{OpLogServiceHelper.newLog(opName, entity, billNo, description)});
    }
}
