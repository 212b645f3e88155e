package com.briretia.common;

public class Environment {
	public static java.io.File getValidSearchHome() throws EnvironmentVariableException {
		String searchHomeProp;
		// The briretia.installdir system property takes precedence over the SEARCH_HOME
		// environment variable.
		if (System.getProperty("briretia.installdir") != null) {
			// Property set, use it
			searchHomeProp = System.getProperty("briretia.installdir");
		} else {
			// No property, use the environment variable
			searchHomeProp = System.getenv("SEARCH_HOME");
		}
        if (searchHomeProp == null)
        	throw new EnvironmentVariableException("SEARCH_HOME is not set");
        
        java.io.File searchHomeDir = new java.io.File(searchHomeProp);
        // The path must exist and be a directory; otherwise an exception is thrown.
        if (!searchHomeDir.isDirectory()) {
        	throw new EnvironmentVariableException("Invalid search home directory: " + searchHomeDir);
        }
        
        return searchHomeDir;        
	}
}
