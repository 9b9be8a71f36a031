/*
 * Stand-in of the host platform: the rows selected in a list, by primary key.
 */
package kd.bos.entity.datamodel;

import java.util.List;

public class ListSelectedRowCollection {
    private final List<Object> primaryKeyValues;

    public ListSelectedRowCollection(List<Object> primaryKeyValues) {
        this.primaryKeyValues = primaryKeyValues;
    }

    public int size() {
        return primaryKeyValues.size();
    }

    public Object[] getPrimaryKeyValues() {
        return primaryKeyValues.toArray();
    }
}
