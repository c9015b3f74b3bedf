/*
 * Stand-in for the host platform: the licence service. No licence server is reachable here, so it
 * always refuses: no key, setting or date makes it pass.
 */
package kd.bos.servicehelper.license;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

    public static LicenseCheckResult checkPerformGroup(String group) {
        FormShowParameter cancelPage = new FormShowParameter();
        cancelPage.setFormId("lic_nolicense");
        cancelPage.setCustomParam("group", group);
        return new LicenseCheckResult(false, ResManager.loadKDString("当前账套没有“{0}”的许可，请联系管理员。",
                "LicenseServiceHelper_0", "bos-license", group), cancelPage);
    }
}
