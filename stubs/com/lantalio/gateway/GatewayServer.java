/** Stand-in for the maker's gateway server, for tests and local runs (outside code; see README). */
package com.lantalio.gateway;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small HTTP server on the loopback address:
 * POST /hotdog?qrt=p_ucGetUserByCookie (form field b = {qcookie, vcookie, tcookie}) answers from
 * the user table; POST /hotdog?qrt=h_hcomplain_upload and POST /upload (multipart) store the file
 * and answer {bstatus:{code:0}, data:&lt;file url&gt;}; GET /files/&lt;name&gt; serves a stored file.
 */
public class GatewayServer {
    private final HttpServer server;
    private final File fileDir;
    private final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    private final AtomicInteger counter = new AtomicInteger();

    private GatewayServer() throws IOException {
        fileDir = Files.createTempDirectory("gateway-files").toFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    public static GatewayServer start() throws IOException {
        GatewayServer gateway = new GatewayServer();
        gateway.server.start();
        return gateway;
    }

    public String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
        File[] files = fileDir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
        fileDir.delete();
    }

    /** A user known by its qcookie; code is the answer's bstatus.code (0 ok, 412, 413, ...). */
    public void putUser(String qcookie, int code, String phone) {
        int n = counter.incrementAndGet();
        JSONObject user = new JSONObject();
        user.put("code", code);
        user.put("userName", "user" + n);
        user.put("uuid", UUID.nameUUIDFromBytes(qcookie.getBytes(StandardCharsets.UTF_8)).toString());
        user.put("userId", String.valueOf(1000 + n));
        user.put("phone", phone);
        users.put(qcookie, user);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if ("GET".equals(method) && path.startsWith("/files/")) {
                serveFile(ex, path.substring("/files/".length()));
            } else if ("POST".equals(method) && path.equals("/hotdog")) {
                String qrt = query(ex.getRequestURI().getRawQuery()).get("qrt");
                if ("p_ucGetUserByCookie".equals(qrt)) {
                    sendJson(ex, userAnswer(ex));
                } else if ("h_hcomplain_upload".equals(qrt)) {
                    sendJson(ex, uploadAnswer(ex));
                } else {
                    send(ex, 404, "text/plain", "unknown service".getBytes(StandardCharsets.UTF_8));
                }
            } else if ("POST".equals(method) && path.equals("/upload")) {
                sendJson(ex, uploadAnswer(ex));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private JSONObject userAnswer(HttpExchange ex) throws IOException {
        String b = null;
        for (Part p : parts(ex)) {
            if ("b".equals(p.name)) {
                b = new String(p.data, StandardCharsets.UTF_8);
            }
        }
        JSONObject param = b == null ? new JSONObject() : JSONObject.parseObject(b);
        String qcookie = param.getString("qcookie");
        JSONObject user = qcookie == null ? null : users.get(qcookie);
        if (user == null) {
            return status(600, "not logged in");
        }
        int code = user.getIntValue("code");
        JSONObject answer = status(code, code == 0 ? "ok" : "error " + code);
        JSONObject uinfo = new JSONObject();
        uinfo.put("userName", user.getString("userName"));
        uinfo.put("uuid", user.getString("uuid"));
        uinfo.put("userId", user.getString("userId"));
        uinfo.put("phone", user.getString("phone"));
        uinfo.put("qcookie", qcookie);
        uinfo.put("vcookie", param.getString("vcookie"));
        uinfo.put("tcookie", param.getString("tcookie"));
        JSONObject data = new JSONObject();
        data.put("uinfo", uinfo);
        answer.put("data", data);
        return answer;
    }

    private JSONObject uploadAnswer(HttpExchange ex) throws IOException {
        for (Part p : parts(ex)) {
            if (p.filename != null) {
                String name = counter.incrementAndGet() + "-" + p.filename.replaceAll("[^A-Za-z0-9._-]", "_");
                Files.write(new File(fileDir, name).toPath(), p.data);
                JSONObject answer = status(0, "ok");
                answer.put("data", url("/files/" + name));
                return answer;
            }
        }
        return status(1, "no file");
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        File file = new File(fileDir, name);
        if (name.contains("/") || name.startsWith(".") || !file.isFile()) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(name);
        send(ex, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    private static JSONObject status(int code, String des) {
        JSONObject bstatus = new JSONObject();
        bstatus.put("code", code);
        bstatus.put("des", des);
        JSONObject answer = new JSONObject();
        answer.put("bstatus", bstatus);
        return answer;
    }

    private static void sendJson(HttpExchange ex, JSONObject json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return map;
    }

    /** One form field: a multipart part, or a field of a url-encoded form (no filename). */
    private static class Part {
        String name;
        String filename;
        byte[] data;
    }

    private static List<Part> parts(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = ex.getRequestBody().readAllBytes();
        List<Part> parts = new ArrayList<>();
        Matcher boundary = type == null ? null : Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (boundary == null || !type.startsWith("multipart/") || !boundary.find()) {
            for (Map.Entry<String, String> e : query(new String(body, StandardCharsets.UTF_8)).entrySet()) {
                Part p = new Part();
                p.name = e.getKey();
                p.data = e.getValue().getBytes(StandardCharsets.UTF_8);
                parts.add(p);
            }
            return parts;
        }
        byte[] delim = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) {
                break;
            }
            start += 2;
            int next = indexOf(body, delim, start);
            int headEnd = indexOf(body, blank, start);
            if (next < 0 || headEnd < 0 || headEnd > next) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            Part p = new Part();
            p.name = headerParam(head, "name");
            p.filename = headerParam(head, "filename");
            p.data = Arrays.copyOfRange(body, headEnd + blank.length, next - 2);
            parts.add(p);
            pos = next;
        }
        return parts;
    }

    private static String headerParam(String head, String key) {
        Matcher m = Pattern.compile(";\\s*" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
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
