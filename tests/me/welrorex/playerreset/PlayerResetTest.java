package me.welrorex.playerreset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the part's plugin, by its own plugin.yml and config.yml, in the stand-in server in its own process,
 * in a server folder that each test fills.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class PlayerResetTest {

	/**
	 * Built with the same formula as StandInPlayer.getUniqueId, so these match the UUIDs the
	 * plugin sees for the same names.
	 */
	private static final String STEVE = uuid("Steve");
	private static final String ALEX = uuid("Alex");
	private static final String PLUGINS = "plugins: {Essentials: TeamCity, Quests: '2.0', mcMMO: '1.5', Factions: '2.7', "
			+ "MagicSpells: '3.0', EZBlocks: '1.0'}\n";
	private static final String HOOKS = "hook: {essentials: true, quests: true, mcmmo: true, factions: true, "
			+ "magicspells: true, ezblocks: true}\n";
	private static final String CONFIG = "plugins/PlayerReset/config.yml";
	private static final String MCMMO = "plugins/mcMMO/flatfile/mcmmo.users";
	private static final String EZBLOCKS = "plugins/EZBlocks/stats.yml";
	// The MariaDB that .ci/run starts; README.md tells how to set it up by hand.
	private static final String DATABASE = "jdbc:mysql://localhost:3306/playerreset";

	/**
	 * A fresh folder for each test, used as the server's working directory, so every relative path
	 * in this class resolves inside it.
	 */
	@TempDir
	File folder;

	private Process server;
	private BufferedReader output;

	@AfterEach
	void kill() {
		if (server != null) {
			// Kills a server that a failed test left running; the timeout runs the test on a
			// separate thread, so a test blocked in readLine still fails after 60 seconds.
			server.destroyForcibly();
		}
	}

	@Test
	void enableWritesConfigAndDisablesHooksOfMissingPlugins() throws Exception {
		run();
		// With no config.yml in the folder, the plugin writes its bundled one byte for byte,
		// compared here with the copy on the test class path.
		assertEquals(read(new File(getClass().getResource("/config.yml").toURI())), read(CONFIG));

		write(CONFIG, "hook: {mcmmo: true}\n");
		String printed = run("reset Steve mcmmo");
		assertTrue(printed.contains("[WARNING] [PlayerReset] mcMMO plugin not found! Hook disabled."), printed);
		assertTrue(printed.contains("mcMMO is not enabled."), printed);
		assertTrue(read(CONFIG).contains("server-startup: false"));
		assertTrue(read(CONFIG).contains("mcmmo: true"));
	}

	@Test
	void startupWipesEveryPlayer() throws Exception {
		players(HOOKS + "active: {server-startup: true}\n");
		run("stop");
		assertWiped(STEVE, ALEX);
		// The startup wipe also removes the shared usermap.csv and stats.yml and leaves the mcMMO
		// flat file empty.
		assertFalse(exists("plugins/Essentials/usermap.csv"));
		assertFalse(exists(EZBLOCKS));
		assertEquals("", read(MCMMO));
	}

	@Test
	void shutdownWipesEveryPlayer() throws Exception {
		players(HOOKS + "active: {server-shutdown: true}\n");
		run();
		assertWiped(STEVE, ALEX);
		assertEquals("", read(MCMMO));
	}

	@Test
	void quitResetsThatPlayerLater() throws Exception {
		players(HOOKS + "active: {player-leave: true}\n");
		run("join Alex", "quit Alex");
		assertWiped(ALEX);
		assertKept(STEVE);
		assertEquals("Steve:1:2\n", read(MCMMO));
		assertEquals(STEVE + ": 5\n", read(EZBLOCKS));
	}

	@Test
	void usageForNoArgumentsOrMoreThanTwo() throws Exception {
		assertEquals("Enabling PlayerReset v1.0\nUsage: /reset <player> <data type>\nData types: all, data, essentials, "
				+ "ezblocks, factions, magicspells, mcmmo, quests, stats, \nUsage: /reset <player> <data type>\n",
				run("reset", "pr a b c"));
	}

	@Test
	void reloadRereadsConfigWithPermission() throws Exception {
		players(HOOKS);
		start();
		type("reset");
		// Waiting for the reply shows the server has handled the first command before the config
		// is rewritten below.
		await("Data types");
		write(CONFIG, HOOKS + "active: {player-leave: true}\n");
		type("as Alex reset reload", "reset reload", "join Alex", "quit Alex");
		String printed = stop();
		assertTrue(printed.contains("Alex: You don't have permission.\nThe configuration has been succesfully reloaded."),
				printed);
		assertWiped(ALEX);
	}

	@Test
	void resetDeletesOnlyThatPlayersDataOfEachType() throws Exception {
		players(HOOKS);
		start();
		// Same order as files(), so step i must delete file i and leave file i + 1; the first two
		// types are reported without the word data.
		String[] types = { "data", "stats", "essentials", "quests", "factions", "magicspells" };
		for (int i = 0; i < types.length; i++) {
			type("playerreset Steve " + types[i]);
			await("Steve's " + (i < 2 ? types[i] : types[i] + " data") + " has been deleted.");
			assertFalse(exists(files(STEVE).get(i)), types[i]);
			assertTrue(i + 1 == types.length || exists(files(STEVE).get(i + 1)), types[i]);
		}
		type("reset Steve mcmmo");
		await("Steve's mcmmo data has been deleted.");
		// Only Alex's line is left in the mcMMO flat file.
		assertEquals("Alex:3:4\n", read(MCMMO));
		type("reset Steve ezblocks");
		await("Steve's ezblocks data has been deleted.");
		assertEquals(ALEX + ": 7\n", read(EZBLOCKS));
		assertKept(ALEX);

		type("reset Alex all");
		await("Alex's all data has been deleted.");
		assertWiped(ALEX);
		assertEquals("", read(MCMMO));
		// An empty map written as YAML comes out as {}, so Alex's key was removed while the file
		// itself was kept.
		assertEquals("{}\n", read(EZBLOCKS));
		assertTrue(exists("plugins/Essentials/usermap.csv"));
		stop();
	}

	@Test
	void refusalsDeleteNothing() throws Exception {
		players("");
		String printed = run("join Steve", "reset Steve data", "quit Steve", "reset Steve nonsense", "as Alex reset Steve data",
				"as Alex reset Steve all", "reset Steve ezblocks");
		// Steve being online blocks the first reset; after his quit the unknown type is rejected,
		// Alex is refused twice and ezblocks is reported not enabled.
		assertTrue(printed.endsWith("The player must be offline to prevent errors.\nInvalid data type.\n"
				+ "Alex: You don't have permission.\nAlex: You don't have permission.\nEZBLocks is not enabled.\n"), printed);
		assertKept(STEVE);
	}

	@Test
	void namesFilesBefore176AndEssentialsByNameWithoutTeamCity() throws Exception {
		// An older Bukkit version and Essentials 2.13 make the plugin use name-based files:
		// world/players, world/stats and lower-case Essentials user files.
		write("stand-in.yml", "bukkit-version: 1.7.2-R0.3\nplugins: {Essentials: '2.13'}\n");
		write(CONFIG, "hook: {essentials: true}\n");
		List<String> files = Arrays.asList("world/players/Steve.dat", "world/stats/Steve.json",
				"plugins/Essentials/userdata/steve.yml", "world/players/Alex.dat", "world/stats/Alex.json",
				"plugins/Essentials/userdata/alex.yml", "plugins/Essentials/usermap.csv", "world/playerdata/" + ALEX + ".dat");
		for (String file : files) {
			write(file, "");
		}
		run("reset Steve data", "reset Steve stats", "reset Steve essentials");
		for (int i = 0; i < files.size(); i++) {
			// Files 0 to 2 are Steve's and must be gone; the rest must stay.
			assertEquals(i > 2, exists(files.get(i)), files.get(i));
		}

		write(CONFIG, "hook: {essentials: true}\nactive: {server-startup: true}\n");
		run();
		for (int i = 0; i < files.size(); i++) {
			// The startup wipe then removes Alex's name-based files too, keeping usermap.csv and
			// the UUID-named playerdata file at indexes 6 and 7.
			assertEquals(i > 5, exists(files.get(i)), files.get(i));
		}
	}

	@Test
	void ezblocksOnMySQLDeletesRowsByUuid() throws Exception {
		players(HOOKS);
		// This EZBlocks config points at the test database, so the counts are kept in the
		// ez_playerblocks table rather than in stats.yml.
		write("plugins/EZBlocks/config.yml", "database: {enabled: true, hostname: localhost, port: 3306, "
				+ "database: playerreset, username: playerreset, password: playerreset, prefix: ez_}\n");
		try (Connection db = DriverManager.getConnection(DATABASE, "playerreset", "playerreset");
				Statement statement = db.createStatement();
				PreparedStatement insert = db.prepareStatement("INSERT INTO ez_playerblocks VALUES (?, ?)")) {
			statement.executeUpdate("CREATE TABLE IF NOT EXISTS ez_playerblocks (uuid VARCHAR(36), blocks INT)");
			statement.executeUpdate("DELETE FROM ez_playerblocks");
			for (String uuid : new String[] { STEVE, ALEX }) {
				insert.setString(1, uuid);
				insert.setInt(2, 5);
				insert.executeUpdate();
			}
			// Aborted_clients is server-wide, so the test compares it before and after instead of
			// expecting a fixed number.
			long aborted = abortedClients(statement);
			run("reset Steve ezblocks");
			assertEquals(ALEX, uuids(statement));
			// onDisable closes the connection, so the server does not count it as aborted.
			assertEquals(aborted, abortedClients(statement));

			write(CONFIG, HOOKS + "active: {server-startup: true}\n");
			run();
			assertEquals("", uuids(statement));

			// The shutdown hook runs after onDisable, on a connection that it closes itself.
			insert.executeUpdate();
			// The insert above reuses the last bound parameters, Alex's UUID and 5, so Alex's row
			// is back for the shutdown wipe to remove.
			write(CONFIG, HOOKS + "active: {server-shutdown: true}\n");
			run();
			assertEquals("", uuids(statement));
			assertEquals(aborted, abortedClients(statement));
		}
	}

	private static String uuids(Statement statement) throws Exception {
		String uuids = "";
		// Rows are joined in UUID order with no separator, so "" means no rows and ALEX means only
		// Alex's row.
		try (ResultSet rows = statement.executeQuery("SELECT uuid FROM ez_playerblocks ORDER BY uuid")) {
			while (rows.next()) {
				uuids += rows.getString(1);
			}
		}
		return uuids;
	}

	private static long abortedClients(Statement statement) throws Exception {
		try (ResultSet row = statement.executeQuery("SHOW GLOBAL STATUS LIKE 'Aborted_clients'")) {
			row.next();
			return row.getLong(2);
		}
	}

	private static String uuid(String name) {
		return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
	}

	/**
	 * A player's world file, stats and Essentials, Quests, Factions and MagicSpells files, by UUID.
	 */
	private static List<String> files(String uuid) {
		// The order matches the type list in resetDeletesOnlyThatPlayersDataOfEachType; the
		// MagicSpells name drops the UUID's dashes.
		return Arrays.asList("world/playerdata/" + uuid + ".dat", "world/stats/" + uuid + ".json",
				"plugins/Essentials/userdata/" + uuid + ".yml", "plugins/Quests/data/" + uuid + ".yml",
				"mstore/factions_mplayer/" + uuid + ".json", "plugins/MagicSpells/spellbooks/" + uuid.replace("-", "") + ".txt");
	}

	/**
	 * Every hooked plugin installed, with the data of Steve and Alex, and the plugin's config.yml as given.
	 */
	private void players(String config) throws IOException {
		write("stand-in.yml", PLUGINS);
		write(CONFIG, config);
		for (String uuid : new String[] { STEVE, ALEX }) {
			for (String file : files(uuid)) {
				write(file, "");
			}
		}
		write(MCMMO, "Steve:1:2\nAlex:3:4\n");
		write(EZBLOCKS, STEVE + ": 5\n" + ALEX + ": 7\n");
		write("plugins/Essentials/usermap.csv", "steve," + STEVE + "\n");
	}

	private void assertWiped(String... uuids) {
		for (String uuid : uuids) {
			for (String file : files(uuid)) {
				assertFalse(exists(file), file);
			}
		}
	}

	private void assertKept(String uuid) {
		for (String file : files(uuid)) {
			assertTrue(exists(file), file);
		}
	}

	private void write(String path, String text) throws IOException {
		File file = new File(folder, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private String read(String path) throws IOException {
		return read(new File(folder, path));
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private boolean exists(String path) {
		return new File(folder, path).exists();
	}

	private String run(String... lines) throws Exception {
		start();
		type(lines);
		return stop();
	}

	private void start() throws IOException {
		server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "standin.StandInServer").directory(folder)
				.redirectErrorStream(true).start();
		output = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
	}

	private void type(String... lines) throws IOException {
		for (String line : lines) {
			server.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
		}
		server.getOutputStream().flush();
	}

	/**
	 * Reads what the server prints up to the line that holds the text, or to its end for null.
	 */
	private String await(String text) throws IOException {
		StringBuilder printed = new StringBuilder();
		String line;
		while ((line = output.readLine()) != null) {
			printed.append(line).append('\n');
			if (text != null && line.contains(text)) {
				break;
			}
		}
		return printed.toString();
	}

	/**
	 * Ends the input, which stops the server, and returns what it printed.
	 */
	private String stop() throws Exception {
		// Closing standard input makes the server's readLine return null, which ends its loop as
		// stop would.
		server.getOutputStream().close();
		String printed = await(null);
		// Exit code 0 comes from System.exit in main; an exception out of run gives a nonzero code
		// and fails here.
		assertEquals(0, server.waitFor());
		return printed;
	}
}
