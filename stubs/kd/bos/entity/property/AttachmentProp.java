/* Stand-in for the host platform: an attachment field, a multi-basedata field of bd_attachment records. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class AttachmentProp extends MulBasedataProp {

    public AttachmentProp(String name, LocaleString displayName) {
        super(name, displayName, "bd_attachment");
    }
}
