/* Replacement for the shared AR/AP module's entity metadata utilities. Entities are schemaless in
 * the host, so a bill's properties are the ones it holds. */
package kd.fi.arapcommon.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class EntityMetadataUtils {

    /** The names of the properties the bill holds (head fields and entries), in a new list. */
    public static List<String> getProperties(DynamicObject bill) {
        return new ArrayList<>(bill.getValues().keySet());
    }

    public static boolean isExistProperty(DynamicObject bill, String property) {
        return bill.containsProperty(property);
    }
}
