/* Host stand-in: the host's settings, from the resource host.properties; a system property of the
 * same name overrides each. */
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Settings {
    private static final Properties settings = new Properties();

    static {
        try (InputStream in = Settings.class.getResourceAsStream("/host.properties")) {
            if (in != null) {
                settings.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String get(String key) {
        return System.getProperty(key, settings.getProperty(key));
    }
}
