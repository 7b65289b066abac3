/*
 * Stand-in for the app's HTTP backend (network/LaravelApi.java, the file URLs in URLs.java),
 * which can't be had here. It runs in-process on 127.0.0.1 and does the real work on its own
 * in-memory store (Store): accounts and their devices, notifications, events and scans,
 * memberships, cards, leave and payroll. Each group of endpoints lives in its own class
 * (Accounts, ...). Refusals look the way Api.isRejected reads them:
 * {"status": false, "message": ..., "field": ...}.
 *
 * BackendApp starts it before the app's own start, so ApiClient and URLs (set through the
 * system properties qruitend.api_url and qruitend.root_url) point at it.
 */
package standin.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Backend {

    /** A refusal: the endpoint answers {"status": false, "message", "field"}. */
    public static final class Refusal extends RuntimeException {
        final String field;
        final Map<String, Object> extra = new HashMap<>();

        public Refusal(String message) {
            this(message, null);
        }

        public Refusal(String message, String field) {
            super(message);
            this.field = field;
        }

        /** Adds a key to the refusal, for the screens that read more than its message. */
        public Refusal with(String key, Object value) {
            extra.put(key, value);
            return this;
        }
    }

    /** One request to an endpoint: its JSON body or query, and an uploaded file. */
    public static final class Call {
        public final JSONObject args;
        public final byte[] upload;
        /** The uploaded file's name, as the app gave it. */
        public final String uploadName;

        Call(JSONObject args, byte[] upload, String uploadName) {
            this.args = args;
            this.upload = upload;
            this.uploadName = uploadName;
        }

        /** The value as text; a missing value or JSON null gives "". */
        public String text(String key) {
            return args.isNull(key) ? "" : args.optString(key, "").trim();
        }

        /** A required value: a missing one is refused. */
        public String need(String key) {
            String value = text(key);
            if (value.isEmpty()) throw new Refusal("Missing " + key, key);
            return value;
        }

        public int number(String key) {
            try {
                return Integer.parseInt(text(key));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    interface Endpoint {
        JSONObject handle(Call call) throws JSONException;
    }

    /** A page the browser opens, such as an export. */
    interface Page {
        String render(Call call) throws JSONException;
    }

    private static Backend running;

    public final Store store = new Store();
    private final Payroll payroll;
    private final HttpServer server;
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final Map<String, Page> pages = new HashMap<>();
    /** A refusal the next endpoint call answers with instead of its work (for a test's outage). */
    public volatile String failNext;
    /** Files served under /app/, such as photo/7.jpeg. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Starts the stand-in once per class loader, on a free port, and points the app at it. */
    public static synchronized Backend start() {
        if (running == null) {
            running = new Backend();
        }
        System.setProperty("qruitend.api_url", running.url() + "api/");
        System.setProperty("qruitend.root_url", running.url() + "app/");
        return running;
    }

    public static Backend get() {
        return start();
    }

    private Backend() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        new Accounts(this);
        new Inbox(this);
        new Lists(this);
        new Shifts(this);
        new Members(this);
        new Cards(this);
        new Staff(this);
        payroll = new Payroll(this);
        server.createContext("/", this::serve);
        server.start();
        reset();
    }

    /** http://127.0.0.1:port/ */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Empties the store and files, leaving the accounts the README names. */
    public synchronized void reset() {
        store.clear();
        payroll.clear();
        files.clear();
        failNext = null;
        Accounts.seed(store);
    }

    void on(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
    }

    void page(String path, Page page) {
        pages.put(path, page);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] in = readAll(exchange.getRequestBody());
            if (path.startsWith("/app/") && files.containsKey(path.substring(5))) {
                String name = path.substring(5);
                String type = name.endsWith(".png") ? "image/png" : name.endsWith(".pdf")
                        ? "application/pdf" : name.endsWith(".html") ? "text/html" : "image/jpeg";
                send(exchange, 200, type, files.get(name));
                return;
            }
            Page page = path.startsWith("/app/") ? pages.get(path.substring(5)) : null;
            if (page != null) {
                String text;
                synchronized (this) {
                    text = page.render(call(exchange, in));
                }
                send(exchange, 200, "text/csv", text.getBytes(StandardCharsets.UTF_8));
                return;
            }
            Endpoint endpoint = path.startsWith("/api/") ? endpoints.get(path.substring(5)) : null;
            if (endpoint == null) {
                send(exchange, 404, "application/json",
                        new JSONObject().put("status", false).put("message", "Not found")
                                .toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            JSONObject reply;
            try {
                Call call = call(exchange, in);
                String fail = failNext;
                failNext = null;
                if (fail != null) throw new Refusal(fail);
                synchronized (this) {
                    reply = endpoint.handle(call);
                }
                if (!reply.has("status")) reply.put("status", true);
            } catch (Refusal refusal) {
                reply = new JSONObject().put("status", false).put("message", refusal.getMessage());
                if (refusal.field != null) reply.put("field", refusal.field);
                for (Map.Entry<String, Object> e : refusal.extra.entrySet()) reply.put(e.getKey(), e.getValue());
            }
            send(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Call call(HttpExchange exchange, byte[] in) throws JSONException {
        JSONObject args = new JSONObject();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    args.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                }
            }
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] upload = null;
        String uploadName = null;
        if (type != null && type.startsWith("multipart/form-data")) {
            String text = new String(in, StandardCharsets.ISO_8859_1);
            int name = text.indexOf("filename=\"") + 10;
            uploadName = text.substring(name, text.indexOf('"', name));
            upload = firstPart(text, type.substring(type.indexOf("boundary=") + 9));
        } else if (in.length > 0) {
            JSONObject body = new JSONObject(new String(in, StandardCharsets.UTF_8));
            for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
                String key = keys.next();
                args.put(key, body.get(key));
            }
        }
        return new Call(args, upload, uploadName);
    }

    /** The content of a multipart body's first part. */
    private static byte[] firstPart(String text, String boundary) {
        int start = text.indexOf("\r\n\r\n") + 4;
        int end = text.indexOf("\r\n--" + boundary, start);
        return text.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
