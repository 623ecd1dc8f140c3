// Stand-in for mcMMO's main class com.gmail.nossr50.mcMMO: only the member this project calls.
package com.gmail.nossr50;

import java.io.File;

import com.gmail.nossr50.database.DatabaseManager;

public class mcMMO {

	private static final DatabaseManager databaseManager = new DatabaseManager(
			new File("plugins/mcMMO/flatfile/mcmmo.users"));

	public static DatabaseManager getDatabaseManager() {
		return databaseManager;
	}
}
