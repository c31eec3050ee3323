/*
 * Plain stand-in for the platform's game and sign-in server, for tests and the example only:
 * an in-process JDK HTTP server on 127.0.0.1 that keeps users in memory and answers the SDK's calls.
 */
package cn.selrilor.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PlatformServer {

    /** What {@code sdk/init} answers; tests may change it. */
    public final Map<String, Object> config = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Every {@code sdk/init} request body, in order. */
    public final List<Map<String, Object>> inits = new CopyOnWriteArrayList<>();
    /** Every {@code sdk/notify/*} request: form fields plus path, sessionId and ccHeader. */
    public final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();

    private static final class User {
        final String name;
        final String password;
        final long userId;
        String mobile;
        String nickName;
        String photoUrl;
        boolean hasPasswordProtection;
        String cc;
        int unread;
        final Set<String> sessionIds = new LinkedHashSet<>();

        User(String name, String password, long userId) {
            this.name = name;
            this.password = password;
            this.userId = userId;
        }
    }

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>(); // guarded by this
    private long nextUserId = 10001;                               // guarded by this
    private final Map<String, byte[]> images = new HashMap<>();    // guarded by itself
    private final HttpServer server;
    private final ExecutorService executor;

    private PlatformServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "platform-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        fillConfig();
    }

    public static PlatformServer start() {
        try {
            PlatformServer s = new PlatformServer();
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Adds {@code n} unread messages for {@code account}. */
    public synchronized void queueMessages(String account, int n) {
        User u = users.get(account);
        if (u == null) throw new IllegalArgumentException("no such user: " + account);
        u.unread += n;
    }

    private void fillConfig() {
        String u = url();
        config.put("gameId", 12);
        config.put("forumId", 3);
        config.put("payType", 1);
        config.put("serviceQQ", "800012345");
        config.put("qqGroup", "20240001");
        config.put("pushFrequency", 60);
        config.put("bbsHost", u + "bbs/");
        config.put("admin", false);
        config.put("hideIcon", false);
        config.put("startLogo", map("url", u + "img/startlogo.png", "size", image("startlogo").length));
        config.put("loginAdv", map("Image", u + "img/loginad.png", "Size", image("loginad").length, "topicId", 7));
        List<Map<String, Object>> ads = new ArrayList<>();
        for (int i = 1; i <= 2; i++) {
            ads.add(map("type", 2, "imageUrl", u + "img/ad" + i + ".png", "size", image("ad" + i).length,
                    "allowClose", true, "content", "", "topicId", 4 + i, "autoClose", 3, "padding", 0));
        }
        ads.add(map("type", 4, "imageUrl", u + "img/ad3.png", "size", image("ad3").length, "allowClose", true,
                "title", "新游推荐", "content", "<b>全新版本</b>上线，快来体验！", "submitName", "立即下载|立即打开",
                "autoClose", 0, "padding", 10,
                "downInfo", map("url", u + "files/game.apk", "name", "示例游戏", "iconUrl", u + "img/icon.png",
                        "packageName", "cn.selrilor.demo", "versionCode", 2)));
        config.put("popAdvList", ads);
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            if ("GET".equals(ex.getRequestMethod())) {
                get(ex, path);
            } else {
                post(ex, path, body);
            }
        } catch (RuntimeException e) {
            send(ex, 500, "application/json; charset=utf-8", json(map("message", String.valueOf(e))));
        } finally {
            ex.close();
        }
    }

    private void get(HttpExchange ex, String path) throws IOException {
        if (path.startsWith("img/") && path.endsWith(".png")) {
            send(ex, 200, "image/png", image(path.substring(4, path.length() - 4)));
        } else if (path.startsWith("files/") && path.endsWith(".apk")) {
            byte[] apk = new byte[64 * 1024];
            for (int i = 0; i < apk.length; i++) apk[i] = (byte) (i % 251);
            send(ex, 200, "application/vnd.android.package-archive", apk);
        } else {
            send(ex, 200, "text/html; charset=utf-8",
                    ("<html><body>" + path + "</body></html>").getBytes(StandardCharsets.UTF_8));
        }
    }

    private void post(HttpExchange ex, String path, String body) throws IOException {
        String sessionId = ex.getRequestHeaders().getFirst("sessionId");
        String ccHeader = ex.getRequestHeaders().getFirst("cc");
        if (path.startsWith("sdk/notify/")) {
            Map<String, String> r = new LinkedHashMap<>();
            params(body).forEach((k, v) -> r.put(k, v == null ? null : String.valueOf(v)));
            r.put("path", path);
            if (sessionId != null) r.put("sessionId", sessionId);
            if (ccHeader != null) r.put("ccHeader", ccHeader);
            reports.add(r);
            send(ex, 200, "text/plain", new byte[0]);
            return;
        }
        Map<String, Object> p = params(body);
        Object answer; // a Map answers 200; a String is an error message for 400
        switch (path.endsWith("/") ? path.substring(0, path.length() - 1) : path) {
            case "sdk/init" -> {
                inits.add(p);
                synchronized (config) {
                    answer = json(config);
                }
                send(ex, 200, "application/json; charset=utf-8", (byte[]) answer);
                return;
            }
            case "user" -> answer = register(str(p, "name"), str(p, "password"), sessionId);
            case "user/login" -> answer = login(str(p, "name"), str(p, "password"), sessionId);
            case "user/cclogin" -> answer = ccLogin(str(p, "cc") != null ? str(p, "cc") : ccHeader);
            case "user/check" -> answer = map("name", suggest(str(p, "name")));
            case "user/device" -> answer = devices(sessionId);
            case "message/count" -> answer = map("count", takeUnread(ccHeader));
            default -> {
                send(ex, 404, "application/json; charset=utf-8", json(map("message", "not found")));
                return;
            }
        }
        if (answer instanceof String msg) {
            send(ex, 400, "application/json; charset=utf-8", json(map("message", msg)));
        } else {
            send(ex, 200, "application/json; charset=utf-8", json(answer));
        }
    }

    // ---- users ----

    private synchronized Object register(String name, String password, String sessionId) {
        if (name == null || name.isEmpty() || password == null || password.isEmpty()) return "帐号和密码不能为空";
        if (users.containsKey(name)) return "该帐号已存在";
        User u = new User(name, password, nextUserId++);
        u.nickName = name;
        u.photoUrl = url() + "img/avatar.png";
        users.put(name, u);
        return signIn(u, sessionId);
    }

    private synchronized Object login(String name, String password, String sessionId) {
        User u = name == null ? null : users.get(name);
        if (u == null || !u.password.equals(password)) return "帐号或密码错误";
        return signIn(u, sessionId);
    }

    private synchronized Object ccLogin(String cc) {
        User u = byCc(cc);
        return u == null ? "登录已失效，请重新登录" : loginResponse(u);
    }

    private Map<String, Object> signIn(User u, String sessionId) {
        StringBuilder cc = new StringBuilder(String.valueOf(u.userId));
        for (int i = 0; i < 12; i++) cc.append(Character.forDigit(random.nextInt(16), 16));
        u.cc = cc.toString();
        if (sessionId != null && !sessionId.isEmpty()) u.sessionIds.add(sessionId);
        return loginResponse(u);
    }

    private Map<String, Object> loginResponse(User u) {
        long timestamp = System.currentTimeMillis();
        return map("userId", u.userId, "cc", u.cc, "sign", md5(u.userId + u.cc + timestamp), "timestamp", timestamp,
                "userInfo", map("name", u.name, "userId", u.userId, "mobile", u.mobile, "nickName", u.nickName,
                        "photoUrl", u.photoUrl, "hasPasswordProtection", u.hasPasswordProtection));
    }

    private synchronized String suggest(String name) {
        if (name == null) name = "";
        if (!users.containsKey(name)) return name;
        int i = 1;
        while (users.containsKey(name + i)) i++;
        return name + i;
    }

    private synchronized List<String> devices(String sessionId) {
        List<String> names = new ArrayList<>();
        if (sessionId == null) return names;
        for (User u : users.values()) if (u.sessionIds.contains(sessionId)) names.add(u.name);
        return names;
    }

    private synchronized int takeUnread(String cc) {
        User u = byCc(cc);
        if (u == null) return 0;
        int n = u.unread;
        u.unread = 0;
        return n;
    }

    private User byCc(String cc) {
        if (cc == null || cc.isEmpty()) return null;
        for (User u : users.values()) if (cc.equals(u.cc)) return u;
        return null;
    }

    // ---- helpers ----

    /** A JSON object body, or else a urlencoded form. */
    private Map<String, Object> params(String body) {
        String t = body.trim();
        Map<String, Object> m = new LinkedHashMap<>();
        if (t.startsWith("{")) {
            try {
                Map<String, Object> parsed = gson.fromJson(t,
                        new TypeToken<LinkedHashMap<String, Object>>() { }.getType());
                if (parsed != null) m.putAll(parsed);
            } catch (RuntimeException ignored) {
                // not JSON after all: nothing
            }
            return m;
        }
        for (String pair : t.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            m.put(k, v);
        }
        return m;
    }

    private static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? null : String.valueOf(v);
    }

    private byte[] json(Object o) {
        return gson.toJson(o).getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // -1 means "no body" and still sends Content-Length: 0
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (in) {
            return in.readAllBytes();
        }
    }

    /** A 40x40 PNG in one colour picked from the name; made once per name. */
    private byte[] image(String name) {
        synchronized (images) {
            return images.computeIfAbsent(name, n -> {
                byte[] h = md5Bytes(n);
                int rgb = ((h[0] & 0xff) << 16) | ((h[1] & 0xff) << 8) | (h[2] & 0xff);
                BufferedImage img = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < 40; y++) for (int x = 0; x < 40; x++) img.setRGB(x, y, rgb);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    ImageIO.write(img, "png", out);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                return out.toByteArray();
            });
        }
    }

    private static byte[] md5Bytes(String s) {
        try {
            return MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : md5Bytes(s)) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
