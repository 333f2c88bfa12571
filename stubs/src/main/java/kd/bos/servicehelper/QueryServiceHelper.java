/* Host stand-in: queries of flat rows over the in-memory store (see kd.bos.host.Rows). */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Rows;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return query(entity, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<Map<String, Object>> rows = Rows.query(entity, selectFields, filters);
        Rows.order(rows, orderBy, Map::get);
        DynamicObjectType type = new DynamicObjectType(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (Map<String, Object> row : rows) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            DynamicObject obj = new DynamicObject(type);
            row.forEach(obj::set);
            result.add(obj);
        }
        return result;
    }

    /**
     * The algoKey argument is ignored in this stub, while the platform passes it on as the key of
     * the data set it builds.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<Map<String, Object>> rows = Rows.query(entity, selectFields, filters);
        Rows.order(rows, orderBy, Map::get);
        return new DataSet(rows);
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, "id", filters).length > 0;
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : query(entity, "id", filters, orderBy, -1)) {
            if (!pks.contains(row.get("id")) && (top <= 0 || pks.size() < top)) {
                pks.add(row.get("id"));
            }
        }
        return pks;
    }
}
