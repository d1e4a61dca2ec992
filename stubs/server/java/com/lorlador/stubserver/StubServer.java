package com.lorlador.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands for the Lorlador cloud-drive server, which cannot be had here: the server the app's
 * LorladorRESTApi talks to, and the Facebook and Twitter sign-in services as plain stand-in pages.
 * Plain JSON over HTTP on a loopback port; accounts and their file trees live in a data folder
 * (StubFiles), access tokens in memory until expireTokens. Partner agreements are always refused.
 * Start it with {@link #main} (port and data folder) or, in tests, {@link #start}.
 */
public class StubServer {

    /**
     * The plan every account has: 5 GiB.
     */
    private static final long QUOTA = 5L * 1024 * 1024 * 1024;

    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer mServer;

    private final ExecutorService mExecutor;

    private final File mDataDir;

    /**
     * Access token to the email of its account.
     */
    private final Map<String, String> mTokens = new ConcurrentHashMap<String, String>();

    /**
     * Authorization code of the sign-in pages to the service that gave it.
     */
    private final Map<String, String> mAuthCodes = new ConcurrentHashMap<String, String>();

    /**
     * Share code to the account's email and the shared path.
     */
    private final Map<String, String[]> mShares = new ConcurrentHashMap<String, String[]>();

    /**
     * Thrown by a request's handling to answer with an error: status and {"error": message}.
     */
    static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;

        final int mStatus;

        Failure(int status, String message) {
            super(message);
            mStatus = status;
        }
    }

    private StubServer(int port, File dataDir) throws IOException {
        mDataDir = dataDir;
        Files.createDirectories(dataDir.toPath().resolve("accounts"));
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mExecutor = Executors.newCachedThreadPool();
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
    }

    /**
     * Starts a server on the loopback address.
     *
     * @param port the port, or 0 for any free one
     * @param dataDir where accounts and their files are kept; made when missing
     */
    public static StubServer start(int port, File dataDir) throws IOException {
        StubServer server = new StubServer(port, dataDir);
        server.mServer.start();
        return server;
    }

    /**
     * @return the server's URL, such as http://127.0.0.1:8080, for the server_url setting
     */
    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /**
     * Makes every access token given so far be refused from now on.
     */
    public void expireTokens() {
        mTokens.clear();
    }

    /**
     * Arguments: the port (default 8080) and the data folder (default lorlador-data).
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dataDir = new File(args.length > 1 ? args[1] : "lorlador-data");
        StubServer server = start(port, dataDir);
        System.out.println("Lorlador stub server at " + server.getUrl() + ", data in "
                + dataDir.getAbsolutePath());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            route(exchange);
        } catch (Failure f) {
            answer(exchange, f.mStatus, StubJson.object("error", f.getMessage()));
        } catch (IllegalArgumentException | ClassCastException e) {
            answer(exchange, 400, StubJson.object("error", "Invalid request: " + e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            answer(exchange, 500, StubJson.object("error", "Server error: " + e));
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (method.equals("POST")) {
            switch (path) {
            case "/account/signup":
                answer(exchange, 200, signUp(body(exchange)));
                return;
            case "/account/signin":
                answer(exchange, 200, signIn(body(exchange)));
                return;
            case "/account/social":
                answer(exchange, 200, socialSignIn(body(exchange)));
                return;
            case "/account/forgot":
                answer(exchange, 200, forgotPassword(body(exchange)));
                return;
            case "/account/partner":
                // A licence check that this stand-in never grants.
                answer(exchange, 200, StubJson.object("valid", false));
                return;
            case "/admin/expire-tokens":
                expireTokens();
                answer(exchange, 200, StubJson.object("status", "expired"));
                return;
            case "/files/folder":
                answer(exchange, 200, createFolder(exchange, body(exchange)));
                return;
            case "/files/delete":
                String target = string(body(exchange), "path");
                files(exchange).delete(target);
                answer(exchange, 200, StubJson.object("status", "deleted"));
                return;
            case "/files/upload":
                answer(exchange, 200, upload(exchange));
                return;
            case "/files/share":
                answer(exchange, 200, share(exchange, body(exchange)));
                return;
            case "/files/stream":
                answer(exchange, 200, stream(exchange, body(exchange)));
                return;
            default:
                break;
            }
        } else if (method.equals("GET")) {
            if (path.equals("/auth/facebook") || path.equals("/auth/twitter")) {
                signInPage(exchange, path.substring("/auth/".length()));
                return;
            } else if (path.equals("/auth/process")) {
                html(exchange, 200, "Signed in", "", "<p>Signed in. You can return to the app.</p>");
                return;
            } else if (path.equals("/account/profile")) {
                answer(exchange, 200, profile(exchange));
                return;
            } else if (path.equals("/account/messages")) {
                Properties account = account(exchange);
                answer(exchange, 200, StubJson.object("messages", List.of("Welcome to Lorlador, "
                        + account.getProperty("first_name") + "!")));
                return;
            } else if (path.equals("/files/list")) {
                answer(exchange, 200, StubJson.object("items", files(exchange).list(query.get("path"))));
                return;
            } else if (path.startsWith("/files/download/")) {
                download(exchange, found(exchange, path.substring("/files/download/".length())));
                return;
            } else if (path.startsWith("/files/thumbnail/")) {
                thumbnail(exchange, path.substring("/files/thumbnail/".length()), query);
                return;
            } else if (path.startsWith("/lists/")) {
                answer(exchange, 200, StubJson.object("items", files(exchange).category(
                        path.substring("/lists/".length()), query.get("path"))));
                return;
            } else if (path.startsWith("/albums/")) {
                answer(exchange, 200, StubJson.object("items", files(exchange).albums(
                        path.substring("/albums/".length()))));
                return;
            } else if (path.startsWith("/recent/")) {
                List<Map<String, Object>> recent = files(exchange).category(
                        path.substring("/recent/".length()), null);
                int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 10;
                answer(exchange, 200, StubJson.object("items",
                        recent.subList(0, Math.min(limit, recent.size()))));
                return;
            } else if (path.equals("/everything")) {
                answer(exchange, 200, StubJson.object("items", files(exchange).everything()));
                return;
            } else if (path.startsWith("/s/")) {
                shared(exchange, path.substring("/s/".length()));
                return;
            }
        }
        throw new Failure(404, "No such request: " + method + " " + path);
    }

    // Accounts

    private synchronized Map<String, Object> signUp(Map<String, Object> body) throws IOException {
        String email = email(body);
        for (String name : new String[] {"first_name", "last_name"}) {
            if (string(body, name) == null) {
                throw new Failure(400, "Please enter your first and last name.");
            }
        }
        if (string(body, "password") == null) {
            throw new Failure(400, "Please choose a password.");
        }
        if (string(body, "security_answer_1") == null || string(body, "security_answer_2") == null
                || body.get("security_question_1") == null || body.get("security_question_2") == null) {
            throw new Failure(400, "Please answer both security questions.");
        }
        if (load(email) != null) {
            throw new Failure(400, "An account already exists for " + email + ".");
        }
        Properties account = new Properties();
        for (String name : new String[] {"first_name", "last_name", "security_question_1",
                "security_answer_1", "security_question_2", "security_answer_2", "aid"}) {
            if (body.get(name) != null) {
                account.setProperty(name, String.valueOf(body.get(name)));
            }
        }
        account.setProperty("email", email);
        account.setProperty("password", hash(string(body, "password")));
        account.setProperty("member_since", String.valueOf(System.currentTimeMillis()));
        return signedIn(account, body);
    }

    private Map<String, Object> signIn(Map<String, Object> body) throws IOException {
        String email = string(body, "email");
        Properties account = email == null ? null : load(email.toLowerCase(Locale.ROOT));
        String password = string(body, "password");
        if (account == null || password == null
                || !hash(password).equals(account.getProperty("password"))) {
            throw new Failure(403, "The email or password is incorrect.");
        }
        return signedIn(account, body);
    }

    /**
     * Exchanges the code of a sign-in page for a token of the service's stand-in user, whose
     * account is made on first use and has no password.
     */
    private synchronized Map<String, Object> socialSignIn(Map<String, Object> body) throws IOException {
        String code = string(body, "authorization_code");
        String service = code == null ? null : mAuthCodes.remove(code);
        if (service == null) {
            throw new Failure(403, "The sign-in code is not valid.");
        }
        String email = service + ".user@example.com";
        Properties account = load(email);
        if (account == null) {
            account = new Properties();
            account.setProperty("email", email);
            account.setProperty("first_name", service.substring(0, 1).toUpperCase(Locale.ROOT)
                    + service.substring(1));
            account.setProperty("last_name", "User");
            account.setProperty("member_since", String.valueOf(System.currentTimeMillis()));
        }
        return signedIn(account, body);
    }

    /**
     * Keeps the device name, saves the account and gives it a new token.
     */
    private Map<String, Object> signedIn(Properties account, Map<String, Object> body) throws IOException {
        if (string(body, "device_name") != null) {
            account.setProperty("device_name", string(body, "device_name"));
        }
        String email = account.getProperty("email");
        Path dir = accountDir(email);
        Files.createDirectories(dir);
        try (Writer out = Files.newBufferedWriter(dir.resolve("account.properties"))) {
            account.store(out, "Lorlador stub server account");
        }
        String token = randomCode();
        mTokens.put(token, email);
        return StubJson.object("access_token", token, "email", email);
    }

    private Map<String, Object> forgotPassword(Map<String, Object> body) throws IOException {
        String email = email(body);
        if (load(email) == null) {
            throw new Failure(404, "There is no account for " + email + ".");
        }
        return StubJson.object("message", "Instructions for resetting your password have been sent to "
                + email + ".");
    }

    private Map<String, Object> profile(HttpExchange exchange) throws IOException {
        Properties account = account(exchange);
        long used = files(exchange).used();
        String since = new SimpleDateFormat("MMMM yyyy", Locale.US).format(
                new Date(Long.parseLong(account.getProperty("member_since"))));
        return StubJson.object("name", account.getProperty("first_name") + " "
                + account.getProperty("last_name"), "email", account.getProperty("email"),
                "plan_type", "free", "quota", String.valueOf(QUOTA), "used", String.valueOf(used),
                "state_id", 1, "state", "Free account", "usage", String.format(Locale.US,
                "%.1f MB of %d GB used", used / (1024.0 * 1024.0), QUOTA >> 30),
                "member_since", since, "button_text", null, "button_url", null);
    }

    /**
     * The sign-in service's page: it sends the browser on to the process URL with a new
     * authorization code for the service's stand-in user.
     */
    private void signInPage(HttpExchange exchange, String service) throws IOException {
        String code = randomCode();
        mAuthCodes.put(code, service);
        String next = base(exchange) + "/auth/process?authorization_code=" + code;
        String name = service.substring(0, 1).toUpperCase(Locale.ROOT) + service.substring(1);
        html(exchange, 200, "Sign in with " + name, "<meta http-equiv=\"refresh\" content=\"0; url="
                + next + "\">", "<p>Stand-in for the " + name + " sign-in service.</p><p><a href=\""
                + next + "\">Continue</a></p>");
    }

    // Files

    private Map<String, Object> createFolder(HttpExchange exchange, Map<String, Object> body)
            throws IOException {
        String name = string(body, "name");
        Map<String, Object> folder = files(exchange).createFolder(name == null ? null : name.trim(),
                string(body, "path"));
        if (folder == null) {
            return StubJson.object("status", "exists", "error", "A folder named " + name.trim()
                    + " already exists.");
        }
        return StubJson.object("status", "created", "item", folder);
    }

    /**
     * A multipart/form-data upload: a "file" part and, unless auto-uploaded, a "path" part with
     * the destination folder.
     */
    private Map<String, Object> upload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = type == null ? null : Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (boundary == null || !boundary.find()) {
            throw new Failure(400, "Expected multipart/form-data");
        }
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        StubFiles files = files(exchange);
        String folder = null;
        String name = null;
        byte[] content = null;
        byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] value = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            Matcher partName = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (partName.find() && partName.group(1).equals("path")) {
                folder = new String(value, StandardCharsets.UTF_8);
            } else if (fileName.find()) {
                name = fileName.group(1);
                content = value;
            }
            at = next;
        }
        if (content == null) {
            throw new Failure(400, "The upload holds no file.");
        }
        return StubJson.object("status", "uploaded", "item", files.store(folder, name, content));
    }

    private Map<String, Object> share(HttpExchange exchange, Map<String, Object> body) {
        String path = string(body, "path");
        files(exchange).existing(path);
        String code = randomCode();
        mShares.put(code, new String[] {account(exchange).getProperty("email"), path});
        return StubJson.object("link", base(exchange) + "/s/" + code);
    }

    /**
     * Answers a URL that plays the video: its content with the caller's token, served with ranges.
     */
    private Map<String, Object> stream(HttpExchange exchange, Map<String, Object> body)
            throws IOException {
        String id = string(body, "id");
        Path file = found(exchange, id);
        if (!StubFiles.mime(file.getFileName().toString()).startsWith("video/")) {
            throw new Failure(400, file.getFileName() + " is not a video.");
        }
        return StubJson.object("url", base(exchange) + "/files/download/" + id + "?access_token="
                + URLEncoder.encode(token(exchange), StandardCharsets.UTF_8));
    }

    /**
     * Sends a file, or from a "Range: bytes=N-" header on its rest.
     */
    private static void download(HttpExchange exchange, Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            throw new Failure(404, "Not a file.");
        }
        long size = Files.size(file);
        long offset = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range == null ? null : Pattern.compile("bytes=(\\d+)-").matcher(range);
        if (matcher != null && matcher.find()) {
            offset = Math.min(Long.parseLong(matcher.group(1)), size);
        }
        exchange.getResponseHeaders().set("Content-Type", StubFiles.mime(file.getFileName().toString()));
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        int status = 200;
        if (matcher != null && offset > 0) {
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + offset + "-" + (size - 1)
                    + "/" + size);
        }
        long length = size - offset;
        exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
        try (InputStream in = Files.newInputStream(file); OutputStream out = exchange.getResponseBody()) {
            in.skipNBytes(offset);
            in.transferTo(out);
        }
    }

    private void thumbnail(HttpExchange exchange, String id, Map<String, String> query)
            throws IOException {
        Path file = found(exchange, id);
        int width = Integer.parseInt(query.getOrDefault("width", "0"));
        int height = Integer.parseInt(query.getOrDefault("height", "0"));
        byte[] image = Files.isRegularFile(file) ? StubFiles.thumbnail(file, width, height) : null;
        if (image == null) {
            throw new Failure(404, "No thumbnail for " + file.getFileName() + ".");
        }
        send(exchange, 200, "image/jpeg", image);
    }

    /**
     * Opens a share link without signing in: a file's content, or a folder's list of names.
     */
    private void shared(HttpExchange exchange, String code) throws IOException {
        String[] share = mShares.get(code);
        if (share == null) {
            throw new Failure(404, "This link is not valid.");
        }
        StubFiles files = new StubFiles(accountDir(share[0]).resolve("files"));
        Path target = files.existing(share[1]);
        if (Files.isRegularFile(target)) {
            download(exchange, target);
            return;
        }
        StringBuilder list = new StringBuilder("<ul>");
        for (Map<String, Object> entry : files.list(share[1])) {
            list.append("<li>").append(escape((String) entry.get("name"))).append("</li>");
        }
        html(exchange, 200, escape(target.getFileName().toString()), "", list.append("</ul>").toString());
    }

    // Requests and answers

    /**
     * The signed-in account's files.
     */
    private StubFiles files(HttpExchange exchange) {
        try {
            return new StubFiles(accountDir(account(exchange).getProperty("email")).resolve("files"));
        } catch (IOException e) {
            throw new Failure(500, e.getMessage());
        }
    }

    /**
     * @return the file or folder with this id in the signed-in account's files
     */
    private Path found(HttpExchange exchange, String id) throws IOException {
        Path file = id == null ? null : files(exchange).find(id);
        if (file == null) {
            throw new Failure(404, "No such file.");
        }
        return file;
    }

    /**
     * @throws Failure 401 unless the request carries a token given and not expired
     */
    private Properties account(HttpExchange exchange) {
        String token = token(exchange);
        String email = token == null ? null : mTokens.get(token);
        Properties account = email == null ? null : load(email);
        if (account == null) {
            throw new Failure(401, "Your session has expired. Please sign in again.");
        }
        return account;
    }

    /**
     * The token of an "Authorization: Bearer" header, or else of the access_token parameter.
     */
    private static String token(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("Bearer ")) {
            return header.substring("Bearer ".length());
        }
        return query(exchange.getRequestURI().getRawQuery()).get("access_token");
    }

    /**
     * The stored account of email, or null when there is none.
     */
    public Properties load(String email) {
        Path file = accountDir(email).resolve("account.properties");
        if (!Files.exists(file)) {
            return null;
        }
        Properties account = new Properties();
        try (Reader in = Files.newBufferedReader(file)) {
            account.load(in);
        } catch (IOException e) {
            throw new Failure(500, e.getMessage());
        }
        return account;
    }

    private Path accountDir(String email) {
        return mDataDir.toPath().resolve("accounts").resolve(StubFiles.id(email));
    }

    /**
     * The request's JSON object.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            Object body = StubJson.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (!(body instanceof Map)) {
                throw new Failure(400, "Expected a JSON object.");
            }
            return (Map<String, Object>) body;
        }
    }

    /**
     * @return the named value of body as text, or null when it is missing, null or blank
     */
    private static String string(Map<String, Object> body, String name) {
        Object value = body.get(name);
        return value == null || String.valueOf(value).trim().isEmpty() ? null : String.valueOf(value);
    }

    private static String email(Map<String, Object> body) {
        String email = string(body, "email");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Failure(400, "Please enter a valid email address.");
        }
        return email.trim().toLowerCase(Locale.ROOT);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    /**
     * The URL the client reached this server at.
     */
    private static String base(HttpExchange exchange) {
        return "http://" + exchange.getRequestHeaders().getFirst("Host");
    }

    private static void answer(HttpExchange exchange, int status, Map<String, Object> json)
            throws IOException {
        send(exchange, status, "application/json; charset=utf-8",
                StubJson.write(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void html(HttpExchange exchange, int status, String title, String head,
            String body) throws IOException {
        send(exchange, status, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head>"
                + "<meta charset=\"utf-8\"><title>" + title + "</title>" + head + "</head><body>"
                + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String randomCode() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private static String hash(String password) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(
                    password.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
