/* Stand-in for the host platform: a multi-language text field; its value is an OrmLocaleValue, plain text sets the current language. */
package kd.bos.entity.property;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MuliLangTextProp extends DynamicProperty {

    public MuliLangTextProp(String name, LocaleString displayName) {
        super(name, displayName, null);
    }

    @Override
    public Object getDefaultValue(DynamicObject owner) {
        return new OrmLocaleValue();
    }

    @Override
    public Object convert(Object value, Object current) {
        OrmLocaleValue localeValue = new OrmLocaleValue();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                localeValue.setItem(String.valueOf(entry.getKey()), (String) entry.getValue());
            }
        } else if (value != null) {
            localeValue.setLocaleValue(String.valueOf(value));
        }
        return localeValue;
    }
}
