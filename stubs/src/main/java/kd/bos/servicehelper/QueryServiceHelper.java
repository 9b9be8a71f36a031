/*
 * Stand-in of the host platform: queries an entity's rows. Selected fields are separated by commas;
 * each is a field or dotted path, or "len(field) alias" for the length of a text. An entity with
 * entry rows gives one result row per entry row that matches.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    private static final Pattern LEN = Pattern.compile("len\\((\\S+)\\)\\s+(\\S+)");

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBy) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (DynamicObject row : DynamicObjectType.of(entityName).rows()) {
            for (Map<String, Object> flat : QFilter.flatten(row)) {
                if (QFilter.matchesAll(filters, flat)) {
                    found.add(flat);
                }
            }
        }
        if (orderBy != null && !orderBy.isBlank()) {
            found.sort(Comparator.comparing(flat -> (Comparable<Object>) flat.get(orderBy.trim()),
                    Comparator.nullsFirst(Comparator.naturalOrder())));
        }
        List<Row> rows = new ArrayList<>();
        for (Map<String, Object> flat : found) {
            Map<String, Object> values = new HashMap<>();
            for (String field : selectFields.split(",")) {
                Matcher len = LEN.matcher(field.trim());
                if (len.matches()) {
                    Object text = flat.get(len.group(1));
                    values.put(len.group(2), text == null ? 0 : text.toString().length());
                } else {
                    values.put(field.trim(), flat.get(field.trim()));
                }
            }
            rows.add(new Row(values));
        }
        return new DataSet(rows);
    }
}
