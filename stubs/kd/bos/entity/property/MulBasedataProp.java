/* Stand-in for the host platform: a multi-basedata field; its value is a collection of rows (0: id, 1: fbasedataid, the record). */
package kd.bos.entity.property;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {

    private final DynamicObjectType itemType;

    public MulBasedataProp(String name, LocaleString displayName, String baseEntityId) {
        super(name, displayName, null);
        itemType = new DynamicObjectType(name);
        itemType.addProperty(new DynamicProperty("id", null, Long.class));
        BasedataProp record = new BasedataProp("fbasedataid", null, baseEntityId);
        itemType.addProperty(record);
        itemType.addProperty(DynamicProperty.companionOf(record));
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    @Override
    public Object getDefaultValue(DynamicObject owner) {
        return new MulBasedataDynamicObjectCollection(itemType, owner);
    }

    /** Rows (or records) given are turned into this field's rows; the given list may be the current one. */
    @Override
    public Object convert(Object value, Object current) {
        DynamicObjectCollection rows = (DynamicObjectCollection) current;
        Object[] given = value == null ? new Object[0] : ((Collection<?>) value).toArray();
        rows.clear();
        for (Object element : given) {
            DynamicObject source = (DynamicObject) element;
            DynamicObject row = new DynamicObject(itemType);
            row.set("fbasedataid", source.getDynamicObjectType().getProperty("fbasedataid") != null
                    ? source.get("fbasedataid") : source);
            rows.add(row);
        }
        return rows;
    }
}
