/* Replacement for the shared AR/AP module's transfer helper: the extension fields that a transfer form
 * carries over to the bills it makes, by part (head, entry, planentity), named in the host settings
 * <form>.extend.<part> (comma-separated); none when unset. */
package kd.fi.arapcommon.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.host.Settings;

public class ArApTransferHelper {

    public static Map<String, Set<String>> getTransferExtendFields(String formId) {
        Map<String, Set<String>> fields = new HashMap<>(4);
        for (String part : new String[]{"head", "entry", "planentity"}) {
            String names = Settings.get(formId + ".extend." + part);
            Set<String> partFields = new LinkedHashSet<>();
            if (names != null) {
                Arrays.stream(names.split(",")).map(String::trim).filter(n -> !n.isEmpty()).forEach(partFields::add);
            }
            fields.put(part, partFields);
        }
        return fields;
    }
}
