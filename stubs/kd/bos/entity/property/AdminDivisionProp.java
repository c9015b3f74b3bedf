/* Stand-in for the host platform: an admin division field; its value is the division's id (a Long), or null. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class AdminDivisionProp extends DynamicProperty {

    public AdminDivisionProp(String name, LocaleString displayName) {
        super(name, displayName, null);
    }

    @Override
    public Object convert(Object value, Object current) {
        long id = toLong(value);
        return id == 0L ? null : Long.valueOf(id);
    }
}
