/*
 * Helpers for change-bill handling: saving through the save operation with its result reduced to a
 * map, rebuilding a multi-select basedata value from a change row's id list, and testing a credit
 * code or name against enabled blacklist entries.
 */
package kd.scm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * SRM公共工具类
 */
public class SrmCommonUtil {

    /**
     * 通过保存操作保存单据，返回succed和message
     */
    public static Map<String, Object> saveDynamicObject(String entityName, DynamicObject dataEntity) {
        // saveOperate runs the entity's save operation with default options; success and message
        // are copied into the succed/message map.
        OperationResult result = SaveServiceHelper.saveOperate(entityName, new DynamicObject[]{dataEntity}, OperateOption.create());
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("succed", result.isSuccess());
        resultMap.put("message", result.getMessage());
        return resultMap;
    }

    /**
     * 按变更行srcbillid中逗号分隔的id构建多选基础资料的值（表头或分录字段）
     */
    public static DynamicObjectCollection getMulBasedataValue(DynamicObject dataEntity, DynamicObject changeRow, String entryName, String fieldName) {
        DynamicObjectType ownerType = dataEntity.getDynamicObjectType();
        if (StringUtils.isNotBlank(entryName)) {
            // For an entry field, the property is looked up on the entry's row type instead of the
            // header type.
            ownerType = ((EntryProp) ownerType.getProperty(entryName)).getItemType();
        }
        MulBasedataProp property = (MulBasedataProp) ownerType.getProperty(fieldName);
        DynamicObjectCollection value = new MulBasedataDynamicObjectCollection(property.getItemType(), null);
        // Example: srcbillid "11, ,12" splits into "11", " " and "12". The blank part is skipped,
        // and 11 and 12 are each set as a trimmed id string on a new row.
        for (String id : changeRow.getString("srcbillid").split(",")) {
            if (StringUtils.isNotBlank(id)) {
                value.addNew().set("fbasedataid", id.trim());
            }
        }
        return value;
    }

    /**
     * 信用代码或名称是否在启用的黑名单中
     */
    public static boolean isBlackEnterpirse(long supplierId, String creditCode, String name) {
        // Example: blank code and blank name give false without a query. A code alone gives a code
        // match, and both give code OR name, always combined with enable = "1".
        QFilter match = StringUtils.isNotBlank(creditCode) ? new QFilter("societycreditcode", "=", creditCode) : null;
        if (StringUtils.isNotBlank(name)) {
            QFilter byName = new QFilter("name", "=", name);
            match = match == null ? byName : match.or(byName);
        }
        return match != null && QueryServiceHelper.exists("srm_blacklist", new QFilter[]{new QFilter("enable", "=", "1"), match});
    }
}
