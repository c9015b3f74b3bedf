/* Stand-in for the host platform: a property whose value is another data entity (a reference). */
package kd.bos.dataentity.metadata.clr;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComplexProperty extends DynamicProperty {

    public ComplexProperty(String name, LocaleString displayName) {
        super(name, displayName, null);
    }
}
