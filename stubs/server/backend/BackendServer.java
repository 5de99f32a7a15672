package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Function;

/**
 * Stands in for the EasyFarmer backend server (the one API under /EasyFarmer/ that every host in the app names,
 * plus the pictures and privacy.jsp it serves, and the chat service's message callback that the chat stand-in
 * posts to: the latest text of each conversation, new for its receiver). Runs in the JVM of the start or the test on a free loopback port.
 * {@link #start()} sets {@code easyfarmer.server} (read by RequestQueueSingleton) and {@code http.proxyHost} /
 * {@code http.proxyPort}, so that the image loader's absolute http://&lt;host&gt;/EasyFarmer/&lt;path&gt; downloads
 * reach it too (proxy form requests are served by their path).
 */
public class BackendServer {

    static class Upload {
        String filename;
        byte[] data;
    }

    /** A request: GET query, form-urlencoded or multipart/form-data text params, and file parts by name. */
    static class Req {
        final Map<String, String> params = new HashMap<>();
        final Map<String, List<Upload>> files = new HashMap<>();

        String p(String key) {
            String v = params.get(key);
            return v == null ? "" : v;
        }

        List<Upload> files(String part) {
            List<Upload> l = files.get(part);
            return l == null ? new ArrayList<>() : l;
        }
    }

    /** A non-JSON answer (files, privacy.jsp). */
    static class Raw {
        final String contentType;
        final byte[] body;

        Raw(String contentType, byte[] body) {
            this.contentType = contentType;
            this.body = body;
        }
    }

    private static final String PREFIX = "/EasyFarmer/";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer server;
    private final State state;
    private final Api api;
    private final String url;
    private final Map<String, String> answers = new HashMap<>();

    private BackendServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        state = new State();
        api = new Api(state, url + PREFIX);
        server.createContext("/", this::handle);
        // each exchange on its own thread, so that one slow client holds up no other
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        }));
    }

    /** Starts a new server on a free 127.0.0.1 port and points the app's settings at it. */
    public static BackendServer start() {
        try {
            BackendServer s = new BackendServer();
            s.server.start();
            System.setProperty("easyfarmer.server", s.url);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(s.server.getAddress().getPort()));
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        server.stop(0);
        if (url.equals(System.getProperty("easyfarmer.server"))) {
            System.clearProperty("easyfarmer.server");
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    // ------------------------------------------------------------------ test-only: a test's own calls

    /** Test-only: the SMS code last sent to the phone by getValidateCode, or null. */
    public synchronized String validateCode(String phone) {
        String[] kept = state.codes.get(phone);
        return kept == null ? null : kept[0];
    }

    /** Test-only: the id (out_trade_no / prepayid) of the user's newest pay order, or null. */
    public synchronized String lastOrderId(String phone) {
        State.User u = state.userByPhone(phone);
        String last = null;
        for (State.Order o : state.orders.values()) {
            if (u != null && o.userId == u.loginId) {
                last = o.id;
            }
        }
        return last;
    }

    /**
     * Test-only: marks an unpaid order paid and grants what it bought. Nothing in the server, the app, the start
     * or the pay stand-ins calls this; returns false for an unknown or already paid order.
     */
    public synchronized boolean markOrderPaid(String orderId) {
        State.Order o = state.orders.get(orderId);
        if (o == null || o.paid) {
            return false;
        }
        o.paid = true;
        state.grant(o);
        return true;
    }

    /** Test-only: sets a registered user's role ("2" = international member); returns false if unknown. */
    public synchronized boolean setRole(String phone, String role) {
        State.User u = state.userByPhone(phone);
        if (u == null) {
            return false;
        }
        u.role = role;
        u.roleUntil = 0;
        return true;
    }

    /** Test-only: the next request to that API name is answered with this JSON text instead. */
    public synchronized void answerNext(String name, String json) {
        answers.put(name, json);
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            // For a proxy-form request the URI is absolute; getPath() gives its path either way.
            String path = ex.getRequestURI().getPath();
            Object answer;
            if (path == null || !path.startsWith(PREFIX)) {
                answer = null;
            } else {
                String name = path.substring(PREFIX.length());
                Function<Req, Object> route = api.routes.get(name);
                Req req = route == null ? null : parse(ex);
                synchronized (this) {
                    String canned = answers.remove(name);
                    if (canned != null) {
                        answer = new Raw("application/json;charset=UTF-8", canned.getBytes(StandardCharsets.UTF_8));
                    } else if (route != null) {
                        answer = route.apply(req);
                    } else {
                        State.Stored f = state.files.get(name);
                        answer = f == null ? null : new Raw(f.contentType, f.data);
                    }
                }
            }
            if (answer == null) {
                send(ex, 404, "text/plain;charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
            } else if (answer instanceof Raw) {
                send(ex, 200, ((Raw) answer).contentType, ((Raw) answer).body);
            } else {
                send(ex, 200, "application/json;charset=UTF-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain;charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        form(ex.getRequestURI().getRawQuery(), r);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        type = type == null ? "" : type;
        if (type.toLowerCase().startsWith("multipart/form-data")) {
            multipart(body, boundary(type), r);
        } else if (body.length > 0) {
            form(new String(body, StandardCharsets.UTF_8), r);
        }
        return r;
    }

    private static void form(String s, Req r) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            r.params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static String boundary(String contentType) {
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.toLowerCase().startsWith("boundary=")) {
                String b = p.substring("boundary=".length());
                return b.startsWith("\"") && b.endsWith("\"") && b.length() > 1 ? b.substring(1, b.length() - 1) : b;
            }
        }
        throw new IllegalArgumentException("multipart without boundary");
    }

    /** multipart/form-data: parts with a filename are files (grouped by name), the others text params (UTF-8). */
    private static void multipart(byte[] body, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break; // closing delimiter
            }
            start = skipLine(body, start);
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
                end -= 2;
            } else if (end >= 1 && body[end - 1] == '\n') {
                end -= 1;
            }
            part(body, start, end, r);
            pos = next;
        }
    }

    private static void part(byte[] body, int start, int end, Req r) {
        String name = null, filename = null;
        int p = start;
        while (p < end) {
            int eol = indexOf(body, new byte[] {'\n'}, p);
            if (eol < 0 || eol > end) {
                eol = end;
            }
            String line = new String(body, p, eol - p, StandardCharsets.UTF_8).trim();
            p = Math.min(eol + 1, end);
            if (line.isEmpty()) {
                break;
            }
            if (line.toLowerCase().startsWith("content-disposition")) {
                name = attribute(line, "name");
                filename = attribute(line, "filename");
            }
        }
        if (name == null) {
            return;
        }
        byte[] data = java.util.Arrays.copyOfRange(body, p, Math.max(p, end));
        if (filename == null) {
            r.params.put(name, new String(data, StandardCharsets.UTF_8));
        } else if (data.length > 0 || !filename.isEmpty()) {
            Upload u = new Upload();
            u.filename = filename;
            u.data = data;
            r.files.computeIfAbsent(name, k -> new ArrayList<>()).add(u);
        }
    }

    private static String attribute(String header, String key) {
        for (String p : header.split(";")) {
            p = p.trim();
            if (p.startsWith(key + "=")) {
                String v = p.substring(key.length() + 1);
                return v.startsWith("\"") && v.endsWith("\"") && v.length() > 1 ? v.substring(1, v.length() - 1) : v;
            }
        }
        return null;
    }

    private static int skipLine(byte[] b, int from) {
        int eol = indexOf(b, new byte[] {'\n'}, from);
        return eol < 0 ? b.length : eol + 1;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
