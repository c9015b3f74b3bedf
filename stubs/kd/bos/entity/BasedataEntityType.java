/* Stand-in for the host platform: the type of a basedata entity, whose records are shown by their name. */
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNameProperty() {
        return getProperty("name") == null ? null : "name";
    }
}
