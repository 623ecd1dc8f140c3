// Stand-in for the Bukkit API's org.bukkit.plugin.PluginManager: only the members this project calls.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {

	void registerEvents(Listener listener, Plugin plugin);

	boolean isPluginEnabled(String name);

	Plugin getPlugin(String name);
}
