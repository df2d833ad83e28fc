/*
 * Stand-in for the Zenradex web service (not part of the app): a small working server on
 * 127.0.0.1 built on com.sun.net.httpserver and Gson. It keeps its data in memory, seeded
 * from stubs/server/data.json, and speaks the app's wire protocol: POST <base>/<Action>
 * with a JSON body, "Authorization: <token>" header, JSON reply or {"error":{code,data}}.
 * Besides the actions it serves GET Images/{Avatar,Course,Achievement,Lesson}/<id> (PNG),
 * GET /mail (the outbox) and the links that mails carry (GET /activate?code=,
 * GET /reset?code=&password=).
 */
package com.zenradex.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ZenradexServer {
    public static final int DEFAULT_PORT = 8631;

    private final Store store;
    private final Actions actions;
    private final Map<String, Method> handlers = new HashMap<>();
    private HttpServer http;
    private ExecutorService executor;

    public ZenradexServer(File dataFile) throws IOException {
        store = Store.load(dataFile);
        actions = new Actions(store, new CodeRunner());
        for (Method method : Actions.class.getDeclaredMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (types.length == 1 && types[0] == Call.class && Character.isUpperCase(method.getName().charAt(0)))
                handlers.put(method.getName().replace('_', '/'), method);
        }
    }

    /** Starts a server seeded from the default data file; port 0 picks a free port. */
    public static ZenradexServer start(int port) throws IOException {
        ZenradexServer server = new ZenradexServer(defaultDataFile());
        server.listen(port);
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        ZenradexServer server = start(port);
        System.out.println("Zenradex stand-in server listening on " + server.getUrl());
    }

    /**
     * The data file: system property zenradex.server.data, else stubs/server/data.json found upwards
     * from the working directory or from where these classes were loaded (target/test-classes).
     */
    public static File defaultDataFile() {
        String property = System.getProperty("zenradex.server.data");
        if (property != null)
            return new File(property);
        List<File> starts = new ArrayList<>();
        starts.add(new File("").getAbsoluteFile());
        try {
            starts.add(new File(ZenradexServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (Exception ignored) {
        }
        for (File start : starts)
            for (File dir = start; dir != null; dir = dir.getParentFile()) {
                File candidate = new File(dir, "stubs/server/data.json");
                if (candidate.isFile())
                    return candidate;
            }
        return new File("stubs/server/data.json");
    }

    public void listen(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newFixedThreadPool(4);
        http.setExecutor(executor);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                } finally {
                    exchange.close();
                }
            }
        });
        http.start();
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** Base URL to give SettingsManager.setServiceUrl(). */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public Store getStore() {
        return store;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        if ("GET".equals(exchange.getRequestMethod())) {
            serveGet(exchange, path, query(exchange.getRequestURI().getRawQuery()));
            return;
        }
        JsonObject params = new JsonObject();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).trim();
        if (!body.isEmpty()) {
            JsonElement parsed = JsonParser.parseString(body);
            if (parsed.isJsonObject())
                params = parsed.getAsJsonObject();
        }
        Method handler = handlers.get(path);
        if (handler == null) {
            send(exchange, 404, "text/plain", ("Unknown action " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        Object result;
        try {
            String token = exchange.getRequestHeaders().getFirst("Authorization");
            Call call;
            synchronized (store) {
                call = new Call(store, params, token);
            }
            if (handler.getName().equals("Playground_Compile")) {
                result = handler.invoke(actions, call);
            } else {
                synchronized (store) {
                    result = handler.invoke(actions, call);
                }
            }
        } catch (InvocationTargetException e) {
            if (!(e.getCause() instanceof Fault))
                throw new RuntimeException(path, e.getCause());
            Fault fault = (Fault) e.getCause();
            JsonObject error = new JsonObject();
            error.addProperty("code", fault.code);
            error.addProperty("data", fault.data);
            JsonObject reply = new JsonObject();
            reply.add("error", error);
            result = reply;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (result instanceof byte[]) {
            send(exchange, 200, "image/png", (byte[]) result);
        } else {
            Object reply = result == null ? new JsonObject() : result;
            send(exchange, 200, "application/json; charset=utf-8", Store.GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void serveGet(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        String text;
        synchronized (store) {
            String[] parts = path.split("/");
            if (parts.length == 3 && parts[0].equals("Images") && parts[2].matches("\\d+")) {
                byte[] image = actions.image(parts[1], Integer.parseInt(parts[2]));
                if (image == null)
                    send(exchange, 404, "text/plain", new byte[0]);
                else
                    send(exchange, 200, "image/png", image);
                return;
            } else if (path.equals("mail")) {
                text = Store.GSON.toJson(store.outbox);
            } else if (path.equals("activate")) {
                text = actions.activate(query.get("code"));
            } else if (path.equals("reset")) {
                text = actions.resetPassword(query.get("code"), query.get("password"));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
        }
        send(exchange, 200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (raw == null)
            return values;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
