/* Host stand-in: property paths over schemaless objects ("field", "ref.field", "entry.field",
 * "entry.ref.field"; an entry field may also be named without its entry, a head field also after the
 * entity's own key), and the flat query rows that QueryServiceHelper and DataSet give: one row per
 * entry row when a selector goes into an entry, keyed by the selector text as written (or its alias
 * after " as " or a space). */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class Rows {

    /** The path with the entry named where the first segment is a field of an entry's rows. */
    public static String normalize(DynamicObject bill, String path) {
        String first = path.split("\\.")[0];
        if (path.contains(".") && first.equals(bill.getDataEntityType().getName()) && !bill.containsProperty(first)) {
            return normalize(bill, path.substring(first.length() + 1));
        }
        if (bill.containsProperty(first) || bill.containsProperty(first.replaceAll("_id$", ""))) {
            return path;
        }
        for (Map.Entry<String, Object> e : bill.getValues().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    if (row.containsProperty(first) || row.containsProperty(first.replaceAll("_id$", ""))) {
                        return e.getKey() + "." + path;
                    }
                }
            }
        }
        return path;
    }

    /** The entries that a path goes through, as path prefixes. */
    public static List<String> entries(DynamicObject bill, String path) {
        List<String> prefixes = new ArrayList<>();
        String[] segs = normalize(bill, path).split("\\.");
        Object cur = bill;
        StringBuilder prefix = new StringBuilder();
        for (String seg : segs) {
            if (!(cur instanceof DynamicObject)) {
                break;
            }
            prefix.append(prefix.length() == 0 ? "" : ".").append(seg);
            Object value = ((DynamicObject) cur).getValues().get(seg);
            if (value instanceof DynamicObjectCollection) {
                prefixes.add(prefix.toString());
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                cur = rows.isEmpty() ? null : rows.get(0);
            } else {
                cur = value;
            }
        }
        return prefixes;
    }

    /** The value at a path, with the entries bound to the given rows; a reference gives itself. */
    public static Object resolve(DynamicObject bill, Map<String, DynamicObject> binding, String path) {
        String[] segs = normalize(bill, path).split("\\.");
        Object cur = bill;
        StringBuilder prefix = new StringBuilder();
        for (int i = 0; i < segs.length; i++) {
            if (!(cur instanceof DynamicObject)) {
                return null;
            }
            prefix.append(i == 0 ? "" : ".").append(segs[i]);
            Object value = ((DynamicObject) cur).get(segs[i]);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                value = binding.containsKey(prefix.toString()) ? binding.get(prefix.toString()) : (rows.isEmpty() ? null : rows.get(0));
            }
            cur = value;
        }
        return cur;
    }

    /** Every way of binding the given entries to one of their rows (an empty entry binds to null). */
    public static List<Map<String, DynamicObject>> bindings(DynamicObject bill, Map<String, DynamicObject> bound, Collection<String> entries) {
        List<String> open = new ArrayList<>(new LinkedHashSet<>(entries));
        open.removeAll(bound.keySet());
        open.sort(Comparator.comparingInt(p -> p.split("\\.").length));
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        result.add(new HashMap<>(bound));
        for (String entry : open) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> binding : result) {
                int dot = entry.lastIndexOf('.');
                Object owner = dot < 0 ? bill : resolve(bill, binding, entry.substring(0, dot));
                Object rows = owner instanceof DynamicObject ? ((DynamicObject) owner).getValues().get(entry.substring(dot + 1)) : null;
                if (rows instanceof DynamicObjectCollection && !((DynamicObjectCollection) rows).isEmpty()) {
                    for (DynamicObject row : (DynamicObjectCollection) rows) {
                        Map<String, DynamicObject> b = new HashMap<>(binding);
                        b.put(entry, row);
                        next.add(b);
                    }
                } else {
                    Map<String, DynamicObject> b = new HashMap<>(binding);
                    b.put(entry, null);
                    next.add(b);
                }
            }
            result = next;
        }
        return result;
    }

    /** Whether some rows of the bill's entries, beside those bound, satisfy all filters. */
    public static boolean matches(DynamicObject bill, Map<String, DynamicObject> bound, QFilter[] filters) {
        if (filters == null || filters.length == 0) {
            return true;
        }
        Set<String> entries = new LinkedHashSet<>();
        for (QFilter filter : filters) {
            if (filter != null) {
                filter.properties().forEach(p -> entries.addAll(entries(bill, p)));
            }
        }
        for (Map<String, DynamicObject> binding : bindings(bill, bound, entries)) {
            boolean all = true;
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(bill, binding)) {
                    all = false;
                    break;
                }
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    /** The selectors of a selector text: alias to path. */
    public static Map<String, String> selectors(String selectFields) {
        Map<String, String> selectors = new LinkedHashMap<>();
        if (selectFields == null) {
            return selectors;
        }
        for (String field : selectFields.split(",")) {
            String f = field.trim();
            if (f.isEmpty()) {
                continue;
            }
            String[] parts = f.split("(?i)\\s+(as\\s+)?");
            selectors.put(parts.length > 1 ? parts[1].trim() : f, parts[0].trim());
        }
        return selectors;
    }

    /** The flat rows of the stored objects of an entity that satisfy the filters. */
    public static List<Map<String, Object>> query(String entity, String selectFields, QFilter[] filters) {
        Map<String, String> selectors = selectors(selectFields);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject bill : Store.all(entity)) {
            Set<String> entries = new LinkedHashSet<>();
            selectors.values().forEach(p -> entries.addAll(entries(bill, p)));
            for (Map<String, DynamicObject> binding : bindings(bill, new HashMap<>(), entries)) {
                if (!matches(bill, binding, filters)) {
                    continue;
                }
                Map<String, Object> row = new LinkedHashMap<>();
                for (Map.Entry<String, String> s : selectors.entrySet()) {
                    Object value = resolve(bill, binding, s.getValue());
                    row.put(s.getKey(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** Sorts items (flat rows, objects) by an order text such as "billno desc, id", each field's value
     * as the function reads it from an item. */
    public static <T> void order(List<T> items, String orderBy, BiFunction<T, String, Object> value) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<T> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<T> c = (a, b) -> QFilter.compare(value.apply(a, words[0]), value.apply(b, words[0]));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                c = c.reversed();
            }
            order = order == null ? c : order.thenComparing(c);
        }
        items.sort(order);
    }
}
