/*
 * Applies the same "PRO_ADM" check as the bill plugin to a list view through
 * FeatureCheckUtil.checkNewFeature. The base handlers run first. An unlicensed result then cancels
 * opening and operations with its message, while new data only triggers a message. Unlike the bill
 * version, it overrides no click event.
 */
package kd.scm.common.plugin;

import java.util.EventObject;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.scm.common.util.FeatureCheckUtil;

public class AbstractAdmListPlugin extends AbstractListPlugin{
	
	 /**
     * 打开表单之前事件
     */
	@Override
    public void preOpenForm(PreOpenFormEventArgs e) {
    	super.preOpenForm(e);
    	LicenseCheckResult checkResult = FeatureCheckUtil.checkNewFeature("PRO_ADM");
    	if (!checkResult.getHasLicense()) {
    		e.setCancel(true);
    		e.setCancelMessage(checkResult.getMsg());
    		e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
    	}
    }
	
	@Override
	public void afterCreateNewData(EventObject evt) {
		super.afterCreateNewData(evt);
		LicenseCheckResult checkResult = FeatureCheckUtil.checkNewFeature("PRO_ADM");
    	if (!checkResult.getHasLicense()) {
    		getView().showMessage(checkResult.getMsg());
    		return;
    	}
	}
	
	@Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        // By this point the base handler has already run, and cancelling with the message stops
        // the operation.
        super.beforeDoOperation(args);
        LicenseCheckResult checkResult = FeatureCheckUtil.checkNewFeature("PRO_ADM");
    	if (!checkResult.getHasLicense()) {
            args.setCancel(true);
            args.setCancelMessage(checkResult.getMsg());
    		return;
    	}
    }
}
