/*
 * Looks up one record by ANDing up to four field=value pairs onto an optional extra filter. It
 * loads the record as a full business object when queryType is loadBill, and as a plain query row
 * otherwise.
 */
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 记录查询工具类
 */
public class QueryRecordUtil {

    /**
     * 按最多四组"字段=值"查询一条记录："loadBill"方式加载整张单据，否则查询所选字段；没有时返回null
     */
    public static DynamicObject queryRecordSet(String entityName, String selectFields, String keyField1, Object keyValue1,
            String keyField2, Object keyValue2, String keyField3, Object keyValue3, String keyField4, Object keyValue4,
            String orderBy, String queryType, QFilter otherFilter) {
        QFilter filter = otherFilter;
        String[] keyFields = {keyField1, keyField2, keyField3, keyField4};
        Object[] keyValues = {keyValue1, keyValue2, keyValue3, keyValue4};
        for (int i = 0; i < keyFields.length; i++) {
            // Pairs are added in order 1 to 4. A pair with a null field is skipped, but a named
            // field with a null value still becomes an equality test.
            if (keyFields[i] != null) {
                QFilter keyFilter = new QFilter(keyFields[i], "=", keyValues[i]);
                filter = filter == null ? keyFilter : filter.and(keyFilter);
            }
        }
        if ("loadBill".equals(queryType)) {
            return BusinessDataServiceHelper.loadSingle(entityName, selectFields, new QFilter[]{filter});
        }
        return QueryServiceHelper.queryOne(entityName, selectFields, new QFilter[]{filter});
    }
}
