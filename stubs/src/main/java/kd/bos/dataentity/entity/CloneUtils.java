/* Host stand-in: deep copies of data objects (entries included). With clearPrimaryKeyValue the copy
 * and its entry rows lose their ids, so saving makes them new rows; onlyDbProperty changes nothing
 * here, since every property of a schemaless object is stored. */
package kd.bos.dataentity.entity;

import kd.bos.host.Store;

public class CloneUtils {
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject obj) {
        DynamicObject copy = Store.copy(obj, 0);
        if (clearPrimaryKeyValue) {
            clearIds(copy);
        }
        return copy;
    }

    private static void clearIds(DynamicObject obj) {
        obj.getValues().remove("id");
        for (Object value : obj.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(CloneUtils::clearIds);
            }
        }
    }
}
