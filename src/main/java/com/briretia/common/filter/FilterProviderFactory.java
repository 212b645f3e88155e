package com.briretia.common.filter;

import com.briretia.common.Environment;
import com.briretia.common.EnvironmentVariableException;

import groovy.lang.GroovyClassLoader;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;

/**
 * Factory class for getting hold of a filter provider
 *
 */
public class FilterProviderFactory {

    /** Separator between the names of alternative filter providers
     * in a choice
     */
    public static final String FILTER_NAMES_SEPARATOR = ",";

    /**
     * For a given collection, creates an instance of a class
     * implementing the IFilterProvider interface, if the collection
     * has a special filter provider.
     *
     * @param filterNames Fully qualified name of the class, or one in
     *the com.briretia.common.filter package
     * @return a concrete implementation of the IfilterProvider
     *interface, or an empty filter provider if no names are given
     * @throws FilterException if a known filter can't be instantiated
     */
    public static IFilterProvider createFilterProvider(String filterNames, PrintStream log,
						       String collection)
	throws FilterException {
	
	IFilterProvider ret = null;

	/* Level of the chain that we're at. It's only significant for
	   setting up the right spaces in printouts. */
	String spaces = "";

	if (filterNames == null || filterNames.equals("")) {
	    // No filters specified
	    
	} else {
	    
	    /* There are three types of filter name specification:
	       
	       If there are colons in the name, then it's a chain of
	       filters or choices. 

	       If there are commas in the name, then it's a choice of
	       possible filters.

	       Otherwise, it's just a filter name, fully qualified or
	       not, and in the com.briretia.common.filter package.
	    */
	    
	    if (filterNames.indexOf(':') >= 0) {
		ret = buildChain(filterNames,log,collection,spaces);
	    } else if (filterNames.indexOf(FILTER_NAMES_SEPARATOR) >= 0) {
		ret = buildChoice(filterNames,log,collection,spaces);
	    } else {
		ret = buildFilter(filterNames,log,collection,spaces);
	    }
	}
	if (ret == null) {
	    // Provide an empty filter
	    ret = new EmptyFilterProvider(log,collection);
	}


	return ret;
    }

    public static IFilterProvider buildFilter(String filterName, PrintStream log,
					      String collection, String spaces)
	throws FilterException {


	// Its only one filter, or a leaf of
	// a chain or a choice
	String name = filterName.trim();

	name = ensureFullyQualifiedName(name);
	    
	// add classpath for Groovy classes
    File groovyClasspath;
    try {
        groovyClasspath = new File(Environment.getValidSearchHome(), "lib" + File.separator + "java" + File.separator + "common");        
    } catch (EnvironmentVariableException e) {
        throw new RuntimeException(e);
    }
    
	ClassLoader parent = new FilterProviderFactory().getClass().getClassLoader();
	GroovyClassLoader groovyClassLoader = new GroovyClassLoader(parent);
	groovyClassLoader.addClasspath(groovyClasspath.getAbsolutePath());

	if (spaces.equals("")) {
	    log.print("Using filter provider: ");
	}
	log.println(spaces+name);
	
	try {	    
	    /* The name may be fully qualified, or simple
	       (in which case we've just assumed it's in 
	       com.briretia.common.filter ) */

	    Class<?> c;

        // First try to load the class as a Java class, if not found
        // load as Groovy
	    try {
	        c = Class.forName(name);
	    } catch (ClassNotFoundException e) {
	        c = groovyClassLoader.loadClass(name, true, true);	        
	    }
	    
	    Constructor<?> cnst = c.getConstructor(PrintStream.class, String.class);
	    
	    if (cnst == null ) {
		throw new FilterException("Filter: "+name+"doesn't have a (PrintStream, String) constructor. It cannot be used.");	
	    }
	    
	    IFilterProvider ret = (IFilterProvider)cnst.newInstance(log,collection);
	    
	    return ret;
	} catch (Exception ex) {
	    throw new FilterException(ex);
	}
    }

	/**
	 * Return the name of a class fully qualified if needed
	 * by adding the com.briretia.common.filter prefix
	 */
	public static String ensureFullyQualifiedName(String name) {
	    if (name.indexOf(".")>=0) {
		return name;
	    } else {
		return FilterProviderFactory.class.getPackage().getName()+"."+name;
	    }
	}


    static IFilterProvider buildChoice(String filterNames, PrintStream log,
				       String collection, String spaces)
	throws FilterException {

	if (spaces.equals("")) {
	    log.print("Using filter provider: ");
	}
	log.println(spaces + "ChoiceFilterProvider");
	String newSpaces = spaces + "    ";

	// If we have a ",", then it implies a ChoiceFilterProvider
	String[] names = filterNames.split(FILTER_NAMES_SEPARATOR);

	ArrayList<IFilterProvider> choices = new ArrayList<IFilterProvider>();
	
	for (String name : names) {
	    IFilterProvider newOne = buildFilter(name,log,collection,newSpaces);
	    choices.add(0,newOne);
			 }

	return new ChoiceFilterProvider(choices,log,collection);
    }

    static IFilterProvider buildChain(String filterNames, PrintStream log,
				      String collection, String spaces)
	
	throws FilterException {

	if (spaces.equals("")) {
	    log.print("Using filter provider: ");
	}
	log.println(spaces+"ChainFilterProvider");
	String newSpaces = spaces+"    ";

	String[] names = filterNames.split(":");

	ArrayList<IFilterProvider> chain = new ArrayList<IFilterProvider>();
	
	// If names have commas in them, then it implies a choice
	for (String name : names) {
	    IFilterProvider newOne;
	    if (name.indexOf(',')>=0) {
		newOne = buildChoice(name,log,collection,newSpaces);
	    } else {
		newOne = buildFilter(name,log,collection,newSpaces);
	    }
	    chain.add(newOne);
	}

	return new ChainFilterProvider(chain,log,collection);
    }
}
