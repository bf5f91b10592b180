/*
 * Properties added to every configuration the loader applies. They are read once, from the file
 * named by the system property com.zalnoren.mbs.osgi.cm.config.global: UTF-8 text, blank lines
 * and lines starting with # are skipped, every other line is <pid>/<key>=<value>.
 */
package com.zalnoren.mbs.services.cm;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GlobalConfigProperties {

	public static final String GLOBAL_FILE_PROPERTY = "com.zalnoren.mbs.osgi.cm.config.global";

	private static GlobalConfigProperties instance;

	private final Map<String, Map<String, String>> properties = new HashMap<String, Map<String, String>>();

	private final List<String> badLines = new ArrayList<String>();

	private IOException loadError;

	private GlobalConfigProperties(String fileName) {
		if (fileName == null) {
			return;
		}
		try {
			List<String> lines = Files.readAllLines(Paths.get(fileName), StandardCharsets.UTF_8);
			for (int i = 0; i < lines.size(); i++) {
				String line = lines.get(i).trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				int slash = line.indexOf('/');
				int eq = line.indexOf('=', slash + 1);
				if (slash <= 0 || eq < 0) {
					badLines.add(String.valueOf(i + 1));
					continue;
				}
				properties.computeIfAbsent(line.substring(0, slash).trim(), pid -> new HashMap<String, String>())
						.put(line.substring(slash + 1, eq).trim(), line.substring(eq + 1).trim());
			}
		} catch (IOException e) {
			loadError = e;
		}
	}

	public static synchronized GlobalConfigProperties getInstance() {
		if (instance == null) {
			instance = new GlobalConfigProperties(System.getProperty(GLOBAL_FILE_PROPERTY));
		}
		return instance;
	}

	public IOException checkLoadError() {
		return loadError;
	}

	public List<String> checkBadLines() {
		return badLines;
	}

	/**
	 * Puts the global values given for the pid into the dictionary, replacing values of the same key.
	 */
	public void updateProperties(String pid, Dictionary<String, Object> dictionary) {
		Map<String, String> values = properties.get(pid);
		if (values != null && dictionary != null) {
			for (Map.Entry<String, String> entry : values.entrySet()) {
				dictionary.put(entry.getKey(), entry.getValue());
			}
		}
	}
}
