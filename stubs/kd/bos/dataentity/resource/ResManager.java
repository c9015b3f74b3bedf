/* Stand-in for the host platform: resource texts; the given text is the text, its placeholders filled. */
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    /** The text, with {0}, {1}... filled when arguments are given. */
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        // resourceId and systemType are ignored here; the platform looks the text up under them
        // for the current language.
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }

    /** The text with %1, %2... replaced by the arguments. */
    public static String loadResFormat(String text, String resourceId, String systemType, Object... args) {
        String result = text;
        for (int i = args.length; i > 0; i--) {
            result = result.replace("%" + i, String.valueOf(args[i - 1]));
        }
        return result;
    }
}
