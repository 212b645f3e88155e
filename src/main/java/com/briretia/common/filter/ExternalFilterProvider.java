/*
 * Runs documents through external programs chosen by document type, using command lines read from
 * config files. Construction reads executables.cfg into executablePaths first, then each textify
 * config in list order into externalCalls, expanding search-home tokens and executable{name}
 * references, so a later file replaces earlier entries for the same type. filterFile puts the
 * quoted input and output paths into the type's command, splits it into arguments and starts the
 * process. When the command names no input or output file, helper threads feed the input file to
 * standard input or copy standard output into the output file. filterStream wraps filterFile with
 * temporary files, and the process wait is bounded by 60 seconds.
 */
package com.briretia.common.filter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Filter provider which performs filtering by invoking an external
 * program
 */
public class ExternalFilterProvider 
  extends AbstractFilterProvider
  implements IFilterProvider {

    /** Timeout for external filtering operations */
    static final int externalTimeoutInMillis = 60000;
    
    /** Hashtable mapping document types to shell execution strings */
    protected Hashtable<String,String> externalCalls = new Hashtable<String,String>();

    /** Hashtable of executables */
    protected Hashtable<String,String> executablePaths = new Hashtable<String,String>();

    /** The search home directory */
    protected String searchHome;

    /**
     * Builds the config list under $SEARCH_HOME/conf in override order: textify.cfg.default, then
     * textify.cfg, then <collection>/textify.cfg when a collection name is given.
     */
    public ExternalFilterProvider(PrintStream log, String collection)
	throws IOException {

        super(log, collection);

    String searchHome = System.getenv("SEARCH_HOME");
	String confDir = searchHome + File.separator + "conf";

	// Order of config files is important here. The global
	// textify.cfg should override the default one, and a
	// collection specific one should override both.
	String defaultTextifyConf = confDir+File.separator+"textify.cfg.default";
	String genericTextifyConf = confDir+File.separator + "textify.cfg";
        String specificTextifyConf = confDir + File.separator
                + collection + File.separator + "textify.cfg";

        ArrayList<String> textifies = new ArrayList<String>(2);
        textifies.add(defaultTextifyConf);
        textifies.add(genericTextifyConf);

        // The collection-specific path is built even for a null name, giving a "null" directory
        // segment, so it is only added to the list for a real name.
        if (null != collection) {
            textifies.add(specificTextifyConf);
        }

        realConstructor(textifies);
    }

    /**
     * Takes the textify config paths directly, in override order, and passes "unknown" as the
     * collection name to the superclass.
     */
    public ExternalFilterProvider(ArrayList<String> textifyConfs,
            PrintStream log) throws IOException {

        super(log, "unknown");

        realConstructor(textifyConfs);
    }

        
    /**
     * Shared by both constructors; sets the searchHome field from the environment, which both
     * config readers use for token expansion.
     */
    private void realConstructor(List<String> textifyConfs)
        throws IOException {

        this.searchHome = System.getenv("SEARCH_HOME");

        String confDir = searchHome + File.separator + "conf";
        String executables = confDir + File.separator + "executables.cfg";

        // We need to read the executables path before reading textify.cfg
        // so that when we encounter "executable{...}" we are able to 
        // substitute in the paths.
        readExecutablesConf(executables);

        // Later puts replace earlier ones for the same key, which is what gives the list its
        // override order.
        for(String textifyConf : textifyConfs) {
            readTextifyConf(textifyConf);
        }
    }

    /**
     * Read a filter config file.
     * Mostly it's a list of doctype=command lines, but more complex
     * shell command strings with pipes can use environment variable
     * settings and a call of "executable{name}" to turn into
     * "/path/to/executable".
     */
    private void readTextifyConf(String textify)
        throws IOException {

        // A missing file is caught below and leaves externalCalls unchanged; other read errors
        // propagate out of the constructor.
        try {
            BufferedReader fr = new BufferedReader(new FileReader(textify));
            log.println("Filter using: "+textify);
            String line = fr.readLine();
            while (line != null) {
                if (line.matches("^\\s*#.*")) {
                    // Comment line - ignore it
                    line = fr.readLine();
                    continue;
                }
                if (!line.matches(".*=.*")) {
                    // Probable syntax error - ignore it
                    line = fr.readLine();
                    continue;
                }
                
                int index;
                // Each $SEARCH_HOME (12 characters) becomes the home path, and the search resumes
                // after the inserted text so a home path containing the token is not expanded
                // again; with home /opt/s, ".pdf=$SEARCH_HOME/bin/conv" becomes
                // ".pdf=/opt/s/bin/conv".
                for (index = line.indexOf("$SEARCH_HOME");
                     index >= 0;
                     index = line.indexOf("$SEARCH_HOME", index)) {
                    line = line.substring(0,index)
                        + searchHome
                        + line.substring(index+12);
                    index += searchHome.length();
                }
    
                // Same expansion for the %SEARCH_HOME% form, which is 13 characters long.
                for (index = line.indexOf("%SEARCH_HOME%");
                         index >= 0;
                         index = line.indexOf("%SEARCH_HOME%", index)) {
                    line = line.substring(0,index)
                        + searchHome
                            + line.substring(index+13);
                        index += searchHome.length();
                }
    
                // environmental replacement for executable paths
    
                for (index = line.indexOf("executable{");
                     index >= 0;
                     index = line.indexOf("executable{", index)) {
                    // The executable name runs from just after "executable{" (11 characters) to
                    // the next closing brace.
                    int endBracket = line.indexOf("}", index+11);
                    if (endBracket < 0) {
                        // Oops, no end bracket found
                        break;
                    }
                    String executable = line.substring(index+11, endBracket);
                    String ePath = executablePaths.get(executable);
                    if (ePath == null) {
                        // Unknown executable. Better give up now.
                        break;
                    }

                    // The path is wrapped in double quotes unless it already starts and ends with
                    // one, so shellEmulateArgs keeps a path with spaces as one argument; with
                    // conv=/opt/my tools/conv, "executable{conv} -x" becomes "/opt/my tools/conv"
                    // -x, quotes included.
                    if (ePath.charAt(0) != '"'
                        || ePath.charAt(ePath.length()-1) != '"') {
                        // Path isn't in double quotes
                        line = line.substring(0,index)
                            + "\""+ePath+"\""
                            + line.substring(endBracket+1);
                        // Moves past the inserted path and its two added quotes before searching
                        // for the next reference.
                        index += 2+ePath.length();
                    } else {
                        // Contains one anyway
                        line = line.substring(0,index)
                            + ePath
                            + line.substring(endBracket+1);
                        index += ePath.length();
                    }
                }
    
                // Splitting at the first '=' only keeps any further '=' inside the command; the
                // text before it, spaces included, is the document type key.
                String[] parts = line.split("=",2);
                externalCalls.put(parts[0], parts[1]);
    
                line = fr.readLine();
            }
            fr.close();
        } catch (FileNotFoundException ex) {
            // If the file is not found, we don't have to do anything
        }
    }

    /**
     * Same line rules and search-home expansion as readTextifyConf, without executable{}
     * references, storing name=path pairs; a missing file leaves executablePaths empty, and then
     * every executable{} reference is left unexpanded.
     */
    private void readExecutablesConf(String executables)
       throws IOException {

        try {
            BufferedReader fr = new BufferedReader(new FileReader(executables));
            log.println("Executables from "+executables);
            String line = fr.readLine();
            while (line != null) {
                if (line.matches("^\\s*#.*")) {
                    // Comment line - ignore it
                    line = fr.readLine();
                    continue;
                }
                if (!line.matches(".*=.*")) {
                    // Probable syntax error - ignore it
                    line = fr.readLine();
                    continue;
                }
    
                int index;
                for (index = line.indexOf("$SEARCH_HOME");
                     index >= 0;
                     index = line.indexOf("$SEARCH_HOME", index)) {
                    line = line.substring(0,index)
                        + searchHome
                        + line.substring(index+12);
                    index += searchHome.length();
                }

                for (index = line.indexOf("%SEARCH_HOME%");
                         index >= 0;
                         index = line.indexOf("%SEARCH_HOME%", index)) {
                    line = line.substring(0,index)
                        + searchHome
                            + line.substring(index+13);
                        index += searchHome.length();
                }
    
                String[] parts = line.split("=",2);
                executablePaths.put(parts[0], parts[1]);
                line = fr.readLine();
            }
            fr.close();
        } catch (FileNotFoundException ex) {
            // If the file is not found, we don't have to do anything
        }
    }

    /**
     * @see com.briretia.common.filter.IFilterProvider
     *        #getOutputDocumentTypeForInputDocumentType(java.lang.String)
     */
    public String getOutputDocumentTypeForInputDocumentType(String documentType) {
	// Every type with a configured command maps to ".html", whatever the command actually
	// produces; types without one give null.
	if (this.externalCalls.get(documentType)!=null) {
	    return ".html";
	}
	return null;
    }

    /**
     * @see com.briretia.common.filter.IFilterProvider
     *        #filterFile(java.io.File, java.io.File, java.lang.String)
     * Interface method - input and output fileNames already known
     */
    public boolean filterFile(File input, File output, String documentType)
	throws Exception {
	// Delegates with no URL; the URL only reaches the output reader thread, which uses it in its
	// log message.
	return filterFile (input,output,documentType,null);
    }
    
    public boolean filterFile (File input, File output, String documentType, String url)
	throws IOException {
	
	boolean inputDefined = false, outputDefined = false;
	String operation;
	String[] cmdArgs;

	if (!checkForValidInputToFilterFile(input,output,documentType)) {
	    return false;
	}

	operation = externalCalls.get(documentType);
	if(operation==null) {
	    return false;
	}

	log.println("Filtering: "+input.getAbsolutePath()+" with "+operation+" ");
	
	int index;
    {
	    // Every TEXTIFY_INPUT (13 characters) becomes the quoted absolute input path, and the flag
	    // records that the program opens the file itself; "conv TEXTIFY_INPUT" with /tmp/a.pdf
	    // gives conv "/tmp/a.pdf".
	    for (index = operation.indexOf("TEXTIFY_INPUT");
	    index >= 0;
	    index = operation.indexOf("TEXTIFY_INPUT", index)) {
		inputDefined = true;
		String quotedInput = "\""+input.getAbsolutePath()+"\"";
		operation = operation.substring(0,index)
		    + quotedInput
		    + operation.substring(index+13);
		index += quotedInput.length();
	    }
	}
	
	{
	    // Likewise every TEXTIFY_OUTPUT (14 characters) becomes the quoted absolute output path.
	    for (index = operation.indexOf("TEXTIFY_OUTPUT");
	    index >= 0;
	    index = operation.indexOf("TEXTIFY_OUTPUT", index)) {
		outputDefined = true;
		String quotedOutput = "\""+output.getAbsolutePath()+"\"";
		operation = operation.substring(0,index)
		    + quotedOutput
		    + operation.substring(index+14);
		index += quotedOutput.length();
	    }
	}

	// No shell is involved: shellEmulateArgs produces the argument list that ProcessBuilder runs
	// directly.
	cmdArgs = shellEmulateArgs(operation);

	ProcessBuilder pb = new ProcessBuilder(cmdArgs);  
        // With standard error merged into standard output, error text also reaches the output
        // reader thread, which writes it to the output file and checks it for its PDF error
        // message.
        pb.redirectErrorStream(true);

	Process p;
	p = pb.start();

	Thread inWriter = null;
	Thread outReader = null;

	// Without TEXTIFY_INPUT a separate thread copies the input file to the process's standard
	// input and closes it to signal end of input.
	if (!inputDefined) {
	    inWriter = new ExternalProcessStandardInputWriterThread
		(input, p.getOutputStream(), this.log);
	    inWriter.start();
	}
	
	// Without TEXTIFY_OUTPUT a separate thread copies the process output into the output file, and
	// may delete both files when that output contains its PDF error text.
	if (!outputDefined) {
	    outReader = new ExternalProcessStandardOutputReaderThread
		(output, input, p.getInputStream(), this.log, url);
	    outReader.start();
	}

	try {
	    // Waiting in a separate thread lets the wait be bounded by externalTimeoutInMillis, 60 000
	    // ms.
	    WaiterThread t = new WaiterThread (p,this.log);
	    t.start();
	    t.join(externalTimeoutInMillis);
	    
	    // Still running after the timeout: the waiter is interrupted and the process destroyed,
	    // then a one-second pause lets the copy threads drain what is left.
	    if(t.isAlive()) {
		t.interrupt();
        	p.destroy();
		Thread.sleep(1000); // Give the streams a chance to finish
	    } else {
		this.log.println(" ... returned " + t.getRC());
	    }
	    
	    // Each copy thread gets up to another 60 s, so a call can take about 60 + 1 + 60 + 60 =
	    // 181 s at worst.
	    if (outReader!=null) {
		outReader.join(externalTimeoutInMillis);
	    }

	    if (inWriter!=null) {
		inWriter.join(externalTimeoutInMillis);
	    }

	    p.getErrorStream().close();
	    p.getInputStream().close();
	    p.getOutputStream().close();
    
	    // Success depends only on the waiter reporting code 0; errors in the copy threads are
	    // logged there and do not change the result.
	    return (t.getRC()==0);
	} catch (InterruptedException ex) {
	    // Reached when this calling thread is interrupted during a join or the sleep; false is
	    // returned.
	    this.log.println(" ... interrupted");
	    return false;
	}
    }

    /**
     * @see com.briretia.common.filter.IFilterProvider
     *        #filterStream(java.io.InputStream, java.io.OutputStream, java.lang.String)
     * Interface method - temporary files are created for the streams
     */
    public boolean filterStream(InputStream input, OutputStream output,
            String documentType) throws Exception {
	return filterStream(input, output, documentType,null);
    }
    
    /**
     * Copies the stream to a temp file, filters it into a second temp file, copies that to output
     * only on success, then deletes both temp files.
     */
    public boolean filterStream(InputStream input, OutputStream output,
            String documentType,String url) throws IOException {

	File intmp = File.createTempFile("externalfilter", "in");
	File outtmp = File.createTempFile("externalfilter", "out");

	FileOutputStream fout = new FileOutputStream(intmp);
	copyContentBetweenStreams(input, fout);
	fout.close();

	boolean ret = filterFile(intmp, outtmp, documentType,url);

	// createTempFile has already created outtmp empty, so exists() fails only when the reader
	// thread deleted it after finding its PDF error text.
	if (ret && outtmp.exists()) {
	    FileInputStream fin = new FileInputStream(outtmp);
	    copyContentBetweenStreams(fin, output);
	    fin.close();
	}

	if (intmp.exists()) {
	    intmp.delete();
	}

	if (outtmp.exists()) {
	    outtmp.delete();
	}

	return ret;
    }

    /**
     * Splits a command on single spaces with simple double-quote grouping: empty pieces from
     * repeated spaces are dropped, a piece wrapped in quotes loses them, and a piece opening a
     * quote is joined with following pieces up to one ending in a quote. "/opt/x y/bin" -q "in
     * file" gives /opt/x y/bin, -q and in file.
     */
    protected String[] shellEmulateArgs(String line) {
	String[] parts = line.split(" ");
	ArrayList<String> ret = new ArrayList<String>();
	int index = -1;
	for (int i=0; i<parts.length; i++) {
	    if (parts[i].length() == 0) {
		continue;
	    }
	    // index is -1 outside a quoted group, otherwise the position of the piece that opened it.
	    if (index == -1) {
		if (parts[i].charAt(0) == '"'
		    && parts[i].charAt(parts[i].length()-1) == '"') {
		    ret.add(parts[i].substring(1,parts[i].length()-1));
		} else if (parts[i].charAt(0) == '"') {
                index = i;
            }
            else {
                ret.add(parts[i]);
		    }
	    } else if (parts[i].charAt(parts[i].length()-1) == '"') {
		StringBuilder bit = new StringBuilder();
		bit.append(parts[index]);
		// Joining with single spaces restores the group's original text, runs of spaces included,
		// since empty pieces inside the group are appended as well.
		for (int j=index+1; j<=i; j++) {
		    bit.append(" "+parts[j]);
		}
		String newbit = bit.toString();
		ret.add(newbit.substring(1,newbit.length()-1));
		index = -1;
	    }
	}
	return ret.toArray(new String[0]);
    }

}
