/*
 * Gates a bill form, marked deprecated, on LicenseServiceHelper.checkPerformGroup for the group
 * code "PRO_SRM". A new license result is fetched after each base handler runs. If that result
 * reports no license, opening is cancelled with its message and cancel form parameter, and clicks
 * and operations are cancelled with the message shown. New data only shows the message.
 */
package kd.scm.common.plugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

@Deprecated
public class AbstractSupBillPlugIn extends AbstractBillPlugIn{
	

    /**
     * 打开表单之前事件
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
    	super.preOpenForm(e);
    	LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup("PRO_SRM");
    	if (!checkResult.getHasLicense()) {
    		e.setCancel(true);
    		e.setCancelMessage(checkResult.getMsg());
    		e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
    	}
    }
    
    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        // New data is still created, and the missing license is only reported.
        LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup("PRO_SRM");
    	if (!checkResult.getHasLicense()) {
    		getView().showMessage(checkResult.getMsg());
    		return;
    	}
    }
    
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // The click event only receives the cancel flag, so the reason is shown through the view
        // first.
        LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup("PRO_SRM");
    	if (!checkResult.getHasLicense()) {
    		getView().showMessage(checkResult.getMsg());
    		evt.setCancel(true);
    		return;
    	}
    }
    
    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup("PRO_SRM");
    	if (!checkResult.getHasLicense()) {
            args.setCancel(true);
            args.setCancelMessage(checkResult.getMsg());
    		return;
    	}
    }
}
