// Stand-in for the Bukkit API's YamlConfiguration: nested sections addressed by dotted paths, read and
// written with SnakeYAML; a path missing from the file reads from the defaults.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Unlike Bukkit's, loading a file takes the defaults as a second argument and throws IOException
 * rather than logging it; set with a null value stores null instead of removing the key; and
 * getDouble of a value that is not a number gives 0.0, not the default's number.
 */
public class YamlConfiguration {

	private final Map<String, Object> root;
	private final YamlConfiguration defaults;

	private YamlConfiguration(Map<String, Object> root, YamlConfiguration defaults) {
		this.root = root;
		this.defaults = defaults;
	}

	/**
	 * Reads a file, or an empty configuration when there is none; defaults may be null.
	 */
	public static YamlConfiguration loadConfiguration(File file, YamlConfiguration defaults) throws IOException {
		if (!file.exists()) {
			return new YamlConfiguration(new LinkedHashMap<>(), defaults);
		}
		try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			return new YamlConfiguration(read(reader), defaults);
		}
	}

	public static YamlConfiguration loadConfiguration(InputStream stream) throws IOException {
		try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
			return new YamlConfiguration(read(reader), null);
		}
	}

	private static Map<String, Object> read(Reader reader) {
		Map<String, Object> map = new Yaml().load(reader);
		return map == null ? new LinkedHashMap<>() : map;
	}

	public void save(File file) throws IOException {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		file.getParentFile().mkdirs();
		try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
			new Yaml(options).dump(root, writer);
		}
	}

	@SuppressWarnings("unchecked")
	public void set(String path, Object value) {
		String[] keys = path.split("\\.");
		Map<String, Object> section = root;
		for (int i = 0; i < keys.length - 1; i++) {
			Object child = section.get(keys[i]);
			if (!(child instanceof Map)) {
				child = new LinkedHashMap<String, Object>();
				section.put(keys[i], child);
			}
			section = (Map<String, Object>) child;
		}
		section.put(keys[keys.length - 1], value);
	}

	public Object get(String path) {
		Object value = root;
		for (String key : path.split("\\.")) {
			value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
		}
		return value == null && defaults != null ? defaults.get(path) : value;
	}

	public double getDouble(String path) {
		Object value = get(path);
		return value instanceof Number ? ((Number) value).doubleValue() : 0.0;
	}

	public boolean getBoolean(String path) {
		Object value = get(path);
		return value instanceof Boolean && (Boolean) value;
	}
}
