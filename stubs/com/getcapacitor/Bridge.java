// Stand-in for Capacitor's Bridge (its runtime can't be built here): the host's part of a web call,
// which reaches a plugin method by the plugin's @CapacitorPlugin name and the @PluginMethod's name.
package com.getcapacitor;

import com.getcapacitor.annotation.CapacitorPlugin;
import java.lang.reflect.Method;
import java.util.List;

public class Bridge {
    private final List<Plugin> plugins;

    Bridge(List<Plugin> plugins) {
        this.plugins = plugins;
    }

    public void callPluginMethod(String pluginId, String methodName, PluginCall call) throws Exception {
        for (Plugin plugin : plugins) {
            if (pluginId.equals(plugin.getClass().getAnnotation(CapacitorPlugin.class).name())) {
                Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
                if (method.isAnnotationPresent(PluginMethod.class)) {
                    // Invoked synchronously here; Capacitor runs plugin calls on its own plugin
                    // thread.
                    method.invoke(plugin, call);
                }
            }
        }
    }
}
