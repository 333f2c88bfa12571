/* Replacement for the shared AR/AP module's batch reader of base data: ids are registered per
 * entity, and the first read of an entity loads all its registered ids in one load. */
package kd.fi.arapcommon.journal.convert;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BasedataBatchReader {
    private final Map<String, Set<Long>> params = new HashMap<>();
    private final Map<String, Map<Long, DynamicObject>> loaded = new HashMap<>();

    public void addParam(String entity, long id) {
        params.computeIfAbsent(entity, k -> new HashSet<>()).add(id);
    }

    /** The object of the entity with this id, or null when it was not registered or not found. */
    public DynamicObject read(String entity, Object id) {
        Map<Long, DynamicObject> objs = loaded.computeIfAbsent(entity, k -> {
            Map<Long, DynamicObject> map = new HashMap<>();
            for (DynamicObject obj : BusinessDataServiceHelper.load(entity, "id",
                    new QFilter[]{new QFilter("id", "in", params.getOrDefault(entity, new HashSet<>()))})) {
                map.put(obj.getLong("id"), obj);
            }
            return map;
        });
        return id == null ? null : objs.get(DynamicObject.toBigDecimal(id).longValue());
    }
}
