// Stand-in for the app's web service (the ORDS REST module apex_ws/tsa), with only what the app
// calls. Run: java stubs/server/OrdsServer.java [port]  (listens on 127.0.0.1, port 8080 by default)
//   GET  /ords/apex_ws/tsa/tst              401: the app's check that the service answers
//   POST /ords/apex_ws/tsa/sa               stores the visitor record sent as JSON (key p_1 = <id>_<user>)
//   GET  /ords/apex_ws/tsa/sa?p_1=&p_2=     200 with the stored record <p_1>_<p_2> as JSON, 404 without it
//   PUT  /ords/apex_ws/tsa/sa               records an exit of record <p_1>_<p_4>: status p_2, exit date p_3,
//                                           exit user p_5, sync p_6, reason p_7; answers with the rows changed
// Requests to sa need the Basic auth that the app sends (BASIC_AUTH_USER / BASIC_AUTH_PASSWORD, or the
// ORDS_USER / ORDS_PASSWORD environment variables). Records live in memory. Requests are answered one at
// a time, in the order they arrive.
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public class OrdsServer {
    private static final String BASE = "/ords/apex_ws/tsa/";
    private final Map<String, Map<String, Object>> records = new LinkedHashMap<>();
    private final String auth;

    OrdsServer(String user, String password) {
        auth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String user = System.getenv().getOrDefault("ORDS_USER", "BASIC_AUTH_USER");
        String password = System.getenv().getOrDefault("ORDS_PASSWORD", "BASIC_AUTH_PASSWORD");
        OrdsServer server = new OrdsServer(user, password);
        try (ServerSocket socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("ORDS stand-in listening on 127.0.0.1:" + port);
            // one connection at a time, one request each: answered in the order they arrive
            while (true) {
                try (Socket connection = socket.accept()) {
                    server.serve(connection);
                } catch (IOException | RuntimeException e) {
                    System.out.println("bad request: " + e);
                }
            }
        }
    }

    private void serve(Socket connection) throws IOException {
        InputStream in = new BufferedInputStream(connection.getInputStream());
        OutputStream out = connection.getOutputStream();
        String[] requestLine = line(in).split(" ");
        Map<String, String> headers = new LinkedHashMap<>();
        for (String header = line(in); !header.isEmpty(); header = line(in)) {
            int colon = header.indexOf(':');
            headers.put(header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim());
        }
        if ("100-continue".equalsIgnoreCase(headers.get("expect")))
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        // Only a body with a Content-Length is read; a chunked body, which an HTTP/1.1 server such
        // as ORDS accepts, reaches handle as an empty string.
        byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
        String method = requestLine[0];
        URI uri = URI.create(requestLine[1]);
        String[] answer = handle(method, uri, headers.get("authorization"), new String(body, StandardCharsets.UTF_8));
        byte[] bytes = answer[1].getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + answer[0] + "\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c == -1)
                throw new IOException("connection closed");
            if (c != '\r')
                line.write(c);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    /**
     * The status line and the body of the answer.
     */
    private String[] handle(String method, URI uri, String authorization, String body) {
        String path = uri.getPath().startsWith(BASE) ? uri.getPath().substring(BASE.length()) : "";
        String status;
        String answer = "";
        if (!path.equals("sa")) {
            status = path.equals("tst") ? "401 Unauthorized" : "404 Not Found";
        } else if (!auth.equals(authorization)) {
            status = "401 Unauthorized";
        } else if (method.equals("GET")) {
            Map<String, String> query = query(uri.getRawQuery());
            Map<String, Object> record = records.get(query.get("p_1") + "_" + query.get("p_2"));
            status = record == null ? "404 Not Found" : "200 OK";
            answer = record == null ? "" : Json.write(record);
        } else if (method.equals("POST")) {
            Map<String, Object> record = Json.read(body);
            records.put(String.valueOf(record.get("p_1")), record);
            status = "201 Created";
        } else if (method.equals("PUT")) {
            Map<String, Object> exit = Json.read(body);
            Map<String, Object> record = records.get(exit.get("p_1") + "_" + exit.get("p_4"));
            if (record != null) {
                record.put("p_20", exit.get("p_2"));
                record.put("sa_lay_fecha_baja", exit.get("p_3"));
                record.put("sa_lay_user_baja", exit.get("p_5"));
                record.put("p_21", exit.get("p_6"));
                record.put("sa_lay_sexo", exit.get("p_7"));
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("sa_layout_rc", record == null ? 0 : 1);
            result.put("sa_lay_id", exit.get("p_1"));
            result.put("sa_lay_status", exit.get("p_2"));
            result.put("sa_lay_sync", exit.get("p_6"));
            status = "200 OK";
            answer = Json.write(result);
        } else {
            status = "405 Method Not Allowed";
        }
        System.out.println(method + " " + uri + " -> " + status
                + (method.equals("GET") ? "" : " " + (body.length() > 160 ? body.substring(0, 160) + "..." : body)));
        return new String[]{status, answer};
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        return query;
    }

    /**
     * Flat JSON objects: string, number, boolean and null values.
     */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Map<String, Object> read(String text) {
            Json json = new Json(text);
            Map<String, Object> map = new LinkedHashMap<>();
            json.expect('{');
            if (json.peek() == '}')
                return map;
            do {
                String key = json.string();
                json.expect(':');
                map.put(key, json.value());
            } while (json.next() == ',');
            return map;
        }

        static String write(Map<String, Object> map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<String, Object> e : map.entrySet()) {
                if (out.length() > 1)
                    out.append(',');
                quote(out, e.getKey());
                out.append(':');
                if (e.getValue() instanceof String)
                    quote(out, (String) e.getValue());
                else
                    out.append(e.getValue());
            }
            return out.append('}').toString();
        }

        private static void quote(StringBuilder out, String text) {
            out.append('"');
            for (char c : text.toCharArray()) {
                if (c == '"' || c == '\\')
                    out.append('\\').append(c);
                else if (c < 0x20)
                    out.append(String.format("\\u%04x", (int) c));
                else
                    out.append(c);
            }
            out.append('"');
        }

        private char peek() {
            while (Character.isWhitespace(s.charAt(i)))
                i++;
            return s.charAt(i);
        }

        private char next() {
            char c = peek();
            i++;
            return c;
        }

        private void expect(char c) {
            if (next() != c)
                throw new IllegalArgumentException("JSON: '" + c + "' expected at " + (i - 1));
        }

        private Object value() {
            char c = peek();
            if (c == '"')
                return string();
            int start = i;
            while (i < s.length() && ",}".indexOf(s.charAt(i)) < 0 && !Character.isWhitespace(s.charAt(i)))
                i++;
            String word = s.substring(start, i);
            if (word.equals("null"))
                return null;
            if (word.equals("true") || word.equals("false"))
                return Boolean.valueOf(word);
            return word.contains(".") || word.contains("e") || word.contains("E")
                    ? (Object) Double.valueOf(word) : (Object) Long.valueOf(word);
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
                if (c == '\\') {
                    char e = s.charAt(i++);
                    switch (e) {
                        case 'n': out.append('\n'); break;
                        case 't': out.append('\t'); break;
                        case 'r': out.append('\r'); break;
                        case 'b': out.append('\b'); break;
                        case 'f': out.append('\f'); break;
                        case 'u': out.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        // Any other escaped character stands for itself, so an escape that JSON
                        // rejects, such as a backslash before x, is accepted here.
                        default: out.append(e);
                    }
                } else {
                    out.append(c);
                }
            }
            return out.toString();
        }
    }
}
