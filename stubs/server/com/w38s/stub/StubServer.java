// Stand-in for the app's backend server (the real one cannot be had); used by the tests and the launcher.
package com.w38s.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * POST /get answers the store sections named by requests[i]; POST /ACTION saves a transaction.
 * The store is a JSON object file, read on each request and written back when it changes.
 */
public class StubServer {
    private final File store;
    private final Map<String, Map<String, String>> last = new HashMap<>();
    private HttpServer server;

    public StubServer(File store) {
        this.store = store;
    }

    /** Starts the server on 127.0.0.1 with a free port; returns the base URL ending in "/". */
    public synchronized String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** The params of the last request to the path ("get" or "/get"); empty when there was none. */
    public synchronized Map<String, String> lastParams(String path) {
        Map<String, String> p = last.get(path.startsWith("/") ? path.substring(1) : path);
        return p == null ? Collections.emptyMap() : Collections.unmodifiableMap(p);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            if (!"POST".equals(ex.getRequestMethod()) || path.isEmpty()) {
                send(ex, 404, error("Halaman tidak ditemukan"));
                return;
            }
            Map<String, String> params = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            last.put(path, params);
            JSONObject db = new JSONObject(new String(Files.readAllBytes(store.toPath()), StandardCharsets.UTF_8));
            send(ex, 200, "get".equals(path) ? get(db, params) : action(db, params));
        } catch (Exception e) {
            send(ex, 500, error("Terjadi kesalahan pada server"));
        } finally {
            ex.close();
        }
    }

    private JSONObject get(JSONObject db, Map<String, String> params) throws Exception {
        JSONObject out = new JSONObject().put("success", true);
        boolean found = false;
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (e.getKey().startsWith("requests[") && db.has(e.getValue())) {
                out.put(e.getValue(), db.get(e.getValue()));
                found = true;
            }
        }
        return found ? out : error("Data tidak ditemukan");
    }

    private JSONObject action(JSONObject db, Map<String, String> params) throws Exception {
        if (params.isEmpty()) return error("Data tidak lengkap");
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (e.getValue().trim().isEmpty()) return error(e.getKey() + " wajib diisi");
        }
        JSONArray list = db.optJSONArray("transactions");
        if (list == null) db.put("transactions", list = new JSONArray());
        int id = 0;
        for (int i = 0; i < list.length(); i++) {
            JSONObject t = list.optJSONObject(i);
            if (t != null) id = Math.max(id, t.optInt("id"));
        }
        JSONObject trx = new JSONObject().put("id", id + 1);
        for (Map.Entry<String, String> e : params.entrySet()) trx.put(e.getKey(), e.getValue());
        list.put(trx);
        Files.write(store.toPath(), db.toString(2).getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("success", true).put("results", trx);
    }

    private static Map<String, String> parse(String body) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("success", false).put("message", message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange ex, int code, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
