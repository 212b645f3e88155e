package com.briretia.common.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public class DocHdrUtils {

    public static final String DOCHDR_START = "<DOCHDR>";
    public static final String DOCHDR_END = "</DOCHDR>";
    /**
     * MULTILINE lets ^ match at any line start, and DOTALL lets .* span lines. Because .* is
     * greedy, one match runs from the first <DOCHDR> line to the last </DOCHDR> that is followed
     * by a newline.
     */
    public static final Pattern DOCHDR_PATTERN = Pattern.compile("(^"
            + DOCHDR_START + "\\r?\\n.*" + DOCHDR_END + "\\r?\\n)", Pattern.MULTILINE | Pattern.DOTALL);
    
    // these key names could conflict with actual doc hdr headers
    public static final String BASE_KEY = "BASE";
    public static final String HTTP_KEY = "HTTP";

    /**
     * Read the contents of the DOCHDR block into a string, including '<DOCHDR>'
     * and '</DOCHDR>' tags.
     * 
     * @param file
     * @return a string of the docHdr
     * @throws IOException
     */
    public static String readDocHdrAsString(File file) throws IOException {
        StringBuffer out = new StringBuffer();
        
        BufferedReader br = null;
        
        try {
            // FileReader decodes with the platform default charset.
            br = new BufferedReader(new FileReader(file));
            String line = br.readLine();
            // Only a block starting on the first line is read; otherwise the result is empty. Line
            // endings become \n, and any text before </DOCHDR> on its line is dropped.
            if(line != null && line.startsWith(DOCHDR_START)) {
                out.append(DOCHDR_START + "\n");
                line = br.readLine();
                // Without a closing tag the rest of the file is read, and the tag is still
                // appended.
                while(line != null && !line.endsWith(DOCHDR_END)) {
                    out.append(line + "\n");
                    line = br.readLine();
                }
                out.append(DOCHDR_END + "\n");
            }
        } finally {
            // Silently ignore exceptions at close time
            IOUtils.closeQuietly(br);
        }
        
        return out.toString();
    }

    /**
     * Read the contents of the DocHdr as a map where the Keys are the Header Key and the
     * Values are the Header Values.
     * <ul>
     * <li>The BASE value is stored using the key DocHdrUtils.BASE_KEY</li>
     * <li>The HTTP Response line is stored using the key DocHdrUtils.HTTP_KEY</li>
     * </ul>
     * 
     * @param file
     * @return a Map representation of the DocHdr
     * @throws IOException
     */
    public static Map<String, String> readDocHdrAsMap(File file)
            throws IOException {
        return docHdrToMap(readDocHdrAsString(file));
    }

    /**
     * Convert a DocHdr string into a map. See readDocHdrAsMap for more
     * information.
     * 
     * @param docHdr
     * @return a Map representation of the DocHdr
     */
    public static Map<String, String> docHdrToMap(String docHdr) {
        Map<String, String> out = new HashMap<String, String>();
        // The whole string must be the block, ending in a newline, or the map is empty.
        if (DOCHDR_PATTERN.matcher(docHdr).matches()) {
            String[] lines = docHdr.split("\\r?\\n");
            for (String line : lines) {
                if (line.startsWith("<BASE HREF")) {
                    out.put(BASE_KEY, line);
                } else if (line.startsWith("HTTP/")) {
                    out.put(HTTP_KEY, line);
                } else {
                    // The split is at the first ": ", so values may contain further colons. A
                    // repeated header name keeps its last value. Tag lines have no ": " and are
                    // skipped.
                    int colon = line.indexOf(": ");
                    if (colon > -1) {
                        String name = line.substring(0, colon), value = line
                                .substring(colon + ": ".length());
                        out.put(name, value);
                    }
                }
            }
        }
        return out;
    }

    /**
     * Writes a Map into a DocHdr as a string. See readDocHdrAsMap for more
     * information.
     * 
     * @param map
     * @return a String representation of the docHdr
     */
    public static String mapToDocHdr(Map<String, String> map) {
        StringBuffer out = new StringBuffer();
        out.append(DOCHDR_START + "\n");
        if (map.containsKey(BASE_KEY)) {
            out.append(map.get(DocHdrUtils.BASE_KEY) + "\n");
        }
        if (map.containsKey(HTTP_KEY)) {
            out.append(map.get(HTTP_KEY) + "\n");
        }
        // The remaining headers follow HashMap order, which is unspecified.
        for (String key : map.keySet()) {
            if (key.equals(HTTP_KEY) || key.equals(BASE_KEY)) {
                continue;
            } else {
                String value = map.get(key);
                out.append(key + ": " + value + "\n");
            }
        }

        out.append(DOCHDR_END + "\n");
        return out.toString();
    }

    /**
     * Strip the leading DocHdr from the supplied content.
     * @param content
     * @return The string with the DocHdr block removed.
     */
    public static String stripDocHdr(String content) {
        Matcher m = DOCHDR_PATTERN.matcher(content);
        // This removes every match that starts at a line start, not only a leading block.
        return m.replaceAll("");
    }
    
    /**
     * Returns the doc hdr block (if any) , or the empty string.
     * @param content
     * @return the doc hdr block, or the empty string
     */
    public static String extractDocHdr(String content) {
        Matcher m = DOCHDR_PATTERN.matcher(content);
        
        // find accepts a block starting on any line.
        if(m.find()) {
            return m.group(1);
        } else {
            return "";
        }
    }

}
