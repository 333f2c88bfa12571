/* Host stand-in: text checks. */
package kd.bos.dataentity.utils;

public class StringUtils {

    /** Whether the text is null or empty. */
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
