package me.welrorex.playerreset;

import com.gmail.nossr50.mcMMO;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;

import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class PlayerReset extends JavaPlugin implements Listener {

	// general settings
	private String mainWorld;
	private boolean serverStartup;
	private boolean serverShutdown;
	private boolean playerLeave;
	private boolean UUIDS;
	// data related settings
	private boolean deleteData;
	private boolean deleteStats;
	// compatibility settings
	private boolean essentialsHook;
	private boolean essentialsUUIDS;
	private boolean questsHook;
	private boolean mcmmoHook;
	private boolean factionsHook;
	private boolean magicspellsHook;
	// ezblock settings
	private boolean ezblocksHook;
	private boolean ezblocksMYSQL;
	private Connection ezblocksDB;
	private String ezblocksTable;

	// data enum
	private enum Data {
		ALL, DATA, ESSENTIALS, EZBLOCKS, FACTIONS, MAGICSPELLS, MCMMO, QUESTS, STATS
	}

	// on enable
	public void onEnable() {
		// load config
		saveDefaultConfig();
		// Copying defaults and saving writes any missing keys into an existing config.yml before
		// loadConfig reads them.
		getConfig().options().copyDefaults(true);
		saveConfig();
		loadConfig();
		// register events
		getServer().getPluginManager().registerEvents(this, this);
		// delete on server startup
		if (serverStartup) {
			// Runs during enable, before any player can join, using the flags loadConfig just set.
			deleteAllData();
		}
		// check if delete on shut down
		if (serverShutdown) {
			try {
				// The hook runs when the JVM exits, not when the plugin is disabled, so it uses
				// whatever settings the last loadConfig left behind.
				Runtime.getRuntime().addShutdownHook(new Thread() {
					public void run() {
						deleteAllData();
						closeMySQLConnections();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// on disable
	public void onDisable() {
		// close mysql connection, unless the shutdown hook still needs it and closes it itself
		if (!serverShutdown) {
			closeMySQLConnections();
		}
	}

	// load configuration
	private void loadConfig() {
		// general settings
		mainWorld = getConfig().getString("main-world");
		serverStartup = getConfig().getBoolean("active.server-startup");
		serverShutdown = getConfig().getBoolean("active.server-shutdown");
		playerLeave = getConfig().getBoolean("active.player-leave");
		// player data related settings
		deleteData = getConfig().getBoolean("delete.data");
		deleteStats = getConfig().getBoolean("delete.stats");
		// compatibility settings
		essentialsHook = getConfig().getBoolean("hook.essentials");
		questsHook = getConfig().getBoolean("hook.quests");
		mcmmoHook = getConfig().getBoolean("hook.mcmmo");
		factionsHook = getConfig().getBoolean("hook.factions");
		magicspellsHook = getConfig().getBoolean("hook.magicspells");
		ezblocksHook = getConfig().getBoolean("hook.ezblocks");
		// detect UUID support from the server version (1.7.6 and newer)
		// remove the last part of the version
		String[] version = getServer().getBukkitVersion().split("-")[0]
				.split("\\.");
		// Only the part before the first dash is compared, e.g. "1.7.10-R0.1-SNAPSHOT" gives
		// ["1","7","10"]; major 1, minor 7 and patch 10 >= 6 set UUIDS, while "1.7.2" leaves it
		// false and any 1.8 or later sets it without reading a third part.
		if (Integer.parseInt(version[0]) > 1) {
			UUIDS = true;
		} else if (Integer.parseInt(version[0]) < 1) {
			UUIDS = false;
		} else if (Integer.parseInt(version[0]) == 1) {
			if (Integer.parseInt(version[1]) > 7) {
				UUIDS = true;
			} else if (Integer.parseInt(version[1]) < 7) {
				UUIDS = false;
			} else if (Integer.parseInt(version[1]) == 7) {
				if (Integer.parseInt(version[2]) >= 6) {
					UUIDS = true;
				} else {
					UUIDS = false;
				}
			}
		}
		// close mysql connection for reload
		closeMySQLConnections();
		// check essentials hook
		if (essentialsHook
				&& !getServer().getPluginManager().isPluginEnabled("Essentials")) {
			essentialsHook = false;
			getLogger().log(Level.WARNING,
					"Essentials plugin not found! Hook disabled.");
		}
		// detect if essentials has uuids
		if (essentialsHook) {
			// The UUID layout is assumed only when the Essentials version string is exactly
			// "TeamCity".
			essentialsUUIDS = getServer().getPluginManager()
					.getPlugin("Essentials").getDescription().getVersion()
					.equals("TeamCity");
		}
		// check quests hook
		if (questsHook
				&& !getServer().getPluginManager().isPluginEnabled("Quests")) {
			questsHook = false;
			getLogger().log(Level.WARNING,
					"Quests plugin not found! Hook disabled.");
		}
		// check mcmmo hook
		if (mcmmoHook
				&& !getServer().getPluginManager().isPluginEnabled("mcMMO")) {
			mcmmoHook = false;
			getLogger().log(Level.WARNING,
					"mcMMO plugin not found! Hook disabled.");
		}
		// check factions hook
		if (factionsHook
				&& !getServer().getPluginManager().isPluginEnabled("Factions")) {
			factionsHook = false;
			getLogger().log(Level.WARNING,
					"Factions plugin not found! Hook disabled.");
		}
		// check magicspells hook
		if (magicspellsHook
				&& !getServer().getPluginManager().isPluginEnabled(
						"MagicSpells")) {
			magicspellsHook = false;
			getLogger().log(Level.WARNING,
					"MagicSpells plugin not found! Hook disabled.");
		}
		// check ezblocks hook and settings
		if (ezblocksHook
				&& !getServer().getPluginManager().isPluginEnabled("EZBlocks")) {
			ezblocksHook = false;
			getLogger().log(Level.WARNING,
					"EZBlocks plugin not found! Hook disabled.");
		}
		// create mysql connection
		if (ezblocksHook) {
			// load database settings from the EZBlocks config.yml
			FileConfiguration config = YamlConfiguration.loadConfiguration(new File(
					"plugins/EZBlocks", "config.yml"));
			// ezblocks mysql
			ezblocksMYSQL = config.getBoolean("database.enabled");
			if (ezblocksMYSQL) {
				try {
					// If the connection fails, the hook is turned off, while ezblocksTable is still
					// set.
					ezblocksDB = DriverManager.getConnection("jdbc:mysql://"
							+ config.getString("database.hostname") + ":"
							+ config.getInt("database.port") + "/"
							+ config.getString("database.database")
							+ "?user=" + config.getString("database.username")
							+ "&password=" + config.getString("database.password")
							+ "&allowReconnect=true");
				} catch (SQLException e) {
					e.printStackTrace();
					ezblocksHook = false;
				}
				// The table is the EZBlocks prefix plus "playerblocks", e.g. prefix "ez_" gives
				// "ez_playerblocks".
				ezblocksTable = config.getString("database.prefix")
						+ "playerblocks";
			}
		}
	}

	// close database connections
	private void closeMySQLConnections() {
		// ezblocks
		try {
			if (ezblocksDB != null) {
				if (!ezblocksDB.isClosed()) {
					ezblocksDB.close();
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Cleared even after a failed close, so later calls see no connection.
		ezblocksDB = null;
		ezblocksTable = null;
	}

	// delete all data
	private void deleteAllData() {
		// delete data
		if (deleteData) {
			if (UUIDS) {
				// UUID servers keep player files in playerdata, older servers in players, both
				// under the main world folder.
				deleteFiles(new File(mainWorld + "/playerdata"));
			} else {
				deleteFiles(new File(mainWorld + "/players"));
			}
		}
		// delete stats
		if (deleteStats) {
			deleteFiles(new File(mainWorld + "/stats"));
		}
		// delete essentials data
		if (essentialsHook) {
			// usermap.csv is removed only with the UUID layout; userdata is cleared either way.
			if (essentialsUUIDS) {
				deleteFile(new File("plugins/Essentials/usermap.csv"));
			}
			deleteFiles(new File("plugins/Essentials/userdata"));
		}
		// delete quests data
		if (questsHook) {
			deleteFiles(new File("plugins/Quests/data"));
		}
		// delete mcmmo data
		if (mcmmoHook) {
			// iterate over all stored usernames
			for (String user : mcMMO.getDatabaseManager().getStoredUsers()) {
				// remove user from database
				mcMMO.getDatabaseManager().removeUser(user);
			}
		}
		// delete factions data
		if (factionsHook) {
			deleteFiles(new File("mstore/factions_mplayer"));
		}
		// delete magicspells data
		if (magicspellsHook) {
			deleteFiles(new File("plugins/MagicSpells/spellbooks"));
		}
		// delete ezblocks data
		if (ezblocksHook) {
			if (ezblocksMYSQL) {
				// With MySQL every row of the table is removed; otherwise the whole stats.yml is
				// deleted.
				deleteMySQLRecords(ezblocksDB, ezblocksTable);
			} else {
				deleteFile(new File("plugins/EZBlocks", "stats.yml"));
			}
		}
	}

	// delete data
	private void deleteData(OfflinePlayer player, Data data) {
		switch (data) {
		case ALL:
			// iterate through enum
			for (Data dat : Data.values()) {
				// ALL is skipped here so the loop does not call itself again without end; every
				// other type runs once.
				if (dat != Data.ALL) {
					deleteData(player, dat);
				}
			}
			break;
		case DATA:
			// delete data
			if (deleteData) {
				if (UUIDS) {
					deleteFile(new File(mainWorld + "/playerdata"), player
							.getUniqueId() + ".dat");
				} else {
					// fall back to older username data files
					deleteFile(new File(mainWorld + "/players"), player.getName()
							+ ".dat");
				}
			}
			break;
		case ESSENTIALS:
			// delete essentials
			if (essentialsHook) {
				if (essentialsUUIDS) {
					deleteFile(new File("plugins/Essentials/userdata"), player
							.getUniqueId() + ".yml");
				} else {
					// fall back to older username data files
					deleteFile(new File("plugins/Essentials/userdata"), player
							.getName().toLowerCase() + ".yml");
				}
			}
			break;
		case EZBLOCKS:
			// delete ezblocks data
			if (ezblocksHook) {
				if (ezblocksMYSQL) {
					deleteMySQLRecord(ezblocksDB, ezblocksTable, "uuid", player
							.getUniqueId().toString());
				} else {
					// Without MySQL, stats.yml keeps one top-level key per UUID string, and only
					// that key is removed.
					deleteConfigPath(new File("plugins/EZBlocks", "stats.yml"),
							player.getUniqueId().toString());
				}
			}
			break;
		case FACTIONS:
			// delete factions data
			if (factionsHook) {
				deleteFile(new File("mstore/factions_mplayer"), player
						.getUniqueId() + ".json");
			}
			break;
		case MAGICSPELLS:
			// delete magicspells data, uuid without dashes as file name
			if (magicspellsHook) {
				// The dashes are removed, so the 36-character UUID becomes a 32-character file
				// name.
				deleteFile(new File("plugins/MagicSpells/spellbooks"),
						player.getUniqueId().toString().replaceAll("-", "")
								+ ".txt");
			}
			break;
		case MCMMO:
			// delete mcmmo data
			if (mcmmoHook) {
				// remove user from database
				mcMMO.getDatabaseManager().removeUser(player.getName());
			}
			break;
		case QUESTS:
			// delete quests data, uuid file name
			if (questsHook) {
				deleteFile(new File("plugins/Quests/data"), player
						.getUniqueId() + ".yml");
			}
			break;
		case STATS:
			// delete stats
			if (deleteStats) {
				if (UUIDS) {
					deleteFile(new File(mainWorld + "/stats"), player
							.getUniqueId() + ".json");
				} else {
					// fall back to older username stats files
					deleteFile(new File(mainWorld + "/stats"), player.getName()
							+ ".json");
				}
			}
			break;
		}
	}

	/**
	 * LOWEST priority makes this handler run before other handlers of the same event.
	 */
	@EventHandler(priority = EventPriority.LOWEST)
	public void onPlayerQuit(PlayerQuitEvent event) {
		// player needs to be final for the anonymous runnable
		final Player player = event.getPlayer();
		// delete on player leave
		if (playerLeave) {
			// run a little later and asynchronously
			getServer().getScheduler().runTaskLaterAsynchronously(this,
					new Runnable() {
						public void run() {
							// Runs 10 ticks after the quit on an async thread, so deleteData and
							// the hook calls it makes run off the main server thread.
							deleteData(player, Data.ALL);
						}
					}, 10L); // 10 ticks is ~1/2 a second
		}
	}

	// player reset command
	public boolean onCommand(CommandSender sender, Command command,
			String label, String[] args) {
		// The label is matched against three names, and the method always returns true, so Bukkit
		// never shows its own usage text.
		if (label.equalsIgnoreCase("playerreset")
				|| label.equalsIgnoreCase("reset")
				|| label.equalsIgnoreCase("pr")) {
			// check arguments
			if (args.length == 0) {
				// usage
				sender.sendMessage(ChatColor.YELLOW + "Usage: " + ChatColor.AQUA
						+ "/reset <player> <data type>");
				// get data types from enum
				String dataTypes = "";
				for (Data data : Data.values()) {
					// Every name gets a trailing ", ", including the last, e.g. "all, data,
					// essentials, ..., stats, ".
					dataTypes += data.toString().toLowerCase() + ", ";
				}
				// notify data types
				sender.sendMessage(ChatColor.YELLOW + "Data types: "
						+ ChatColor.AQUA + dataTypes);
				return true;
			}
			// check arguments
			if (args.length == 1) {
				// reload command
				if (args[0].equalsIgnoreCase("reload")) {
					// check permissions
					if (sender.hasPermission("playerreset.reload")) {
						// reloadConfig rereads the file from disk first; loadConfig then copies
						// the new values into the fields and rebuilds the connection.
						reloadConfig();
						loadConfig();
						sender.sendMessage(ChatColor.GREEN
								+ "The configuration has been succesfully reloaded.");
					} else {
						sender.sendMessage(ChatColor.RED
								+ "You don't have permission.");
					}
				}
			} else if (args.length == 2) {
				// delete player data
				OfflinePlayer player = getServer().getOfflinePlayer(args[0]);
				// check if player exists to avoid NPE
				if (player == null) {
					sender.sendMessage(ChatColor.RED
							+ "The player could not be found.");
				} else if (player.isOnline()) {
					// Deletion only goes ahead for players who are not online.
					sender.sendMessage(ChatColor.RED
							+ "The player must be offline to prevent errors.");
				} else {
					// data is defaulted to null to check for errors
					Data data = null;
					try {
						// valueOf throws for names that do not match, which leaves data null;
						// upper-casing makes the match case-insensitive.
						data = Data.valueOf(args[1].toUpperCase());
					} catch (IllegalArgumentException e) {
						// data type could not be found
					}
					if (data == null) {
						// data type could not be found
						sender.sendMessage(ChatColor.RED
								+ "Invalid data type.");
					} else {
						// get permission
						String permission = data.toString().toLowerCase();
						// ALL needs "playerreset.*"; every other type needs its own node, e.g.
						// "playerreset.mcmmo".
						if (data.toString().equalsIgnoreCase("all")) {
							permission = "*";
						}
						// check permissions
						if (sender
								.hasPermission("playerreset." + permission)) {
							// check for plugin hooks
							if (args[1].equalsIgnoreCase("essentials")
									&& !essentialsHook) {
								// ALL, DATA and STATS pass these checks, and deleteData then skips
								// each hook that is off without a message.
								sender.sendMessage(ChatColor.RED
										+ "Essentials is not enabled.");
							} else if (args[1].equalsIgnoreCase("quests")
									&& !questsHook) {
								sender.sendMessage(ChatColor.RED
										+ "Quests is not enabled.");
							} else if (args[1].equalsIgnoreCase("mcmmo")
									&& !mcmmoHook) {
								sender.sendMessage(ChatColor.RED
										+ "mcMMO is not enabled.");
							} else if (args[1].equalsIgnoreCase("factions")
									&& !factionsHook) {
								sender.sendMessage(ChatColor.RED
										+ "Factions is not enabled.");
							} else if (args[1].equalsIgnoreCase("magicspells")
									&& !magicspellsHook) {
								sender.sendMessage(ChatColor.RED
										+ "MagicSpells is not enabled.");
							} else if (args[1].equalsIgnoreCase("ezblocks")
									&& !ezblocksHook) {
								sender.sendMessage(ChatColor.RED
										+ "EZBLocks is not enabled.");
							} else {
								// deleted
								deleteData(player, data);
								// retrieve name for data type
								String name = data.toString().toLowerCase()
										+ " data";
								// Hook types read as "<type> data", e.g. "mcmmo data", while DATA
								// and STATS use their plain names.
								if (data.toString().equalsIgnoreCase("data")) {
									name = "data";
								} else if (data.toString()
										.equalsIgnoreCase("stats")) {
									name = "stats";
								}
								sender.sendMessage(ChatColor.GREEN
										+ player.getName() + "'s " + name
										+ " has been deleted.");
							}
						} else {
							sender.sendMessage(ChatColor.RED
									+ "You don't have permission.");
						}
					}
				}
			} else {
				// usage
				sender.sendMessage(ChatColor.YELLOW + "Usage: " + ChatColor.AQUA
						+ "/reset <player> <data type>");
			}
		}
		return true;
	}

	// delete all files in a directory
	private void deleteFiles(File directory) {
		// check if directory exists
		if (directory.exists()) {
			// get files
			File[] files = directory.listFiles();
			// check if the directory could be listed
			if (files != null) {
				// iterate over files
				for (File file : files) {
					// delete
					file.delete();
				}
			}
		}
	}

	// delete a single file
	private void deleteFile(File file) {
		// check if file exists
		if (file.exists()) {
			// attempt to delete file
			file.delete();
		}
	}

	// delete a single file within a directory
	private void deleteFile(File directory, String fileName) {
		// merge directory and file name
		deleteFile(new File(directory, fileName));

	}

	// delete a configuration path
	private void deleteConfigPath(File file, String path) {
		// A missing file yields an empty configuration, so contains is false and nothing is
		// written.
		FileConfiguration config = YamlConfiguration.loadConfiguration(file);
		if (config != null) {
			if (config.contains(path)) {
				// Setting the path to null removes the key before the file is saved again.
				config.set(path, null);
				try {
					config.save(file);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// delete mysql records where a field matches a value
	private void deleteMySQLRecord(Connection connection, String table,
			String field, String value) {
		if (connection != null) {
			// Table and field are spliced into the SQL text, so they must be plain
			// identifiers; only value is bound as a parameter.
			try (PreparedStatement statement = connection.prepareStatement(
					"DELETE FROM " + table + " WHERE " + field + "=?")) {
				statement.setString(1, value);
				statement.executeUpdate();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	// delete all mysql records
	private void deleteMySQLRecords(Connection connection, String table) {
		if (connection != null) {
			try (Statement statement = connection.createStatement()) {
				statement.executeUpdate("DELETE FROM " + table);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

}
