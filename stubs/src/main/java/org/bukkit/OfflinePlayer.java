// Stand-in for the Bukkit API's org.bukkit.OfflinePlayer: only the members this project calls.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

	String getName();

	UUID getUniqueId();

	boolean isOnline();
}
