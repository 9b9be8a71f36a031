/*
 * Stand-in of the host platform: saves rows into their entity's store.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            row.getDataEntityType().save(row);
        }
        return rows;
    }

    public static void update(DynamicObject row) {
        row.getDataEntityType().save(row);
    }
}
