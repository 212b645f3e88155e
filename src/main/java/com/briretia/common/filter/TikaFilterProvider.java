package com.briretia.common.filter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.xml.sax.ContentHandler;

/**
 * Filter provider using Apache Tika. <br>
 * The filter provider supports a lot of input MIME
 * types. The code has been written in order to simplify
 * the addition of a supported MIME types.<br>
 */
public class TikaFilterProvider extends AbstractFilterProvider implements IFilterProvider {
    
    /**
     * A single parser is reused for every call. It picks the format by detecting the content, not
     * from documentType.
     */
    private Parser parser = new AutoDetectParser();

    /** Filename extensions supported by this provider.
     *  The output type is ".html" for all supported types */
    protected Hashtable<String,String> supported_types = new Hashtable<String,String>();

    protected static String sep = System.getProperty("file.separator");

    static Pattern titlePattern = Pattern.compile("(<title[^>]*>(.*?)</title>)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    
    /**
     * This matches only a bare "<head>" tag in any case. A head tag with attributes does not
     * match, so no metadata is inserted for it.
     */
    protected static final Pattern head_start_pattern = Pattern.compile("<HEAD>", Pattern.CASE_INSENSITIVE);

    	
    /**
     * Default constructor
     * @param log
     * @param collectionName
     */
    public TikaFilterProvider(final PrintStream log, final String collectionName) {
        super(log, collectionName);
        
        // Only the keys matter; the empty values just make get() non-null. Lookups are
        // case-sensitive and include the leading dot, so ".PDF" or "pdf" are not supported.
        supported_types.put(".doc", "");
        supported_types.put(".dot", "");
        supported_types.put(".ppt", "");
        supported_types.put(".xls", "");
        supported_types.put(".rtf", "");
        supported_types.put(".docx", "");
        supported_types.put(".pptx", "");
        supported_types.put(".xlsx", "");
        supported_types.put(".pdf", "");
        supported_types.put(".png", "");
        supported_types.put(".gif", "");
        supported_types.put(".jpg", "");
        supported_types.put(".jpeg", "");
        supported_types.put(".tif", "");
        supported_types.put(".tiff", "");
        supported_types.put(".epub", "");
        supported_types.put(".vsd", "");
        supported_types.put(".odt", "");
        supported_types.put(".odp", "");
        supported_types.put(".ods", "");
        supported_types.put(".odg", "");
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getOutputDocumentTypeForInputDocumentType(String inputDocumentType) {
        if (supported_types.get(inputDocumentType) != null) {
            return ".html";
        }
        return null;
    }
    
    /**
     * insert additional meta data tags in the filtered
     * document.
     */
    protected String insertMetaData(String input, String document_type, Metadata metadata) {
        Matcher head_start_matcher = head_start_pattern.matcher(input);
        StringBuffer sb = new StringBuffer();
        
        // This strips the leading dot, so ".pdf" becomes "pdf". documentType must be non-null and
        // non-empty, otherwise this throws.
        document_type = document_type.substring(1);
        
        StringWriter sw = new StringWriter();
        
        sw.write("\n<meta name=\"DC.Format\" content=\"" + document_type + "\"/>");
        sw.write("\n<meta name=\"Briretia.Format\" content=\"" + document_type + "\"/>\n");
        
        // When Tika reports no Last-Save-Date, string concatenation writes the text "null" as the
        // content.
        String last_save_date = metadata.get("Last-Save-Date");
        sw.write("<meta name=\"DC.Date.Modified\" content=\"" + last_save_date + "\"/>\n");
        
        // Only the first match is replaced. "$0" puts the head tag back, so the meta tags end up
        // directly after it.
        if (head_start_matcher.find()) {
            // Escape backslashes and dollar signs so the replacement string
            // is not interpreted as group references
            head_start_matcher.appendReplacement(sb, "$0" + sw.toString().replace("\\", "\\\\").replace("$","\\$"));
        
        }
        head_start_matcher.appendTail(sb);
        String modified_source = sb.toString();
        // Only use regex version if they have made a change
        if (!modified_source.equals(input)) {
            input = modified_source;
        }
        
        return input;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean filterFile(File input, File output, String documentType) throws Exception {
        
        if (!checkForValidInputToFilterFile(input, output, documentType)) return false;
        
        PrintWriter pw = null;
        BufferedInputStream instream = null;
        
        log.print("Filtering: " + input.getAbsolutePath() +
                " with " + this.getClass().toString() + " ... ");
        
        try {
            pw = new PrintWriter(output);
            
            // Handle FUN XMD
            File funxmd = new File(input.getAbsolutePath() + ".fun.xmd");
            // Sidecar files such as "/data/a.pdf.fun.xmd" and "/data/a.pdf.fun.txt" are copied
            // ahead of the extracted HTML. They are then deleted, so they are consumed only once.
            if (funxmd.exists()) {
                String fun_xmd_contents = writeFileToString(funxmd);
                pw.print(fun_xmd_contents);
                if (!funxmd.delete()) {
                    log.println("WARNING: Unable to delete " + funxmd.getAbsolutePath());
                }
            }
            File funtxt = new File(input.getAbsolutePath() + ".fun.txt");
            if (funtxt.exists()) {
                String fun_txt_contents = writeFileToString(funtxt);
                pw.print(fun_txt_contents);
                if (!funtxt.delete()) {
                    log.println("WARNING: Unable to delete " + funtxt.getAbsolutePath());
                }
            }
            
            // Filter the contents
            // Note that we are not doing things in a streaming way
            // we rely on the fact that filtering for a single file
            // will not require a lot of memory. If this is shown
            // to be not true then we will have to do this differently.
            instream = new BufferedInputStream(new FileInputStream(input));
            Metadata metadata = new Metadata();
            StringWriter sw = new StringWriter();
            ContentHandler content_handler = getTransformerHandler("html", sw);
            ParseContext context = new ParseContext();
            // The whole extracted document is serialised into memory before any of it is written.
            parser.parse(instream, content_handler, metadata, context);
            String extracted_text = sw.toString();
            extracted_text = insertMetaData(extracted_text, documentType, metadata);
            pw.print(extracted_text);
                   
        } catch (Throwable excep) {
            log.println("TikaFilterProvider: " + excep);
            excep.printStackTrace(log);
            log.println("Failed");
            return false;
        } finally {
            if (pw != null) {
                pw.close();
            }
            if (instream != null) {
                instream.close();
            }
        }

        log.println("Success");
        return true;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean filterStream(InputStream input,
            OutputStream output, String documentType) throws Exception {
        
        log.print("Filtering stream with " + this.getClass().toString() + " ... ");
        
        try {
            // Filter the contents
            Metadata metadata = new Metadata();
            StringWriter sw = new StringWriter();
            ContentHandler content_handler = getTransformerHandler("html", sw);
            ParseContext context = new ParseContext();
            parser.parse(input, content_handler, metadata, context);
            String extracted_text = sw.toString();
            extracted_text = insertMetaData(extracted_text, documentType, metadata);
            // Stream output is always UTF-8, whatever the source encoding.
            byte[] output_bytes = extracted_text.getBytes("UTF-8");
            output.write(output_bytes);
        } catch (Throwable excep) {
            log.println("TikaFilterProvider: " + excep);
            excep.printStackTrace(log);
            log.println("Failed");
            return false;
        } finally {
            // Both caller-supplied streams are closed here, so callers cannot reuse them
            // afterwards.
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
        }
        
        log.println("Success");
        
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean filterFile(File input, File output, String documentType, final String url) throws Exception {
        // URL is not used by this implementation
        return filterFile(input, output, documentType);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean filterStream(InputStream input,
            OutputStream output, String documentType, String url) throws Exception {
        // URL is not used by this implementation
        return filterStream(input, output, documentType);
    }
    
    /**
     * Builds an identity SAX transformer that serialises events with the given output method and
     * indentation.
     */
    private static TransformerHandler getTransformerHandler(String method,
            Writer sw) throws TransformerConfigurationException {
        SAXTransformerFactory factory = (SAXTransformerFactory) SAXTransformerFactory
                .newInstance();
        TransformerHandler handler = factory.newTransformerHandler();
        handler.getTransformer().setOutputProperty(OutputKeys.METHOD, method);
        handler.getTransformer().setOutputProperty(OutputKeys.INDENT, "yes");
        handler.setResult(new StreamResult(sw));
        return handler;
    }
    
    
    /**
     * Writes the contents of the file passed in as the first
     * parameter to a String. This is only to be used on files
     * that are know to be small. The implementation is naive
     * and not suitable for use on large files.
     */
    protected String writeFileToString(File file) throws IOException {
        
        // Returns null for a missing file. filterFile only calls this after checking exists().
        if (!file.exists()) return null;
        
        // The file length is cast to int, so the file must be smaller than 2 GB.
        byte[] buffer = new byte[(int) file.length()];
        FileInputStream fis = new FileInputStream(file);
        int bytesRead = 0;
        while (bytesRead < buffer.length) {
            bytesRead += fis.read(buffer, bytesRead, buffer.length - bytesRead);
        }
        fis.close();
        // The bytes are decoded with the platform default charset.
        return new String(buffer);
    }

}
