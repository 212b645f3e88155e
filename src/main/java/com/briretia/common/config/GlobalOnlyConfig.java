package com.briretia.common.config;

import com.briretia.common.EnvironmentVariableException;

import java.io.FileNotFoundException;

import org.apache.commons.cli.Options;

/**
 * <p>Use {@link GlobalOnlyConfig} when your program only uses global
 * configuration and neither command line options
 * nor collection.cfg options.</p>
 *
 */
public class GlobalOnlyConfig extends Config {
    /**
     * Creates a new instance of {@link GlobalOnlyConfig}
     * @throws FileNotFoundException If a configuration file cannot be found
     * @throws EnvironmentVariableException If environment variables are not set properly
     */
    public GlobalOnlyConfig() throws FileNotFoundException, EnvironmentVariableException  {
        // Passes no arguments, so the base Config receives neither command-line options nor a
        // collection.cfg path.
        super(new String[0]);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getLogFileName() {
        // This configuration has no log file, so callers always get null.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Options makeOptions() {
        // Empty option set: nothing is parsed from the command line.
        return new Options();
    }
    
}
