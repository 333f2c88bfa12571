/* Host stand-in: loads whole objects from the in-memory store (copies; the selected fields are not
 * narrowed), and makes new ones. The cache variants read the same store; loadRefence reads the
 * references that objects hold afresh. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Rows;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(new MainEntityType(entity));
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return load(entity, selectFields, filters, null);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject obj : Store.all(entity)) {
            if (Rows.matches(obj, new HashMap<>(), filters)) {
                found.add(obj);
            }
        }
        Rows.order(found, orderBy, (obj, path) -> Rows.resolve(obj, new HashMap<>(), path));
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = Store.get(type.getName(), pk);
            if (obj != null) {
                found.add(obj);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.get(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectFields) {
        return Store.get(entity, pk);
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        DynamicObject[] found = load(entity, selectFields, filters);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return Store.get(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectFields) {
        return Store.get(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectFields, QFilter[] filters) {
        return loadSingle(entity, selectFields, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
        Map<Object, DynamicObject> found = new LinkedHashMap<>();
        for (DynamicObject obj : load(entity, selectFields, filters)) {
            found.put(obj.getPkValue(), obj);
        }
        return found;
    }

    /** Reads each reference the objects (and their entry rows) hold afresh from the store. */
    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
        for (Object obj : dataEntities) {
            for (Map.Entry<String, Object> value : ((DynamicObject) obj).getValues().entrySet()) {
                if (value.getValue() instanceof DynamicObjectCollection) {
                    loadRefence(((DynamicObjectCollection) value.getValue()).toArray(), type);
                } else if (value.getValue() instanceof DynamicObject) {
                    DynamicObject ref = (DynamicObject) value.getValue();
                    DynamicObject stored = Store.get(ref.getDataEntityType().getName(), ref.getPkValue());
                    value.setValue(stored == null ? ref : stored);
                }
            }
        }
    }
}
