/* Host stand-in: a query condition, evaluated in memory on property paths, with the operators
 * =, !=, <>, >, >=, <, <=, in, not in, like, is null, is not null, joined by and / or from left to
 * right. An unset value compares as the empty value of the other side (0, "", false), as a column's
 * default would. */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.Rows;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String toSerializedString() {
        StringBuilder sb = new StringBuilder("(").append(property).append(' ').append(cp).append(' ').append(text(value));
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(' ').append(((QFilter) nest[1]).toSerializedString());
        }
        return sb.append(')').toString();
    }

    @Override
    public String toString() {
        return toSerializedString();
    }

    /** Every property path that this filter and its nested filters name. */
    public List<String> properties() {
        List<String> names = new ArrayList<>();
        names.add(property);
        for (Object[] nest : nests) {
            names.addAll(((QFilter) nest[1]).properties());
        }
        return names;
    }

    /** Whether the object, with its entries bound to the given rows, satisfies this filter. */
    public boolean test(DynamicObject obj, Map<String, DynamicObject> binding) {
        boolean result = testSelf(Rows.resolve(obj, binding, property));
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(obj, binding);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean testSelf(Object actual) {
        switch (cp) {
            case "=":
                return compare(actual, value) == 0;
            case "!=":
            case "<>":
                return compare(actual, value) != 0;
            case ">":
                return compare(actual, value) > 0;
            case ">=":
                return compare(actual, value) >= 0;
            case "<":
                return compare(actual, value) < 0;
            case "<=":
                return compare(actual, value) <= 0;
            case "in":
                return in(actual);
            case "not in":
                return !in(actual);
            case "like":
                return actual != null && norm(actual).toString().matches(
                        ("\\Q" + value + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
            case "is null":
                return actual == null;
            case "is not null":
                return actual != null;
            default:
                throw new IllegalArgumentException("operator " + cp);
        }
    }

    private boolean in(Object actual) {
        Collection<?> values;
        if (value instanceof Collection) {
            values = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            values = Arrays.asList((Object[]) value);
        } else if (value instanceof long[]) {
            values = Arrays.asList(Arrays.stream((long[]) value).boxed().toArray());
        } else {
            values = Arrays.asList(value);
        }
        for (Object v : values) {
            if (compare(actual, v) == 0) {
                return true;
            }
        }
        return false;
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return norm(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Character || v instanceof LocaleString || v instanceof Enum) {
            return v.toString();
        }
        return v;
    }

    /** Compares two values as the filter does: numbers by value, dates by time, texts as texts. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object left, Object right) {
        Object a = norm(left);
        Object b = norm(right);
        if (a == null && b == null) {
            return 0;
        }
        if (a == null) {
            a = empty(b);
        } else if (b == null) {
            b = empty(a);
        }
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        if (a instanceof BigDecimal && b instanceof String) {
            b = number((String) b);
        } else if (b instanceof BigDecimal && a instanceof String) {
            a = number((String) a);
        } else if (a instanceof Date && b instanceof String) {
            b = DynamicObject.toDate(b);
        } else if (b instanceof Date && a instanceof String) {
            a = DynamicObject.toDate(a);
        }
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object empty(Object other) {
        if (other instanceof BigDecimal) {
            return BigDecimal.ZERO;
        }
        return other instanceof String ? "" : null;
    }

    private static Object number(String text) {
        if ("true".equalsIgnoreCase(text)) {
            return BigDecimal.ONE;
        }
        if ("false".equalsIgnoreCase(text)) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(text.trim());
        } catch (NumberFormatException e) {
            return text;
        }
    }

    private static String text(Object v) {
        if (v instanceof Collection) {
            return v.toString();
        }
        return v instanceof Object[] ? Arrays.toString((Object[]) v) : String.valueOf(v);
    }
}
