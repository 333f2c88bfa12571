/* Host stand-in: entities as JSON and back. An object of an entity is a JSON object; a JSON array
 * value is an entry (its rows); a nested JSON object is a reference, whose entity key is its
 * property "_entity" (else the property name). Texts shaped yyyy-MM-dd or yyyy-MM-dd HH:mm:ss are
 * dates, integers Long, decimals BigDecimal. */
package kd.bos.host;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public class Json {
    private static final String ENTITY = "_entity";
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?");

    /** A new object of the entity holding the JSON object's properties. */
    public static DynamicObject toObject(String entity, Map<String, Object> json) {
        DynamicObject obj = new DynamicObject(new MainEntityType(entity));
        fill(obj, json);
        return obj;
    }

    @SuppressWarnings("unchecked")
    private static void fill(DynamicObject obj, Map<String, Object> json) {
        for (Map.Entry<String, Object> e : json.entrySet()) {
            Object value = e.getValue();
            if (ENTITY.equals(e.getKey())) {
                continue;
            }
            if (value instanceof List) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                for (Object row : (List<?>) value) {
                    fill(rows.addNew(), (Map<String, Object>) row);
                }
            } else if (value instanceof Map) {
                Map<String, Object> ref = (Map<String, Object>) value;
                obj.set(e.getKey(), toObject(ref.containsKey(ENTITY) ? ref.get(ENTITY).toString() : e.getKey(), ref));
            } else {
                obj.set(e.getKey(), value(value));
            }
        }
    }

    /** A plain JSON value as objects hold it: integers Long, decimals BigDecimal, date texts Date. */
    public static Object value(Object value) {
        if (value instanceof Integer || value instanceof Long || value instanceof BigInteger) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String && DATE.matcher((String) value).matches()) {
            return DynamicObject.toDate(value);
        }
        return value;
    }

    /** The object as JSON in the same form; a date without time of day is written as yyyy-MM-dd. */
    public static JSONObject toJson(DynamicObject obj) {
        JSONObject json = new JSONObject(true);
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            Object value = e.getValue();
            if (value instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(toJson(row));
                }
                value = rows;
            } else if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                JSONObject refJson = new JSONObject(true);
                if (!e.getKey().equals(ref.getDataEntityType().getName())) {
                    refJson.put(ENTITY, ref.getDataEntityType().getName());
                }
                refJson.putAll(toJson(ref));
                value = refJson;
            } else if (value instanceof Date) {
                String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
                value = text.endsWith(" 00:00:00") ? text.substring(0, 10) : text;
            }
            json.put(e.getKey(), value);
        }
        return json;
    }
}
