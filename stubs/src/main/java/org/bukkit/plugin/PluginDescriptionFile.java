// Stand-in for the Bukkit API's org.bukkit.plugin.PluginDescriptionFile: only the members this project calls.
package org.bukkit.plugin;

public final class PluginDescriptionFile {

	private final String version;

	public PluginDescriptionFile(String version) {
		this.version = version;
	}

	public String getVersion() {
		return version;
	}
}
