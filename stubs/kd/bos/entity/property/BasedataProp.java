/* Stand-in for the host platform: a basedata field; its value is the referenced record, and setting an id loads that record. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.ComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.RecordStore;

public class BasedataProp extends ComplexProperty {

    private final String baseEntityId;

    public BasedataProp(String name, LocaleString displayName, String baseEntityId) {
        super(name, displayName);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    @Override
    public Object convert(Object value, Object current) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        long id = toLong(value);
        if (id == 0L) {
            return null;
        }
        DynamicObject record = RecordStore.load(baseEntityId, id);
        if (record == null) {
            record = new DynamicObject(getDynamicComplexPropertyType());
            record.set("id", id);
        }
        return record;
    }
}
