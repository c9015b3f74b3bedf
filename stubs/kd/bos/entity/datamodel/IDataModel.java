/* Stand-in for the host platform: the data model of a form. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);
}
