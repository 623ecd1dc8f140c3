// Stand-in for the Bukkit API's org.bukkit.configuration.file.YamlConfiguration: the YAML is read and
// written by SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

	@Override
	public String saveToString() {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		return new Yaml(options).dump(values());
	}

	/**
	 * A missing file loads as an empty configuration.
	 */
	public static YamlConfiguration loadConfiguration(File file) {
		// Every IOException gives an empty configuration silently; Bukkit logs read errors other
		// than a missing file, and it also logs YAML that fails to parse, which throws here.
		try (InputStream stream = new FileInputStream(file)) {
			return loadConfiguration(stream);
		} catch (IOException e) {
			return new YamlConfiguration();
		}
	}

	@SuppressWarnings("unchecked")
	public static YamlConfiguration loadConfiguration(InputStream stream) {
		YamlConfiguration config = new YamlConfiguration();
		Object data = new Yaml().load(new InputStreamReader(stream, StandardCharsets.UTF_8));
		if (data instanceof Map) {
			config.root = (Map<String, Object>) data;
		}
		return config;
	}
}
