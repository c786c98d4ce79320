/*
 * Serves HTTP on a loopback port the system picks, and handle routes each request by its path:
 * form sign-in that sets a session cookie; a gateway under /mcloud/mag/ that echoes the login name
 * and body for a live session and otherwise answers 200 with magRequestStatus 1000; version
 * answers built from stubs/upgrade.properties and the aliasName, reqStoreType, appVCode and
 * installParas headers; gzip log uploads kept under logs/; and byte-range file downloads from
 * files/. Accounts and sessions sit in concurrent maps shared by the pool's threads. endSessions
 * empties the sessions, so every later gateway call is refused and counted in refused. Any
 * exception in a handler becomes a 500 carrying its text, and each exchange is closed afterwards.
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

/**
 * A stand-in of the app's backend server, which can't be had here: sign-in (a plain stand-in),
 * the gateway under /mcloud/mag/ that checks the session cookie, version checks against the
 * catalogue stubs/upgrade.properties, log collection and file download. It runs in-process on a
 * free loopback port, and computes each answer from the request. Its folder holds files/ (what
 * GET /files/name serves) and logs/ (what POST /fg/ClientLog keeps).
 */
public class AppServerStub {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private final HttpServer server;
    private final File folder;
    private final long sessionSeconds;
    /** loginName to {password, userId, "changed" when the password was changed} */
    private final Map<String, String[]> accounts = new ConcurrentHashMap<>();
    /** session token to {loginName, expiry in ms} */
    private final Map<String, Object[]> sessions = new ConcurrentHashMap<>();
    private final Properties catalogue = new Properties();
    /** how many gateway requests were refused for want of a live session */
    public final AtomicInteger refused = new AtomicInteger();
    /** false: GET /files/ ignores Range and answers plain 200s */
    public volatile boolean rangesOn = true;

    public AppServerStub(File folder, long sessionSeconds) throws IOException {
        this.folder = folder;
        this.sessionSeconds = sessionSeconds;
        new File(folder, "files").mkdirs();
        new File(folder, "logs").mkdirs();
        try (InputStream in = new FileInputStream("stubs/upgrade.properties")) {
            catalogue.load(in);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, e.toString());
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public AppServerStub account(String loginName, String password, String userId, boolean passwordChanged) {
        accounts.put(loginName, new String[]{password, userId, passwordChanged ? "changed" : ""});
        return this;
    }

    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public File folder() {
        return folder;
    }

    public void endSessions() {
        sessions.clear();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/login")) {
            login(exchange);
        } else if (path.startsWith("/mcloud/mag/")) {
            gateway(exchange);
        } else if (path.equals("/upgrade")) {
            send(exchange, 200, upgrade(exchange.getRequestHeaders().getFirst("aliasName"),
                    exchange.getRequestHeaders().getFirst("reqStoreType"),
                    exchange.getRequestHeaders().getFirst("appVCode"),
                    exchange.getRequestHeaders().getFirst("installParas")));
        } else if (path.equals("/fg/ClientLog")) {
            clientLog(exchange);
        } else if (path.startsWith("/files/")) {
            file(exchange, new File(folder, "files/" + new File(path).getName()));
        } else {
            send(exchange, 404, "not found");
        }
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(read(exchange), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String name = form.get("loginName");
        String[] account = name == null ? null : accounts.get(name);
        JsonObject user = new JsonObject();
        if (account == null || !account[0].equals(form.get("password"))) {
            user.addProperty("errorCode", 1101);
            user.addProperty("errorMessage", "wrong login name or password");
        } else if ("changed".equals(account[2])) {
            user.addProperty("errorCode", 1103);
            user.addProperty("errorMessage", "the password was changed");
        } else {
            String token = UUID.randomUUID().toString();
            sessions.put(token, new Object[]{name, System.currentTimeMillis() + sessionSeconds * 1000});
            exchange.getResponseHeaders().add("Set-Cookie", "session=" + token + "; Path=/; Max-Age=" + sessionSeconds);
            user.addProperty("errorCode", 0);
            user.addProperty("loginName", name);
            user.addProperty("userId", account[1]);
        }
        send(exchange, 200, user.toString());
    }

    private void gateway(HttpExchange exchange) throws IOException {
        String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
        Matcher m = Pattern.compile("session=([^;\\s]+)").matcher(cookie);
        Object[] session = m.find() ? sessions.get(m.group(1)) : null;
        if (session == null || (Long) session[1] < System.currentTimeMillis()) {
            refused.incrementAndGet();
            exchange.getResponseHeaders().add("magRequestStatus", "1000");
            send(exchange, 200, "session required");
        } else {
            send(exchange, 200, session[0] + " " + new String(read(exchange), StandardCharsets.UTF_8));
        }
    }

    /**
     * The status of one alias at the given version: 0 up to date, 1 update offered, 2 below the
     * lowest supported, -1 unknown.
     */
    private int status(String alias, String version) {
        String entry = alias == null ? null : catalogue.getProperty(alias);
        if (entry == null) {
            return -1;
        }
        String[] codes = entry.split(",");
        long ver = Long.parseLong(version);
        return ver >= Long.parseLong(codes[0]) ? 0 : ver >= Long.parseLong(codes[1]) ? 1 : 2;
    }

    private String upgrade(String alias, String storeType, String appVCode, String installParas) {
        int app = status(alias, appVCode);
        if ("1".equals(storeType)) {
            String[] w3 = {"\"1\",1", "\"1\",0", "\"0\",0"};
            String answer = app < 0 ? "\"0\",1" : w3[app];
            return "{\"status\":" + answer.replace(",", ",\"MS_LATEST_VERSION\":") + "}";
        }
        boolean mam = "2".equals(storeType);
        if (installParas == null) {
            String[] weLink = {"1", "2", "3"};
            if (mam) {
                return "[{\"bundleId\":\"" + app + "\"}]";
            }
            return app < 0 ? "{\"status\":\"0\",\"msg\":\"unknown app " + alias + "\"}"
                    : "{\"status\":\"1\",\"result\":{\"status\":\"" + weLink[app] + "\"}}";
        }
        if (app < 0) {
            return mam ? "{\"errorInfo\":\"unknown app " + alias + "\"}" : "{\"status\":\"0\",\"msg\":\"unknown app " + alias + "\"}";
        }
        String[] weLink = {"1", "2", "4"};
        JsonArray results = new JsonArray();
        for (JsonElement plugin : JsonParser.parseString(installParas).getAsJsonObject().getAsJsonArray("paras")) {
            JsonObject p = plugin.getAsJsonObject();
            int status = status(p.get("aliasName").getAsString(), p.get("ver").getAsString());
            JsonObject result = new JsonObject();
            result.addProperty(mam ? "bundleId" : "status", mam ? String.valueOf(status) : status < 0 ? "0" : weLink[status]);
            results.add(result);
        }
        if (mam) {
            return results.toString();
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "1");
        answer.add("result", results);
        return answer.toString();
    }

    private void clientLog(HttpExchange exchange) throws IOException {
        byte[] body = read(exchange);
        String fileName = new File(String.valueOf(exchange.getRequestHeaders().getFirst("fileName"))).getName();
        Files.write(new File(folder, "logs/" + fileName).toPath(), body);
        JsonObject result = new JsonObject();
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
            boolean empty = in.read() == -1;
            result.addProperty("errorCode", empty ? 27005 : 0);
            result.addProperty("errorMessage", empty ? "empty log" : "ok");
        } catch (IOException e) {
            result.addProperty("errorCode", 27004);
            result.addProperty("errorMessage", "not a gzip file");
        }
        send(exchange, 200, new Gson().toJson(result));
    }

    private void file(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, "no such file: " + file.getName());
            return;
        }
        long total = file.length();
        long start = 0;
        long end = total - 1;
        int code = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range);
        exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
        if (rangesOn && m != null && m.matches()) {
            start = Long.parseLong(m.group(1));
            end = m.group(2).isEmpty() ? end : Math.min(Long.parseLong(m.group(2)), end);
            if (start > end) {
                exchange.getResponseHeaders().add("Content-Range", "bytes */" + total);
                send(exchange, 416, "range not satisfiable");
                return;
            }
            code = 206;
            exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + total);
            exchange.getResponseHeaders().add("EDM-Content-CRC32", crc32(file));
        }
        exchange.sendResponseHeaders(code, end - start + 1);
        byte[] buffer = new byte[8192];
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            for (long left = end - start + 1; left > 0; ) {
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                out.write(buffer, 0, read);
                left -= read;
            }
        } catch (IOException e) {
            // the client stopped reading, as a download's first request does
        }
    }

    private static String crc32(File file) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(Files.readAllBytes(file.toPath()));
        return Long.toHexString(crc.getValue());
    }

    private static byte[] read(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[8192];
        for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
