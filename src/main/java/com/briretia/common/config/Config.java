package com.briretia.common.config;

import com.briretia.common.Controller;
import com.briretia.common.Environment;
import com.briretia.common.EnvironmentVariableException;
import com.briretia.common.Exceptions;
import com.briretia.common.io.store.Store;
import com.briretia.common.io.store.XmlRecord;
import com.briretia.common.io.store.xml.XmlStoreFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/** Provides an abstract means of getting/setting a configuration
 */
public abstract class Config  {

	// Key of environment variable for the search home
	public static final String SEACH_HOME = "SEARCH_HOME";

  /** System property naming the install directory */
  public static final String SYSPROP_INSTALL_DIR = "briretia.installdir";


	/////////////////////////////
  // Fields
  /////////////////////////////
  /** Log4j logger for this class and public access */
  private static Logger logger = Logger.getLogger(Config.class);
   /** Config data backing store */
  protected HashMap<String, String> configData = null;
  /** General configuration file setting - e.g. collection.cfg */
  protected String configFile;
  /** Command line options */
  private Options options;
  /**
   * Null when argument parsing failed. In that case the constructor loads nothing and configData
   * stays null.
   */
  protected CommandLine line;
  /** Interface to XML data store */
  protected Store<XmlRecord> xmlStore;
  /** The view that xmlStore was built for */
  protected String xmlStoreView;
  /** True if the setting for the collection config file (collection.cfg) has been set */
  private boolean collectionConfigSet = false;
  /** If collection.cfg is set, then this points to the config directory which that implies */
  private File configDirectory = null;

/////////////////////////////
// Construction: config
//
// Copes with various cases:
//   1. From command line args
//   2. With a File as the search home

	/**
	 * Construct basic config.
	 *
	 * Configuration information are read from command line arguments and
	 * config file(s).
	 *
	 * Following config. files are checked if found: 1.
	 * $SEARCH_HOME/conf/global.cfg.default 2.
	 * $SEARCH_HOME/conf/$COLLECTION_NAME/collection.cfg (if
	 * $COLLECTION_NAME is defined) Latest definition stand if the same
	 * property is found in more than one place.
	 *
	 * @param args Command line arguments to parse
	 * @throws FileNotFoundException If collection.cfg file can't be found
	 */
	public Config(String[] args) throws EnvironmentVariableException, FileNotFoundException {
	  // Resolves the search home from the environment first; that lookup may throw
	  // EnvironmentVariableException.
	  this(Environment.getValidSearchHome(), args);
	}

/** Allow passing a search home directory instead of accessing it
 * from the file system environment.
 * @param searchHomeDir
 * @param args
 * @throws FileNotFoundException
 */
  public Config(File searchHomeDir, String[] args)
      throws FileNotFoundException {
		// Subclass overrides of makeOptions() run here, during construction, before subclass
		// fields are initialised, so they must not rely on them. Options must exist before
		// readArguments parses against them.
		options = makeOptions();
		line = readArguments(args);

		// Holds the newest LAST_UPDATED seen across all files read. It is stored in configData at
		// the end.
		long lastUpdated = 0;

		// A parse failure skips all loading without throwing.
		if (line != null) {
			String[] extraArgs = line.getArgs();

			String searchHome = searchHomeDir.getAbsolutePath();

      File confDir = new File(searchHomeDir, "conf");
      if (!confDir.isDirectory()) {
        throw new FileNotFoundException("Invalid conf directory: " + confDir);
      }

			// This file is required. Every other config file is optional except a collection file
			// named on the command line.
			File defaultGlobalConfigFile = new File(confDir, Files.DEFAULT_GLOBAL_FILENAME);
			/* First read the default config from the conf directory
			 * (main global config file). This is mandatory.
			 */
			if (!defaultGlobalConfigFile.isFile() || !defaultGlobalConfigFile.canRead()) {
				throw new FileNotFoundException(Files.DEFAULT_GLOBAL_FILENAME
						+ " file not found at : " + defaultGlobalConfigFile.getAbsolutePath());
			}

			// Global files have no collection, so this placeholder text replaces $COLLECTION_NAME
			// in them.
			HashMap<String, String> defaultGlobalConfig = readConfig(defaultGlobalConfigFile.getAbsolutePath(),
					searchHome,
					"__NO__COLLECTION__DEFINED__");

			// assign last updated timestamp from file
			if (defaultGlobalConfig.get("LAST_UPDATED") != null) {
				// readConfig seeds LAST_UPDATED with the file's modification time, but a
				// LAST_UPDATED line in the file replaces it. A non-numeric value throws
				// NumberFormatException out of the constructor.
				lastUpdated = Long.parseLong(defaultGlobalConfig.get("LAST_UPDATED"));
			}

			/*
			 * Then read global config file (local global file,
			 * optional), from the conf directory. Values found in this
			 * file will overwrite default values.
			 */
			HashMap<String, String> localGlobalConfig = new HashMap<String, String>();
			File localGlobalConfigFile = new File(confDir, Files.LOCAL_GLOBAL_FILENAME);
			if (localGlobalConfigFile.isFile() && localGlobalConfigFile.canRead()) {
				localGlobalConfig = readConfig(localGlobalConfigFile.getAbsolutePath(),
						searchHome,
						"__NO__COLLECTION__DEFINED__");

				// assign last updated timestamp from file
				if (localGlobalConfig.get("LAST_UPDATED") != null) {
					long updated = Long.parseLong(localGlobalConfig.get("LAST_UPDATED"));
					if (updated > lastUpdated) {
						lastUpdated = updated;
					}
				}
			}

			/*
			 * Then, if the command line arguments has a collection config file,
			 * search for a collection.cfg.default (default collection config
			 * file) and a collection.cfg (collection file) inside conf/
			 */
			HashMap<String, String> defaultCollectionConfig =  new HashMap<String, String>();
			HashMap<String, String> sharedCollectionConfig =  new HashMap<String, String>();
			HashMap<String, String> collectionConfig = null;
			// Collection files are read only when exactly one non-option argument is given. With
			// zero or several arguments only the global files load.
			if (extraArgs.length == 1) {
				// Collection config file was given on the command line
				configFile = extraArgs[0];
				configDirectory = new File(configFile).getParentFile();

				//  TODO: verify that the configFile matches collectionName
				String collectionName = new File(new File(configFile).getParent()).getName();

				// Read default collection config file if found
				File defaultCollectionConfFile = new File(confDir, Files.DEFAULT_COLLECTION_CONFIG_FILENAME);
				// A missing collection.cfg.default in conf is ignored and leaves an empty map.
				try {
          defaultCollectionConfig =  readConfig(defaultCollectionConfFile.getAbsolutePath(),
        	    searchHome,
        	    collectionName);
          if (defaultCollectionConfig.get("LAST_UPDATED") != null) {
        	  long updated = Long.parseLong(defaultCollectionConfig.get("LAST_UPDATED"));
        	  if (updated > lastUpdated) {
        		  lastUpdated = updated;
        	  }
          }
				} catch (FileNotFoundException e) {
					// Ignoring
				}

				// Read shared collection config file if found
				File sharedCollectionConfFile = new File(confDir, Files.SHARED_COLLECTION_CONFIG_FILENAME);
				// This file is read from conf itself, not the collection directory, even though it
				// shares the collection.cfg name. A missing file is ignored.
				try {
					sharedCollectionConfig =  readConfig(sharedCollectionConfFile.getAbsolutePath(),
						searchHome,
						collectionName);
					if (sharedCollectionConfig.get("LAST_UPDATED") != null) {
						long updated = Long.parseLong(sharedCollectionConfig.get("LAST_UPDATED"));
						if (updated > lastUpdated) {
							lastUpdated = updated;
						}
					}
				} catch (FileNotFoundException e) {
					// Ignoring
				}

				// Read collection config file if found
				// If configFile is not specified, collectionConfig will
				// be empty
				if (configFile != null) {
					// A missing collection file is logged and rethrown, failing construction; the
					// conf-level files above are ignored when missing.
					try {
						collectionConfig = readConfig(configFile,
								searchHome,
								collectionName);
						if (collectionConfig.get("LAST_UPDATED") != null) {
							long updated = Long.parseLong(collectionConfig.get("LAST_UPDATED"));
							if (updated > lastUpdated) {
								lastUpdated = updated;
							}
						}
						// Set only after a successful read. It guards the merge below, where
						// collectionConfig is otherwise null.
						collectionConfigSet = true;
					} catch (FileNotFoundException e) {
						logger.error(e);
						throw e;
					}
				}
			}

			/*
			 * Assemble the key values found in the various config
			 * files. In case of duplicated keys, latest definition
			 * stand.
			 */
			configData = new HashMap<String, String>();
			// Merge order sets precedence, lowest first: global default, local global, collection
			// default, shared collection, then the collection's own file. Later puts overwrite
			// earlier keys.
			for (Map.Entry<String, String> kv: defaultGlobalConfig.entrySet()) {
				configData.put(kv.getKey(), kv.getValue());
			}
			for (Map.Entry<String, String> kv: localGlobalConfig.entrySet()) {
				configData.put(kv.getKey(), kv.getValue());
			}
			for (Map.Entry<String, String> kv: defaultCollectionConfig.entrySet()) {
				configData.put(kv.getKey(), kv.getValue());
			}
			for (Map.Entry<String, String> kv: sharedCollectionConfig.entrySet()) {
				configData.put(kv.getKey(), kv.getValue());
			}
			if (collectionConfigSet) {
				for (Map.Entry<String, String> kv: collectionConfig.entrySet()) {
					configData.put(kv.getKey(), kv.getValue());
				}
			}

			// Replaces whichever file's LAST_UPDATED survived the merge with the maximum. Example:
			// times 1000, 3000 and 2000 store 3000.
			configData.put("LAST_UPDATED", Long.toString(lastUpdated));
		}

	}

	/////////////////////////////
	// Accessors for core config parameters
	// These are from Java property files
	/////////////////////////////

	/**
	 * Returns the Service name
	 *
	 * @return the Service Name
	 */
	public String getServiceName() {
		return value("service_name");
	}

	/**
	 * Returns the Collection name
	 *
	 * @return the Collection Name
	 */
	public String getCollectionName() {
	  return value("collection");
	}

	/**
	 * True only if the collection file named on the command line was read.
	 */
	public boolean wasCollectionConfigSet() {
	  return collectionConfigSet;
	}

	 /**
   * Returns the directory holding the collection config file
   *
   * @return the config directory, or null if no collection config file was given
   */
  public File getConfigDirectory() {
    return configDirectory;
  }

	/////////////////////////////
	// Value getters and setters
	//  derived from configData, cli arg or Java property file
	//  Methods here should be read only
	/////////////////////////////

  /**
   * Gets the value for the key from the internal Config hash map.
   * See {@link HashMap#get(Object)}
   * @returns Config value for key or null
   */
	public final String value(String name) {
	  String result = configData.get(name);
		return result;
	}

	/**
   * See {@link #value(String)}. Attempts to convert the string value for
   * key name into an integer, or will return defaultValue.
   * @param name key to lookup
   * @param defaultValue value to return if the key can't be translated
   * @return value of key name as an integer
   */
	public final int valueAsInt(String name, int defaultValue) {
    int result = defaultValue;
    String stringValue = value(name);

    // Text is not trimmed, so " 5" falls back to the default. The failure is logged only at debug
    // level.
    if (stringValue != null) {
        // Config was set, try to convert to integer
      try{
        result = Integer.parseInt(stringValue);
      } catch (NumberFormatException e) {
        logger.debug("Couldn't convert '" + stringValue + "' to an integer for key '" + name
                + "' - using default of " + result, e);
      }
    }
    return result;
  }

	/**
	 * See {@link #value(String)}. Attempts to convert the string value for
   * given key name into a boolean.
   * @param string key to lookup
   */
	public final boolean valueAsBoolean(String string) {
		// Only a case-insensitive true gives true. Null, empty or any other text gives false.
		return Boolean.parseBoolean(value(string));
	}

  /**
   * See {@link #value(String)}. Attempts to convert the string value for
   * key name into a boolean, or will return defaultValue.
   * @param name key to lookup
   * @param defaultValue value to return if the key can't be translated
   * @return value of key name as a boolean
   */
  public final boolean valueAsBoolean(String name, boolean defaultValue) {
    // Unset or empty values return the default. Any other text that is not true, such as yes,
    // returns false rather than the default.
    if (hasValue(name)) {
      return Boolean.parseBoolean(value(name));
    }
    return defaultValue;
  }

  /** Set a key-value pair in the internal config
   * @param name key
   * @param value value
   */
	public final void setValue(String name, String value) {
		configData.put(name, value);
	}

	/** Has an explicit value been given for the key 'name'?
	 * @param name key
	 * @return true if the value for key 'name' isn't unset, null or empty
	 */
	public boolean hasValue(String name) {
	  // An empty string counts as unset here, even though value() returns it.
	  return (configData.containsKey(name)
	      && value(name) != null
	      && ! "".equals(value(name)));
	}

	/** Was the command line argument name set?
   * @param name key name
   * @return true if it was set
   */
	public final boolean cliArgumentSet(String name) {
	  // False when argument parsing failed.
	  return (line != null && line.hasOption(name));
	}

	/** Get the value of the command line argument name.
   * E.g. for argument 'foo' in '--foo=bar'.
   * @param name key name
   * @return value of a command line argument
   * @see #cliArgumentSet
   */
	public final String cliArgumentValue(String name) {
		String result = null;
		// Precondition: argument parsing succeeded, so line is non-null.
		if (line.hasOption(name)) {
			result = line.getOptionValue(name);
		}
		return result;
	}

  /**
   * Returns a command-line argument as integer, or the provided default value.
   *
   * @param name Key to retrieve
   * @param defaultValue Default value to return if argument not found or not an
   *          integer.
   */
  public final int cliArgumentValueAsInt(String name, int defaultValue) {
    // Returns the default both when the option is absent and when its value is not an integer.
    int result = defaultValue;
    String stringValue = cliArgumentValue(name);
    if (stringValue != null) {
      // Config was set, try to convert to integer
      try {
        result = Integer.parseInt(stringValue);
      } catch (NumberFormatException e) {
        logger.warn("Couldn't convert" + stringValue
            + " to an integer - using default of " + result, e);
      }
    }
    return result;
  }

  /** As for cliArgumentValue() but operates over a list of values.
   * @param name key name
   * @return array of String
   * @see #cliArgumentValue
   */
	public final String[] cliArgumentValues(String name) {
		String[] result = null;
		// Returns null rather than an empty array when the option is absent.
		if (line.hasOption(name)) {
			result = line.getOptionValues(name);
		}
		return result;
	}

	/////////////////////////////
	// Config load/save
	/////////////////////////////

	/**
	 * Load and set config values of property file and validate property file
	 *
	 * @param filename
	 *            Name of file containing config values
	 * @param searchHome
	 *            String representation of SearchHome path
	 * @param collectionName
	 *            String representation of the collection name
	 * @throws FileNotFoundException
	 *             if unable to locate filename
	 */
	public static HashMap<String,String> readConfig(String filename, String searchHome, String collectionName)
			throws FileNotFoundException {
		HashMap<String,String> result = new HashMap<String,String>();
		// Blank names are reported as FileNotFoundException, so callers handle them like absent
		// files.
		if (filename == null || filename.trim().isEmpty()) {
			throw new FileNotFoundException("Config file not given");
		}

		File configFile = new File(filename);
		if (!configFile.exists() || !configFile.isFile() || !configFile.canRead()) {
			throw new FileNotFoundException("Invalid config file: " + filename);
		}

		// Seeded before the lines are read, so a LAST_UPDATED key in the file replaces the
		// modification time.
		result.put("LAST_UPDATED", Long.toString(configFile.lastModified()));

		BufferedReader br = null;
	  try {
    	  br = new BufferedReader(new FileReader(filename));
    	  String line = br.readLine();
    	  while (line != null) {
          // Skips lines whose first non-blank character is # and lines of only whitespace. A #
          // after a value stays part of the value.
          if (!line.matches("^\\s*#.*") && !line.matches("^\\s*$")) {
            // Matches lines which are not commented or whitespace
            String[] parts = line.split("=", 2);
            // Splits at the first = only, so values may contain =. Neither part is trimmed, so a =
            // b gives key "a " and value " b". Lines without = are dropped.
            if (parts.length == 2) {
              // split gave constituent parts split by =
              String key = parts[0];
              String value = parts[1];
              // Plain substitution of every occurrence; no other variables are expanded.
              value = value.replace("$SEARCH_HOME", searchHome);
              value = value.replace("$COLLECTION_NAME", collectionName);
              result.put(key, value);
            }

          }
          line = br.readLine();
    	  }
  		  } catch (IOException e) {
  		    // A read error is logged, and the keys read so far are returned.
  		    logger.error(e);
  		  } finally {
  		    if(br != null) {
  		      try { br.close(); } catch (IOException ignored) {}
  		    }
  		  }

      return result;
	}


	/////////////////////////////
	// Accessors for objects
	/////////////////////////////

	/**
	 * Gets the controller object used on controller startup
	 *
	 * @return null; there is no default controller
	 */
	public Controller getController() {
		return null;
	}

	/////////////////////////////
	// Options and CLI arguments
	/////////////////////////////

	 /**
	   * Create command-line options for the derived class.
	   *
	   * Classes wanting to use the CLI arguments should override this method. When the
	   * object is constructed, the returned {@link Options} object will be
	   * used to initialise the command-line argument parser.
	   *
	   * @return CLI options to parse by the class
	   */
	  public abstract Options makeOptions();

	  /**
	   * Process the command line parameters using the configured Options.
	   *
	   * @param args The command line arguments passed to the binary
	   * @return the parsed command line, or null if parsing failed
	   */
	  private CommandLine readArguments(String[] args) {
	    // Parse errors are only logged at info level. The caller then gets null and loads no
	    // config.
	    CommandLineParser parser = new GnuParser();

	    try {
	        CommandLine line = parser.parse(options, args);
	        return line;
	    }
	    catch(ParseException exp) {
	        String msg = "Command line parsing failed";
	        logger.info(msg, exp);
	        return null;
	    }
	  }

	  /**
	   * Returns the options for this config, if a command
	   * line interface is required
	   * @return a command line {@link Options} object
	   */
	  public final Options getOptions() {
	    return options;
	  }


	/////////////////////////////
	// Stores: XML
	//   Store methods

  public Store<XmlRecord> getXmlStore(String forView) throws IOException {
    // The store is cached and returned again while the same view is asked for.
    if (xmlStore == null || !forView.equals(xmlStoreView)) {
      xmlStore = new XmlStoreFactory(this).newStore(forView);
      xmlStoreView = forView;
    }
    return xmlStore;
  }
  public Store<XmlRecord> getXmlStore() throws IOException {
    // Builds a new store on every call; it neither uses nor fills the cached field.
    return new XmlStoreFactory(this).newStore();
  }


	/////////////////////////////
	// Methods for Manipulation of halt and progress files
	/////////////////////////////

	/** Creates a file to signal halt of in-progress update
	 *
	 */
	public final void stopUpdate() {
    // Creates collection_root if missing so the stop file can be written. createNewFile returns
    // false when the file exists, so repeated calls succeed.
    new File(value("collection_root")).mkdirs();
	  File stopFile = new File(value("collection_root")
        + File.separator + DefaultValues.STOP_FILENAME);

	  try{
		stopFile.createNewFile();
	  } catch (IOException e) {
	    throw new RuntimeException("Couldn't create halt file", e);
	  }
	}

	/** Checks whether a stop of the update has been requested */
	public final boolean isUpdateStopped() {
	  File stopFile = new File(value("collection_root")
        + File.separator + DefaultValues.STOP_FILENAME);
	  // Only the file's existence counts; its content is ignored.
	  boolean result = stopFile.exists();
	  if (result) {
	    logger.info("Found " + stopFile + " - indicates request to stop update.");
	  }

	  return result;
	}

	/** Removes the stop update file, but returns if there wasn't one */
	public final void clearStopUpdate() {
		File stopFile = new File(value("collection_root")
        + File.separator + DefaultValues.STOP_FILENAME);
		// The result is ignored, so a missing file is not an error.
		stopFile.delete();
	}


	/////////////////////////////
	// Methods for Logging
	/////////////////////////////

	/**
	 * Configures the log4j properties file with nodes' instances logs file (log filename is built from command line parameters).
	 *
	 * File is deleted if it exists.
	 *
	 * @throws FileNotFoundException if no collection.cfg file has been set
	 */
  @SuppressWarnings("deprecation")
  public final void configureLogging() throws FileNotFoundException {

    // The log config directories are derived from this path, so logging needs a collection file.
    if (configFile==null) {
      throw new FileNotFoundException("No collection.cfg file has been set");
    }
    File configFile = new File(this.configFile);
    // Location of the config files for this collection (data root + 'collection.cfg')
    File collectionConfigDirectory = new File(configFile.getParent());
    // Location of the config files shared by all the collections (conf)
    File sharedConfigDirectory = new File(collectionConfigDirectory.getParent());

    // Expected layout is conf/<collection>/collection.cfg, which makes the shared directory conf.
    File defaultLogConfig = new File(sharedConfigDirectory, "log4j.properties.default");
    File globalLogConfig = new File(sharedConfigDirectory, "log4j.properties");
    File collectionLogProperties = new File(collectionConfigDirectory, "log4j.properties");

    Properties loggingProperties = new Properties();

    // Loads the collection, global or default log properties; if none is found, throws NoLogException to cause logging to be disabled
    try {
      // Only the first file found is loaded, checked in the order collection, global, default. The
      // files are not merged.
      if (collectionLogProperties.exists()) {
        loggingProperties.load(new FileInputStream(collectionLogProperties));
      } else if (globalLogConfig.exists()) {
        loggingProperties.load(new FileInputStream(globalLogConfig));
      } else if (defaultLogConfig.exists()) {
        loggingProperties.load(new FileInputStream(defaultLogConfig));
      } else {
        throw new NoLogException("Could not find log properties, cannot log");
      }

      // Setups log file for binary if it is specified, null appender otherwise
      String collectionRoot = configData.get("collection_root");
      if (collectionRoot==null || collectionRoot.length()==0) {
        throw new NoLogException("No collection root defined in config, cannot log");
      }

      String logname = getLogFileName();
      if (logname == null) {
        logname = "no_options_log";
      }

      File dbgatherLogFile = null;
      // When there is no log file name, or the name equals this marker, gather_log output is
      // discarded.
      if (logname.equals("no_options_log")) {

        loggingProperties.put("log4j.appender.gather_log", "org.apache.log4j.varia.NullAppender");
      } else {

        // The path is <collection_root>/offline/log/<logname>. The old file is deleted so each run
        // starts a fresh log.
        dbgatherLogFile = new File(collectionRoot + File.separator + DefaultValues.VIEW_OFFLINE
            + File.separator + DefaultValues.FOLDER_LOG + File.separator + logname);
        dbgatherLogFile.delete();
        loggingProperties.put("log4j.appender.gather_log.File", dbgatherLogFile.getPath());
        logger.info("Logging initialised with log path: " + dbgatherLogFile.getPath());

      }
      PropertyConfigurator.configure(loggingProperties);

    } catch (FileNotFoundException e) {
      // Every failure ends as a warning here; the caller is not told and continues.
      logger.warn("Logging initialisation failed: " + Exceptions.getExceptionStackTraceAsString(e));
    } catch (NoLogException e) {
      logger.warn("Logging initialisation failed: " + e.getMessage());
    } catch (IOException e) {
      logger.warn("Logging initialisation failed: " + Exceptions.getExceptionStackTraceAsString(e));
    }
  }

  /**
   * @return name of the log file, or null if there is none
   */
  public abstract String getLogFileName();

  private File getProgressFile() throws FileNotFoundException {
    // Throws if collection_root is not a directory. getProgressMessage catches that and returns an
    // empty string.
    return new File(getCollectionRoot(),"update_progress.txt");
  }


	/**
	 * Attempts to read and return the current progress message.
	 * @return the current progress message
	 */
	public String getProgressMessage() {


    String result = "";

    try {
      BufferedReader progressReader = new BufferedReader(new FileReader(getProgressFile()));
      // Only the first line is read. An empty file gives null rather than an empty string.
      result = progressReader.readLine();
      progressReader.close();
    } catch (FileNotFoundException e) {
      logger.warn("Could not read progress message", e);
    } catch (IOException e) {
      logger.warn("Could not read progress message", e);
    }
    return result;
  }

	/**
	 * Attempts to update the current progress message.
	 * @param message the new progress message
	 */
  public void setProgressMessage(String message) {
    try {
      // Each call overwrites the file with a single line.
      FileWriter progressWriter = new FileWriter(getProgressFile());
      progressWriter.write(message+"\n");
      progressWriter.flush();
      progressWriter.close();
    } catch (IOException e) {
      logger.warn("Could not update progress message to " + message, e);
    }
    // Logged even when the write failed.
    logger.debug("Progress message changed to: " + message);
  }



  //////////////////////////////////
  // Exceptions
  /////////////////////////////////

  /** Signals that logging can't be configured. */
  public class NoLogException extends Exception {
    /**
     * Creates a new NoLogException with the given message.
     * @param s Exception message
     */
    public NoLogException(String s) {
      super(s);
    }

    private static final long serialVersionUID = 1L;

  };

  /////////////////////////////
  // Utilities
  //   Making funcitonality available to clients
  //     of the interface.
  /////////////////////////////

  /** Returns the set of config keys */
  public Set<String> valueKeys() {
    // This is the live key view of the backing map, so removing a key through it removes the
    // setting.
    return configData.keySet();
  }


  //////////////////////////////
  // Error handling
  /////////////////////////////

  /**
   * Writes errMsg to stderr, emits a message to logger (optional) and then exits
   * the process with a non-zero error code.
   * @param logger logger to use. Can be null, in which case it will just be ignored. Logs a fatal message.
   * @param errorMsg message to display. Must not be null. It has no template behaviour.
   */
  public static void errorExit(Logger logger, String errorMsg) {
    errorExit(logger, errorMsg, null);
  }

  /**
   * Writes errMsg to stderr, emits a message to logger (optional) and then exits
   * the process with a non-zero error code.
   * <p>
   * If an exception is given, its message will also be emitted.
   * @param logger logger to use. Can be null, in which case it will just be ignored.
   * @param errorMsg message to display. Must not be null. It has no template behaviour.
   * @param exception optional exception. If specified, details about it will be reported in logging/output.
   */
  public static void errorExit(Logger logger, String errorMsg, Exception exception) {
    if (errorMsg == null) {
      // Checked first, so nothing is printed or logged before this exception.
      throw new IllegalArgumentException("Error message is null", exception);
    }

    if (exception != null) {
      System.err.println(errorMsg + ": " + exception.getMessage());
    } else {
      System.err.println(errorMsg);
    }
    if (logger != null) {
      logger.fatal(errorMsg, exception);
    }
    // Never returns. Shells usually report -1 as status 255.
    System.exit(-1);
  }

  ///////////////////////////
  // Commonly used directories in the config

  public File getCollectionRoot() throws FileNotFoundException {
    // An unset value raises IllegalStateException, while a path that is not a directory raises
    // FileNotFoundException.
    if (value("collection_root") == null) {
      throw new IllegalStateException("collection_root has no value.");
    }
    File collectionRoot = new File(value("collection_root"));
    if (!collectionRoot.isDirectory()) {
      throw new FileNotFoundException("Collection root '"
          + collectionRoot + "' is not a directory");
    }

    return collectionRoot;
  }

  public File getLogDir(String forView) throws FileNotFoundException {
    // Resolves to <collection_root>/<view>/log, which must already exist.
    File liveLogDir = new File(getCollectionRoot() + File.separator + forView
        + File.separator + DefaultValues.FOLDER_LOG);

    if (!liveLogDir.isDirectory()) {
      throw new FileNotFoundException(forView + " log dir '"
          + liveLogDir + "' is not a directory");
    }

    return liveLogDir;
  }


  public File getArchiveDir() throws FileNotFoundException {
    File collectionRoot = getCollectionRoot();
    File archiveDir = new File(collectionRoot, "archive");
    if (!archiveDir.isDirectory()) {
      throw new FileNotFoundException("Archive '"
          + archiveDir + "' is not a directory");
    }
    return archiveDir;
  }

  public File getViewRoot(String view) throws FileNotFoundException {
    // Resolves to <collection_root>/<view>/data without checking that it exists.
    return new File(getCollectionRoot(),
        view + File.separator + DefaultValues.FOLDER_DATA);
  }


  public File getDataRoot() throws FileNotFoundException {
    // data_root must name an existing directory.
    File dataRoot = new File(value("data_root"));
    if (dataRoot.isDirectory()) {
      return dataRoot;
    }
    throw new FileNotFoundException(dataRoot + " is not a directory");
  }

  /**
   * Retrieve when the file designated by its type was last updated
   * @param type type of file to retrieve the last update date
   * @param collectionName name of the collection if the type is COLLECTION
   * @return the timestamp
   * @throws EnvironmentVariableException if the search home can't be found
   * @throws FileNotFoundException if the conf directory can't be found
   */
  public static long getLastUpdated(Files.Types type, String collectionName) throws EnvironmentVariableException, FileNotFoundException {

    File searchHomeDir = Environment.getValidSearchHome();

    File confDir = new File (searchHomeDir, "conf");
    if (!confDir.isDirectory()) {
      throw new FileNotFoundException("Invalid conf directory: " + confDir);
    }

    // Reads modification times from disk and ignores any LAST_UPDATED set inside the files.
    // File.lastModified returns 0 for a missing file.
    switch(type) {
    case DEFAULT_GLOBAL:
      return new File(confDir, Files.DEFAULT_GLOBAL_FILENAME).lastModified();
    case LOCAL_GLOBAL:
      return new File(confDir, Files.LOCAL_GLOBAL_FILENAME).lastModified();
    case COLLECTION:
      // Expects conf/<collection>/collection.cfg.
      return new File(confDir,collectionName + File.separator + Files.COLLECTION_FILENAME).lastModified();
    // A new Files.Types constant needs a case here, or calls with it throw.
    default:
      // This should not happen, please update when adding a new type
      throw new IllegalArgumentException("Type " + type + " is unknown");
    }
  }
}
