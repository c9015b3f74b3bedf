/*
 * Stand-in for the host platform: the view the host makes when it opens a form. It holds the show
 * parameter, the model (the record loaded by the pk, or a new one), the attachment panels that the
 * form's schema lists, and the messages shown.
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormView implements IFormView {

    private final FormShowParameter formShowParameter;
    private final IDataModel model;
    private final Map<String, Control> controls = new HashMap<>();
    private final List<String> messages = new ArrayList<>();

    public FormView(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
        String formId = formShowParameter.getFormId();
        DynamicObject dataEntity = formShowParameter.getPkId() == null ? null
                : BusinessDataServiceHelper.loadSingle(formShowParameter.getPkId(), formId);
        this.model = new FormDataModel(dataEntity == null ? BusinessDataServiceHelper.newDynamicObject(formId) : dataEntity);
        for (String panel : EntityMetadataCache.getDataEntityType(formId).getAttachmentPanels()) {
            controls.put(panel, new AttachmentPanel(panel, formId, formShowParameter.getPkId()));
        }
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    public List<String> getMessages() {
        return messages;
    }
}
