/* Host stand-in: saves objects into the in-memory store as they are, without running an operation. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            Store.save(obj);
        }
        return objs;
    }

    public static Object[] save(DynamicObjectType type, DynamicObject[] objs) {
        return save(objs);
    }
}
