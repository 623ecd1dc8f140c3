// Stand-in for the Bukkit API's org.bukkit.configuration.file.FileConfigurationOptions: only copyDefaults.
package org.bukkit.configuration.file;

public class FileConfigurationOptions {

	private boolean copyDefaults;

	public FileConfigurationOptions copyDefaults(boolean value) {
		copyDefaults = value;
		return this;
	}

	public boolean copyDefaults() {
		return copyDefaults;
	}
}
