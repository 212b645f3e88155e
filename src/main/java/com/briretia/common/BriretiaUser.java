package com.briretia.common;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.prefs.BackingStoreException;

import org.apache.commons.lang.NullArgumentException;
import org.ini4j.InvalidFileFormatException;

/**
 * Represents an administrative user in Briretia. Loads data from the user's
 * ini config file in SEARCH_HOME/admin/users.
 * 
 */
public class BriretiaUser {

	/** Preferences for the user read from their ini config file. */
	private final BriretiaIniFile userIniPreferences;

	/** User's name. */
	private final String userName;

	/**
	 * Creates a new BriretiaUser and attempts to read their config file.
	 * 
	 * @param userName
	 *            User's name, cannot be null.
	 * @throws EnvironmentVariableException
	 *             If the server environment is incorrectly set up.
	 * @throws InvalidFileFormatException
	 * @throws IOException
	 */
	public BriretiaUser(String userName) throws EnvironmentVariableException,
			InvalidFileFormatException, IOException {

		// NullArgumentException is an IllegalArgumentException, so it is unchecked.
		if (userName == null) {
			throw new NullArgumentException("userName");
		}

		this.userName = userName;

		java.io.File searchHome = Environment.getValidSearchHome();

		// Resolves to SEARCH_HOME/admin/users/<userName>.ini, with userName inserted as given.
		java.io.File userConfigFile = new java.io.File(searchHome + java.io.File.separator + "admin"
				+ java.io.File.separator + "users" + java.io.File.separator + userName + ".ini");

		// A missing file is reported before any parsing.
		if (!userConfigFile.exists()) {
			throw new FileNotFoundException("User config file does not exist: " + userConfigFile);
		}
		userIniPreferences = new BriretiaIniFile(userConfigFile);
	}

	/**
	 * Gets one of the user's preferences.
	 * 
	 * @param section
	 *            ini file section.
	 * @param key
	 *            Key to lookup in the section.
	 * @return User's value for the specified key, null if no value exists for
	 *         the key.
	 */
	public String get(String section, String key)
			throws BackingStoreException {

		// section may be null, meaning the global section; key may not.
		if (key == null) {
			throw new NullArgumentException("key");
		}

		// An unknown section is created empty by the lookup, so this returns null.
		String val = userIniPreferences.get(section, key);
		return val;
	}

	public String getUserName() {
		return this.userName;
	}
}
