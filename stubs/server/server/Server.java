/*
 * Stand-in for the app's HTTP back end (it can't be had): a small working replacement on the JDK's
 * HttpServer, holding its data in memory, seeded from seed.json beside it. Each endpoint's parameters and
 * reply follow the client code that calls it; the endpoints live in the *Api classes of this package.
 * Port: -Dserver.port or $SERVER_PORT, default 18080.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

public class Server {
    /** An endpoint: answers a JSONObject, JSONArray or String as text, or a byte[] as a PNG picture. */
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    public static final String COOKIE = "JSESSIONID";

    /** The store: the seed's tree, changed in place by the endpoints. */
    public final JSONObject data;
    /** Uploaded pictures by name. */
    public final Map<String, byte[]> pictures = new HashMap<String, byte[]>();
    /** Each request's address as its access log would show it (path and query). */
    public final List<String> requestLog = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, String> sessions = new HashMap<String, String>();
    private final Map<String, Handler> routes = new HashMap<String, Handler>();
    private final Map<String, Boolean> needsUser = new HashMap<String, Boolean>();
    private HttpServer http;
    private int busy;
    private long lastRequest;

    public Server() {
        data = new JSONObject(resource("/seed.json"));
        new AccountApi().register(this);
        new RegistrationApi().register(this);
        new FundApi().register(this);
        new AcademicApi().register(this);
        new MessageApi().register(this);
        new MeApi().register(this);
    }

    public static void main(String[] args) throws IOException {
        String port = System.getProperty("server.port", System.getenv("SERVER_PORT"));
        Server server = new Server();
        server.start(port == null ? 18080 : Integer.parseInt(port));
        System.out.println("back end stand-in on port " + server.http.getAddress().getPort());
    }

    public Server start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(port), 50);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    /** Registers an endpoint; one that needs a user answers {"returnType":"notLogin"} without a session. */
    public void on(String path, boolean needUser, Handler handler) {
        routes.put("/appcontroller/" + path, handler);
        needsUser.put("/appcontroller/" + path, needUser);
    }

    /** Registers an endpoint outside /appcontroller. */
    public void onRoot(String path, Handler handler) {
        routes.put(path, handler);
        needsUser.put(path, false);
    }

    /** True when no request has been in flight for the given time. */
    public synchronized boolean quiet(long millis) {
        return busy == 0 && System.currentTimeMillis() - lastRequest >= millis;
    }

    public static JSONObject reply(String returnType) {
        return new JSONObject().put("returnType", returnType);
    }

    public static JSONObject success(Object data) {
        return reply("success").put("data", data);
    }

    /** The user with that phone, or null. */
    public JSONObject user(String phone) {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("phone").equals(phone)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    public static String resource(String name) {
        try (InputStream in = Server.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("missing " + name, e);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        synchronized (this) {
            busy++;
            requestLog.add(exchange.getRequestURI().toString());
        }
        try {
            Handler handler = routes.get(exchange.getRequestURI().getPath());
            if (handler == null) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Request request = new Request(exchange);
            Object answer;
            synchronized (this) {
                request.user = sessions.get(request.cookie);
                if (needsUser.get(exchange.getRequestURI().getPath()) && request.user == null) {
                    answer = reply("notLogin");
                } else {
                    try {
                        answer = handler.handle(request);
                    } catch (Exception e) {
                        e.printStackTrace();
                        answer = reply("error");
                    }
                }
                if (request.loggedIn != null) {
                    String id = UUID.randomUUID().toString().replace("-", "");
                    sessions.put(id, request.loggedIn);
                    exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id + "; Path=/");
                }
            }
            if (answer instanceof byte[]) {
                send(exchange, 200, "image/png", (byte[]) answer);
            } else if (answer == null) {
                send(exchange, 404, "text/plain", new byte[0]);
            } else {
                send(exchange, 200, "application/json;charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            synchronized (this) {
                busy--;
                lastRequest = System.currentTimeMillis();
            }
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** One request: its parameters (query, form or multipart), uploaded files and session user. */
    public static class Request {
        public final Map<String, String> params = new HashMap<String, String>();
        public final Map<String, byte[]> files = new HashMap<String, byte[]>();
        /** Phone of the session's user, or null. */
        public String user;
        String cookie;
        String loggedIn;

        Request(HttpExchange exchange) throws IOException {
            parseForm(exchange.getRequestURI().getRawQuery());
            String cookies = exchange.getRequestHeaders().getFirst("Cookie");
            if (cookies != null) {
                for (String part : cookies.split(";")) {
                    String[] pair = part.trim().split("=", 2);
                    if (pair.length == 2 && pair[0].equals(COOKIE)) {
                        cookie = pair[1];
                    }
                }
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0]);
            } else if (body.length > 0) {
                parseForm(new String(body, StandardCharsets.UTF_8));
            }
        }

        public String param(String name) {
            return params.get(name);
        }

        /** Starts a session for that phone: the reply sets its cookie. */
        public void login(String phone) {
            loggedIn = phone;
        }

        private void parseForm(String form) {
            if (form == null || form.isEmpty()) {
                return;
            }
            for (String pair : form.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }

        private void parseMultipart(byte[] body, String boundary) {
            byte[] mark = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, mark, 0);
            while (pos >= 0) {
                int start = pos + mark.length + 2;
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(body, mark, start);
                if (headersEnd < 0 || next < 0) {
                    return;
                }
                String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
                byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
                String name = attribute(headers, "name");
                if (headers.contains("filename=")) {
                    files.put(name, content);
                } else if (name != null) {
                    params.put(name, new String(content, StandardCharsets.UTF_8));
                }
                pos = next;
            }
        }

        private static String attribute(String headers, String key) {
            int i = headers.indexOf(" " + key + "=\"");
            if (i < 0) {
                i = headers.indexOf(";" + key + "=\"");
            }
            if (i < 0) {
                return null;
            }
            int from = i + key.length() + 3;
            return headers.substring(from, headers.indexOf('"', from));
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = from; i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }
}
