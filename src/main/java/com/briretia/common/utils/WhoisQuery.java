package com.briretia.common.utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks up the whois record of a domain, using the server mappings of a
 * jwhois.conf file, and checks the record for a set of country strings.
 * <p> TODO
 * <ul>
 * <li>use a logging framework to replace System.out and System.err printing
 * <li>replace socket timeout with some kind of watchdog
 * <li>test whether System.err should be abandoned in favour of throwing
 * exceptions and letting the caller handle things
 * <li>support other socket connection types (e.g. port 44)
 * <li>support query methods (what are these?)
 * <li>add some javadoc comments
 * <li>make sure is thread safe (if it's ever used in a multi-threaded environment)
 * </ul>
 */
public class WhoisQuery {
  
  /**
   * Maps a pattern's text to "server" or "server;query-format".
   */
  Hashtable<String,String> serverHash;
  Vector<Pattern> regularExpressions;
  String jwhoisConf;
  
  /**
   * Create a new WhoisQuery object, using the supplied jwhois.conf
   * file (typically <code>/etc/jwhois.conf</code>)
   * 
   * @param jwhoisConf File containing server mappings
   */
  public WhoisQuery(String jwhoisConf) {
    this.jwhoisConf = jwhoisConf;
    regularExpressions = new Vector<Pattern>();
    serverHash = new Hashtable<String,String>();
  }
  
  /**
   * Set the jwhois.conf file used to initialise this WhoisQuery
   * object. Note that <code>WhoisQuery.initialise()</code> must be
   * called before use.
   * 
   * @param jwhoisConf the jwhois.conf file to use
   */
  public void setJwhoisConf(String jwhoisConf) {
    this.jwhoisConf = jwhoisConf;
  }
  
  /**
   * Get the currently set jwhois configuration file.
   * 
   * @return the jwhois configuration file (jwhois.conf)
   */
  public String getJwhoisConf() {
    return jwhoisConf;
  }
  
  /**
   * This method <i> must </i> be called after constructing a new
   * WhoisQuery object and before calling <code>matchCountry</code>.
   * This method is used to parse the ipv4 jwhois.conf file and stores
   * the configuration in hashes/vectors.
   * 
   * @return True if the supplied configuration could be parsed,
   *         otherwise a False is returned.
   */
  public boolean initialise() {
    BufferedReader br;
    try {
      br = new BufferedReader(new FileReader(jwhoisConf));
    } catch (Exception e) {
      System.err.println("Error opening JWhois conf file: " + jwhoisConf + ": " + e);
      return false;
    }

    String line = readLine(br);
    
    while (line != null) {
      line = line.trim();
      //only continue if the line starts with a "
      if (line.startsWith("\"")) {
        // build up the string on another line
        if (line.endsWith("{")) {
          String newLine;
          do {
            newLine = readLine(br).trim();
            // Joining with ";" lets obtainDomainInfo split the block back into its attributes;
            // reading goes on until a line ends with "}".
            line+=";"+ newLine;
          } while (!newLine.endsWith("}"));
        }
        /*
         * line now contains the server config on one line ready to be
         * parsed.
         */
        String domainInfo[] = obtainDomainInfo(line);
        /*
         * domainInfo[0] = domain, domainInfo[1] = whois-server,
         * domainInfo[2] = query-format [optional]
         */
        String pattern = domainInfo[0];
        String server = domainInfo[1];
        
        // collapse doubled backslashes from the config into single ones
        pattern = pattern.replaceAll("\\\\\\\\", "\\\\");
        
        // check if there is a query-format attribute
        if (domainInfo.length == 3 && domainInfo[2] != null) {
          // Server and query format share one ";"-joined string that matchCountry splits again,
          // keeping only the first two fields.
          server += ";" + domainInfo[2];
        }
        
        // Patterns are kept in file order and matchString returns the first one that finds a
        // match, so earlier entries take precedence.
        Pattern r_pattern = Pattern.compile(pattern);
        regularExpressions.add(r_pattern);
        // Keyed by pattern text, so a repeated pattern keeps both list entries but the map holds
        // only the server of the later one.
        serverHash.put(r_pattern.pattern(), server);
      }
      line = readLine(br);
    }
    
    try {
      br.close();
    } catch (Exception e) {
      System.err.println("Error closing buffered reader: " + e);
      return false;
    }
    
    return true;
  }
  
  /**
   * Determine whether the supplied domain name is associated with one
   * of the supplied list of countries.
   * 
   * @param domain
   *          Domain name to match on
   * @param countries
   *          List of countries to match on
   * @return True if the supplied domain is associated with a country in
   *         the list of supplied countries, false otherwise (including
   *         any error or exception cases).
   */
  public boolean matchCountry(String domain, String[] countries) {
    String hashedInformation = getWhoisServer(domain);
    String server;
    String queryFormat;
    
    if (hashedInformation == null) {
      // no whois server is configured for this domain
      return false;
    }
    
    if (hashedInformation.indexOf(';') != -1) {
      // there is a query format
      String[] tempArray = hashedInformation.split(";");
      server = tempArray[0];
      queryFormat = tempArray[1];
    } else {
      server = hashedInformation;
      // Without a configured format the query is just the domain itself.
      queryFormat = "$*";
    }
    
    queryFormat = queryFormat.replaceAll("\\$\\*", domain);
    String whoisOutput = queryWhoisServer(server, queryFormat, domain);
    if (matches(whoisOutput, countries)) {
      return true;
    }
    return false;
  }
  
  /**
   * Subroutine to determine if a particular haystack contains any of
   * the given list of needles. These needle strings are prefixed with "\\s+"
   * and followed by whitespace or the end of the haystack, to match
   * "/\s+$needle(\s+|$)/" case-insensitively.
   * 
   * @param haystack
   *          String to search in
   * @param needles
   *          String patterns to search for
   * @return True if at least one needle was found in the haystack, False
   *         otherwise
   */
  private boolean matches(String haystack, String[] needles) {
    // if the parameter is empty
    if (haystack == null) {
      return false;
    } else {
      // if the string was empty
      if (haystack.length() == 0) {
        return false;
      }
    }
    
    for (int i = 0; i < needles.length; i++) {
      // Needles are used as regex text, and each one must have whitespace before it and
      // whitespace or the end of the reply after it. For example, "AU" matches "\nCountry: au"
      // in any case.
      Pattern p_tmp = Pattern.compile("\\s+" + needles[i] + "(\\s+|$)", Pattern.CASE_INSENSITIVE);
      Matcher m = p_tmp.matcher(haystack);
      if (m.find()) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Sends a query to a whois server on port 43 and collects the reply,
   * following a "Whois Server:" referral if one is returned.
   * 
   * @param server
   *          whois server to connect to
   * @param query
   *          query line to send
   * @param queryDomain
   *          domain name, sent as the query to a referred server
   * @return the trimmed reply lines, each preceded by a newline, or null
   *         if the server could not be contacted
   */
  private String queryWhoisServer(String server, String query, String queryDomain) {
    return queryWhoisServer(server, query, queryDomain, new HashSet<String>());
  }

  private String queryWhoisServer(String server, String query, String queryDomain, Set<String> queriedServers) {
    // Every contacted server is recorded in lower case so a referral chain that comes back to an
    // earlier server stops. Locale.ROOT keeps the case mapping independent of the default locale.
    queriedServers.add(server.toLowerCase(Locale.ROOT));
    Socket whoisSocket = null;
    BufferedReader in = null;
    PrintWriter out = null;
    String returnValue = "";
    
    try {
      whoisSocket = new Socket(server, 43);
      // time out reads so a silent server cannot block forever
      whoisSocket.setSoTimeout(1500);
      out = new PrintWriter(whoisSocket.getOutputStream(), true);
      in = new BufferedReader(new InputStreamReader(whoisSocket.getInputStream()));
    } catch (Exception e) {
      System.err.println("Could not connect and read from host " + server + ": " + e);
      return null;
    }
    
    out.println(query);
    out.flush();
    
    String line = readLine(in);
    if (line == null) {
      System.out.println("No data returned from " + server);
    }

    while (line != null) {
      line = line.trim();
      // On the first referral to a server not yet queried, the output read so far is dropped and
      // only the referred server's reply is returned.
      if (line.startsWith("Whois Server:")) {
        String newServer = line.substring(line.indexOf(':') + 1).trim();
        if (newServer.length() > 0
            && !queriedServers.contains(newServer.toLowerCase(Locale.ROOT))) {
          try {
            out.close();
            in.close();
            whoisSocket.close();
          } catch (IOException e) {
            System.err.println("Error closing I/O handles: " + e);
          }
          // The referred server gets the bare domain, not the configured query format.
          return queryWhoisServer(newServer, queryDomain, queryDomain, queriedServers);
        }
      }
      // Each line is prefixed with a newline, so a non-empty reply starts with "\n" and a server
      // that sends nothing yields "".
      returnValue += "\n" + line;
      line = readLine(in);
    }
    
    try {
      out.close();
      in.close();
      whoisSocket.close();
    } catch (IOException e) {
      System.err.println("Error closing I/O handles: " + e);
    }
    
    // Null means only that the connection failed; matches treats null and "" alike as no match.
    return returnValue;
  }
  
  /**
   * Helper function to get a whois server from the configuration read
   * from parsing the jwhois.conf file
   * 
   * @param domainname
   *          Name of the domain used to lookup a whois server
   * @return whois server (along with optional query format items
   *         delimited via a ; )
   */
  private String getWhoisServer(String domainname) {
    String key = matchString(domainname);
    if (key == null) {
      return null;
    }
    
    return serverHash.get(key);
  }
  
  /**
   * This function searches through the configured regular expressions until
   * it finds a match. The matching regular expression is returned from the
   * function.
   * 
   * @param data
   *          Data to match
   * @return the pattern string of the first regular expression in
   *         <code>regularExpressions</code> that matches, or null
   *         if no match could be found
   */
  private String matchString(String data) {
    for (int i = 0; i < regularExpressions.size(); i++) {
      Pattern p = regularExpressions.get(i);
      Matcher m = p.matcher(data);
      
      // find() is used rather than matches(), so an unanchored pattern such as "au" matches
      // anywhere in the domain.
      if (m.find()) {
        return p.pattern();
      }
    }
    
    return null;
  }
  
  /**
   * This function extracts the domain, the whois server and the optional
   * query format information from the supplied data string
   * 
   * @param data
   *          the line containing the whois server information
   * @return String array:
   *         <ul>
   *         <li>[0] = domain, [1] = whois-server, [2] = query-format
   *         (optional)</li>
   *         </ul>
   *         There are two possible formats for the line, described in
   *         the method body.
   */
  private String[] obtainDomainInfo(String data) {
    String[] tmpDomainInfo;
    String[] domainInfo;
    
    // The presence of "{" decides which of the two config formats the line uses.
    if (data.indexOf("{") == -1) {
      // the line is in a format:
      // "domain" = "whois-server" query-format [whois-server
      // [query-format] ]*
      // eg "au" = "whois.ripe.net" $*@whois.aunic.net;
      tmpDomainInfo = data.split("=");
      
      for (int i = 0; i < tmpDomainInfo.length; i++) {
        // remove any quotes, whitespaces and extra ;'s
        tmpDomainInfo[i] = tmpDomainInfo[i].replace('"', ' ');
        tmpDomainInfo[i] = tmpDomainInfo[i].replace(';', ' ');
        tmpDomainInfo[i] = tmpDomainInfo[i].trim();
      }
      
      domainInfo = tmpDomainInfo;
      // The server is the first word after "="; the words after it are the query format.
      if (domainInfo.length == 2) {
        String[] serverAndFormat = domainInfo[1].split("\\s+", 2);
        domainInfo = new String[] {domainInfo[0], serverAndFormat[0],
            serverAndFormat.length > 1 ? serverAndFormat[1] : null};
      }
    } else {
      // the line is in a format:
      // "domain" { whois-server "whois-server" ; query-format
      // "query-format" ; }
      // eg: "uk" { whois-server "whois.ripe.net";
      // query-format "$*@whois.nic.uk"; }
      tmpDomainInfo = data.split(";");
      // Always length 3 in this form; [1] or [2] stays null when its attribute is absent.
      domainInfo = new String[3];
      
      tmpDomainInfo[0] = tmpDomainInfo[0].replace('{', ' ');
      tmpDomainInfo[0] = tmpDomainInfo[0].replace('"', ' ');
      domainInfo[0] = tmpDomainInfo[0].trim();
      
      for (int i = 1; i < tmpDomainInfo.length; i++) {
        tmpDomainInfo[i] = tmpDomainInfo[i].trim();
        if (tmpDomainInfo[i].startsWith("whois-server")) {
          domainInfo[1] = extractValue(tmpDomainInfo[i]);
        } else if (tmpDomainInfo[i].startsWith("query-format")) {
          domainInfo[2] = extractValue(tmpDomainInfo[i]);
        }
      }
    }
    
    return domainInfo;
  }
  
  /**
   * Function to extract a substring from a given string where the
   * substring is supplied within two " characters
   * 
   * @param input
   *          input to extract substring from
   * @return substring
   */
  private String extractValue(String input) {
    int firstQuote = input.indexOf('"');
    int lastQuote = input.lastIndexOf('"');
    // For example, whois-server "whois.ripe.net" yields whois.ripe.net.
    return input.substring(firstQuote + 1, lastQuote);
  }
  
  // Separate out the line reading from the BufferedReader
  // so we can ignore exceptions in one place.
  private String readLine(BufferedReader br) {
    // Null is returned both at end of input and on a read error, so every read loop stops in
    // either case.
    try {
      String line = br.readLine();
      return line;
    } catch (IOException e) {
      System.err.println("Error reading from BufferedReader: " + e);
    }
    return null;
  }
  
  /**
   * Main method for a bit of simple testing. A text file containing
   * domain name strings is read in (one per line), and the result of
   * WhoisQuery.matchCountry is output to stdout (along with the supplied
   * domain name).
   * 
   * @param args
   *          Supply a text file as the first argument (containing domain
   *          name strings) followed by one or more patterns to match on
   * @throws Exception
   *          if the domain name file cannot be read
   */
  public static void main(String[] args) throws Exception {
    WhoisQuery wq = new WhoisQuery("/etc/jwhois.conf");
    // check the command line arguments
    if (args.length < 2) {
      System.out.println("Usage: java com.briretia.common.utils.Whois <server_file> <pattern-1> [<pattern-2> ... <pattern-n>]");
      System.out.println("e.g. java com.briretia.common.utils.WhoisQuery servers.txt AUSTRALIA AU");
      System.exit(1);
    }
    
    String serverFile = args[0];
    // Every argument after the first is a country string to look for.
    String[] matches = new String[args.length - 1];
    for (int i = 0; i < matches.length; i++) {
      matches[i] = args[i + 1];
    }
    
    wq.initialise();
    
    BufferedReader br = new BufferedReader(new FileReader(serverFile));
    String line = br.readLine();
    while (line != null) {
      if (wq.matchCountry(line, matches)) {
        System.out.println(line + " is in the match set");
      } else {
        System.out.println(line + " is not in the match set");
      }

      line = br.readLine();
    }    
  }
}
