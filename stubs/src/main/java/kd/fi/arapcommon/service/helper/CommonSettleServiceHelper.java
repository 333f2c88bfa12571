/* Replacement for the shared AR/AP module's settlement service helper: the switch by which every
 * settlement record must be red-flushed before its bill may be unaudited (the setting
 * "isRedAllSettleRecord", see StdConfig). */
package kd.fi.arapcommon.service.helper;

import kd.fi.arapcommon.util.StdConfig;

public class CommonSettleServiceHelper {

    public static boolean isRedAllSettleRecord() {
        return "true".equals(StdConfig.get("isRedAllSettleRecord"));
    }
}
