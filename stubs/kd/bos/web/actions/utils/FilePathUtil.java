/* Stand-in for the host platform: normalises a file path taken from a download url. */
package kd.bos.web.actions.utils;

public class FilePathUtil {

    public static String dealPath(String path, String type) {
        return path.replace('\\', '/').replaceAll("/{2,}", "/");
    }
}
