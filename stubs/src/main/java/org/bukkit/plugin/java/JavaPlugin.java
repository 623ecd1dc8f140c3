// Stand-in for the Bukkit API's org.bukkit.plugin.java.JavaPlugin: the stand-in server calls init, and the
// config is <data folder>/config.yml with the jar's config.yml as its defaults.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {

	private Server server;
	private PluginDescriptionFile description;
	private File configFile;
	private Logger logger;
	private FileConfiguration config;

	public final void init(Server server, PluginDescriptionFile description, File dataFolder, Logger logger) {
		this.server = server;
		this.description = description;
		this.configFile = new File(dataFolder, "config.yml");
		this.logger = logger;
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}

	public FileConfiguration getConfig() {
		if (config == null) {
			reloadConfig();
		}
		return config;
	}

	public void reloadConfig() {
		config = YamlConfiguration.loadConfiguration(configFile);
		try (InputStream defaults = defaultConfig()) {
			if (defaults != null) {
				config.setDefaults(YamlConfiguration.loadConfiguration(defaults));
			}
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Could not read the default config.yml", e);
		}
	}

	public void saveConfig() {
		try {
			getConfig().save(configFile);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Could not save " + configFile, e);
		}
	}

	/**
	 * Writes the jar's config.yml only when the file is missing.
	 */
	public void saveDefaultConfig() {
		if (!configFile.exists()) {
			configFile.getAbsoluteFile().getParentFile().mkdirs();
			try (InputStream defaults = defaultConfig()) {
				// Without a config.yml resource, defaults is null and this throws
				// NullPointerException; Bukkit throws IllegalArgumentException.
				Files.copy(defaults, configFile.toPath());
			} catch (IOException e) {
				logger.log(Level.SEVERE, "Could not save " + configFile, e);
			}
		}
	}

	/**
	 * The jar's own config.yml.
	 */
	private InputStream defaultConfig() {
		// The class loader asks its parent first, so a config.yml on the host's class path shadows
		// the jar's own; Bukkit reads the plugin jar itself.
		return getClass().getClassLoader().getResourceAsStream("config.yml");
	}

	public final Server getServer() {
		return server;
	}

	public final Logger getLogger() {
		return logger;
	}

	@Override
	public final PluginDescriptionFile getDescription() {
		return description;
	}
}
