/* Stand-in for the host platform: a date field; its value is a Date (text is read as yyyy-MM-dd). */
package kd.bos.entity.property;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateTimeProp extends DynamicProperty {

    public DateTimeProp(String name, LocaleString displayName) {
        super(name, displayName, null);
    }

    @Override
    public Object convert(Object value, Object current) {
        if (value instanceof String) {
            try {
                return ((String) value).isEmpty() ? null : new SimpleDateFormat("yyyy-MM-dd").parse((String) value);
            } catch (ParseException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return value;
    }
}
