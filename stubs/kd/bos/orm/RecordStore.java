/*
 * Stand-in for the host platform: the in-memory store of saved records, per entity (an entity that
 * shares another's records uses that entity's table). A save stores a copy, a load returns a copy
 * whose references are read again from the store; pks come from one long sequence.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

public final class RecordStore {

    private static final Map<String, Map<Long, DynamicObject>> TABLES = new HashMap<>();
    private static final Map<String, Integer> BILL_NUMBERS = new HashMap<>();
    private static long lastId = 100000L;

    private RecordStore() {
    }

    static synchronized long genLongId() {
        return ++lastId;
    }

    private static Map<Long, DynamicObject> table(String entityName) {
        String records = EntityMetadataCache.getDataEntityType(entityName).getRecordsEntity();
        return TABLES.computeIfAbsent(records, name -> new LinkedHashMap<>());
    }

    /** Stores a copy of the record: it gets its pk, its rows their ids, and a bill number where it has none. */
    public static synchronized void save(DynamicObject record) {
        MainEntityType type = (MainEntityType) record.getDynamicObjectType();
        assignIds(record);
        if (type.getProperty("billno") != null && record.getString("billno").trim().isEmpty()) {
            String records = type.getRecordsEntity();
            int number = BILL_NUMBERS.merge(records, 1, Integer::sum);
            record.set("billno", String.format("%s-%04d", records.substring(records.indexOf('_') + 1).toUpperCase(), number));
        }
        MainEntityType recordsType = EntityMetadataCache.getDataEntityType(type.getRecordsEntity());
        table(type.getName()).put((Long) record.getPkValue(), copy(record, recordsType, 0));
    }

    private static void assignIds(DynamicObject object) {
        if (DynamicProperty.toLong(object.getPkValue()) == 0L) {
            object.set("id", genLongId());
        }
        for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
            Object value = object.get(property);
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(RecordStore::assignIds);
            }
        }
    }

    /** The stored image (not a copy), or null. */
    public static synchronized DynamicObject find(String entityName, Object pk) {
        return pk == null ? null : table(entityName).get(DynamicProperty.toLong(pk));
    }

    /** A copy of the stored record as the given entity, or null. */
    public static synchronized DynamicObject load(String entityName, Object pk) {
        DynamicObject stored = find(entityName, pk);
        return stored == null ? null : copy(stored, EntityMetadataCache.getDataEntityType(entityName), 2);
    }

    /** The stored images of the entity that pass every filter, in the order they were first saved. */
    public static synchronized List<DynamicObject> query(String entityName, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject record : table(entityName).values()) {
            boolean passes = true;
            for (int i = 0; filters != null && i < filters.length && passes; i++) {
                passes = filters[i] == null || filters[i].test(record);
            }
            if (passes) {
                found.add(record);
            }
        }
        return found;
    }

    /**
     * Copies the values of source into a new object of the target type, property by property name.
     * Rows are copied; references are read again from the store while refDepth is above 0.
     */
    public static DynamicObject copy(DynamicObject source, DynamicObjectType target, int refDepth) {
        DynamicObject copy = new DynamicObject(target);
        for (IDataEntityProperty targetProperty : target.getProperties()) {
            DynamicProperty property = (DynamicProperty) targetProperty;
            DynamicProperty from = source.getDynamicObjectType().getProperty(property.getName());
            if (from == null || property.getRefProperty() != null) {
                continue;
            }
            Object value = source.get(from);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) copy.get(property);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(copy(row, rows.getDynamicObjectType(), refDepth));
                }
            } else if (value instanceof DynamicObject && refDepth > 0 && property instanceof BasedataProp) {
                copy.set(property, reference((DynamicObject) value, (BasedataProp) property, refDepth - 1));
            } else {
                copy.set(property, value);
            }
        }
        return copy;
    }

    private static DynamicObject reference(DynamicObject value, BasedataProp property, int refDepth) {
        DynamicObject stored = find(property.getBaseEntityId(), value.getPkValue());
        return stored == null ? value : copy(stored, property.getDynamicComplexPropertyType(), refDepth);
    }

    /**
     * The values at a path of a stored record: "a.b" goes through the reference a (as stored now) or
     * through every row of the entry a.
     */
    public static List<Object> values(DynamicObject record, String path) {
        List<Object> found = new ArrayList<>();
        collect(record, path, found);
        return found;
    }

    private static void collect(DynamicObject object, String path, List<Object> found) {
        DynamicProperty property = object.getDynamicObjectType().getProperty(path);
        int dot = path.indexOf('.');
        if (property != null || dot < 0) {
            found.add(object.get(path));
            return;
        }
        DynamicProperty head = object.getDynamicObjectType().getProperty(path.substring(0, dot));
        Object value = object.get(path.substring(0, dot));
        if (value instanceof DynamicObjectCollection && !((DynamicObjectCollection) value).isEmpty()) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                collect(row, path.substring(dot + 1), found);
            }
        } else if (value instanceof DynamicObject) {
            DynamicObject stored = find(((BasedataProp) head).getBaseEntityId(), ((DynamicObject) value).getPkValue());
            collect(stored == null ? (DynamicObject) value : stored, path.substring(dot + 1), found);
        } else {
            found.add(null);
        }
    }
}
