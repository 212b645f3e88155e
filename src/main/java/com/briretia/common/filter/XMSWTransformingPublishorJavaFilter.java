/*
 * Runs a Publishor transformation on its own thread with a timeout. Its output passes through a
 * MetaDataInserterOutputStream that is handed meta tags built from the format name, an optional
 * modified date and optional extra markup. The buffered result then has each XMSW property element
 * rewritten by convertAllProperties and is written to the caller's stream. A timeout, or a failure
 * recorded by the thread, is thrown only after that output has been written.
 */
package com.briretia.common.filter;

import com.davisor.transformer.TransformerInputStream;
import com.davisor.transformer.TransformerOutputStream;
import com.davisor.transformer.TransformerParameters;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Subclass of the PublishorJavaFilter that translates all the xmsw properties back to meta tags instead.
 *
 */
public class XMSWTransformingPublishorJavaFilter extends PublishorJavaFilter {
    
    /**
     * Group 1 is the single-quoted propertyType and group 2 is the body up to the first closing
     * tag. Without DOTALL, a property whose body spans a line break is not matched and stays in
     * the output.
     */
    static final Pattern xmswPropertyPattern
        = Pattern.compile("<property\\s+[^>]*propertyType='(.*?)'[^>]*>(.*?)</property>");
    /**
     * Like the property pattern, a value containing a line break is not matched, so it produces no
     * meta tag.
     */
    static final Pattern xmswValuePattern
        = Pattern.compile("<value>(.*?)</value>");

    public XMSWTransformingPublishorJavaFilter(PrintStream log,
                                               String inMimeType,
                                               String outMimeType,
                                               TransformerParameters otherTransformerParameters,
                                               String briretiaFormat) {
        super(log, inMimeType, outMimeType, otherTransformerParameters, briretiaFormat);
    }

    public XMSWTransformingPublishorJavaFilter(PrintStream log, String inMimeType,
            String outMimeType, TransformerParameters otherTransformerParameters,
            String briretiaFormat, String backupOutMimeType) {
        super(log, inMimeType, outMimeType, otherTransformerParameters, briretiaFormat, backupOutMimeType);
    }

    /**
     * Convert the XML produced by publishor to HTML on the output stream, so
     * that it can be saved and indexed natively.
     */
    @Override
    public boolean filterStream(InputStream input, OutputStream output,
            long optionalModifiedDate, String optionalExtraMetadata)
            throws Exception {

        boolean ret = true;
        boolean thread_failed = false;
        TransformerInputStream tis = new TransformerInputStream(input, inMime);

        StringWriter sw = new StringWriter();
        sw.write("\n<meta name=\"DC.Format\" content=\"" + briretiaFormat
                + "\"/>");

        sw.write("\n<meta name=\"Briretia.Format\" content=\""
                + briretiaFormat + "\"/>");

        // Zero or a negative value means no date is known, so the tag is omitted. The date is
        // formatted in the JVM's default time zone.
        if (optionalModifiedDate > 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            sw
                    .write("\n<meta name=\"DC.Date.Modified\" content=\""
                            + sdf.format(new Date(optionalModifiedDate))
                            + "\"/>");
        }
        if (optionalExtraMetadata != null) {
            sw.write(optionalExtraMetadata);
        }

        // Initial capacity is 5 MiB; the buffer still grows if Publishor writes more.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(5 * 1024 * 1024);
        MetaDataInserterOutputStream mdios = new MetaDataInserterOutputStream(
                bos, sw.toString());
        TransformerOutputStream tos = new TransformerOutputStream(mdios,
                outMime);

        PublishorTransformerThread transformerThread = new PublishorTransformerThread(
                log, publishor, tis, otherTP, tos);
        transformerThread.start();
        // Waits at most publishorTimeoutInMillis; a value of 0 makes join wait with no limit.
        transformerThread.join(publishorTimeoutInMillis);
        if (transformerThread.isAlive()) {
            transformerThread.setAbandoned(true);
            transformerThread.interrupt();
            thread_failed = true;
        }
        // Uses the platform default charset, the same one getBytes uses below.
        String publishorOutput = bos.toString();
        String finalOutput = convertAllProperties(publishorOutput);
        
        // Written before the timeout check, so the caller still receives whatever was produced
        // before abandonment.
        output.write(finalOutput.getBytes());

        if (thread_failed) {
            throw new AbandonedFilterOperationException("Publishor filter ran longer than "
                    + publishorTimeoutInMillis + " milliseconds");
        }

        // An error the transformer thread caught is rethrown here, after the output has been
        // written.
        Exception failure = transformerThread.getFailure();
        if (failure != null) {
            throw failure;
        }
        return ret;
    }

    /**
     * For example, "<property propertyType='Title'><value>A</value><value>B</value></property>"
     * becomes "<meta name='Title' content='A'/><meta name='Title' content='B'/>". A property with
     * no values is removed entirely, and values are escaped for the attribute.
     */
    String convertAllProperties(String input) {
        StringBuffer output = new StringBuffer();
        Matcher propMatcher = xmswPropertyPattern.matcher(input);
        // appendReplacement with an empty string copies the text before the match and drops the
        // property element itself.
        while (propMatcher.find()) {
            String metaName = propMatcher.group(1);
            Matcher valMatcher = xmswValuePattern.matcher(propMatcher.group(2));
            propMatcher.appendReplacement(output, "");
            while (valMatcher.find()) {
                // Unescaping first and then encoding keeps existing entities from being escaped
                // twice: "&amp;" becomes "&" and is then encoded once.
                output.append("<meta name='" + metaName + "' content='"
                    + Encodings.XMLEncode(StringEscapeUtils.unescapeXml(valMatcher.group(1))) + "'/>");
            }
        }
        // Copies the text after the last property; input with no properties comes back unchanged.
        propMatcher.appendTail(output);
        return output.toString();
    }
}
