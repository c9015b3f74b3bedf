/*
 * Stand-in for the host platform: a record or row of a dynamic type. Values are held per property,
 * names are matched ignoring case, dotted paths go through references ("org.id"), and a value being
 * set is converted to the kind of its property.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Object[] values;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        this.values = new Object[type.getProperties().size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = property(i).getDefaultValue(this);
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        return type.getProperty("id") == null ? null : get("id");
    }

    private DynamicProperty property(int index) {
        return (DynamicProperty) type.getProperties().get(index);
    }

    private DynamicProperty own(IDataEntityProperty property) {
        DynamicProperty own = property instanceof DynamicProperty && ((DynamicProperty) property).getOwner() == type
                ? (DynamicProperty) property : type.getProperty(property.getName());
        if (own == null) {
            throw new IllegalArgumentException(type.getName() + " has no property " + property.getName());
        }
        return own;
    }

    public Object get(int index) {
        return get(property(index));
    }

    public Object get(IDataEntityProperty property) {
        DynamicProperty own = own(property);
        if (own.getRefProperty() != null) {
            Object ref = values[own.getRefProperty().getOrdinal()];
            return ref == null ? 0L : ((DynamicObject) ref).getPkValue();
        }
        return values[own.getOrdinal()];
    }

    public Object get(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property != null) {
            return get(property);
        }
        int dot = name.indexOf('.');
        if (dot < 0) {
            throw new IllegalArgumentException(type.getName() + " has no property " + name);
        }
        Object head = get(name.substring(0, dot));
        return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
    }

    public void set(IDataEntityProperty property, Object value) {
        DynamicProperty own = own(property);
        if (own.getRefProperty() != null) {
            set(own.getRefProperty(), value);
            return;
        }
        values[own.getOrdinal()] = own.convert(value, values[own.getOrdinal()]);
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        int dot = name.indexOf('.');
        if (property == null && dot > 0) {
            getDynamicObject(name.substring(0, dot)).set(name.substring(dot + 1), value);
            return;
        }
        if (property == null) {
            throw new IllegalArgumentException(type.getName() + " has no property " + name);
        }
        set(property, value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String name) {
        return DynamicProperty.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(String.valueOf(value)) || "true".equalsIgnoreCase(String.valueOf(value)));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public Date getDate(IDataEntityProperty property) {
        return (Date) get(property);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(String.valueOf(value));
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        return value == null || value instanceof LocaleString ? (LocaleString) value : new LocaleString(String.valueOf(value));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObject getDynamicObject(IDataEntityProperty property) {
        return (DynamicObject) get(property);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty property) {
        return (DynamicObjectCollection) get(property);
    }

    @Override
    public String toString() {
        return type.getName() + "#" + getPkValue();
    }
}
