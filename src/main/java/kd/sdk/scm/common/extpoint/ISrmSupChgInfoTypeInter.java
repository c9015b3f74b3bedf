package kd.sdk.scm.common.extpoint;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 供应商变更信息类型扩展点
 */
public interface ISrmSupChgInfoTypeInter {

    /**
     * 字段的信息类型，返回空时使用内置类型
     */
    String getInfoType(DynamicObject dataEntity, IDataEntityProperty property);

    /**
     * 扩展信息类型下字段的比较值，返回null时使用内置值
     */
    Object getPropValueByDataEntity(DynamicObject dataEntity, IDataEntityProperty property);

    /**
     * 调整已生成的变更行
     */
    void handleDataByInfoType(DynamicObject changeRow);
}
