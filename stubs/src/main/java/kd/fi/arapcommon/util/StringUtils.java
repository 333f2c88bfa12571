/* Replacement for the shared AR/AP module's text checks: null or empty text. */
package kd.fi.arapcommon.util;

public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }
}
