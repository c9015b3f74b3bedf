/*
 * Implements the change info-type hooks as no-ops: both getters return null and the row hook
 * leaves the row untouched, which per the interface keeps the built-in type and value.
 */
package kd.scm.common.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.sdk.scm.common.extpoint.ISrmSupChgInfoTypeInter;

/**
 * 供应商变更信息类型默认扩展：保持内置的信息类型、值和变更行
 */
public class SrmSupChgInfoTypeDefService implements ISrmSupChgInfoTypeInter {

    @Override
    public String getInfoType(DynamicObject dataEntity, IDataEntityProperty property) {
        return null;
    }

    @Override
    public Object getPropValueByDataEntity(DynamicObject dataEntity, IDataEntityProperty property) {
        return null;
    }

    @Override
    public void handleDataByInfoType(DynamicObject changeRow) {
    }
}
