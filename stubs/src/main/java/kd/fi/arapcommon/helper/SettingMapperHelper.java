/* Replacement for the shared AR/AP module's setting mapper: a tuning value by group and key, read
 * from the host's settings as "group.key" (kd.bos.host.Settings); an unset one gives null. */
package kd.fi.arapcommon.helper;

import kd.bos.host.Settings;

public class SettingMapperHelper {

    public static String getValueFromCache(String group, String key) {
        return Settings.get(group + "." + key);
    }
}
