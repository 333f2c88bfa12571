/* Host stand-in: a schemaless data object. It holds what is set on it; a getter of a property that
 * was never set gives the type's empty value (0, BigDecimal.ZERO, false, "", null for a reference
 * or date), and an unset entry gives an empty collection that stays on the object. A reference
 * property holds the referenced DynamicObject; "x_id" reads its id and "x.y" its property y. A
 * reference property that holds an id reads as the stored object it names, where the host resource
 * references.properties gives the property's entity. The primary key is "id". */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;
import kd.bos.host.Host;
import kd.bos.host.Store;

public class DynamicObject {
    private static Properties references;
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    void setParent(Object parent) {
        this.parent = parent;
    }

    /** The names of the properties set on this object, in the order they were set. */
    public Map<String, Object> getValues() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    public Object get(String name) {
        Object value = values.get(name);
        int dot = name.indexOf('.');
        if (value == null && dot > 0 && !values.containsKey(name)) {
            Object ref = get(name.substring(0, dot));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get(name.substring(dot + 1)) : null;
        }
        if (value == null && !values.containsKey(name) && name.endsWith("_id")) {
            Object ref = get(name.substring(0, name.length() - 3));
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).getPkValue();
            }
        }
        String entity = value instanceof Number ? references().getProperty(name) : null;
        DynamicObject stored = entity == null ? null : Store.get(entity, value);
        return stored == null ? value : stored;
    }

    /** The reference properties that the module's jobs set to an id, with the entity each names (host resource references.properties). */
    private static synchronized Properties references() {
        if (references == null) {
            references = new Properties();
            Host.properties("references.properties").forEach(references::putAll);
        }
        return references;
    }

    public void set(String name, Object value) {
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        values.put(name, value);
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? Long.valueOf(0L) : id;
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? "" : value.toString();
    }

    public LocaleString getLocaleString(String name) {
        return new LocaleString(getString(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return toBigDecimal(get(name));
    }

    public long getLong(String name) {
        return toBigDecimal(get(name)).longValue();
    }

    public int getInt(String name) {
        return toBigDecimal(get(name)).intValue();
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(new EntryType(name, type), this);
        values.put(name, rows);
        return rows;
    }

    /** A number, a numeric text or a reference (its id) as BigDecimal; anything else is zero. */
    public static BigDecimal toBigDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof DynamicObject) {
            return toBigDecimal(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof Number || value instanceof String) {
            try {
                return new BigDecimal(value.toString().trim());
            } catch (NumberFormatException e) {
                return BigDecimal.ZERO;
            }
        }
        return BigDecimal.ZERO;
    }

    /** A date, a time in milliseconds, or a text "yyyy-MM-dd[ HH:mm:ss]". */
    public static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value instanceof String && !((String) value).isEmpty()) {
            String text = (String) value;
            try {
                return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
            } catch (ParseException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
