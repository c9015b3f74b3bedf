/*
 * Stand-in for the host platform: the files of an attachment panel, read from the bd_attachment
 * records saved for that form, record and panel. A file's url is the client context path,
 * "attachment/download.do?path=" and its encoded path in the file service.
 */
package kd.bos.servicehelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class AttachmentServiceHelper {

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachmentPanel) {
        String address = RequestContext.get().getClientFullContextPath().replaceFirst("/?$", "/");
        List<Map<String, Object>> attachments = new ArrayList<>();
        QFilter filter = new QFilter("entitynum", "=", formId).and("billpkid", "=", String.valueOf(pkId))
                .and("attachmentpanel", "=", attachmentPanel);
        for (DynamicObject record : QueryServiceHelper.query("bd_attachment", "name,size,url,status", new QFilter[]{filter})) {
            Map<String, Object> attachment = new HashMap<>();
            try {
                attachment.put("url", address + "attachment/download.do?path=" + URLEncoder.encode(record.getString("url"), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
            attachment.put("name", record.getString("name"));
            attachment.put("size", record.getLong("size"));
            attachment.put("status", record.getString("status"));
            attachments.add(attachment);
        }
        return attachments;
    }
}
