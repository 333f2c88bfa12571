/* Replacement for the shared AR/AP module's standard configuration: switches by key, read from the
 * host's settings (kd.bos.host.Settings); an unset key gives null. */
package kd.fi.arapcommon.util;

import kd.bos.host.Settings;

public class StdConfig {

    public static String get(String key) {
        return Settings.get(key);
    }
}
