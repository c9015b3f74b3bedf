/* Stand-in for the host platform: a multi-choice combo field; its value holds the chosen values between commas (",1,2,"). */
package kd.bos.entity.property;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;

public class MulComboProp extends ComboProp {

    public MulComboProp(String name, LocaleString displayName, List<ValueMapItem> comboItems, String defaultValue) {
        super(name, displayName, comboItems, defaultValue);
    }
}
