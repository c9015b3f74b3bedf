/* Stand-in for the host platform: one row of a DataSet, its fields named as selected. */
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {

    private final DynamicObject row;

    Row(DynamicObject row) {
        this.row = row;
    }

    public Object get(String field) {
        return row.get(field);
    }

    public String getString(String field) {
        return row.getString(field);
    }

    public Long getLong(String field) {
        return row.getLong(field);
    }

    public Boolean getBoolean(String field) {
        return row.getBoolean(field);
    }
}
