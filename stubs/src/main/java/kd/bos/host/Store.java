/* Host stand-in: the one in-memory store of saved objects, per entity key. Saving gives new objects
 * and new entry rows ids from one sequence (DB.genLongId uses it too); loads give copies, whose
 * references to stored objects are read afresh from the store. Saves and deletes inside a
 * transaction (TXHandle) are undone when it rolls back. */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.tx.TXHandle;

public class Store {
    private static final Map<String, Map<Long, DynamicObject>> tables = new LinkedHashMap<>();
    private static final AtomicLong sequence = new AtomicLong(1000000L);

    /** Empties the store and the raw SQL tables (see DB). */
    public static synchronized void reset() {
        tables.clear();
        DB.reset();
    }

    public static long nextId() {
        return sequence.incrementAndGet();
    }

    /**
     * Saves a copy of the object under its entity key, giving it and its entry rows ids where they have
     * none; the conversion links of rows stored for the first time are recorded (Links).
     */
    public static synchronized void save(DynamicObject obj) {
        giveIds(obj);
        String entity = obj.getDataEntityType().getName();
        long id = ((Number) obj.getPkValue()).longValue();
        DynamicObject before = tables.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(id, copy(obj, 0));
        undoOnRollback(entity, id, before);
        Links.addOfNewRows(obj, before);
    }

    public static synchronized boolean delete(String entity, Object id) {
        Map<Long, DynamicObject> table = tables.get(entity);
        long key = DynamicObject.toBigDecimal(id).longValue();
        DynamicObject removed = table == null ? null : table.remove(key);
        if (removed != null) {
            undoOnRollback(entity, key, removed);
        }
        return removed != null;
    }

    /** In a transaction, a write of the object under the id is undone when it rolls back: the one before comes back. */
    private static void undoOnRollback(String entity, long id, DynamicObject before) {
        TXHandle tx = TXHandle.current();
        if (tx != null) {
            tx.whenRolledBack(() -> {
                synchronized (Store.class) {
                    Map<Long, DynamicObject> table = tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
                    if (before == null) {
                        table.remove(id);
                    } else {
                        table.put(id, before);
                    }
                }
            });
        }
    }

    /** Copies of the stored objects of an entity, in the order they were first saved. */
    public static synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> copies = new ArrayList<>();
        Map<Long, DynamicObject> table = tables.get(entity);
        if (table != null) {
            table.values().forEach(obj -> copies.add(copy(obj, 0)));
        }
        return copies;
    }

    /** A copy of the stored object, or null. */
    public static synchronized DynamicObject get(String entity, Object id) {
        Map<Long, DynamicObject> table = tables.get(entity);
        DynamicObject obj = table == null || id == null ? null : table.get(DynamicObject.toBigDecimal(id).longValue());
        return obj == null ? null : copy(obj, 0);
    }

    private static void giveIds(DynamicObject obj) {
        Object id = obj.getPkValue();
        if (DynamicObject.toBigDecimal(id).longValue() == 0L) {
            obj.set("id", nextId());
        } else {
            sequence.accumulateAndGet(DynamicObject.toBigDecimal(id).longValue(), Math::max);
        }
        for (Object value : obj.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    giveIds(row);
                }
            }
        }
    }

    /** A deep copy; a reference to a stored object is the stored object's current state. */
    public static DynamicObject copy(DynamicObject obj, int depth) {
        DynamicObject copy = new DynamicObject(obj.getDataEntityType());
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            copy.set(e.getKey(), copyValue(e.getValue(), copy, depth));
        }
        return copy;
    }

    private static Object copyValue(Object value, DynamicObject owner, int depth) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectType itemType = rows.getDynamicObjectType();
            DynamicObjectCollection copy = new DynamicObjectCollection(itemType, owner);
            for (DynamicObject row : rows) {
                copy.add(copy(row, depth));
            }
            return copy;
        }
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            Map<Long, DynamicObject> table = tables.get(ref.getDataEntityType().getName());
            DynamicObject stored = table == null ? null : table.get(DynamicObject.toBigDecimal(ref.getPkValue()).longValue());
            return depth > 2 ? ref : copy(stored == null ? ref : stored, depth + 1);
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }
}
