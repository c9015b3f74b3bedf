/*
 * Checks whether a supplier may start a new change. It collects the bill numbers of srm_supchange
 * bills for the supplier with cfmstatus A. If any exist and the srm_supplier record is found, it
 * returns success false with a localized message naming the supplier and the bills.
 */
package kd.scm.common.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.scm.common.extpoint.ISupChgFilterService;

/**
 * 供应商变更单生成公共服务
 */
public class SupChgFilterService implements ISupChgFilterService {

    @Override
    public Map<String, Object> supplierChgFilter(Long supId) {
        Map<String, Object> result = new HashMap<>(16);
        result.put("success",true);
        //查询已保存，未审核的供应商变更单信息
        QFilter[] qFilters = new QFilter[] {
                new QFilter("supplier", QCP.equals,supId)
                        .and(new QFilter("cfmstatus", QCP.equals,"A"))};
        DynamicObjectCollection supChangeBills = QueryServiceHelper.query("srm_supchange", "billno", qFilters, null);
        // Each number is followed by a space, so bills B1 and B2 give "B1 B2 ".
        StringBuilder billnos = new StringBuilder(32);
        if (!CollectionUtils.isEmpty(supChangeBills)) {
            supChangeBills.forEach(x->billnos.append(x.get("billno")).append(' '));
        }
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("srm_supplier", "name", new QFilter[]{new QFilter("id", QCP.equals, supId)});
        // If no srm_supplier row has this id, success stays true even when pending bills exist,
        // and no message key is set.
        if (dynamicObject != null) {
            String name = dynamicObject.getString("name");
            if (billnos.length() > 0) {
                result.put("success",false);
                result.put("message",ResManager.loadResFormat(
                        "供应商“%1”存在待处理的变更单“%2”，请处理（生效/撤回）后再发起变更。", "SupChgFilterService_0", "scm-common",name,billnos));
            }
        }
        return result;
    }
}
