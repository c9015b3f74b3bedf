/*
 * Narrows a supplier-group list to the default standard. It queries one standard with isdefault
 * "1" and adds a standard-id filter to the list parameter; when no standard is the default, the
 * list stays unfiltered.
 */
package kd.scm.common.sdk.sdkutil;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 供应商分类标准工具类
 */
public class GroupStandardUtil {

    /**
     * 供应商分类F7只列出在用分类标准（默认标准）下的分类
     */
    public static void getSupplierGroupStandard(ListShowParameter showParameter) {
        DynamicObject standard = QueryServiceHelper.queryOne("bd_suppliergroupstandard", "id",
                new QFilter[]{new QFilter("isdefault", "=", "1")});
        if (standard != null) {
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("standard", "=", standard.getLong("id")));
        }
    }
}
