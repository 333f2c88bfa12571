/* Host stand-in: the fields an operation's plug-ins ask to be loaded. The stand-in loads whole
 * bills, so the list is only collected. */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {
    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
