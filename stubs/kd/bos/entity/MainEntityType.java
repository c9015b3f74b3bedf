/*
 * Stand-in for the host platform: the type of a main entity as its schema file describes it, with
 * its entries, the entity whose records it shares and its form's attachment panels.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MainEntityType extends EntityType {

    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();
    private final List<String> attachmentPanels = new ArrayList<>();
    private String recordsEntity;

    public MainEntityType(String name) {
        super(name);
        recordsEntity = name;
        allEntities.put(name, this);
    }

    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }

    /** The entity whose records this one reads and writes (its own name unless it shares another's). */
    public String getRecordsEntity() {
        return recordsEntity;
    }

    public void setRecordsEntity(String recordsEntity) {
        this.recordsEntity = recordsEntity;
    }

    public List<String> getAttachmentPanels() {
        return attachmentPanels;
    }
}
