/* Host stand-in: the host's settings, from the resource host.properties; a system property of the
 * same name overrides each. */
package kd.bos.host;

import java.util.Properties;

public class Settings {
    private static final Properties settings = new Properties();

    static {
        Host.properties("host.properties").forEach(settings::putAll);
    }

    public static String get(String key) {
        return System.getProperty(key, settings.getProperty(key));
    }
}
