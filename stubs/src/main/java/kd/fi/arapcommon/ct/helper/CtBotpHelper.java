/* Replacement for the shared AR/AP module's helper of the CT edition: whether this deployment is the CT
 * edition (host setting ct.enable) and whether its tenant is a group tenant (host setting ct.group);
 * unset is false. */
package kd.fi.arapcommon.ct.helper;

import kd.bos.host.Settings;

public class CtBotpHelper {

    public static boolean isCt() {
        return Boolean.parseBoolean(Settings.get("ct.enable"));
    }

    public static boolean isGroupTenant() {
        return Boolean.parseBoolean(Settings.get("ct.group"));
    }
}
