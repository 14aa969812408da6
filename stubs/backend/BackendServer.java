/*
 * Stand-in for the app's backend (the real one can't be had here): a small working server on the
 * JDK's HttpServer, with the catalogue of catalogue.json and the covers and MP3 files of files/.
 * It keeps users, shelves, requests, uploads and published recordings in memory, and checks the
 * headers that UserInfoApi.getHeaders signs.
 * Run: java backend.BackendServer [port] (the app then needs -Dplaybook.server=http://127.0.0.1:port).
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BackendServer {

    /**
     * How far, in seconds, a signed request's time may lie from the server's.
     */
    private static final int SIGN_WINDOW = 600;

    private final File mDataDir;
    private final HttpServer mServer;
    private final Gson mGson = new Gson();
    private final Map<Integer, JsonObject> mBooks = new LinkedHashMap<>();
    private final Map<Integer, User> mUsers = new HashMap<>();
    private final Set<String> mUsedCodes = new HashSet<>();
    private final Map<String, byte[]> mUploads = new HashMap<>();
    /** Each user's published recording per book id. */
    private final Map<Integer, Map<Integer, JsonObject>> mPublished = new HashMap<>();
    private final List<JsonObject> mEvents = new ArrayList<>();

    static class User {
        JsonObject info = new JsonObject();
        /** Book id to the reading state (BookExtra) the app keeps for it, newest first. */
        LinkedHashMap<Integer, JsonObject> shelf = new LinkedHashMap<>();
        Set<Integer> requested = new HashSet<>();

        int id() {
            return info.get("id").getAsInt();
        }
    }

    static class Refused extends Exception {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public BackendServer(File dataDir, int port) throws IOException {
        mDataDir = dataDir;
        String catalogue = new String(Files.readAllBytes(new File(dataDir, "catalogue.json").toPath()),
                StandardCharsets.UTF_8);
        for (JsonElement book : JsonParser.parseString(catalogue).getAsJsonArray()) {
            mBooks.put(book.getAsJsonObject().get("id").getAsInt(), book.getAsJsonObject());
        }
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer(new File("stubs/backend"),
                args.length > 0 ? Integer.parseInt(args[0]) : 0);
        server.start();
        System.out.println("Backend stand-in at " + server.getUrl());
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /**
     * The reading events Collection reported, oldest first.
     */
    public synchronized List<JsonObject> getEvents() {
        return new ArrayList<>(mEvents);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Object answer;
            synchronized (this) {
                answer = route(exchange, new String(body, StandardCharsets.UTF_8), body);
            }
            if (answer instanceof File) {
                byte[] bytes = Files.readAllBytes(((File) answer).toPath());
                send(exchange, 200, bytes, ((File) answer).getName().endsWith(".mp3") ? "audio/mpeg" : "image/jpeg");
            } else if (answer instanceof byte[]) {
                send(exchange, 200, (byte[]) answer, "audio/mp4");
            } else {
                send(exchange, 200, mGson.toJson((JsonElement) answer).getBytes(StandardCharsets.UTF_8),
                        "application/json");
            }
        } catch (Refused e) {
            JsonObject error = new JsonObject();
            error.addProperty("result", "error");
            error.addProperty("message", e.getMessage());
            send(exchange, e.status, error.toString().getBytes(StandardCharsets.UTF_8), "application/json");
        } catch (RuntimeException e) {
            send(exchange, 400, ("{\"result\":\"error\",\"message\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8),
                    "application/json");
        }
    }

    private Object route(HttpExchange exchange, String body, byte[] raw) throws Refused {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = parseQuery(query);
        String[] parts = path.substring(1).split("/");
        if (method.equals("GET") && parts[0].equals("files") && parts.length == 2) {
            return file(parts[1]);
        }
        if (parts[0].equals("uploads") && parts.length == 2) {
            if (method.equals("PUT")) {
                return upload(parts[1], raw);
            }
            if (method.equals("GET") && mUploads.containsKey(parts[1])) {
                return mUploads.get(parts[1]);
            }
            throw new Refused(404, "no such upload");
        }
        String route = method + " " + path;
        switch (route) {
            case "POST /api/users/anonymous":
                return newUser("anonymous", null).info;
            case "POST /api/users/login":
                return login(params.get("code"));
            case "POST /api/collection":
                JsonObject event = JsonParser.parseString(body).getAsJsonObject();
                mEvents.add(event);
                return ok();
            case "GET /api/books/search":
                signedOrAnonymous(exchange, body);
                return search(params.get("q"), null);
            default:
                break;
        }
        if (method.equals("GET") && path.startsWith("/api/books/isbn/")) {
            signedOrAnonymous(exchange, body);
            return search(null, parts[3]);
        }
        User user = signed(exchange, body);
        switch (route) {
            case "POST /api/users/bind":
                return bind(user, params.get("code"));
            case "GET /api/users/me":
                return profile(user);
            case "GET /api/users/me/books":
                return shelf(user, Integer.parseInt(params.get("page")), Integer.parseInt(params.get("page_size")));
            case "POST /api/users/me/books":
                return addBooks(user, JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("book_ids"));
            case "POST /api/audios/request_upload":
                return requestUpload(params.get("file_keys"));
            case "POST /api/audios/commit":
                return commit(user, JsonParser.parseString(body).getAsJsonObject());
            case "GET /api/audios/published":
                return published(user);
            default:
                break;
        }
        if (path.startsWith("/api/users/me/books/")) {
            int bookId = Integer.parseInt(parts[4]);
            if (method.equals("DELETE") && parts.length == 5) {
                if (user.shelf.remove(bookId) == null) {
                    throw new Refused(404, "not on the shelf");
                }
                user.requested.remove(bookId);
                return ok();
            }
            if (method.equals("POST") && parts.length == 6 && parts[5].equals("extra")) {
                if (!user.shelf.containsKey(bookId)) {
                    throw new Refused(404, "not on the shelf");
                }
                user.shelf.put(bookId, JsonParser.parseString(body).getAsJsonObject());
                return ok();
            }
        }
        if (method.equals("POST") && parts.length == 4 && parts[1].equals("books") && parts[3].equals("make")) {
            int bookId = Integer.parseInt(parts[2]);
            user.requested.add(bookId);
            return book(bookId);
        }
        throw new Refused(404, "no such call: " + route);
    }

    // Users and signatures ==========================================

    private User newUser(String type, String account) {
        User user = new User();
        int id = mUsers.size() + 1;
        int now = (int) (System.currentTimeMillis() / 1000);
        user.info.addProperty("id", id);
        user.info.addProperty("user_id", id);
        user.info.addProperty("secret_key", UUID.randomUUID().toString());
        user.info.addProperty("type", type);
        user.info.addProperty("created_at", now);
        user.info.addProperty("last_login_at", now);
        user.info.addProperty("bookstore_owner", 0);
        if (account != null) {
            signIn(user, account);
        }
        mUsers.put(id, user);
        return user;
    }

    /**
     * Gives the user the signed-in account. The account "owner" keeps a book store, so it may
     * record books.
     */
    private void signIn(User user, String account) {
        user.info.addProperty("type", "wechat");
        user.info.addProperty("account", account);
        user.info.addProperty("nickname", Character.toUpperCase(account.charAt(0)) + account.substring(1));
        user.info.addProperty("headimgurl", "/files/avatar.jpg");
        user.info.addProperty("bookstore_owner", account.equals("owner") ? 1 : 0);
        user.info.addProperty("binded_at", (int) (System.currentTimeMillis() / 1000));
    }

    /**
     * A code is "account:nonce", as the sign-in stand-in hands it out, and serves once.
     */
    private String account(String code) throws Refused {
        if (code == null || !code.matches("[a-z]+:[0-9a-f-]{8,}") || !mUsedCodes.add(code)) {
            throw new Refused(401, "bad sign-in code");
        }
        return code.substring(0, code.indexOf(':'));
    }

    /**
     * The one user an account has, or null before its first sign-in.
     */
    private User userOf(String account) {
        for (User user : mUsers.values()) {
            if (user.info.has("account") && user.info.get("account").getAsString().equals(account)) {
                return user;
            }
        }
        return null;
    }

    private JsonObject login(String code) throws Refused {
        String account = account(code);
        User user = userOf(account);
        return profile(user != null ? user : newUser("wechat", account));
    }

    /**
     * Binds the account to the signing user, unless the account has its user already: then that
     * user's profile is the answer, as at a login.
     */
    private JsonObject bind(User user, String code) throws Refused {
        String account = account(code);
        User owner = userOf(account);
        if (owner != null) {
            return profile(owner);
        }
        signIn(user, account);
        return profile(user);
    }

    private User signed(HttpExchange exchange, String body) throws Refused {
        String id = exchange.getRequestHeaders().getFirst("X-User-Id");
        String time = exchange.getRequestHeaders().getFirst("X-Time");
        String sign = exchange.getRequestHeaders().getFirst("X-Sign");
        User user = id != null && id.matches("\\d+") ? mUsers.get(Integer.parseInt(id)) : null;
        if (user == null || time == null || sign == null) {
            throw new Refused(401, "not signed");
        }
        if (!time.matches("\\d+") || Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(time)) > SIGN_WINDOW) {
            throw new Refused(401, "stale signature");
        }
        String query = exchange.getRequestURI().getRawQuery();
        String pathAndQuery = exchange.getRequestURI().getRawPath() + (query != null ? "?" + query : "");
        String expected = md5(exchange.getRequestMethod() + pathAndQuery + body + time
                + user.info.get("secret_key").getAsString());
        if (!expected.equals(sign)) {
            throw new Refused(401, "bad signature");
        }
        return user;
    }

    private void signedOrAnonymous(HttpExchange exchange, String body) throws Refused {
        if (exchange.getRequestHeaders().containsKey("X-Sign")) {
            signed(exchange, body);
        }
    }

    private JsonObject profile(User user) {
        int reads = 0;
        int time = 0;
        for (JsonObject extra : user.shelf.values()) {
            reads += extra.has("read_num") ? extra.get("read_num").getAsInt() : 0;
            time += extra.has("total_read_time") ? extra.get("total_read_time").getAsInt() : 0;
        }
        JsonObject info = user.info.deepCopy();
        info.addProperty("book_num", user.shelf.size());
        info.addProperty("read_num", reads);
        info.addProperty("read_time", time);
        if (info.has("headimgurl")) {
            info.addProperty("headimgurl", getUrl() + info.get("headimgurl").getAsString());
        }
        return info;
    }

    // Books ==========================================

    /**
     * The catalogue book with its cover and audio paths made into URLs of this server.
     */
    private JsonObject book(int id) throws Refused {
        JsonObject stored = mBooks.get(id);
        if (stored == null) {
            throw new Refused(404, "no such book");
        }
        JsonObject book = stored.deepCopy();
        if (book.has("cover")) {
            book.addProperty("cover", getUrl() + book.get("cover").getAsString());
        }
        if (book.has("audios")) {
            for (JsonElement audio : book.getAsJsonArray("audios")) {
                JsonObject a = audio.getAsJsonObject();
                if (a.has("segments")) {
                    for (JsonElement segment : a.getAsJsonArray("segments")) {
                        JsonObject s = segment.getAsJsonObject();
                        s.addProperty("url", getUrl() + s.get("url").getAsString());
                    }
                }
                if (a.has("urls")) {
                    JsonArray urls = new JsonArray();
                    for (JsonElement url : a.getAsJsonArray("urls")) {
                        urls.add(getUrl() + url.getAsString());
                    }
                    a.add("urls", urls);
                }
            }
        }
        return book;
    }

    private JsonArray search(String title, String isbn) throws Refused {
        JsonArray found = new JsonArray();
        for (JsonObject book : mBooks.values()) {
            boolean match = title != null
                    ? book.get("name").getAsString().toLowerCase().contains(title.toLowerCase())
                    : book.has("isbn") && book.get("isbn").getAsString().equals(isbn);
            if (match) {
                found.add(book(book.get("id").getAsInt()));
            }
        }
        return found;
    }

    private JsonArray shelf(User user, int page, int pageSize) throws Refused {
        List<Integer> ids = new ArrayList<>(user.shelf.keySet());
        JsonArray books = new JsonArray();
        for (int i = (page - 1) * pageSize; i < Math.min(ids.size(), page * pageSize); i++) {
            JsonObject book = book(ids.get(i));
            book.add("extra", user.shelf.get(ids.get(i)));
            books.add(book);
        }
        return books;
    }

    private JsonObject addBooks(User user, JsonArray ids) throws Refused {
        for (JsonElement id : ids) {
            book(id.getAsInt());
        }
        LinkedHashMap<Integer, JsonObject> shelf = new LinkedHashMap<>();
        for (JsonElement id : ids) {
            JsonObject extra = user.shelf.get(id.getAsInt());
            shelf.put(id.getAsInt(), extra != null ? extra : new JsonObject());
        }
        for (Map.Entry<Integer, JsonObject> entry : user.shelf.entrySet()) {
            shelf.putIfAbsent(entry.getKey(), entry.getValue());
        }
        user.shelf = shelf;
        return ok();
    }

    // Recordings ==========================================

    private JsonObject requestUpload(String keys) throws Refused {
        if (keys == null || keys.isEmpty()) {
            throw new Refused(400, "no file keys");
        }
        JsonArray urls = new JsonArray();
        for (String key : keys.split(",")) {
            urls.add(getUrl() + "/uploads/" + key);
        }
        JsonObject answer = new JsonObject();
        answer.add("urls", urls);
        return answer;
    }

    /**
     * Keeps an upload only when its bytes have the SHA-1 its key names.
     */
    private JsonObject upload(String key, byte[] bytes) throws Refused {
        if (!sha1(bytes).equals(key)) {
            throw new Refused(400, "content does not match its key");
        }
        mUploads.put(key, bytes);
        return ok();
    }

    /**
     * Publishes the recording: every key must have been uploaded, and the book gets the user's
     * recording as one more audio, one file a page.
     */
    private JsonObject commit(User user, JsonObject info) throws Refused {
        int bookId = info.get("book_id").getAsInt();
        JsonObject book = mBooks.get(bookId);
        if (book == null) {
            throw new Refused(404, "no such book");
        }
        JsonArray urls = new JsonArray();
        JsonArray keys = info.getAsJsonArray("file_keys");
        for (JsonElement key : keys) {
            if (!mUploads.containsKey(key.getAsString())) {
                throw new Refused(400, "not uploaded: " + key.getAsString());
            }
            urls.add("/uploads/" + key.getAsString());
        }
        int now = (int) (System.currentTimeMillis() / 1000);
        Map<Integer, JsonObject> records = mPublished.computeIfAbsent(user.id(), k -> new LinkedHashMap<>());
        JsonObject record = records.containsKey(bookId) ? records.get(bookId) : new JsonObject();
        if (!record.has("created_at")) {
            record.addProperty("created_at", now);
        }
        record.addProperty("modified_at", now);
        for (String field : new String[]{"publish_level", "have_intro_page", "have_ending_page"}) {
            record.addProperty(field, info.has(field) ? info.get(field).getAsInt() : 0);
        }
        record.add("file_keys", keys);
        record.add("urls", urls);
        records.put(bookId, record);

        String anchor = user.info.has("nickname") ? user.info.get("nickname").getAsString() : "Reader " + user.id();
        JsonObject audio = new JsonObject();
        audio.addProperty("type", 1);
        audio.addProperty("anchor", anchor);
        audio.addProperty("publish_level", record.get("publish_level").getAsInt());
        audio.addProperty("have_intro_page", record.get("have_intro_page").getAsInt() > 0 ? 1 : 0);
        audio.addProperty("have_ending_page", record.get("have_ending_page").getAsInt() > 0 ? 1 : 0);
        audio.add("urls", urls);
        JsonArray audios = new JsonArray();
        audios.add(audio);
        if (book.has("audios")) {
            for (JsonElement other : book.getAsJsonArray("audios")) {
                if (!anchor.equals(other.getAsJsonObject().get("anchor").getAsString())) {
                    audios.add(other);
                }
            }
        }
        book.add("audios", audios);
        book.addProperty("modified_at", now);
        if (book.get("checked").getAsInt() < 0) {
            book.addProperty("checked", 0);
        }
        return ok();
    }

    private JsonObject published(User user) throws Refused {
        JsonArray audios = new JsonArray();
        Map<Integer, JsonObject> records = mPublished.getOrDefault(user.id(), new HashMap<>());
        for (Map.Entry<Integer, JsonObject> entry : records.entrySet()) {
            JsonObject full = book(entry.getKey());
            JsonObject book = new JsonObject();
            book.addProperty("id", entry.getKey());
            book.add("cover", full.get("cover"));
            book.add("title", full.get("name"));
            book.add("text", full.get("text"));
            JsonObject record = entry.getValue().deepCopy();
            JsonArray urls = new JsonArray();
            for (JsonElement url : record.getAsJsonArray("urls")) {
                urls.add(getUrl() + url.getAsString());
            }
            record.add("urls", urls);
            record.add("book", book);
            audios.add(record);
        }
        JsonObject answer = new JsonObject();
        answer.add("audios", audios);
        return answer;
    }

    // Plumbing ==========================================

    private File file(String name) throws Refused {
        File file = new File(mDataDir, "files/" + name);
        if (name.contains("..") || !file.isFile()) {
            throw new Refused(404, "no such file");
        }
        return file;
    }

    private static JsonObject ok() {
        JsonObject ok = new JsonObject();
        ok.addProperty("result", "ok");
        return ok;
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String md5(String text) {
        return hex("MD5", text.getBytes(StandardCharsets.UTF_8));
    }

    private static String sha1(byte[] bytes) {
        return hex("SHA-1", bytes);
    }

    private static String hex(String algorithm, byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(bytes)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
