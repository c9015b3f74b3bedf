/* Stand-in for the host platform: a text field; its value is text and never reads back as null. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {

    public TextProp(String name, LocaleString displayName) {
        super(name, displayName, String.class);
    }

    @Override
    public Object getDefaultValue(kd.bos.dataentity.entity.DynamicObject owner) {
        return "";
    }
}
