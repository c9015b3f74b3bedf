/*
 * Small helpers that let tests create, fill, save, reload and read records through the same host
 * API calls the example uses.
 */
package kd.scm.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Records saved the way the host saves them, for the tests.
 */
public final class TestRecords {

    private TestRecords() {
    }

    public static DynamicObject save(String entity, Object... values) {
        // set returns the record, so a record can be filled and saved in one expression.
        return save(set(BusinessDataServiceHelper.newDynamicObject(entity), values));
    }

    public static DynamicObject save(DynamicObject record) {
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    /**
     * values alternates field name and value; an odd count throws ArrayIndexOutOfBoundsException.
     */
    public static DynamicObject set(DynamicObject record, Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            record.set((String) values[i], values[i + 1]);
        }
        return record;
    }

    /**
     * Reloads by the record's pk, so the result reflects what was stored rather than the object in
     * hand.
     */
    public static DynamicObject load(DynamicObject record, String entity) {
        return BusinessDataServiceHelper.loadSingle(record.getPkValue(), entity);
    }

    /**
     * Reads to the end of the stream byte by byte and decodes as UTF-8; the stream is left open.
     */
    public static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            out.write(b);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
