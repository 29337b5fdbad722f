// Stand-in for the maker's hybrid container (com.lantalio.hy, not on any registry): a project is
// what pages opened under one hy id share, here the plugins they may call.
package com.lantalio.hy;

import com.lantalio.hy.plugin.PluginManager;

public class Project {
    private final PluginManager pluginManager = new PluginManager();

    public PluginManager getPluginManager() {
        return pluginManager;
    }
}
