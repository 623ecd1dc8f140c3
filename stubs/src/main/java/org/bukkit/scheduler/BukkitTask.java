// Stand-in for the Bukkit API's org.bukkit.scheduler.BukkitTask: this project calls none of its members.
package org.bukkit.scheduler;

public interface BukkitTask {
}
