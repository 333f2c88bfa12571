/* Replacement for the shared AR/AP module's verify log: writes what is sent to inventory to the log. */
package kd.fi.arapcommon.service.helper;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class VerifyLogHelper {
    private static final Log logger = LogFactory.getLog(VerifyLogHelper.class);

    public static void logInvokeScmcParam(List<Map<String, Object>> disposeList, boolean isSettle) {
        logger.info((isSettle ? "ARVerify" : "ARUnVerify") + " param: " + disposeList);
    }
}
