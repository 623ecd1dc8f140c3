// Stand-in for the Bukkit API's org.bukkit.Server: only the members this project calls.
package org.bukkit;

import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

	String getBukkitVersion();

	PluginManager getPluginManager();

	BukkitScheduler getScheduler();

	OfflinePlayer getOfflinePlayer(String name);
}
