/*
 * Stand-in for the host platform: gives the logs. Like the platform's log files, they don't fill
 * the console: below the level set by kd.log.level (by default WARNING) nothing is written.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    private static final Logger ROOT = Logger.getLogger("kd");

    static {
        ROOT.setLevel(Level.parse(System.getProperty("kd.log.level", "WARNING")));
    }

    public static Log getLog(String name) {
        return new Log(name);
    }

    public static Log getLog(Class<?> type) {
        return new Log(type.getName());
    }
}
