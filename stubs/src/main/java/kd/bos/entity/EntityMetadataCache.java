/*
 * Stand-in of the host platform: entity metadata by entity name.
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityMetadataCache {
    public static DynamicObjectType getDataEntityType(String entityName) {
        return DynamicObjectType.of(entityName);
    }
}
