/*
 * Stand-in for the journal server's flat HTTP interface, which can't be reached here.
 * It answers postevent, editevent and getevents for the one account it is started with,
 * keeps its entries in memory for its run and prints one line per request.
 *
 *     java stubs/JournalServer.java PORT USER PASSWORD
 *
 * then point the settings form's post url at http://localhost:PORT/interface/flat
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class JournalServer {
    private static final String[] FIELDS = {"subject", "event", "security", "allowmask", "prop_opt_backdated"};
    private static final TreeMap<Integer, Map<String, String>> entries = new TreeMap<>();
    private static int lastItemId = 0;
    private static String user, password;

    public static void main(String[] args) throws Exception {
        user = args[1];
        password = args[2];
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0]));
        HttpServer server = HttpServer.create(address, 0);
        server.createContext("/interface/flat", JournalServer::handle);
        server.start();
        System.out.println("journal server stand-in on http://localhost:" + args[0] + "/interface/flat for " + user);
    }

    private static synchronized void handle(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> request = parse(exchange.getRequestBody());
        Map<String, String> answer = new LinkedHashMap<>();
        String mode = request.get("mode");
        String outcome;
        if (!user.equals(request.get("user")) || !password.equals(request.get("password"))) {
            outcome = fail(answer, "Invalid username or password");
        } else if ("postevent".equals(mode)) {
            entries.put(++lastItemId, fields(request));
            answer.put("itemid", Integer.toString(lastItemId));
            outcome = "posted item " + lastItemId;
        } else if ("editevent".equals(mode)) {
            Integer itemId = Integer.valueOf(request.getOrDefault("itemid", "0"));
            if (!entries.containsKey(itemId)) {
                outcome = fail(answer, "No such item " + itemId);
            } else if (request.getOrDefault("event", "").isEmpty()) {
                entries.remove(itemId);
                answer.put("itemid", itemId.toString());
                outcome = "deleted item " + itemId;
            } else {
                entries.put(itemId, fields(request));
                answer.put("itemid", itemId.toString());
                outcome = "edited item " + itemId;
            }
        } else if ("getevents".equals(mode)) {
            // Unlike the real flat interface, whose getevents picks entries by the request's
            // selection fields, this stub reads none of them. It always answers with only the
            // newest stored entry, or with a count of 0.
            answer.put("events_count", entries.isEmpty() ? "0" : "1");
            outcome = "no entry";
            if (!entries.isEmpty()) {
                Map<String, String> entry = entries.lastEntry().getValue();
                answer.put("events_1_itemid", entries.lastKey().toString());
                answer.put("events_1_eventtime", entry.get("eventtime"));
                answer.put("events_1_subject", URLEncoder.encode(entry.get("subject"), StandardCharsets.UTF_8));
                answer.put("events_1_event", URLEncoder.encode(entry.get("event"), StandardCharsets.UTF_8));
                outcome = "newest item " + entries.lastKey();
            }
        } else {
            outcome = fail(answer, "Unknown mode " + mode);
        }
        answer.putIfAbsent("success", "OK");
        System.out.println(mode + " " + answer.get("success") + ": " + outcome);

        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> line : answer.entrySet()) {
            body.append(line.getKey()).append('\n').append(line.getValue()).append('\n');
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String fail(Map<String, String> answer, String message) {
        answer.put("success", "FAIL");
        answer.put("errmsg", message);
        return message;
    }

    /** The entry's fields of a postevent or editevent request, its time as yyyy-mm-dd hh:mm:ss. */
    private static Map<String, String> fields(Map<String, String> request) {
        Map<String, String> entry = new HashMap<>();
        for (String field : FIELDS) {
            entry.put(field, request.getOrDefault(field, ""));
        }
        entry.put("eventtime", String.format("%04d-%02d-%02d %02d:%02d:00",
            number(request, "year"), number(request, "mon"), number(request, "day"),
            number(request, "hour"), number(request, "min")));
        return entry;
    }

    private static int number(Map<String, String> request, String name) {
        return Integer.parseInt(request.getOrDefault(name, "0"));
    }

    /** The form-encoded request body as a map. */
    private static Map<String, String> parse(InputStream body) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        body.transferTo(bytes);
        Map<String, String> request = new HashMap<>();
        for (String pair : bytes.toString(StandardCharsets.US_ASCII).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                request.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return request;
    }
} // EOF
