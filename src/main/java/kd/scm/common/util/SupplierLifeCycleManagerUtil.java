/*
 * Supplier life-cycle helpers. One reports whether the feature is switched on, read from the
 * boolean module parameter. The other finds the orgs holding a supplier with the same name or
 * credit code in quit (D) or invalid (E) status, excluding the given record.
 */
package kd.scm.common.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 供应商全生命周期工具类
 */
public class SupplierLifeCycleManagerUtil {

    /** 退出 */
    private static final String QUIT = "D";
    /** 失效 */
    private static final String INVALID = "E";

    public static boolean isEnableSupplierLifeCycleManager() {
        return ParamConfigUtil.getCacheBooleanParamConfig("enableSupplierLifeCycleManager");
    }

    /**
     * 同名称或同信用代码的供应商已退出或失效的组织，不含当前单据
     */
    public static Set<Long> getQuitOrInvalidOrgExcludeCurBillSet(String name, String creditCode, Object billId) {
        QFilter filter = new QFilter("name", "=", name).or("societycreditcode", "=", creditCode)
                .and("lifecyclestatus", "in", new String[]{QUIT, INVALID}).and("id", "!=", billId);
        Set<Long> orgIds = new HashSet<>();
        for (DynamicObject supplier : QueryServiceHelper.query("srm_supplier", "org", new QFilter[]{filter})) {
            // Collecting into a Set means several matching suppliers in one org yield that org
            // once.
            orgIds.add(supplier.getLong("org"));
        }
        return orgIds;
    }
}
