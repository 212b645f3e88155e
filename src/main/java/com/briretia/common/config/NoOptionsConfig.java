package com.briretia.common.config;

import com.briretia.common.Environment;
import com.briretia.common.EnvironmentVariableException;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.commons.cli.Options;

/**
 * <p>Used when neither the command-line nor the global.cfg contain
 * any configuration option.</p>
 *
 */
public class NoOptionsConfig extends Config {

    /**
     * Stays null when the object is built through a constructor without a log file name.
     * getLogFileName returns it as is.
     */
    private String logFileName;

    /**
     * <p>Creates an return a new instance of {@link NoOptionsConfig}</p>
     * @param collection The collection name (actual directory name under search_home/conf)
     * @param logFileName The log file name
     * @throws EnvironmentVariableException If environment variables are not set properly
     * @throws FileNotFoundException If an error occurs while loading the specified property file
     */
    public NoOptionsConfig(String collection, String logFileName) throws EnvironmentVariableException, FileNotFoundException {
        // The config path is <search home>/conf/<collection>/collection.cfg, made absolute and
        // passed to Config as its only argument. For collection "news" this ends in
        // "conf/news/collection.cfg". The search home comes from Environment, which is why
        // EnvironmentVariableException can be thrown.
        super(new String[] { new File(Environment.getValidSearchHome(),
                "conf" + File.separator + collection + File.separator
                + "collection.cfg").getAbsolutePath()
        });
        // Assigned only after super returns, so the base constructor never sees this value.
        this.logFileName = logFileName;
    }
    
    /**
     * <p>Creates an return a new instance of {@link NoOptionsConfig}</p>
     * @param collection The collection name (actual directory name under search_home/conf)
     * @throws EnvironmentVariableException If environment variables are not set properly
     * @throws FileNotFoundException If an error occurs while loading the specified property file
     */

    public NoOptionsConfig(String collection) throws EnvironmentVariableException, FileNotFoundException {
	// Delegates with a null log file name.
	this(collection, null);
    }

    /**
     * <p>Creates an return a new instance of {@link NoOptionsConfig}</p>
     * @param searchHomeDir Path of search home directory
     * @param collection The collection name (actual directory name under search_home/conf)
     * @throws FileNotFoundException If an error occurs while loading the specified property file
     */
    public NoOptionsConfig(File searchHomeDir, String collection) throws FileNotFoundException {
    	
    	// Same path layout as above, but rooted at the given directory instead of the
    	// environment's search home. This is why no EnvironmentVariableException is declared.
    	// logFileName is left null.
    	super(searchHomeDir, new String[] { new File(searchHomeDir,
    			"conf" + File.separator + collection + File.separator
    			+ "collection.cfg").getAbsolutePath()
    	});
	}

	/**
     * {@inheritDoc}
     */
    @Override
    public String getLogFileName() {
        return logFileName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Options makeOptions() {
        return new Options();
    }

}
