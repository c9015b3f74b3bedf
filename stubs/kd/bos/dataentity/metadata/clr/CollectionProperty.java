/* Stand-in for the host platform: a property whose value is a collection of rows of an item type. */
package kd.bos.dataentity.metadata.clr;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class CollectionProperty extends DynamicProperty {

    private final DynamicObjectType itemType;

    public CollectionProperty(String name, LocaleString displayName, DynamicObjectType itemType) {
        super(name, displayName, null);
        this.itemType = itemType;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    @Override
    public Object getDefaultValue(DynamicObject owner) {
        return new DynamicObjectCollection(itemType, owner);
    }

    /** Replaces the rows of the current collection by the given ones (the given list may be the current one). */
    @Override
    public Object convert(Object value, Object current) {
        DynamicObjectCollection rows = (DynamicObjectCollection) current;
        Object[] given = value == null ? new Object[0] : ((Collection<?>) value).toArray();
        rows.clear();
        for (Object row : given) {
            rows.add((DynamicObject) row);
        }
        return rows;
    }
}
