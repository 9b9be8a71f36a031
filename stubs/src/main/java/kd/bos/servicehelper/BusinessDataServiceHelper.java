/*
 * Stand-in of the host platform: creates and loads rows of an entity.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(DynamicObjectType.of(entityName));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return DynamicObjectType.of(entityName).load(pk);
    }

    /**
     * The first row that all filters match, or null; every field of the row is loaded.
     */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        for (DynamicObject row : DynamicObjectType.of(entityName).rows()) {
            if (QFilter.matchesAll(filters, row)) {
                return row;
            }
        }
        return null;
    }
}
