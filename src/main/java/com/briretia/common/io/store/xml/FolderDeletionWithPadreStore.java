package com.briretia.common.io.store.xml;

import com.briretia.common.Environment;
import com.briretia.common.EnvironmentVariableException;
import com.briretia.common.config.Config;
import com.briretia.common.padre.Result;
import com.briretia.common.padre.utils.ResultFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

/**
 * <p>A store that also deletes nested results for content adapters that 
 * use 'folder'-type URLs. When {@link #delete(String)} is called on a result, 
 * it queries the query processor through PADRE to find all results declaring 
 * this result as their parent, and deletes them as well.</p>
 * 
 * <p>This store relies on the g and j metadata: "g" is the metadata name to specify 
 * parent-child relationships for content adapters, and "j" is the metadata name 
 * holding the ID of a result.</p>
 */
public class FolderDeletionWithPadreStore extends FlatFileStore {
    
    /** Logger */
    private static Logger logger = Logger.getLogger(FolderDeletionWithPadreStore.class);
    
    /** Name of parent docs metadata */
    private static final String PARENTS_METADATA = "g";
    
    /** Name of own ID metadata */
    private static final String ID_METADATA = "j";
    
    /** Query processor options */
    private static final String PADRE_OPTS = " -res xml -SMmeta -SFj";
    
    /** Query processor command line object */
    private CommandLine padreCmdLine;
    
    /** Line separator, used to terminate queries sent to PADRE */
    private String lineSeparator = "\n";
    
    /**
     * @param storeRoot The storage location.
     * @param config Collection configuration used to locate PADRE and the live index
     */
    public FolderDeletionWithPadreStore(File storeRoot, Config config) {
        super(storeRoot);
        
        // Queries sent on PADRE's standard input end with the platform line separator, or "\n"
        // when it is unset.
        if (System.getProperty("line.separator") != null) {
            lineSeparator = System.getProperty("line.separator");
        }
        
        try {
            // Builds the PADRE command line
            String searchHome = Environment
                    .getValidSearchHome().getAbsolutePath();
            // Example: searchHome /opt/s with query_processor padre-sw gives /opt/s/bin/padre-sw.
            String padreBinary = searchHome + File.separator + "bin"
                    + File.separator + config.value("query_processor");
            String liveIndexFiles = config
                    .getCollectionRoot()
                    + File.separator
                    + "live"
                    + File.separator
                    + "idx"
                    + File.separator + "index";

            // The command is the binary, the live index path stem, and options asking for XML
            // results.
            padreCmdLine = CommandLine.parse(padreBinary + " "
                    + liveIndexFiles + PADRE_OPTS);

        } catch (FileNotFoundException fnfe) {
            throw new RuntimeException(fnfe);
        } catch (EnvironmentVariableException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Deletes the record, then the records declaring it as their parent
     */
    @Override
    public void delete(String key) throws IOException {
        // The record's own file goes first. Its children are then found through the live index,
        // not the store.
        super.delete(key);
        
        // The query asks for results whose g metadata equals the quoted key, e.g. g:"abc".
        String query = PARENTS_METADATA + ":"
                + "\"" + key + "\""
                + lineSeparator;
        
        ByteArrayOutputStream padreOutput = new ByteArrayOutputStream();
        ByteArrayInputStream padreInput = new ByteArrayInputStream(query
                .getBytes());
        
        DefaultExecutor executor = new DefaultExecutor();
        executor.setStreamHandler(new PumpStreamHandler(padreOutput, null,
                padreInput));
        
        // commons-exec throws ExecuteException, an IOException, on a failing exit value. In that
        // case no child is deleted.
        executor.execute(padreCmdLine);
        
        if (logger.isDebugEnabled()) {
            logger.debug("PADRE answer:" + padreOutput.toString());
        }
        
        SAXBuilder builder = new SAXBuilder();
        // Do not resolve external entities from the PADRE answer
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        try {
            final Document results = builder.build(new ByteArrayInputStream(
                    padreOutput.toByteArray()));
            final List<?> resultList = XPath.selectNodes(results,
                    "/PADRE_result_packet/results/result");
            for (Object elementObject : resultList) {
                final Element element = (Element) elementObject;
                final Result searchResult = ResultFactory.fromJdomElement(element);
                logger.debug("Matching IDs: "
                        + searchResult.getMetaData().toString());
                // The child ID is read from the md_j metadata of each result.
                String resultId = searchResult.getMetaData().get("md_" + ID_METADATA);
                
                // Deletes the result
                super.delete(resultId);
                logger.debug("Result " + searchResult.getLiveUrl()
                        + " has been deleted.");
            }
            
        } catch (JDOMException jde) {
            // XML parse failures of the PADRE answer are reported as IOException.
            throw new IOException(jde);
        }
    }
    
}
