/* Stand-in for the host platform: an entry; its value is the entry's rows, its item type an EntryType, with an optional key field. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.CollectionProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends CollectionProperty {

    private final String keyFieldId;

    public EntryProp(String name, LocaleString displayName, EntryType itemType, String keyFieldId) {
        super(name, displayName, itemType);
        this.keyFieldId = keyFieldId;
    }

    public String getKeyFieldId() {
        return keyFieldId;
    }
}
