/* Host stand-in: one row of a DataSet, over a map keyed by field name (the selector text or its
 * alias for entity queries, the lower-case column name for SQL). A value that is not there reads
 * as the type's empty value, as on DynamicObject; a text reads as itself or null. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }

    public Long getLong(String field) {
        return DynamicObject.toBigDecimal(get(field)).longValue();
    }

    public BigDecimal getBigDecimal(String field) {
        return DynamicObject.toBigDecimal(get(field));
    }

    public Boolean getBoolean(String field) {
        Object value = get(field);
        return value instanceof Boolean ? (Boolean) value : DynamicObject.toBigDecimal(value).signum() != 0;
    }

    public Date getDate(String field) {
        return DynamicObject.toDate(get(field));
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
