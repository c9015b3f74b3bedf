/* Stand-in for the host platform: the data model of a form, over its record. */
package kd.bos.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;

class FormDataModel implements IDataModel {

    private final DynamicObject dataEntity;

    FormDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public void setValue(String key, Object value) {
        dataEntity.set(key, value);
    }

    /** Sets the field in that row of whichever entry holds it. */
    @Override
    public void setValue(String key, Object value, int row) {
        for (IDataEntityProperty property : dataEntity.getDynamicObjectType().getProperties()) {
            if (property instanceof EntryProp && ((EntryProp) property).getItemType().getProperty(key) != null) {
                dataEntity.getDynamicObjectCollection(property).get(row).set(key, value);
                return;
            }
        }
        throw new IllegalArgumentException("no entry holds " + key);
    }
}
