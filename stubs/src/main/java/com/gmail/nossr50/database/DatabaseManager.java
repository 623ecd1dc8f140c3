// Stand-in for mcMMO's com.gmail.nossr50.database.DatabaseManager over its flat file: one user a line,
// fields split by ':', the name first.
package com.gmail.nossr50.database;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class DatabaseManager {

	private final File file;

	public DatabaseManager(File file) {
		this.file = file;
	}

	public synchronized List<String> getStoredUsers() {
		List<String> users = new ArrayList<>();
		for (String line : lines()) {
			users.add(line.split(":")[0]);
		}
		return users;
	}

	/**
	 * Rewrites the file without the user's line; false when the user is not stored.
	 */
	public synchronized boolean removeUser(String name) {
		List<String> lines = lines();
		List<String> kept = new ArrayList<>();
		for (String line : lines) {
			if (!line.split(":")[0].equalsIgnoreCase(name)) {
				kept.add(line);
			}
		}
		if (kept.size() == lines.size()) {
			return false;
		}
		try {
			Files.write(file.toPath(), kept, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return true;
	}

	private List<String> lines() {
		List<String> lines = new ArrayList<>();
		try {
			if (file.exists()) {
				for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
					if (!line.isEmpty()) {
						lines.add(line);
					}
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return lines;
	}
}
