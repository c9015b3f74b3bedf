/*
 * Narrows a supplier group F7 selection by organization: a null or zero orgId leaves the list
 * untouched, otherwise the org id is set as the useOrg custom parameter before GroupStandardUtil
 * processes the list parameter.
 */
package kd.scm.common.util;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.scm.common.sdk.sdkutil.GroupStandardUtil;

public class SrmSupplierGroup {

    public static void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent,  Long orgId){
        if (orgId == null || orgId == 0L){
            return;
        }
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        showParameter.setCustomParam("useOrg", String.valueOf(orgId));
        GroupStandardUtil.getSupplierGroupStandard(showParameter);

    }

}
