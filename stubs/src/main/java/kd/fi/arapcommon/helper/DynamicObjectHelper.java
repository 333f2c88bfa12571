/* Replacement for the shared AR/AP module's DynamicObject helper: the ids of objects. */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectHelper {

    public static List<Long> getLongIds(List<DynamicObject> objs) {
        List<Long> ids = new ArrayList<>(objs.size());
        objs.forEach(obj -> ids.add(obj.getLong("id")));
        return ids;
    }

    public static List<Object> getIdList(DynamicObject[] objs) {
        List<Object> ids = new ArrayList<>(objs.length);
        for (DynamicObject obj : objs) {
            ids.add(obj.getPkValue());
        }
        return ids;
    }
}
