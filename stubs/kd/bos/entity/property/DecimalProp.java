/* Stand-in for the host platform: a decimal field; its value is a BigDecimal, zero by default. */
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {

    public DecimalProp(String name, LocaleString displayName) {
        super(name, displayName, null);
    }

    @Override
    public Object getDefaultValue(DynamicObject owner) {
        return BigDecimal.ZERO;
    }

    @Override
    public Object convert(Object value, Object current) {
        if (value == null || "".equals(value)) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? value : new BigDecimal(String.valueOf(value));
    }
}
