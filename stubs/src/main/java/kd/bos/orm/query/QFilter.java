/*
 * Stand-in of the host platform: a query condition "field op value", with the operators "=" and
 * "in" (an array or a collection). Values compare by their text, so 7 and 7L are equal. A field may
 * be a dotted path into a referenced row or an entry row; an entity row matches when one of its
 * entry rows does.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public boolean matches(Map<String, Object> row) {
        String actual = String.valueOf(row.get(property));
        if ("=".equals(cp)) {
            return actual.equals(String.valueOf(value));
        }
        if ("in".equalsIgnoreCase(cp)) {
            Collection<?> values = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
            return values.stream().anyMatch(v -> actual.equals(String.valueOf(v)));
        }
        throw new UnsupportedOperationException(cp);
    }

    public static boolean matchesAll(QFilter[] filters, Map<String, Object> row) {
        return filters == null || Arrays.stream(filters).allMatch(f -> f.matches(row));
    }

    public static boolean matchesAll(QFilter[] filters, DynamicObject row) {
        return flatten(row).stream().anyMatch(flat -> matchesAll(filters, flat));
    }

    /**
     * One flat row per entry row, with fields of referenced and entry rows named by dotted paths.
     */
    public static List<Map<String, Object>> flatten(DynamicObject row) {
        List<Map<String, Object>> result = new ArrayList<>();
        result.add(new HashMap<>());
        for (Map.Entry<String, Object> field : row.getValues().entrySet()) {
            Object value = field.getValue();
            List<DynamicObject> nested = value instanceof DynamicObject ? List.of((DynamicObject) value)
                    : value instanceof List && !((List<?>) value).isEmpty() && ((List<?>) value).get(0) instanceof DynamicObject
                    ? (List<DynamicObject>) value : null;
            if (nested == null) {
                result.forEach(flat -> flat.put(field.getKey(), value));
                continue;
            }
            List<Map<String, Object>> joined = new ArrayList<>();
            for (Map<String, Object> flat : result) {
                for (DynamicObject child : nested) {
                    for (Map<String, Object> childFlat : flatten(child)) {
                        Map<String, Object> copy = new HashMap<>(flat);
                        childFlat.forEach((k, v) -> copy.put(field.getKey() + "." + k, v));
                        joined.add(copy);
                    }
                }
            }
            result = joined;
        }
        return result;
    }
}
