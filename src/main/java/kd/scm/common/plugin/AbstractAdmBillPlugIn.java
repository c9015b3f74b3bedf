/*
 * Gates a bill form on the LicenseCheckResult returned by FeatureCheckUtil.checkNewFeature for the
 * feature code "PRO_ADM". Each overridden event runs the base-class handler first and then asks
 * for a fresh result, so the check is made again on every event instead of being stored. When no
 * license is held, opening, button clicks and operations are cancelled with the result's message,
 * while creating new data only shows that message.
 */
package kd.scm.common.plugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.scm.common.util.FeatureCheckUtil;

public class AbstractAdmBillPlugIn extends AbstractBillPlugIn{
	

    /**
     * 打开表单之前事件
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
    	super.preOpenForm(e);
    	// Without a license the form is not opened, and both the result's message and its cancel
    	// form parameter are handed to the event.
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
    		// Only a message is shown here, because the event is not cancelled and the new data
    		// stays in place.
    		getView().showMessage(checkResult.getMsg());
    		return;
    	}
    }
    
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        LicenseCheckResult checkResult = FeatureCheckUtil.checkNewFeature("PRO_ADM");
    	if (!checkResult.getHasLicense()) {
    		getView().showMessage(checkResult.getMsg());
    		evt.setCancel(true);
    		return;
    	}
    }
    
    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        LicenseCheckResult checkResult = FeatureCheckUtil.checkNewFeature("PRO_ADM");
    	if (!checkResult.getHasLicense()) {
            args.setCancel(true);
            args.setCancelMessage(checkResult.getMsg());
    		return;
    	}
    }
}
