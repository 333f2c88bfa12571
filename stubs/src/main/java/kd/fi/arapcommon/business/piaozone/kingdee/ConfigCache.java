/* Replacement for the shared AR/AP module's ConfigCache: values kept in memory per group and key. */
package kd.fi.arapcommon.business.piaozone.kingdee;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigCache {
    private static final Map<String, Object> values = new ConcurrentHashMap<>();

    public static <T> T get(String group, String key, Class<T> type) {
        return type.cast(values.get(group + "/" + key));
    }

    public static void put(String group, String key, String value) {
        if (value == null) {
            values.remove(group + "/" + key);
        } else {
            values.put(group + "/" + key, value);
        }
    }
}
