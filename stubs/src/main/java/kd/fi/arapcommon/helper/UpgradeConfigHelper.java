/* Replacement for the shared AR/AP module's upgrade configuration: the time a data upgrade ran, from
 * the host setting "upgrade.<name>" ("yyyy-MM-dd[ HH:mm:ss]"); null when it never ran. */
package kd.fi.arapcommon.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Settings;

public class UpgradeConfigHelper {

    public static Date getUpgradeTime(String upgradeName) {
        return DynamicObject.toDate(Settings.get("upgrade." + upgradeName));
    }
}
