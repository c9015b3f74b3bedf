/* Stand-in for the host platform: the path of an attachment file in the file service. */
package kd.bos.util;

public class FileNameUtils {

    public static String getAttachmentFileName(String tenantId, String accountId, Object uid, String fileName) {
        return "/" + tenantId + "/" + accountId + "/attachments/" + uid + "/" + fileName;
    }
}
