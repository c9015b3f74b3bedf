/* Stand-in for the host platform: a boolean field; false by default, "1" and "true" set it. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BooleanProp extends DynamicProperty {

    public BooleanProp(String name, LocaleString displayName) {
        super(name, displayName, null);
    }

    @Override
    public Object getDefaultValue(DynamicObject owner) {
        return Boolean.FALSE;
    }

    @Override
    public Object convert(Object value, Object current) {
        String text = String.valueOf(value);
        return value instanceof Boolean ? value : "1".equals(text) || "true".equalsIgnoreCase(text);
    }
}
