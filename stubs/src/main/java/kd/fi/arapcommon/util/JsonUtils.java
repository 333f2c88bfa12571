/* Replacement for the shared AR/AP module's JsonUtils: objects to JSON text and back (fastjson). */
package kd.fi.arapcommon.util;

import com.alibaba.fastjson.JSON;

public class JsonUtils {

    public static String objToJson(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static <T> T jsonToObj(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
