package com.briretia.common.novell;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Factory responsible for provide an instance of AccessListBuild which is OS and
 * architecture specific (see IAccessListBuilder). The architecture specific
 * implementation class is loaded at runtime.
 */
public class AccessListBuilderFactory {
    private static final Log logger = LogFactory.getLog(AccessListBuilderFactory.class);

    /**
     * Provides the AccessListBuilder appropriate for the current operating and
     * system architecture. If no builder is supported, returns null.
     *
     * @return an IAccessListBuilder, or null if none found
     */
    public static IAccessListBuilder getAccessListBuilder() {
        IAccessListBuilder builder = null;

        // get system versions
        Properties props = System.getProperties();
        String os = props.getProperty("os.name");
        String arch = props.getProperty("os.arch");

        // If the JVM reports no OS name or architecture, the error is logged and null is returned.
        if (os == null || arch == null) {
            logger.error("Error, cannot determine operating system or architecture");
        } else if (!os.contains("Windows")) {
            logger.error("Error, AccessBuilder only available for Windows operating system");
        } else {
            try {
                // load architecture-specific class at runtime
                if (arch.contains("x86")) {
                    // The wrapper is loaded by name at runtime. A ClassNotFoundException, a failed
                    // instantiation or a ClassCastException all land in the catch below, leaving
                    // builder null.
                    builder = (IAccessListBuilder) Class.forName(
                            "com.briretia.novell.wrapper.AccessListBuilder_X86")
                        .newInstance();
                    logger.info("Using " + builder.toString());
                } else {
                    logger.warn("No builder for system architecture " + arch);
                }
            } catch (Exception e) {
                // The class path is logged because loading the wrapper class by name depends on
                // it.
                logger.error( "Novell Security Not Activatable using class path: " + System.getProperty("java.class.path"), e);
            }
        }
        return builder;
    }

    /**
     * Command line access list builder. The parameters are: [-v] server labVol path
     * The server, labVol and path are passed on to the builder's getAccessList.
     * @param args command line parameters
     */
    public static void main(String[] args){
        int argCount = args.length;
        int idx = 0;
        int verbose = 0;
        // "-v" is recognised only as the first argument, and it shifts the positional arguments
        // right by one.
        if (argCount > 0 && args[0].equals("-v")) {
            verbose = 1;
            idx++;
        }
        if (argCount - idx < 3) {
            System.out.println("Invalid parameters, usage: java -jar AccessListBuilder.jar [-v] <server> <mntPnt> <file_path>");
        } else {
            IAccessListBuilder builder = getAccessListBuilder();
            if (builder == null) {
                System.out.println("Failed to obtain builder");
            } else {
                System.out.println("server=" + args[idx] + " path=" + args[idx+1]);
                System.out.println("builder accessList is:\n" + builder.getAccessList(args[idx], args[idx+1], args[idx+2], verbose));
            }
        }
    }

}
