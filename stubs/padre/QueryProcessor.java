/*
 * Stand-in for the search product's query processor (the program that conf/global.cfg.default
 * names as query_processor, run as $SEARCH_HOME/bin/padre-sw), which no package registry serves.
 * It answers the metadata queries FolderDeletionWithPadreStore asks, and nothing else.
 *
 * Usage: padre-sw INDEX [options]; the options (-res xml ...) are accepted and ignored.
 * INDEX is a UTF-8 text file with one document per line: its URL, then tab-separated
 * metadata fields written class=value, for example
 *     http://db/child-1<TAB>g=parent-1<TAB>j=child-1
 * Each line read from standard input is a query of the form  class:"value"  (g:"parent-1");
 * the answer is an XML result packet holding every document whose metadata class equals value.
 */
package padre;

import static org.apache.commons.lang.StringEscapeUtils.escapeXml;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QueryProcessor {

    static final Pattern QUERY = Pattern.compile("\\s*(\\w+):\"(.*)\"\\s*");

    public static void main(String[] args) throws Exception {
        Path index = Paths.get(args[0]);
        List<String> lines = Files.exists(index) ? Files.readAllLines(index, StandardCharsets.UTF_8) : new ArrayList<>();
        PrintStream out = new PrintStream(System.out, true, "UTF-8");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String query = in.readLine(); query != null; query = in.readLine()) {
            Matcher m = QUERY.matcher(query);
            List<String> results = new ArrayList<>();
            for (int docnum = 0; m.matches() && docnum < lines.size(); docnum++) {
                String[] fields = lines.get(docnum).split("\t");
                Map<String, String> metadata = new LinkedHashMap<>();
                for (int i = 1; i < fields.length; i++) {
                    String[] kv = fields[i].split("=", 2);
                    metadata.put(kv[0], kv.length > 1 ? kv[1] : "");
                }
                if (m.group(2).equals(metadata.get(m.group(1)))) {
                    results.add(result(results.size() + 1, docnum, fields[0], metadata));
                }
            }
            out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<PADRE_result_packet>\n<query>" + escapeXml(query.trim()) + "</query>");
            out.println("<results_summary>\n<total_matching>" + results.size() + "</total_matching>\n<currstart>"
                + (results.isEmpty() ? 0 : 1) + "</currstart>\n<currend>" + results.size() + "</currend>\n</results_summary>");
            out.println("<results>\n" + String.join("", results) + "</results>\n</PADRE_result_packet>");
        }
    }

    static String result(int rank, int docnum, String url, Map<String, String> metadata) {
        StringBuilder r = new StringBuilder("<result>\n");
        r.append("<rank>").append(rank).append("</rank>\n<score>1000</score>\n<title>").append(escapeXml(url)).append("</title>\n");
        r.append("<collection></collection>\n<component>0</component>\n<live_url>").append(escapeXml(url)).append("</live_url>\n");
        r.append("<summary></summary>\n<cache_url></cache_url>\n<date></date>\n<filesize>0</filesize>\n<filetype></filetype>\n");
        r.append("<tier>1</tier>\n<docnum>").append(docnum).append("</docnum>\n");
        for (Map.Entry<String, String> md : metadata.entrySet()) {
            r.append("<md f=\"").append(escapeXml(md.getKey())).append("\">").append(escapeXml(md.getValue())).append("</md>\n");
        }
        return r.append("</result>\n").toString();
    }
}
