/*
 * Stand-in for a whois server (RFC 3912, TCP port 43), which WhoisQuery asks through the servers
 * named in /etc/jwhois.conf. The real servers are outside services that cannot be reached here.
 *
 * Usage: java -cp ... whois.WhoisServer RECORDS [ADDRESS [PORT]]   (default 127.0.0.1 43)
 * RECORDS is a text file of record blocks separated by blank lines. The first line of a block is
 * the domain it answers for; the lines after it are the record sent back. For each connection
 * the server reads one query line, takes its last word as the domain, answers with that
 * domain's record or a "No match" line, and closes the connection.
 */
package whois;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WhoisServer {

    private final Map<String, String> records = new HashMap<>();
    private final ServerSocket socket;

    public WhoisServer(String recordsFile, String address, int port) throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(recordsFile), StandardCharsets.UTF_8);
        String domain = null;
        StringBuilder record = new StringBuilder();
        for (String line : lines) {
            if (line.trim().isEmpty()) {
                add(domain, record);
                domain = null;
                record.setLength(0);
            } else if (domain == null) {
                domain = line.trim();
            } else {
                record.append(line).append("\r\n");
            }
        }
        add(domain, record);
        socket = new ServerSocket(port, 50, InetAddress.getByName(address));
    }

    private void add(String domain, StringBuilder record) {
        if (domain != null) {
            records.put(domain.toLowerCase(Locale.ROOT), record.toString());
        }
    }

    /** The reply to one query line. */
    String answer(String query) {
        String[] words = query.trim().split("\\s+");
        String domain = words[words.length - 1].toLowerCase(Locale.ROOT);
        String record = records.get(domain);
        return record != null ? record : "No match for \"" + domain + "\".\r\n";
    }

    /** Answers connections, one query each, until the socket is closed. */
    public void serve() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                String query = in.readLine();
                PrintWriter out = new PrintWriter(client.getOutputStream(), true, StandardCharsets.UTF_8);
                out.print(answer(query == null ? "" : query));
                out.flush();
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    System.err.println("WhoisServer: " + e);
                }
            }
        }
    }

    public void close() throws IOException {
        socket.close();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.out.println("Usage: WhoisServer RECORDS [ADDRESS [PORT]]");
            System.exit(1);
        }
        WhoisServer server = new WhoisServer(args[0], args.length > 1 ? args[1] : "127.0.0.1",
            args.length > 2 ? Integer.parseInt(args[2]) : 43);
        System.out.println("WhoisServer: listening");
        server.serve();
    }
}
