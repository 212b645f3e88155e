/*
 * Stand-in for the commercial Publishor document converter (com.davisor.publishor), which no
 * package registry serves. It converts Office, RTF and docx documents for real by handing on to
 * Apache Tika: to (X)HTML for text/html and application/xhtml+xml, and for the xmsw/xmsp XML
 * types to an XML document holding one
 * <property propertyType='Name'><value>v</value></property> line per metadata item and the text.
 */
package com.davisor.publishor;

import com.davisor.transformer.TransformerInputStream;
import com.davisor.transformer.TransformerOutputStream;
import com.davisor.transformer.TransformerParameters;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.BodyContentHandler;
import org.apache.tika.sax.ToHTMLContentHandler;

public class Publishor {

    private static final Publishor INSTANCE = new Publishor();

    public static Publishor getInstance() {
        return INSTANCE;
    }

    /**
     * Converts the input document to the output's MIME type. The last two arguments are not
     * used by the stand-in.
     */
    public void transform(TransformerInputStream in, TransformerParameters parameters,
            TransformerOutputStream out, Object unusedOptions, Object unusedListener) throws Exception {
        Metadata metadata = new Metadata();
        metadata.set(Metadata.CONTENT_TYPE, in.getMimeType());
        OutputStream os = out.getOutputStream();
        String outMime = out.getMimeType();
        if ("text/html".equals(outMime) || "application/xhtml+xml".equals(outMime)) {
            ToHTMLContentHandler handler = new ToHTMLContentHandler(os, "UTF-8");
            new AutoDetectParser().parse(in, handler, metadata, new ParseContext());
            os.flush();
            return;
        }
        if (!outMime.startsWith("application/vnd.davisor.xms")) {
            throw new IllegalArgumentException("Unsupported output type " + outMime);
        }
        BodyContentHandler text = new BodyContentHandler(-1);
        new AutoDetectParser().parse(in, text, metadata, new ParseContext());
        Writer w = new OutputStreamWriter(os, StandardCharsets.UTF_8);
        w.write("<?xml version='1.0' encoding='UTF-8'?>\n<document>\n<head>\n");
        String[] names = metadata.names();
        Arrays.sort(names);
        for (String name : names) {
            w.write("<property propertyType='" + StringEscapeUtils.escapeXml(name) + "'>");
            for (String value : metadata.getValues(name)) {
                w.write("<value>" + StringEscapeUtils.escapeXml(value.replaceAll("\\s+", " ")) + "</value>");
            }
            w.write("</property>\n");
        }
        w.write("</head>\n<body>\n<pre>" + StringEscapeUtils.escapeXml(text.toString()) + "</pre>\n</body>\n</document>\n");
        w.flush();
    }
}
