/* Host stand-in: resource strings. The stand-in has no language packs: it gives the default text,
 * formatted with the arguments when there are any. */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceKey, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
