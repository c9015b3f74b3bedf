/*
 * Stand-in for the host platform: a property of a dynamic type. It gives its values their kind:
 * the default of a new object and the conversion of a value being set (a long, an int, text, or
 * any value as it is). A companion "x_id" property reads and writes the id of the reference "x".
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final LocaleString displayName;
    private final Class<?> valueType;
    private DynamicObjectType owner;
    private int ordinal;
    private DynamicProperty refProperty;

    public DynamicProperty(String name, LocaleString displayName, Class<?> valueType) {
        this.name = name;
        this.displayName = displayName;
        this.valueType = valueType;
    }

    /** A companion "x_id" of the reference property x: no display name, never compared. */
    public static DynamicProperty companionOf(DynamicProperty refProperty) {
        DynamicProperty companion = new DynamicProperty(refProperty.getName() + "_id", null, Long.class);
        companion.refProperty = refProperty;
        return companion;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public DynamicProperty getRefProperty() {
        return refProperty;
    }

    public DynamicObjectType getOwner() {
        return owner;
    }

    public int getOrdinal() {
        return ordinal;
    }

    void attach(DynamicObjectType owner, int ordinal) {
        this.owner = owner;
        this.ordinal = ordinal;
    }

    public Object getDefaultValue(DynamicObject owner) {
        if (valueType == Long.class || valueType == Integer.class) {
            return convert(null, null);
        }
        return null;
    }

    /** The value to store when value is set over current. */
    public Object convert(Object value, Object current) {
        if (valueType == Long.class) {
            return Long.valueOf(toLong(value));
        }
        if (valueType == Integer.class) {
            return Integer.valueOf((int) toLong(value));
        }
        if (valueType == String.class) {
            return value == null ? "" : String.valueOf(value);
        }
        return value;
    }

    public static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        String text = value == null ? "" : String.valueOf(value).trim();
        return text.isEmpty() ? 0L : Long.parseLong(text);
    }

    @Override
    public String toString() {
        return name;
    }
}
