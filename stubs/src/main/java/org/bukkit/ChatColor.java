// Stand-in for the Bukkit API's org.bukkit.ChatColor: only the colours this project uses.
package org.bukkit;

public enum ChatColor {
	AQUA('b'), GREEN('a'), RED('c'), YELLOW('e');

	private final char code;

	private ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00a7" + code;
	}
}
