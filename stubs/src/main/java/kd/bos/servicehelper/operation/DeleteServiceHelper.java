/*
 * Stand-in of the host platform: deletes the rows of an entity that all filters match.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        DynamicObjectType type = DynamicObjectType.of(entityName);
        int count = 0;
        for (DynamicObject row : type.rows()) {
            if (QFilter.matchesAll(filters, row)) {
                type.delete(row.get("id"));
                count++;
            }
        }
        return count;
    }
}
