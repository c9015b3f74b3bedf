/*
 * Creates empty dynamic objects from entity metadata; a name such as "entity.entry" yields a row
 * object of that entry instead of the header.
 */
package kd.scm.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * 动态对象工具类
 */
public class ORMUtil {

    /**
     * 按实体标识新建对象；"实体.分录"新建该分录的行
     */
    public static DynamicObject newDynamicObject(String entityName) {
        // Only the first two dot-separated parts are used; any further part is ignored.
        String[] names = entityName.split("\\.");
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(names[0]);
        return newDynamicObject(names.length > 1 ? mainType.getAllEntities().get(names[1]) : mainType);
    }

    public static DynamicObject newDynamicObject(DynamicObjectType dynamicObjectType) {
        return new DynamicObject(dynamicObjectType);
    }
}
