// Stand-in for the Minecraft server's plug-in loader.
package org.bukkit.plugin.java;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;

import org.bukkit.Server;

public class JavaPluginLoader {
    /**
     * Loads a plug-in jar or classes folder as a server does: reads main: from its plugin.yml,
     * creates that class, hands it the server and enables it.
     */
    public static JavaPlugin load(File file, Server server) throws Exception {
        URLClassLoader classLoader = new URLClassLoader(new URL[] {file.toURI().toURL()},
                JavaPluginLoader.class.getClassLoader());
        URL description = classLoader.findResource("plugin.yml");
        if (description == null) {
            throw new IllegalArgumentException("no plugin.yml in " + file);
        }
        String main = null;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(description.openStream(), StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.startsWith("main:")) {
                    main = line.substring("main:".length()).trim();
                }
            }
        }
        if (main == null) {
            throw new IllegalArgumentException("no main: in the plugin.yml of " + file);
        }
        JavaPlugin plugin = (JavaPlugin) classLoader.loadClass(main).getDeclaredConstructor().newInstance();
        plugin.server = server;
        plugin.onEnable();
        return plugin;
    }
}
