/*
 * Reads one module parameter from srm_paramconfig by number. Only a value of "1" or "true", in any
 * case, counts as true; a missing record or any other value gives false.
 */
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 模块参数工具类
 */
public class ParamConfigUtil {

    /**
     * 读取布尔型参数，未设置时为false
     */
    public static Boolean getCacheBooleanParamConfig(String key) {
        DynamicObject param = QueryServiceHelper.queryOne("srm_paramconfig", "value",
                new QFilter[]{new QFilter("number", "=", key)});
        return param != null && ("1".equals(param.getString("value")) || "true".equalsIgnoreCase(param.getString("value")));
    }
}
