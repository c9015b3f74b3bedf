/* Stand-in for the host platform: the ORM's text helper. */
package kd.bos.orm.util;

public class StringUtils {

    public static boolean isEmpty(Object value) {
        return value == null || String.valueOf(value).isEmpty();
    }
}
