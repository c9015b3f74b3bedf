/* Stand-in for the host platform: an attachment panel, listing the record's saved files of this panel and those uploaded to it. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.AttachmentServiceHelper;

public class AttachmentPanel extends Control {

    private final List<Map<String, Object>> attachmentData = new ArrayList<>();

    public AttachmentPanel(String key, String formId, Object pkId) {
        if (pkId != null) {
            attachmentData.addAll(AttachmentServiceHelper.getAttachments(formId, pkId, key));
        }
    }

    public List<Map<String, Object>> getAttachmentData() {
        return attachmentData;
    }

    public void upload(List<Map<String, Object>> attachments) {
        attachmentData.addAll(attachments);
    }
}
