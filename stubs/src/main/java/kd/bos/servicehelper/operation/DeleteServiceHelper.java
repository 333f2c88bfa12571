/* Host stand-in: deletes the stored objects of an entity that satisfy the filters. */
package kd.bos.servicehelper.operation;

import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Rows;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject obj : Store.all(entity)) {
            if (Rows.matches(obj, new HashMap<>(), filters) && Store.delete(entity, obj.getPkValue())) {
                count++;
            }
        }
        return count;
    }
}
