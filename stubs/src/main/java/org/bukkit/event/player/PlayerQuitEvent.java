// Stand-in for the Bukkit API's org.bukkit.event.player.PlayerQuitEvent: only the members this project calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent {

	private final Player player;

	public PlayerQuitEvent(Player player) {
		this.player = player;
	}

	public final Player getPlayer() {
		return player;
	}
}
