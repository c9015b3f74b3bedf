/*
 * Deprecated list plugin that checks the "PRO_SRM" group license through
 * LicenseServiceHelper.checkPerformGroup at three points: before opening, after new data is
 * created and before an operation. Each point runs the base handler first. An unlicensed result
 * cancels opening and operations with its message, but after new data it only shows the message.
 * No click handler is overridden.
 */
package kd.scm.common.plugin;

import java.util.EventObject;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.license.LicenseServiceHelper;

@Deprecated
public class AbstractSupListPlugin extends AbstractListPlugin{
	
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
		// The check is made again here instead of reusing the result from opening.
		LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup("PRO_SRM");
    	if (!checkResult.getHasLicense()) {
    		getView().showMessage(checkResult.getMsg());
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
