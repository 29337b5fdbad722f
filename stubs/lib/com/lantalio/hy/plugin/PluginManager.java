// Stand-in for the maker's hybrid container (com.lantalio.hy, not on any registry): a project's
// plugins, added by class name (once each) and found by the name pages call them by.
package com.lantalio.hy.plugin;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class PluginManager {
    private final Map<String, HyPlugin> mPlugins = new LinkedHashMap<String, HyPlugin>();

    public synchronized void addPlugin(String className) {
        if (mPlugins.containsKey(className)) {
            return;
        }
        try {
            mPlugins.put(className, (HyPlugin) Class.forName(className).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException | ClassCastException e) {
            Log.e("PluginManager", "not a plugin: " + className, e);
        }
    }

    /** the plugin pages call by this name, or null */
    public synchronized HyPlugin getPlugin(String name) {
        for (HyPlugin plugin : mPlugins.values()) {
            if (plugin.name().equals(name)) {
                return plugin;
            }
        }
        return null;
    }
}
