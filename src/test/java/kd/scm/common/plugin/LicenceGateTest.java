/*
 * Checks that each licence-gated base plug-in refuses work when its group licence is absent. One
 * helper fires preOpenForm, afterCreateNewData, beforeDoOperation and beforeClick on a fresh view.
 * ADM plug-ins are checked against PRO_ADM and supplier plug-ins against PRO_SRM. For each plug-in
 * the test asserts the message, the redirect page lic_nolicense and its group parameter.
 */
package kd.scm.common.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EventObject;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.plugin.AbstractListPlugin;

class LicenceGateTest {

    @Test
    void admFormsAreRefusedWithoutProAdmLicence() {
        assertGated(new AbstractAdmBillPlugIn(), "PRO_ADM");
        assertGated(new AbstractAdmListPlugin(), "PRO_ADM");
    }

    @Test
    void srmFormsAreRefusedWithoutProSrmLicence() {
        assertGated(new AbstractSupBillPlugIn(), "PRO_SRM");
        assertGated(new AbstractSupFormPlugin(), "PRO_SRM");
        assertGated(new AbstractSupListPlugin(), "PRO_SRM");
    }

    /** Every gated hook refuses; list plug-ins have no click hook, so their click passes. */
    private static void assertGated(AbstractFormPlugin plugin, String group) {
        // The simple class name is passed to every assertion, so a failure names the plug-in.
        String name = plugin.getClass().getSimpleName();
        // The expected refusal text embeds the group name and is the same for every hook.
        String message = "当前账套没有“" + group + "”的许可，请联系管理员。";
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("srm_supplier");
        // A fresh view per plug-in makes the message counts start from zero.
        FormView view = new FormView(parameter);
        plugin.setView(view);

        PreOpenFormEventArgs open = new PreOpenFormEventArgs(parameter);
        plugin.preOpenForm(open);
        assertTrue(open.isCancel(), name);
        assertEquals(message, open.getCancelMessage(), name);
        assertEquals("lic_nolicense", open.getCancelFormShowParameter().getFormId(), name);
        assertEquals(group, open.getCancelFormShowParameter().getCustomParams().get("group"), name);

        plugin.afterCreateNewData(new EventObject(view));
        // afterCreateNewData is expected to show exactly one message, the refusal.
        assertEquals("[" + message + "]", view.getMessages().toString(), name);

        BeforeDoOperationEventArgs operation = new BeforeDoOperationEventArgs(view);
        plugin.beforeDoOperation(operation);
        assertTrue(operation.isCancel(), name);
        assertEquals(message, operation.getCancelMessage(), name);

        BeforeClickEvent click = new BeforeClickEvent(view);
        plugin.beforeClick(click);
        // List plug-ins are told apart by type. For them the click is not cancelled and the count
        // stays at 1; for the others the click is cancelled and adds a second message.
        boolean list = plugin instanceof AbstractListPlugin;
        assertEquals(!list, click.isCancel(), name);
        assertEquals(list ? 1 : 2, view.getMessages().size(), name);
    }
}
