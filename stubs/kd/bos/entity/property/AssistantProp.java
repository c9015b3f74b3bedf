/* Stand-in for the host platform: an assistant-data field, a basedata field over an assistant entity. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class AssistantProp extends BasedataProp {

    public AssistantProp(String name, LocaleString displayName, String baseEntityId) {
        super(name, displayName, baseEntityId);
    }
}
