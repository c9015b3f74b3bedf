/*
 * Applies the "PRO_SRM" group license check from LicenseServiceHelper.checkPerformGroup to a
 * general form built on AbstractFormPlugin; the class is marked deprecated. Each hook calls the
 * base handler first and then fetches its own result. Without a license, opening and operations
 * are cancelled with the result's message, and clicks are cancelled after the message is shown.
 * Newly created data only gets a message.
 */
package kd.scm.common.plugin;

import java.util.EventObject;

import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

@Deprecated
public class AbstractSupFormPlugin extends AbstractFormPlugin {
	/**
     * 打开表单之前事件
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
    	super.preOpenForm(e);
    	// The result's cancel form parameter is passed to the event together with its message.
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
        LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup("PRO_SRM");
        if (!checkResult.getHasLicense()) {
            getView().showMessage(checkResult.getMsg());
            return;
        }
    }
    
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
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
        // A cancelled operation carries the result's message on the event itself, instead of
        // showing it through the view as clicks do.
        LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup("PRO_SRM");
        if (!checkResult.getHasLicense()) {
            args.setCancel(true);
            args.setCancelMessage(checkResult.getMsg());
            return;
        }
    }
}
