/* Stand-in for the host platform: a dynamic type, its properties in order and by name ignoring case. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, DynamicProperty> byName = new HashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return name == null ? null : byName.get(name.toLowerCase(Locale.ROOT));
    }

    public void addProperty(DynamicProperty property) {
        property.attach(this, properties.size());
        properties.add(property);
        byName.put(property.getName().toLowerCase(Locale.ROOT), property);
    }

    @Override
    public String toString() {
        return name;
    }
}
