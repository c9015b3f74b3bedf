/* Stand-in for the host platform: a combo field; its value is the chosen option's value, its default comes from the schema. */
package kd.bos.entity.property;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends TextProp {

    private final List<ValueMapItem> comboItems;
    private final String defaultValue;

    public ComboProp(String name, LocaleString displayName, List<ValueMapItem> comboItems, String defaultValue) {
        super(name, displayName);
        this.comboItems = comboItems;
        this.defaultValue = defaultValue;
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    @Override
    public Object getDefaultValue(DynamicObject owner) {
        return defaultValue;
    }
}
