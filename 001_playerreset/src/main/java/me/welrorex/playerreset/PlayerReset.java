/*
 * Deletes player data from the main world's folders and from the files or database rows of
 * optional plugins: for every player at plugin enable, for every player from a JVM shutdown hook,
 * for one player after they quit, or for one player and one category by command. loadConfig copies
 * the config into fields, turns off any hook whose plugin is not enabled, and opens a MySQL
 * connection when the EZBlocks config enables a database. deleteAllData and deleteData only read
 * those fields. The EZBlocks connection is shared state: loadConfig closes and nulls it before
 * each load, and it is closed again in onDisable or by the shutdown hook.
 */
package me.welrorex.playerreset;

import com.gmail.nossr50.mcMMO;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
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

	/**
	 * World folder used as a path prefix relative to the working directory, as in mainWorld +
	 * "/playerdata".
	 */
	private String mainWorld;

	private boolean serverStartup;
	private boolean serverShutdown;

	private boolean playerLeave;

	/**
	 * Set from the Bukkit version in loadConfig; it picks the UUID-named "playerdata" layout or
	 * the name-named "players" layout for both bulk and per-player deletion.
	 */
	private boolean UUIDS;

	private boolean deleteData;
	private boolean deleteStats;

	private boolean essentialsHook;
	/**
	 * True only when the Essentials version string equals "TeamCity"; the bulk wipe then also
	 * deletes usermap.csv, and per-player deletion uses the UUID instead of the lowercased name.
	 */
	private boolean essentialsUUIDS;
	private boolean questsHook;
	private boolean mcmmoHook;
	private boolean factionsHook;
	private boolean magicspellsHook;
	private boolean ezblocksHook;

	/**
	 * Read from the EZBlocks config; the connection and table name are set only when this is true.
	 */
	private boolean ezblocksMYSQL;
	private Connection ezblocksDB;
	private String ezblocksTable;

	/**
	 * Categories for per-player deletion and for the command argument; ALL expands to every other
	 * constant, and declaration order sets the order of the usage list.
	 */
	private enum Data {
		ALL, DATA, ESSENTIALS, EZBLOCKS, FACTIONS, MAGICSPELLS, MCMMO, QUESTS, STATS
	}

	@Override
	public void onEnable() {
		// saveDefaultConfig writes the file only if it is missing, and copyDefaults with
		// saveConfig adds new default keys to an existing file; loadConfig must run before the
		// startup wipe because the wipe reads its flags.
		saveDefaultConfig();
		getConfig().options().copyDefaults(true);
		saveConfig();
		loadConfig();

		getServer().getPluginManager().registerEvents(this, this);

		if (serverStartup) {
			deleteAllData();
		}
		if (serverShutdown) {
			try {
				// The hook runs after plugins are disabled, so the connection it uses has to stay
				// open through onDisable.
				Runtime.getRuntime().addShutdownHook(new Thread() {

					@Override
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

	@Override
	public void onDisable() {
		// With the shutdown wipe on, its hook still needs the EZBlocks connection and closes it.
		if (!serverShutdown) {
			closeMySQLConnections();
		}
	}

	/**
	 * Also called by the reload command, so everything it sets is overwritten and the old
	 * connection is closed before a new one may be opened.
	 */
	private void loadConfig() {
		mainWorld = getConfig().getString("main-world");

		serverStartup = getConfig().getBoolean("active.server-startup");
		serverShutdown = getConfig().getBoolean("active.server-shutdown");

		playerLeave = getConfig().getBoolean("active.player-leave");

		deleteData = getConfig().getBoolean("delete.data");
		deleteStats = getConfig().getBoolean("delete.stats");

		essentialsHook = getConfig().getBoolean("hook.essentials");
		questsHook = getConfig().getBoolean("hook.quests");
		mcmmoHook = getConfig().getBoolean("hook.mcmmo");
		factionsHook = getConfig().getBoolean("hook.factions");
		magicspellsHook = getConfig().getBoolean("hook.magicspells");
		ezblocksHook = getConfig().getBoolean("hook.ezblocks");

		// Example: "1.7.10-R0.1-SNAPSHOT" becomes "1.7.10" and then ["1","7","10"]; major 1 and
		// minor 7 are equal, so the patch 10 >= 6 sets UUIDS to true.
		String[] version = getServer().getBukkitVersion().split("-")[0].split("\\.");

		// Player files are keyed by UUID from version 1.7.6 onwards
		if (Integer.parseInt(version[0]) > 1) {
			UUIDS = true;
		} else if (Integer.parseInt(version[0]) < 1) {
			UUIDS = false;
		} else {
			if (Integer.parseInt(version[1]) > 7) {
				UUIDS = true;
			} else if (Integer.parseInt(version[1]) < 7) {
				UUIDS = false;
			} else {
				if (Integer.parseInt(version[2]) >= 6) {
					UUIDS = true;
				} else {
					UUIDS = false;
				}
			}
		}

		// Runs before the hooks are checked so a reload never leaves an earlier connection open;
		// it also clears the table name.
		closeMySQLConnections();

		if (essentialsHook && !getServer().getPluginManager().isPluginEnabled("Essentials")) {
			essentialsHook = false;
			getLogger().log(Level.WARNING, "Essentials plugin not found! Hook disabled.");
		}
		if (essentialsHook) {
			essentialsUUIDS = getServer().getPluginManager().getPlugin("Essentials").getDescription().getVersion()
					.equals("TeamCity");
		}
		if (questsHook && !getServer().getPluginManager().isPluginEnabled("Quests")) {
			questsHook = false;
			getLogger().log(Level.WARNING, "Quests plugin not found! Hook disabled.");
		}
		if (mcmmoHook && !getServer().getPluginManager().isPluginEnabled("mcMMO")) {
			mcmmoHook = false;
			getLogger().log(Level.WARNING, "mcMMO plugin not found! Hook disabled.");
		}
		if (factionsHook && !getServer().getPluginManager().isPluginEnabled("Factions")) {
			factionsHook = false;
			getLogger().log(Level.WARNING, "Factions plugin not found! Hook disabled.");
		}
		if (magicspellsHook && !getServer().getPluginManager().isPluginEnabled("MagicSpells")) {
			magicspellsHook = false;
			getLogger().log(Level.WARNING, "MagicSpells plugin not found! Hook disabled.");
		}
		if (ezblocksHook && !getServer().getPluginManager().isPluginEnabled("EZBlocks")) {
			ezblocksHook = false;
			getLogger().log(Level.WARNING, "EZBlocks plugin not found! Hook disabled.");
		}

		if (ezblocksHook) {
			// Reads EZBlocks' own config file from its plugin folder, relative to the working
			// directory.
			FileConfiguration config = YamlConfiguration.loadConfiguration(new File("plugins/EZBlocks", "config.yml"));
			ezblocksMYSQL = config.getBoolean("database.enabled");
			if (ezblocksMYSQL) {
				// The URL is built from EZBlocks' database settings; if the connection fails, the
				// hook is turned off so no EZBlocks deletion runs.
				try {
					ezblocksDB = DriverManager.getConnection("jdbc:mysql://" + config.getString("database.hostname")
							+ ":" + config.getInt("database.port") + "/" + config.getString("database.database")
							+ "?user=" + config.getString("database.username") + "&password="
							+ config.getString("database.password") + "&allowReconnect=true");
				} catch (SQLException e) {
					e.printStackTrace();
					ezblocksHook = false;
				}
				// Table name is the EZBlocks prefix plus "playerblocks", e.g. "ez_" gives
				// "ez_playerblocks". It is set even if the connection failed and turned the hook
				// off.
				ezblocksTable = config.getString("database.prefix") + "playerblocks";
			}
		}
	}

	/**
	 * Can be called when no connection exists; after it runs, EZBlocks deletes do nothing, because
	 * both SQL helpers skip a null connection.
	 */
	private void closeMySQLConnections() {
		try {
			if (ezblocksDB != null && !ezblocksDB.isClosed()) {
				ezblocksDB.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		ezblocksDB = null;
		ezblocksTable = null;
	}

	/**
	 * Each category runs only if its flag is on. Directories are emptied rather than removed, the
	 * mcMMO store loses every stored user, and EZBlocks data goes either as all table rows or as
	 * the whole stats.yml file.
	 */
	private void deleteAllData() {
		if (deleteData) {
			if (UUIDS) {
				deleteFiles(new File(mainWorld + "/playerdata"));
			} else {
				deleteFiles(new File(mainWorld + "/players"));
			}
		}
		if (deleteStats) {
			deleteFiles(new File(mainWorld + "/stats"));
		}

		if (essentialsHook) {
			if (essentialsUUIDS) {
				deleteFile(new File("plugins/Essentials/usermap.csv"));
			}
			deleteFiles(new File("plugins/Essentials/userdata"));
		}

		if (questsHook) {
			deleteFiles(new File("plugins/Quests/data"));
		}

		if (mcmmoHook) {
			// Removes each name returned by mcMMO's database manager, one call per user.
			for (String user : mcMMO.getDatabaseManager().getStoredUsers()) {
				mcMMO.getDatabaseManager().removeUser(user);
			}
		}

		if (factionsHook) {
			deleteFiles(new File("mstore/factions_mplayer"));
		}

		if (magicspellsHook) {
			deleteFiles(new File("plugins/MagicSpells/spellbooks"));
		}

		if (ezblocksHook) {
			if (ezblocksMYSQL) {
				deleteMySQLRecords(ezblocksDB, ezblocksTable);
			} else {
				deleteFile(new File("plugins/EZBlocks/stats.yml"));
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void deleteData(OfflinePlayer player, Data data) {
		switch (data) {
		case ALL: {
			// ALL is excluded here, otherwise the call would recurse into itself without end.
			for (Data dat : Data.values()) {
				if (dat != Data.ALL) {
					deleteData(player, dat);
				}
			}
			break;
		}
		case DATA: {
			if (deleteData) {
				if (UUIDS) {
					deleteFile(new File(mainWorld + "/playerdata", player.getUniqueId() + ".dat"));
				} else {
					deleteFile(new File(mainWorld + "/players", player.getName() + ".dat"));
				}
			}
			break;
		}
		case ESSENTIALS: {
			if (essentialsHook) {
				if (essentialsUUIDS) {
					deleteFile(new File("plugins/Essentials/userdata", player.getUniqueId() + ".yml"));
				} else {
					deleteFile(new File("plugins/Essentials/userdata", player.getName().toLowerCase() + ".yml"));
				}
			}
			break;
		}
		case EZBLOCKS: {
			if (ezblocksHook) {
				if (ezblocksMYSQL) {
					deleteMySQLRecord(ezblocksDB, ezblocksTable, "uuid", player.getUniqueId().toString());
				} else {
					// Without MySQL, EZBlocks keeps stats in stats.yml under a key equal to the
					// player's UUID string.
					deleteConfigPath(new File("plugins/EZBlocks", "stats.yml"), player.getUniqueId().toString());
				}
			}
			break;
		}
		case FACTIONS: {
			if (factionsHook) {
				deleteFile(new File("mstore/factions_mplayer", player.getUniqueId() + ".json"));
			}
			break;
		}
		case MAGICSPELLS: {
			if (magicspellsHook) {
				deleteFile(new File("plugins/MagicSpells/spellbooks",
						player.getUniqueId().toString().replaceAll("-", "") + ".txt"));
			}
			break;
		}
		case MCMMO: {
			if (mcmmoHook) {
				// mcMMO users are removed by player name, not by UUID.
				mcMMO.getDatabaseManager().removeUser(player.getName());
			}
			break;
		}
		case QUESTS: {
			if (questsHook) {
				deleteFile(new File("plugins/Quests/data", player.getUniqueId() + ".yml"));
			}
			break;
		}
		case STATS: {
			if (deleteStats) {
				if (UUIDS) {
					deleteFile(new File(mainWorld + "/stats", player.getUniqueId() + ".json"));
				} else {
					deleteFile(new File(mainWorld + "/stats", player.getName() + ".json"));
				}
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * When enabled, deletion runs off the main thread 10 ticks after the quit, which is half a
	 * second at 20 ticks per second; the player is captured as a final local for the task.
	 */
	@EventHandler(priority = EventPriority.LOWEST)
	public void onPlayerQuit(PlayerQuitEvent event) {
		final Player player = event.getPlayer();
		if (playerLeave) {
			getServer().getScheduler().runTaskLaterAsynchronously(this, new Runnable() {
				@Override
				public void run() {
					deleteData(player, Data.ALL);
				}
			}, 10L);
		}
	}

	/**
	 * Matches three labels and always returns true, so Bukkit never prints a usage message of its
	 * own. No arguments shows the usage, one argument handles only "reload" and ignores anything
	 * else, two arguments reset a player, and more than two show the usage.
	 */
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		if (label.equalsIgnoreCase("playerreset") || label.equalsIgnoreCase("reset") || label.equalsIgnoreCase("pr")) {
			if (args.length == 0) {
				sender.sendMessage(ChatColor.YELLOW + "Usage: " + ChatColor.AQUA + "/reset <player> <data type>");
				String dataTypes = "";
				for (Data data : Data.values()) {
					// Builds a list such as "all, data, essentials, ..., stats, " that keeps the
					// trailing separator.
					dataTypes += data.toString().toLowerCase() + ", ";
				}
				sender.sendMessage(ChatColor.YELLOW + "Data types: " + ChatColor.AQUA + dataTypes);
			} else {
				if (args.length == 1) {
					if (args[0].equalsIgnoreCase("reload")) {
						if (sender.hasPermission("playerreset.reload")) {
							reloadConfig();
							loadConfig();
							sender.sendMessage(ChatColor.GREEN + "The configuration has been succesfully reloaded.");
						} else {
							sender.sendMessage(ChatColor.RED + "You don't have permission.");
						}
					}
				} else if (args.length == 2) {
					OfflinePlayer player = getServer().getOfflinePlayer(args[0]);
					if (player == null) {
						sender.sendMessage(ChatColor.RED + "The player could not be found.");
					} else if (player.isOnline()) {
						sender.sendMessage(ChatColor.RED + "The player must be offline to prevent errors.");
					} else {
						Data data = null;
						try {
							// toUpperCase lets "mcmmo" match MCMMO; an unknown name makes valueOf
							// throw, which leaves data null and leads to the "Invalid data type."
							// reply.
							data = Data.valueOf(args[1].toUpperCase());
						} catch (IllegalArgumentException e) {
						}
						if (data == null) {
							sender.sendMessage(ChatColor.RED + "Invalid data type.");
						} else {
							// The permission node is the lowercased type, so "mcmmo" needs
							// "playerreset.mcmmo", and ALL needs "playerreset.*".
							String permission = data.toString().toLowerCase();
							if (data.toString().equalsIgnoreCase("all")) {
								permission = "*";
							}
							if (sender.hasPermission("playerreset." + permission)) {
								// Only the single-plugin types are refused when their hook is off;
								// ALL, DATA and STATS go on to deleteData, which skips whatever is
								// disabled, and the success message is still sent.
								if (args[1].equalsIgnoreCase("essentials") && !essentialsHook) {
									sender.sendMessage(ChatColor.RED + "Essentials is not enabled.");
								} else if (args[1].equalsIgnoreCase("quests") && !questsHook) {
									sender.sendMessage(ChatColor.RED + "Quests is not enabled.");
								} else if (args[1].equalsIgnoreCase("mcmmo") && !mcmmoHook) {
									sender.sendMessage(ChatColor.RED + "mcMMO is not enabled.");
								} else if (args[1].equalsIgnoreCase("factions") && !factionsHook) {
									sender.sendMessage(ChatColor.RED + "Factions is not enabled.");
								} else if (args[1].equalsIgnoreCase("magicspells") && !magicspellsHook) {
									sender.sendMessage(ChatColor.RED + "MagicSpells is not enabled.");
								} else if (args[1].equalsIgnoreCase("ezblocks") && !ezblocksHook) {
									sender.sendMessage(ChatColor.RED + "EZBLocks is not enabled.");
								} else {
									deleteData(player, data);
									// Builds the noun for the reply, for example "quests data",
									// while DATA and STATS read simply "data" and "stats".
									String name = data.toString().toLowerCase() + " data";
									if (data.toString().equalsIgnoreCase("data")) {
										name = "data";
									} else if (data.toString().equalsIgnoreCase("stats")) {
										name = "stats";
									}
									sender.sendMessage(ChatColor.GREEN + player.getName() + "'s " + name
											+ " has been deleted.");
								}
							} else {
								sender.sendMessage(ChatColor.RED + "You don't have permission.");
							}
						}
					}
				} else {
					sender.sendMessage(ChatColor.YELLOW + "Usage: " + ChatColor.AQUA + "/reset <player> <data type>");
				}
			}
		}
		return true;
	}

	/**
	 * Removes only the entries directly inside the directory; File.delete fails on a non-empty
	 * subdirectory, so such a subdirectory is left in place, and the result of each delete is
	 * ignored.
	 */
	private void deleteFiles(File directory) {
		if (directory.exists()) {
			File[] files = directory.listFiles();
			if (files != null) {
				for (File file : files) {
					file.delete();
				}
			}
		}
	}

	private void deleteFile(File file) {
		if (file.exists()) {
			file.delete();
		}
	}

	@SuppressWarnings("deprecation")
	private void deleteConfigPath(File file, String path) {
		FileConfiguration config = YamlConfiguration.loadConfiguration(file);
		if (config != null) {
			if (config.contains(path)) {
				config.set(path, null);
				try {
					config.save(file);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Builds a statement of the form DELETE FROM ez_playerblocks WHERE uuid='<value>'; errors are
	 * printed and otherwise ignored.
	 */
	private void deleteMySQLRecord(Connection connection, String table, String field, String value) {
		if (connection != null) {
			try (Statement statement = connection.createStatement()) {
				statement.executeUpdate("DELETE FROM " + table + " WHERE " + field + "=" + "'" + value + "'");
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Removes every row of the table.
	 */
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
