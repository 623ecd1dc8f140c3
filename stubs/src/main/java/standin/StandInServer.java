// Stand-in for the Minecraft server that hosts the plugin: a plain host, not a rebuild of one. It reads
// stand-in.yml, loads plugins/*.jar and a plugin.yml on its class path, and runs console lines read from
// standard input (see README.md).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager, BukkitScheduler {

	private final String bukkitVersion;
	private final Map<String, Plugin> plugins = new LinkedHashMap<>();
	private final Map<String, JavaPlugin> commands = new HashMap<>();
	private final Map<String, StandInPlayer> online = new HashMap<>();
	private final List<Map.Entry<Listener, Method>> handlers = new ArrayList<>();
	private final List<Thread> tasks = Collections.synchronizedList(new ArrayList<Thread>());

	private final CommandSender console = new CommandSender() {

		@Override
		public void sendMessage(String message) {
			print(message);
		}

		@Override
		public boolean hasPermission(String name) {
			return true;
		}
	};

	public static void main(String[] args) throws Exception {
		Map<String, Object> settings = Collections.emptyMap();
		if (new File("stand-in.yml").exists()) {
			settings = yaml(new FileInputStream("stand-in.yml"));
		}
		new StandInServer(settings).run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
		System.exit(0);
	}

	@SuppressWarnings("unchecked")
	private StandInServer(Map<String, Object> settings) {
		Object version = settings.get("bukkit-version");
		bukkitVersion = version == null ? "1.7.10-R0.1-SNAPSHOT" : version.toString();
		Map<String, Object> others = (Map<String, Object>) settings.get("plugins");
		if (others != null) {
			for (Map.Entry<String, Object> other : others.entrySet()) {
				final PluginDescriptionFile description = new PluginDescriptionFile(String.valueOf(other.getValue()));
				plugins.put(other.getKey(), () -> description);
			}
		}
	}

	private void run(BufferedReader in) throws Exception {
		ClassLoader own = StandInServer.class.getClassLoader();
		for (URL url : Collections.list(own.getResources("plugin.yml"))) {
			enable(own, url);
		}
		File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
		for (File jar : jars == null ? new File[0] : jars) {
			URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, own);
			enable(loader, loader.findResource("plugin.yml"));
		}
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
			String[] words = line.trim().split("\\s+");
			if (words.length == 2 && words[0].equals("join")) {
				// Joining fires no event, unlike Bukkit's PlayerJoinEvent; it only puts the player
				// in the online map.
				online.put(words[1].toLowerCase(), new StandInPlayer(words[1]));
			} else if (words.length == 2 && words[0].equals("quit") && online.containsKey(words[1].toLowerCase())) {
				fire(new PlayerQuitEvent(online.get(words[1].toLowerCase())));
				online.remove(words[1].toLowerCase());
			} else if (words.length > 2 && words[0].equals("as")) {
				dispatch(player(words[1]), Arrays.copyOfRange(words, 2, words.length));
			} else if (!words[0].isEmpty()) {
				dispatch(console, words);
			}
		}
		// Every task thread is joined before onDisable, so a delayed task still runs at stop;
		// Bukkit cancels a plugin's pending tasks when it disables the plugin.
		for (int i = 0; i < tasks.size(); i++) {
			tasks.get(i).join();
		}
		// Plugins are disabled in the order they were enabled; Bukkit disables them in reverse.
		for (Plugin plugin : plugins.values()) {
			if (plugin instanceof JavaPlugin) {
				((JavaPlugin) plugin).onDisable();
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void enable(ClassLoader loader, URL url) throws Exception {
		Map<String, Object> description = yaml(url.openStream());
		String name = (String) description.get("name");
		JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader).newInstance();
		plugin.init(this, new PluginDescriptionFile(String.valueOf(description.get("version"))),
				new File("plugins", name), logger(name));
		Map<String, Map<String, Object>> names = (Map<String, Map<String, Object>>) description.get("commands");
		if (names != null) {
			for (Map.Entry<String, Map<String, Object>> command : names.entrySet()) {
				commands.put(command.getKey().toLowerCase(), plugin);
				if (command.getValue() != null && command.getValue().get("aliases") != null) {
					for (Object alias : (List<Object>) command.getValue().get("aliases")) {
						commands.put(alias.toString().toLowerCase(), plugin);
					}
				}
			}
		}
		print("Enabling " + name + " v" + plugin.getDescription().getVersion());
		plugin.onEnable();
		// A plugin is registered only after onEnable returns, so during it getPlugin and
		// isPluginEnabled miss it; Bukkit already counts it enabled then.
		plugins.put(name, plugin);
	}

	private void dispatch(CommandSender sender, String[] words) {
		JavaPlugin plugin = commands.get(words[0].toLowerCase());
		if (plugin == null) {
			print("Unknown command: " + words[0]);
		} else {
			// The permission from plugin.yml is not checked, and a false result prints no usage;
			// Bukkit's command does both.
			plugin.onCommand(sender, new Command() {
			}, words[0], Arrays.copyOfRange(words, 1, words.length));
		}
	}

	private void fire(Object event) throws Exception {
		for (Map.Entry<Listener, Method> handler : handlers) {
			if (handler.getValue().getParameterTypes()[0].isInstance(event)) {
				// An exception from a handler leaves run and ends the server without onDisable;
				// Bukkit logs it and goes on.
				handler.getValue().invoke(handler.getKey(), event);
			}
		}
	}

	private StandInPlayer player(String name) {
		StandInPlayer player = online.get(name.toLowerCase());
		return player == null ? new StandInPlayer(name) : player;
	}

	private static Map<String, Object> yaml(InputStream stream) throws IOException {
		try (InputStream in = stream) {
			Map<String, Object> map = new Yaml().load(in);
			return map == null ? Collections.<String, Object> emptyMap() : map;
		}
	}

	/**
	 * Console output drops the colour codes, as a terminal shows none.
	 */
	private static void print(String text) {
		System.out.println(text.replaceAll("\u00a7.", ""));
	}

	private static Logger logger(final String name) {
		Logger logger = Logger.getLogger(name);
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {

			@Override
			public void publish(LogRecord record) {
				print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
				if (record.getThrown() != null) {
					record.getThrown().printStackTrace(System.out);
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		return logger;
	}

	@Override
	public String getBukkitVersion() {
		return bukkitVersion;
	}

	@Override
	public PluginManager getPluginManager() {
		return this;
	}

	@Override
	public BukkitScheduler getScheduler() {
		return this;
	}

	@Override
	public OfflinePlayer getOfflinePlayer(String name) {
		return player(name);
	}

	@Override
	public void registerEvents(Listener listener, Plugin plugin) {
		// Only public methods are scanned; Bukkit also registers the listener class's own
		// non-public handlers.
		for (Method method : listener.getClass().getMethods()) {
			if (method.isAnnotationPresent(EventHandler.class)) {
				handlers.add(new AbstractMap.SimpleEntry<>(listener, method));
			}
		}
		handlers.sort(Comparator.comparing(handler -> handler.getValue().getAnnotation(EventHandler.class).priority()));
	}

	@Override
	public boolean isPluginEnabled(String name) {
		return plugins.containsKey(name);
	}

	@Override
	public Plugin getPlugin(String name) {
		return plugins.get(name);
	}

	/**
	 * Runs the task on a thread of its own after delay ticks of 50 ms.
	 */
	@Override
	public BukkitTask runTaskLaterAsynchronously(Plugin plugin, final Runnable task, final long delay) {
		Thread thread = new Thread(() -> {
			try {
				Thread.sleep(delay * 50);
			} catch (InterruptedException e) {
				return;
			}
			task.run();
		});
		tasks.add(thread);
		thread.start();
		return new BukkitTask() {
		};
	}

	/**
	 * A player of an offline-mode server, online while it stands in the online map; it holds no permission.
	 */
	private class StandInPlayer implements Player {

		private final String name;

		StandInPlayer(String name) {
			this.name = name;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public UUID getUniqueId() {
			return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
		}

		@Override
		public boolean isOnline() {
			return online.get(name.toLowerCase()) == this;
		}

		@Override
		public void sendMessage(String message) {
			print(name + ": " + message);
		}

		@Override
		public boolean hasPermission(String permission) {
			// Bukkit players also hold permissions that default to true for everyone; here every
			// check fails.
			return false;
		}
	}
}
