package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Stand-in for the servers the app talks to, which are gone: the comics API (api.ibaozou.com),
 * the mobile site (m.baozoumanhua.com, m.baozou.com), the image URLs they hand out, the fir
 * version API (https://api.fir.im) and the BugHD crash collector (collector.bughd.com).
 * It follows shared/server-contract.md.
 *
 * <p>It is an HTTP proxy on a free loopback port. The app's URLs stay as written: {@link #start()}
 * points the JVM's own proxy setting at it ({@code http.proxyHost/http.proxyPort},
 * {@code https.proxyHost/https.proxyPort}). For https it answers {@code CONNECT host:443} for
 * api.fir.im and the login hosts (m.baozoumanhua.com, api.ibaozou.com), which take the login form
 * and the token request only over TLS, and serves TLS with the certificate that
 * build-resources.sh makes with keytool ({@code <buildDir>/stand-in-tls.p12}); the JVM trusts it through {@code javax.net.ssl.trustStore}
 * ({@code <buildDir>/stand-in-trust.p12}, set by surefire's argLine and by start() when unset).
 * Requests for any other host get 404; nothing is sent anywhere else.
 *
 * <p>It holds data, not answers: users, articles (hot order = likes, fresh order = creation
 * time), favourites, comments with sub-comments and their upvoters, the app's latest version record
 * with its api token, the collector's general key and what the collector accepted. Every response
 * is computed from that data and the request. The data starts from stubs/server/seed.json.
 * Images are generated: http://img.stand-in.local/articles/{id}.png (or .gif for GIF articles) in the
 * article's size, /avatars/{userId}.png, /attachments/{commentId}.png.
 *
 * <p>API for tests and runs:
 * <pre>
 * static StandInServer start()            start on a free port and set the proxy/trust properties
 * static StandInServer start(int port)    the same on a given port (0 = free)
 * void stop()                             stop and put back the proxy properties found at start
 * int port()
 * User addUser(String login, String password)
 * Article addArticle(int userId, String title, int width, int height, boolean gif)   newest in fresh
 * Comment addComment(long articleId, int userId, long parentId, String content)    parentId 0 = top level
 * Version setLatestVersion(int build, String versionShort, String changelog)        same api token
 * Version latestVersion()                 the record (fields may be changed, e.g. api_token)
 * User user(String login), Article article(long id)
 * List&lt;JsonObject&gt; received(String path) bodies the collector accepted at android_actived,
 *                                         android_opening, upgrade or crashes
 * Set&lt;Long&gt; favourites(int userId)       that user's liked article ids
 * List&lt;Comment&gt; comments(long articleId)  all comments of the article, sub-comments included
 * void expireSessions()                   every login session becomes invalid
 * String generalKey()                     the key the collector accepts
 * </pre>
 * Run alone: {@code mvn -q compile exec:java -Dexec.mainClass=server.StandInServer [-Dexec.args=PORT]}.
 */
public final class StandInServer {
    public static final String TRUST_STORE = "stand-in-trust.p12";
    public static final String KEY_STORE = "stand-in-tls.p12";
    /** The hosts its certificate names. */
    private static final List<String> TLS_HOSTS = Arrays.asList("api.fir.im", "m.baozoumanhua.com", "api.ibaozou.com");
    public static final String STORE_PASSWORD = "stand-in";
    public static final String IMG_HOST = "img.stand-in.local";
    public static final String SESSION_COOKIE = "_baozou_session";
    static final int PAGE = 8;

    public static class User {
        public int id;
        public String login;
        public String password;
        public String email;
        public String avatar;
        public int followers_count;
        public int friends_count;
        public int salary;
        public int view_count;
    }

    public static class Article {
        public long id;
        public int user_id;
        public String title;
        public boolean gif;
        public int width;
        public int height;
        /** likes from outside the held users; favourites of held users are added on top */
        public int pos;
        public int neg;
        public int reward_count;
        public int watched_count;
        /** epoch seconds */
        public long created_at;

        public String pictures() {
            return "http://" + IMG_HOST + "/articles/" + id + (gif ? ".gif" : ".png");
        }
    }

    public static class Comment {
        public long id;
        public long article_id;
        /** 0 for a top-level comment */
        public long parent_id;
        public int user_id;
        public String content;
        public boolean anonymous;
        public boolean attachment;
        public Set<Integer> voters = new LinkedHashSet<>();

        public String attachmentUrl() {
            return attachment ? "http://" + IMG_HOST + "/attachments/" + id + ".png" : "";
        }
    }

    public static class Version {
        public String app_id;
        public String api_token;
        public String name;
        public int build;
        public String versionShort;
        public String changelog;
        public String installUrl;
        public long update_at;
    }

    static class Seed {
        String general_key;
        List<User> users = new ArrayList<>();
        List<Article> articles = new ArrayList<>();
        List<Comment> comments = new ArrayList<>();
        Map<Integer, Set<Long>> favourites = new HashMap<>();
        Version version;
    }

    private static StandInServer current;

    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<Long, Article> articles = new LinkedHashMap<>();
    private final Map<Long, Comment> comments = new LinkedHashMap<>();
    private final Map<Integer, Set<Long>> favourites = new HashMap<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<String, List<JsonObject>> received = new HashMap<>();
    private String generalKey;
    private Version version;

    private ServerSocket serverSocket;
    private SSLContext tls;
    private final Set<Socket> open = Collections.synchronizedSet(new LinkedHashSet<Socket>());
    private volatile boolean running;

    private static final List<String> PROXY_KEYS =
            Arrays.asList("http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort");
    private final String[] previousProxy = new String[PROXY_KEYS.size()];

    private StandInServer() {
    }

    // ---------------------------------------------------------------- start / stop

    public static StandInServer start() {
        return start(0);
    }

    public static synchronized StandInServer start(int port) {
        System.setProperty("java.awt.headless", "true");
        File dir = buildDir();
        if (System.getProperty("javax.net.ssl.trustStore") == null) {
            System.setProperty("javax.net.ssl.trustStore", new File(dir, TRUST_STORE).getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
        final StandInServer s = new StandInServer();
        s.load();
        try {
            s.serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server cannot listen on port " + port, e);
        }
        s.running = true;
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                s.acceptLoop();
            }
        }, "stand-in-server");
        accept.setDaemon(true);
        accept.start();
        String p = String.valueOf(s.port());
        for (String key : PROXY_KEYS) {
            s.previousProxy[PROXY_KEYS.indexOf(key)] = System.getProperty(key);
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", p);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", p);
        current = s;
        return s;
    }

    public void stop() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        synchronized (open) {
            for (Socket socket : open) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
            open.clear();
        }
        synchronized (StandInServer.class) {
            if (current == this) {
                current = null;
                // The settings found at start come back (the tests' dead proxy), or are cleared.
                for (String key : PROXY_KEYS) {
                    String previous = previousProxy[PROXY_KEYS.indexOf(key)];
                    if (previous == null) {
                        System.clearProperty(key);
                    } else {
                        System.setProperty(key, previous);
                    }
                }
            }
        }
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public static void main(String[] args) throws Exception {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        int p = s.port();
        System.out.println("Stand-in server listening on 127.0.0.1:" + p);
        System.out.println("JVM settings: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + p
                + " -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + p
                + " -Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore")
                + " -Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD);
        System.out.println("e.g. curl -x http://127.0.0.1:" + p
                + " 'http://api.ibaozou.com/groups/1/latest/page/1/8.app'");
        System.out.println("Stop with Ctrl-C.");
        Thread.currentThread().join();
    }

    /** The build dir: where the key stores are (next to classes/, which holds server/seed.json). */
    static File buildDir() {
        String trust = System.getProperty("javax.net.ssl.trustStore");
        if (trust != null && new File(trust).getName().equals(TRUST_STORE)) {
            return new File(trust).getAbsoluteFile().getParentFile();
        }
        URL seed = StandInServer.class.getResource("/server/seed.json");
        if (seed != null && "file".equals(seed.getProtocol())) {
            try {
                return new File(seed.toURI()).getParentFile().getParentFile().getParentFile();
            } catch (Exception ignored) {
            }
        }
        return new File("target");
    }

    /**
     * Made on the first CONNECT, not at start: started before the app, the stand-in would otherwise
     * take the JDK's TLS, which fails on every handshake once the app's TLS provider is installed.
     */
    private synchronized SSLContext serverTls() {
        if (tls == null) {
            tls = serverTls(new File(buildDir(), KEY_STORE));
        }
        return tls;
    }

    private static SSLContext serverTls(File keyStore) {
        if (!keyStore.isFile()) {
            System.err.println("stand-in server: no " + keyStore + " (made by build-resources.sh); https is refused");
            return null;
        }
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            FileInputStream in = new FileInputStream(keyStore);
            try {
                ks.load(in, STORE_PASSWORD.toCharArray());
            } finally {
                in.close();
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, STORE_PASSWORD.toCharArray());
            // the first TLS provider: under Robolectric that is Conscrypt, which breaks the JDK's own
            // TLS classes for the whole JVM once they are first used, so they must not be asked for
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server cannot load " + keyStore, e);
        }
    }

    private void load() {
        InputStream in = StandInServer.class.getResourceAsStream("/server/seed.json");
        if (in == null) {
            throw new IllegalStateException("server/seed.json is not on the classpath");
        }
        Seed seed;
        try {
            seed = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
        generalKey = seed.general_key;
        version = seed.version;
        for (User u : seed.users) {
            if (u.avatar == null) u.avatar = avatarUrl(u.id);
            users.put(u.id, u);
        }
        for (Article a : seed.articles) articles.put(a.id, a);
        for (Comment c : seed.comments) comments.put(c.id, c);
        for (Map.Entry<Integer, Set<Long>> e : seed.favourites.entrySet()) {
            favourites.put(e.getKey(), new LinkedHashSet<>(e.getValue()));
        }
    }

    // ---------------------------------------------------------------- data API

    public synchronized User addUser(String login, String password) {
        User u = new User();
        u.id = 1;
        for (int id : users.keySet()) u.id = Math.max(u.id, id + 1);
        u.login = login;
        u.password = password;
        u.email = login + "@stand-in.local";
        u.avatar = avatarUrl(u.id);
        users.put(u.id, u);
        return u;
    }

    public synchronized Article addArticle(int userId, String title, int width, int height, boolean gif) {
        if (!users.containsKey(userId)) throw new IllegalArgumentException("no user " + userId);
        Article a = new Article();
        a.id = 1;
        long newest = 0;
        for (Article o : articles.values()) {
            a.id = Math.max(a.id, o.id + 1);
            newest = Math.max(newest, o.created_at);
        }
        a.user_id = userId;
        a.title = title;
        a.width = width;
        a.height = height;
        a.gif = gif;
        a.created_at = Math.max(System.currentTimeMillis() / 1000, newest + 1);
        articles.put(a.id, a);
        return a;
    }

    public synchronized Comment addComment(long articleId, int userId, long parentId, String content) {
        if (!articles.containsKey(articleId)) throw new IllegalArgumentException("no article " + articleId);
        if (!users.containsKey(userId)) throw new IllegalArgumentException("no user " + userId);
        if (parentId != 0 && (!comments.containsKey(parentId) || comments.get(parentId).article_id != articleId)) {
            throw new IllegalArgumentException("no comment " + parentId + " on article " + articleId);
        }
        Comment c = new Comment();
        c.id = 1;
        for (long id : comments.keySet()) c.id = Math.max(c.id, id + 1);
        c.article_id = articleId;
        c.parent_id = parentId;
        c.user_id = userId;
        c.content = content;
        comments.put(c.id, c);
        return c;
    }

    public synchronized Version setLatestVersion(int build, String versionShort, String changelog) {
        version.build = build;
        version.versionShort = versionShort;
        version.changelog = changelog;
        version.update_at = System.currentTimeMillis() / 1000;
        return version;
    }

    public synchronized Version latestVersion() {
        return version;
    }

    public synchronized User user(String login) {
        for (User u : users.values()) if (u.login.equals(login)) return u;
        return null;
    }

    public synchronized Article article(long id) {
        return articles.get(id);
    }

    public synchronized List<JsonObject> received(String path) {
        List<JsonObject> list = received.get(path.startsWith("/") ? path.substring(1) : path);
        return list == null ? new ArrayList<JsonObject>() : new ArrayList<>(list);
    }

    public synchronized Set<Long> favourites(int userId) {
        Set<Long> set = favourites.get(userId);
        return set == null ? new LinkedHashSet<Long>() : new LinkedHashSet<>(set);
    }

    public synchronized List<Comment> comments(long articleId) {
        List<Comment> list = new ArrayList<>();
        for (Comment c : comments.values()) if (c.article_id == articleId) list.add(c);
        return list;
    }

    public synchronized void expireSessions() {
        sessions.clear();
    }

    public synchronized String generalKey() {
        return generalKey;
    }

    private static String avatarUrl(int userId) {
        return "http://" + IMG_HOST + "/avatars/" + userId + ".png";
    }

    // ---------------------------------------------------------------- the proxy front end

    static class Request {
        String method;
        String host;
        String path;
        boolean secure;
        boolean keepAlive;
        final Map<String, List<String>> query = new HashMap<>();
        final Map<String, String> headers = new HashMap<>();
        byte[] body = new byte[0];

        String param(String name) {
            List<String> v = query.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        String cookie(String name) {
            String header = headers.get("cookie");
            if (header == null) return null;
            for (String part : header.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0 && part.substring(0, eq).trim().equals(name)) return part.substring(eq + 1).trim();
            }
            return null;
        }

        Map<String, List<String>> form() {
            Map<String, List<String>> form = new HashMap<>();
            parseQuery(new String(body, StandardCharsets.UTF_8), form);
            return form;
        }
    }

    static class Response {
        final int status;
        final String type;
        final byte[] body;
        final List<String> headers = new ArrayList<>();

        Response(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        Response header(String name, String value) {
            headers.add(name + ": " + value);
            return this;
        }
    }

    private void acceptLoop() {
        while (running) {
            final Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                return;
            }
            open.add(socket);
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        serve(socket);
                    } finally {
                        open.remove(socket);
                        try {
                            socket.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }, "stand-in-connection");
            t.setDaemon(true);
            t.start();
        }
    }

    private void serve(Socket socket) {
        try {
            socket.setSoTimeout(120000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            String tunnelHost = null;
            while (true) {
                Request r = read(in, out, tunnelHost);
                if (r == null) return;
                if (r.method.equals("CONNECT")) {
                    String host = r.path.split(":")[0].toLowerCase(Locale.ROOT);
                    if (tunnelHost != null || serverTls() == null || !TLS_HOSTS.contains(host)) {
                        write(out, text(404, "no such host here: " + r.path), false);
                        return;
                    }
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                    // the client sends nothing more before it has read the 200
                    SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(socket, host, 443, true);
                    ssl.setUseClientMode(false);
                    ssl.startHandshake();
                    in = new BufferedInputStream(ssl.getInputStream());
                    out = new BufferedOutputStream(ssl.getOutputStream());
                    tunnelHost = host;
                    continue;
                }
                Response resp;
                try {
                    resp = handle(r);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    resp = json(500, error(e.toString()));
                }
                write(out, resp, r.keepAlive);
                if (!r.keepAlive) return;
            }
        } catch (IOException ignored) {
            // the client went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') break;
            if (c != '\r') line.write(c);
        }
        if (c == -1 && line.size() == 0) return null;
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static Request read(InputStream in, OutputStream out, String tunnelHost) throws IOException {
        String line = readLine(in);
        while (line != null && line.isEmpty()) line = readLine(in);
        if (line == null) return null;
        String[] parts = line.split(" ");
        if (parts.length < 3) return null;
        Request r = new Request();
        r.method = parts[0].toUpperCase(Locale.ROOT);
        String target = parts[1];
        String h;
        while ((h = readLine(in)) != null && !h.isEmpty()) {
            int colon = h.indexOf(':');
            if (colon > 0) r.headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
        }
        String connection = r.headers.get("connection");
        if (connection == null) connection = r.headers.get("proxy-connection");
        r.keepAlive = parts[2].equals("HTTP/1.1")
                ? !"close".equalsIgnoreCase(connection) : "keep-alive".equalsIgnoreCase(connection);
        if (r.method.equals("CONNECT")) {
            r.path = target;
            return r;
        }
        if (tunnelHost != null) {
            r.secure = true;
            r.host = tunnelHost;
        } else if (target.regionMatches(true, 0, "http://", 0, 7)) {
            int slash = target.indexOf('/', 7);
            r.host = slash < 0 ? target.substring(7) : target.substring(7, slash);
            target = slash < 0 ? "/" : target.substring(slash);
        } else {
            r.host = r.headers.get("host");
        }
        if (r.host == null) r.host = "";
        r.host = r.host.replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
        int q = target.indexOf('?');
        r.path = q < 0 ? target : target.substring(0, q);
        if (q >= 0) parseQuery(target.substring(q + 1), r.query);
        if ("100-continue".equalsIgnoreCase(r.headers.get("expect"))) {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(r.headers.get("transfer-encoding"))) {
            while (true) {
                String size = readLine(in);
                if (size == null) throw new IOException("truncated chunked body");
                int n = Integer.parseInt(size.split(";")[0].trim(), 16);
                if (n == 0) {
                    while ((h = readLine(in)) != null && !h.isEmpty()) {
                        // trailers are ignored
                    }
                    break;
                }
                copy(in, body, n);
                readLine(in);
            }
        } else if (r.headers.containsKey("content-length")) {
            copy(in, body, Integer.parseInt(r.headers.get("content-length")));
        }
        r.body = body.toByteArray();
        return r;
    }

    private static void copy(InputStream in, ByteArrayOutputStream to, int n) throws IOException {
        byte[] buf = new byte[8192];
        while (n > 0) {
            int got = in.read(buf, 0, Math.min(buf.length, n));
            if (got < 0) throw new IOException("truncated body");
            to.write(buf, 0, got);
            n -= got;
        }
    }

    static void parseQuery(String s, Map<String, List<String>> into) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            try {
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                List<String> list = into.get(k);
                if (list == null) into.put(k, list = new ArrayList<>());
                list.add(v);
            } catch (Exception ignored) {
                // a malformed pair is skipped
            }
        }
    }

    private static void write(OutputStream out, Response resp, boolean keepAlive) throws IOException {
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(resp.status).append(' ').append(reason(resp.status)).append("\r\n");
        head.append("Content-Type: ").append(resp.type).append("\r\n");
        head.append("Content-Length: ").append(resp.body.length).append("\r\n");
        for (String h : resp.headers) head.append(h).append("\r\n");
        head.append("Connection: ").append(keepAlive ? "keep-alive" : "close").append("\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        out.write(resp.body);
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 302: return "Found";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 422: return "Unprocessable Entity";
            // Any other status, such as the 500 that serve sends when a handler throws, goes out
            // with the reason phrase Error rather than the one HTTP defines (Internal Server Error
            // for 500).
            default: return "Error";
        }
    }

    private static Response json(int status, JsonElement body) {
        return new Response(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Response html(int status, String body) {
        return new Response(status, "text/html; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static Response text(int status, String body) {
        return new Response(status, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static Response redirect(String location) {
        return html(302, "<html><body><a href=\"" + location + "\">redirected</a></body></html>").header("Location", location);
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    // ---------------------------------------------------------------- routing

    private static final Pattern FEED = Pattern.compile("/groups/(\\d+)/(recenthot|latest)/page/(\\d+)/(\\d+)\\.app");
    private static final Pattern USER_ARTICLES = Pattern.compile("/users/(\\d+)/articles/page/(\\d+)\\.app");
    private static final Pattern USER_INFO = Pattern.compile("/users/(\\d+)\\.app/?");
    private static final Pattern FAVOURITE = Pattern.compile("/articles/(\\d+)/(add|remove)_favorite\\.json");
    private static final Pattern EDIT = Pattern.compile("/users/(\\d+)/edit");
    private static final Pattern COMMENTS = Pattern.compile("/api/v1/articles/(\\d+)/new_mobile_comments");
    private static final Pattern POST_COMMENT = Pattern.compile("/articles/(\\d+)/comments\\.mobile");
    private static final Pattern VOTE = Pattern.compile("/articles/(\\d+)/comments/(\\d+)/(up|unvoteup)");
    private static final Pattern SUB_COMMENTS = Pattern.compile("/api/v1/comments/(\\d+)/sub_comments");
    private static final Pattern COLLECTOR = Pattern.compile("/(android_actived|android_opening|upgrade|crashes)");
    private static final Pattern FIR_LATEST = Pattern.compile("/apps/latest/([^/]+)");
    private static final Pattern IMAGE = Pattern.compile("/(articles|avatars|attachments)/(\\d+)\\.(png|gif)");

    private synchronized Response handle(Request r) {
        boolean get = r.method.equals("GET");
        boolean post = r.method.equals("POST");
        Matcher m;
        if (r.host.equals("api.ibaozou.com")) {
            if (get && (m = FEED.matcher(r.path)).matches()) {
                return feed(m.group(1), m.group(2), Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)));
            }
            if (get && (m = USER_ARTICLES.matcher(r.path)).matches()) {
                return userArticles(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
            }
            if (get && (m = USER_INFO.matcher(r.path)).matches()) return userInfo(Integer.parseInt(m.group(1)));
            if (post && r.secure && r.path.equals("/oauth2/server/accesstoken")) return accessToken(r);
        } else if (r.host.equals("m.baozoumanhua.com")) {
            if (get && r.path.equals("/api/v1/users/favorite_article")) return favouriteArticles(r);
            if (get && (m = FAVOURITE.matcher(r.path)).matches()) {
                return favourite(r, Long.parseLong(m.group(1)), m.group(2).equals("add"));
            }
            if (post && r.secure && r.path.equals("/session")) return login(r);
            if (get && r.path.equals("/session/new")) return html(200, loginPage(null, ""));
            if (get && r.path.equals("/")) return home(r);
            if (get && (m = EDIT.matcher(r.path)).matches()) return edit(r, Integer.parseInt(m.group(1)));
            if (get && (m = COMMENTS.matcher(r.path)).matches()) return commentPage(r, Long.parseLong(m.group(1)));
            if (post && (m = POST_COMMENT.matcher(r.path)).matches()) return postComment(r, Long.parseLong(m.group(1)));
            if (post && (m = VOTE.matcher(r.path)).matches()) {
                return vote(r, Long.parseLong(m.group(1)), Long.parseLong(m.group(2)), m.group(3).equals("up"));
            }
        } else if (r.host.equals("m.baozou.com")) {
            if (get && (m = SUB_COMMENTS.matcher(r.path)).matches()) return subComments(r, Long.parseLong(m.group(1)));
        } else if (r.host.equals("collector.bughd.com")) {
            if (post && (m = COLLECTOR.matcher(r.path)).matches()) return collect(r, m.group(1));
        } else if (r.host.equals("api.fir.im") && r.secure) {
            if (get && (m = FIR_LATEST.matcher(r.path)).matches()) return firLatest(r, m.group(1));
        } else if (r.host.equals(IMG_HOST)) {
            if (get && (m = IMAGE.matcher(r.path)).matches()) return image(m.group(1), Long.parseLong(m.group(2)), m.group(3));
        }
        return json(404, error("not found: " + r.method + " " + r.host + r.path));
    }

    // ---------------------------------------------------------------- api.ibaozou.com

    private int likes(Article a) {
        int n = a.pos;
        for (Set<Long> set : favourites.values()) if (set.contains(a.id)) n++;
        return n;
    }

    private int commentCount(long articleId) {
        int n = 0;
        for (Comment c : comments.values()) if (c.article_id == articleId) n++;
        return n;
    }

    private Response feed(String group, String order, int page, int per) {
        List<Article> list = new ArrayList<>();
        if (group.equals("1")) list.addAll(articles.values());
        if (order.equals("latest")) {
            Collections.sort(list, new Comparator<Article>() {
                @Override
                public int compare(Article a, Article b) {
                    return a.created_at != b.created_at ? Long.compare(b.created_at, a.created_at) : Long.compare(b.id, a.id);
                }
            });
        } else {
            Collections.sort(list, new Comparator<Article>() {
                @Override
                public int compare(Article a, Article b) {
                    int la = likes(a), lb = likes(b);
                    return la != lb ? Integer.compare(lb, la) : Long.compare(b.id, a.id);
                }
            });
        }
        return json(group.equals("1") ? 200 : 404, page(list, page, per));
    }

    private Response userArticles(int userId, int page) {
        List<Article> list = new ArrayList<>();
        for (Article a : articles.values()) if (a.user_id == userId) list.add(a);
        Collections.sort(list, new Comparator<Article>() {
            @Override
            public int compare(Article a, Article b) {
                return a.created_at != b.created_at ? Long.compare(b.created_at, a.created_at) : Long.compare(b.id, a.id);
            }
        });
        return json(users.containsKey(userId) ? 200 : 404, page(list, page, PAGE));
    }

    private JsonObject page(List<Article> list, int page, int per) {
        per = Math.max(per, 1);
        JsonObject o = new JsonObject();
        o.addProperty("page", String.valueOf(page));
        o.addProperty("total_pages", String.valueOf(Math.max(1, (list.size() + per - 1) / per)));
        o.addProperty("total_count", String.valueOf(list.size()));
        o.addProperty("pagesize", String.valueOf(per));
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * per; i >= 0 && i < Math.min(list.size(), page * per); i++) {
            items.add(articleJson(list.get(i)));
        }
        o.add("articles", items);
        return o;
    }

    private JsonObject articleJson(Article a) {
        User u = users.get(a.user_id);
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(a.id));
        o.addProperty("user_id", String.valueOf(a.user_id));
        o.addProperty("title", a.title);
        JsonObject user = new JsonObject();
        user.addProperty("id", String.valueOf(a.user_id));
        user.addProperty("login", u == null ? "" : u.login);
        user.addProperty("avatar", u == null ? "" : u.avatar);
        o.add("user", user);
        o.addProperty("reward_count", String.valueOf(a.reward_count));
        o.addProperty("public_comments_count", String.valueOf(commentCount(a.id)));
        o.addProperty("watched_count", String.valueOf(a.watched_count));
        int pos = likes(a);
        o.addProperty("pos", String.valueOf(pos));
        o.addProperty("neg", String.valueOf(a.neg));
        o.addProperty("score", String.valueOf(pos - a.neg));
        o.addProperty("height", String.valueOf(a.height));
        o.addProperty("width", String.valueOf(a.width));
        o.addProperty("pictures", a.pictures());
        o.addProperty("picture_type", a.gif ? "2" : "1");
        o.addProperty("created_at", time(a.created_at));
        return o;
    }

    private static String time(long epochSeconds) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(epochSeconds * 1000));
    }

    private Response userInfo(int userId) {
        User u = users.get(userId);
        JsonObject o = new JsonObject();
        if (u == null) {
            o.addProperty("id", "");
            o.addProperty("public_articles_count", "0");
            o.addProperty("salary", "0");
            o.addProperty("error", "user not found");
            return json(404, o);
        }
        int count = 0;
        for (Article a : articles.values()) if (a.user_id == userId) count++;
        Set<Long> fav = favourites.get(userId);
        int pos = 0;
        for (Article a : articles.values()) if (a.user_id == userId) pos += likes(a);
        o.addProperty("id", String.valueOf(u.id));
        o.addProperty("login", u.login);
        o.addProperty("avatar", u.avatar);
        o.addProperty("email", u.email);
        o.addProperty("public_articles_count", String.valueOf(count));
        o.addProperty("followers_count", String.valueOf(u.followers_count));
        o.addProperty("friends_count", String.valueOf(u.friends_count));
        o.addProperty("salary", String.valueOf(u.salary));
        o.addProperty("pos_count", String.valueOf(pos));
        o.addProperty("favorites_count", String.valueOf(fav == null ? 0 : fav.size()));
        o.addProperty("tickets_count", "0");
        o.addProperty("articles_count", String.valueOf(count));
        o.addProperty("view_count", String.valueOf(u.view_count));
        o.addProperty("create_at", "");
        o.addProperty("active", "true");
        return json(200, o);
    }

    private User checkPassword(String login, String password) {
        if (login == null || password == null) return null;
        for (User u : users.values()) {
            if (u.login.equals(login) && u.password.equals(password)) return u;
        }
        return null;
    }

    private static String first(Map<String, List<String>> form, String name) {
        List<String> v = form.get(name);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    private Response accessToken(Request r) {
        Map<String, List<String>> form = r.form();
        User u = checkPassword(first(form, "username"), first(form, "password"));
        if (u == null) return json(401, error("invalid username or password"));
        JsonObject o = new JsonObject();
        o.addProperty("access_token", UUID.randomUUID().toString().replace("-", ""));
        o.addProperty("client_id", first(form, "client_id"));
        o.addProperty("user_id", String.valueOf(u.id));
        o.addProperty("user_name", u.login);
        o.addProperty("user_avatar", u.avatar);
        return json(200, o);
    }

    // ---------------------------------------------------------------- m.baozoumanhua.com / m.baozou.com

    private User sessionUser(Request r) {
        String token = r.cookie(SESSION_COOKIE);
        Integer id = token == null ? null : sessions.get(token);
        return id == null ? null : users.get(id);
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String loginPage(String warning, String login) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>登录</title></head><body>"
                + "<div class=\"row login-form\">"
                + (warning == null ? "" : "<div class=\"alert-box warning\">" + esc(warning) + "<a href=\"#\" class=\"close\">×</a></div>")
                + "<form action=\"/session\" method=\"post\">"
                + "<input type=\"hidden\" name=\"utf8\" value=\"✓\">"
                + "<input type=\"text\" name=\"login\" value=\"" + esc(login) + "\">"
                + "<input type=\"password\" name=\"password\">"
                + "<input type=\"checkbox\" name=\"remember_me\" value=\"1\">"
                + "<button type=\"submit\">登录</button></form></div></body></html>";
    }

    private Response login(Request r) {
        Map<String, List<String>> form = r.form();
        String login = first(form, "login");
        String password = first(form, "password");
        if (login == null || login.isEmpty() || password == null || password.isEmpty()) {
            return html(200, loginPage("请输入用户名和密码", login));
        }
        User u = checkPassword(login, password);
        if (u == null) return html(200, loginPage("用户名或密码错误", login));
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, u.id);
        String cookie = SESSION_COOKIE + "=" + token + "; Path=/; HttpOnly";
        if ("1".equals(first(form, "remember_me"))) cookie += "; Max-Age=31536000";
        return redirect("http://m.baozoumanhua.com/").header("Set-Cookie", cookie);
    }

    private Response home(Request r) {
        User u = sessionUser(r);
        return html(200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>暴走漫画</title></head><body>"
                + (u == null ? "<a href=\"/session/new\">登录</a>" : "<p>" + esc(u.login) + "</p>") + "</body></html>");
    }

    private Response edit(Request r, int userId) {
        User u = sessionUser(r);
        if (u == null || u.id != userId) return redirect("http://m.baozoumanhua.com/session/new");
        return html(200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>编辑资料</title></head><body>"
                + "<div class=\"super-list\"><div class=\"clearfix\"><a href=\"/users/" + u.id + "\">"
                + esc(u.login) + "</a></div></div></body></html>");
    }

    private Response favouriteArticles(Request r) {
        User u = sessionUser(r);
        if (u == null) return json(401, error("not logged in"));
        Set<Long> fav = favourites.get(u.id);
        JsonArray ids = new JsonArray();
        List<String> asked = r.query.get("ids[]");
        if (asked != null) {
            for (String s : asked) {
                try {
                    long id = Long.parseLong(s);
                    if (fav != null && fav.contains(id)) ids.add(id);
                } catch (NumberFormatException ignored) {
                    // not an id
                }
            }
        }
        JsonObject o = new JsonObject();
        o.add("articles", ids);
        return json(200, o);
    }

    private Response favourite(Request r, long articleId, boolean add) {
        User u = sessionUser(r);
        if (u == null) return json(401, error("not logged in"));
        Article a = articles.get(articleId);
        if (a == null) return json(404, error("no article " + articleId));
        Set<Long> fav = favourites.get(u.id);
        if (fav == null) favourites.put(u.id, fav = new LinkedHashSet<>());
        if (add) fav.add(articleId);
        else fav.remove(articleId);
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("pos", likes(a));
        return json(200, o);
    }

    private List<Comment> descendants(long commentId) {
        List<Comment> list = new ArrayList<>();
        Set<Long> parents = new TreeSet<>();
        parents.add(commentId);
        for (Comment c : comments.values()) {
            // ids grow with time, so a reply comes after its parent
            if (parents.contains(c.parent_id)) {
                list.add(c);
                parents.add(c.id);
            }
        }
        return list;
    }

    private JsonObject commentJson(Comment c, User viewer) {
        User author = users.get(c.user_id);
        int children = descendants(c.id).size();
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("article_id", c.article_id);
        o.addProperty("user_id", c.user_id);
        o.addProperty("anonymous", c.anonymous);
        o.addProperty("user_avatar", c.anonymous || author == null ? "" : author.avatar);
        o.addProperty("content", c.content);
        o.addProperty("user_login", c.anonymous || author == null ? "匿名" : author.login);
        o.addProperty("attachment", c.attachmentUrl());
        o.addProperty("pos", c.voters.size());
        o.addProperty("has_rated", viewer != null && c.voters.contains(viewer.id));
        o.addProperty("children_length", children);
        o.addProperty("has_children", children > 0);
        o.addProperty("attachment_type", c.attachment ? "image" : "");
        return o;
    }

    private Response commentPage(Request r, long articleId) {
        User viewer = sessionUser(r);
        int page = 1;
        try {
            if (r.param("page") != null) page = Integer.parseInt(r.param("page"));
        } catch (NumberFormatException ignored) {
            // page 1
        }
        List<Comment> top = new ArrayList<>();
        for (Comment c : comments.values()) if (c.article_id == articleId && c.parent_id == 0) top.add(c);
        Collections.reverse(top);
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * PAGE; i >= 0 && i < Math.min(top.size(), page * PAGE); i++) {
            items.add(commentJson(top.get(i), viewer));
        }
        JsonObject o = new JsonObject();
        o.add("comments", items);
        o.addProperty("total_count", commentCount(articleId));
        o.addProperty("total_pages", Math.max(1, (top.size() + PAGE - 1) / PAGE));
        o.addProperty("page", page);
        o.addProperty("pre_page", PAGE);
        return json(articles.containsKey(articleId) ? 200 : 404, o);
    }

    private Response subComments(Request r, long commentId) {
        User viewer = sessionUser(r);
        JsonArray items = new JsonArray();
        for (Comment c : descendants(commentId)) items.add(commentJson(c, viewer));
        JsonObject o = new JsonObject();
        o.add("sub_comments", items);
        return json(comments.containsKey(commentId) ? 200 : 404, o);
    }

    private Response postComment(Request r, long articleId) {
        User u = sessionUser(r);
        if (u == null) return json(401, error("not logged in"));
        if (!articles.containsKey(articleId)) return json(404, error("no article " + articleId));
        Map<String, List<String>> form = r.form();
        String content = first(form, "comment[content]");
        String parent = first(form, "comment[parent_id]");
        if (content == null || content.trim().isEmpty()) return json(422, error("empty comment"));
        long parentId = 0;
        if (parent != null && !parent.isEmpty()) {
            try {
                parentId = Long.parseLong(parent);
            } catch (NumberFormatException e) {
                return json(422, error("bad parent_id"));
            }
            Comment p = comments.get(parentId);
            if (p == null || p.article_id != articleId) return json(422, error("no comment " + parent + " on this article"));
        }
        Comment c = addComment(articleId, u.id, parentId, content);
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.add("comment", commentJson(c, u));
        return json(200, o);
    }

    private Response vote(Request r, long articleId, long commentId, boolean up) {
        User u = sessionUser(r);
        if (u == null) return json(401, error("not logged in"));
        Comment c = comments.get(commentId);
        if (c == null || c.article_id != articleId) return json(404, error("no comment " + commentId + " on article " + articleId));
        if (up) c.voters.add(u.id);
        else c.voters.remove(u.id);
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("pos", c.voters.size());
        return json(200, o);
    }

    // ---------------------------------------------------------------- collector.bughd.com and api.fir.im

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (byte x : d) b.append(String.format("%02x", x & 0xff));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Response collect(Request r, String path) {
        JsonObject body;
        try {
            JsonElement e = new JsonParser().parse(new String(r.body, StandardCharsets.UTF_8));
            if (!e.isJsonObject()) return json(400, error("body is not a JSON object"));
            body = e.getAsJsonObject();
        } catch (RuntimeException e) {
            return json(400, error("body is not JSON"));
        }
        String key = string(body, "key");
        String ts = string(body, "ts");
        String sign = string(body, "sign");
        if (key == null || !key.equals(generalKey)) return json(403, error("unknown key"));
        if (ts == null || sign == null || !sign.equals(md5(ts + md5(key + "block")).substring(8, 12))) {
            return json(400, error("bad sign"));
        }
        List<JsonObject> list = received.get(path);
        if (list == null) received.put(path, list = new ArrayList<>());
        list.add(body);
        JsonObject o = new JsonObject();
        o.addProperty("status", "ok");
        return json(200, o);
    }

    private static String string(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private Response firLatest(Request r, String pkg) {
        if (version == null || !pkg.equals(version.app_id)) return json(404, error("app not found: " + pkg));
        if (!version.api_token.equals(r.param("api_token"))) return json(401, error("invalid api_token"));
        // Unlike the fir.im version API, whose answer also carries a binary object with the
        // package size, this answer has no binary field; every field shown comes straight from the
        // held version record.
        JsonObject o = new JsonObject();
        o.addProperty("name", version.name);
        o.addProperty("version", String.valueOf(version.build));
        o.addProperty("versionShort", version.versionShort);
        o.addProperty("build", String.valueOf(version.build));
        o.addProperty("installUrl", version.installUrl);
        o.addProperty("direct_install_url", version.installUrl);
        o.addProperty("update_url", version.installUrl);
        o.addProperty("changelog", version.changelog);
        o.addProperty("update_at", version.update_at);
        return json(200, o);
    }

    // ---------------------------------------------------------------- images

    private Response image(String kind, long id, String format) {
        int w, h;
        boolean gif = false;
        if (kind.equals("articles")) {
            Article a = articles.get(id);
            if (a == null || a.gif != format.equals("gif")) return json(404, error("no image"));
            w = a.width;
            h = a.height;
            gif = a.gif;
        } else if (kind.equals("avatars")) {
            if (!users.containsKey((int) id) || !format.equals("png")) return json(404, error("no image"));
            w = h = 96;
        } else {
            Comment c = comments.get(id);
            if (c == null || !c.attachment || !format.equals("png")) return json(404, error("no image"));
            w = 240;
            h = 180;
        }
        w = Math.max(1, Math.min(w, 4096));
        h = Math.max(1, Math.min(h, 4096));
        BufferedImage img = new BufferedImage(w, h, gif ? BufferedImage.TYPE_BYTE_INDEXED : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        float hue = (kind.length() * 0.25f + id * 0.618f) % 1f;
        g.setColor(Color.getHSBColor(hue, 0.5f, 0.85f));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.DARK_GRAY);
        g.fillRect(0, 0, w, Math.max(1, h / 16));
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, gif ? "gif" : "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Response(200, gif ? "image/gif" : "image/png", out.toByteArray());
    }
}
