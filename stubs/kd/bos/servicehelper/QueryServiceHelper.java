/*
 * Stand-in for the host platform: queries over the saved records. A result row is flat and named
 * exactly as selected; a reference gives its id, a multi-language text its current text; selecting
 * "entry.field" gives a row per row of that entry.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.RecordStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityName, selectFields, filters, orderBy, -1);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !RecordStore.query(entityName, filters).isEmpty();
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return new DataSet(query(entityName, selectFields, filters, orderBy, -1));
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        return new DataSet(query(entityName, selectFields, filters, orderBy, top));
    }

    private static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        String entry = null;
        for (String field : selectFields.split(",")) {
            field = field.trim();
            rowType.addProperty(new DynamicProperty(field, null, null));
            String head = field.contains(".") ? field.substring(0, field.indexOf('.')) : null;
            if (EntityMetadataCache.getDataEntityType(entityName).getProperty(head) instanceof EntryProp) {
                entry = head;
            }
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (DynamicObject record : RecordStore.query(entityName, filters)) {
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry != null) {
                entryRows.addAll(record.getDynamicObjectCollection(entry));
            }
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                DynamicObject row = new DynamicObject(rowType);
                for (int i = 0; i < rowType.getProperties().size(); i++) {
                    String field = rowType.getProperties().get(i).getName();
                    boolean inEntry = entry != null && field.startsWith(entry + ".");
                    Object value = inEntry && entryRow == null ? null : RecordStore.values(inEntry ? entryRow : record,
                            inEntry ? field.substring(entry.length() + 1) : field).get(0);
                    row.set(field, flat(value));
                }
                result.add(row);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            result.sort(order(orderBy));
        }
        while (top >= 0 && result.size() > top) {
            result.remove(result.size() - 1);
        }
        return result;
    }

    private static Object flat(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value instanceof LocaleString ? value.toString() : value;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparator<DynamicObject> order(String orderBy) {
        Comparator<DynamicObject> order = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] fieldDirection = part.trim().split("\\s+");
            Comparator<DynamicObject> byField = Comparator.comparing(row -> (Comparable) row.get(fieldDirection[0]),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            order = order.thenComparing(fieldDirection.length > 1 && "desc".equalsIgnoreCase(fieldDirection[1]) ? byField.reversed() : byField);
        }
        return order;
    }
}
