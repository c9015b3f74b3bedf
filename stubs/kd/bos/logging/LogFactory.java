/* Stand-in for the host platform: gives the logs. */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(String name) {
        return new Log(name);
    }

    public static Log getLog(Class<?> type) {
        return new Log(type.getName());
    }
}
