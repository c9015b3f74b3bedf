/*
 * Stand-in for the host platform: the extension plug-ins of an extension point, those registered
 * for its interface (java.util.ServiceLoader), else the default one.
 */
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

public class PluginProxy<T> {

    private final List<T> plugins = new ArrayList<>();

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPoint, Object filter) {
        PluginProxy<T> proxy = new PluginProxy<>();
        ServiceLoader.load(type).forEach(proxy.plugins::add);
        if (proxy.plugins.isEmpty()) {
            proxy.plugins.add(defaultPlugin);
        }
        return proxy;
    }

    public List<T> getPlugins() {
        return plugins;
    }
}
