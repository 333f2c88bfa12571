/* Replacement for the shared AR/AP module's emptiness checks: null, an empty text, collection, map or array. */
package kd.fi.arapcommon.util;

import kd.bos.dataentity.utils.ObjectUtils;

public class EmptyUtils {

    public static boolean isEmpty(Object value) {
        return ObjectUtils.isEmpty(value);
    }

    public static boolean isNotEmpty(Object value) {
        return !ObjectUtils.isEmpty(value);
    }
}
