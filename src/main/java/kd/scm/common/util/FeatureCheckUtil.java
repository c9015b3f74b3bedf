/*
 * Delegates a feature licence check to LicenseServiceHelper.checkPerformGroup and returns its
 * result unchanged.
 */
package kd.scm.common.util;

import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 特性许可校验
 */
public class FeatureCheckUtil {

    public static LicenseCheckResult checkNewFeature(String feature) {
        return LicenseServiceHelper.checkPerformGroup(feature);
    }
}
