// Stand-in for the Bukkit API: the base of a plug-in, handed its server by the loader.
package org.bukkit.plugin.java;

import java.util.logging.Logger;

import org.bukkit.Server;

public abstract class JavaPlugin {
    Server server;

    public Server getServer() { return server; }

    public Logger getLogger() { return Logger.getLogger(getClass().getSimpleName()); }

    public void onEnable() {
    }

    public void onDisable() {
    }
}
