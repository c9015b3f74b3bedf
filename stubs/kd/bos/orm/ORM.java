/* Stand-in for the host platform: the ORM, here only its id sequence (one long sequence for all entities). */
package kd.bos.orm;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return RecordStore.genLongId();
    }
}
