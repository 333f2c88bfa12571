/* Host stand-in: deletes the stored objects of an entity that satisfy the filters. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject obj : BusinessDataServiceHelper.load(entity, "id", filters)) {
            if (Store.delete(entity, obj.getPkValue())) {
                count++;
            }
        }
        return count;
    }
}
