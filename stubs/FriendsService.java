// Stand-in for the Friends launcher service (the game's own server, not rebuilt here): it keeps the
// service's HTTP contract for the launcher, with its accounts, packs and files read from stubs/service.
// Tokens are random and checked; every url, hash and size it hands out is computed from the served file
// when asked. Start from the project root: java -cp target/classes:target/test-classes FriendsService <port> [announced launcher version]
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves the launcher's HTTP routes on the loopback address, reading accounts, pack lists, the
 * version file and served files from the data folder on each request rather than caching them. A
 * POST to /api/login checks the password against accounts.properties and stores a random
 * 64-hex-digit token in the tokens map; signedIn then requires that token as a Bearer header
 * before the pack routes answer. Pack details and the launcher release entry are built by
 * describe, which reads each file through file (confined to the files folder) and bytes, so urls,
 * SHA-1, SHA-256 and sizes match what /files/ and /download/ return. Folders are packed into a zip
 * or tar.gz with fixed timestamps so those hashes stay the same between requests. Any exception in
 * routing becomes a 500 JSON error, and handle closes the exchange in every case.
 */
final class FriendsService {
    final Path data; final HttpServer server; final Map<String, String> tokens = new ConcurrentHashMap<>();
    // The launcher version announced at /download/launcher-release.json.
    volatile String release = LauncherUpdater.VERSION;

    FriendsService(int port, Path data) throws IOException {
        this.data = data.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public static void main(String[] args) throws Exception {
        FriendsService service = new FriendsService(Integer.parseInt(args[0]), Path.of("stubs/service"));
        if (args.length > 1) service.release = args[1];
        service.server.start();
        System.out.println("Friends service stand-in: http://127.0.0.1:" + service.server.getAddress().getPort());
    }

    void handle(HttpExchange x) throws IOException {
        try { route(x); }
        catch (Exception e) { send(x, 500, "application/json", json(Map.of("error", "Ошибка сервиса: " + e))); }
        finally { x.close(); }
    }

    void route(HttpExchange x) throws Exception {
        String path = x.getRequestURI().getPath(), base = "http://" + x.getRequestHeaders().getFirst("Host");
        if (path.equals("/api/login") && x.getRequestMethod().equals("POST")) {
            Map<?, ?> body = (Map<?, ?>) FriendsLauncher.Json.parse(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String user = String.valueOf(body.get("username")), password = properties("accounts.properties").getProperty(user);
            if (password == null || !password.equals(body.get("password"))) { error(x, 401, "Неверный ник или пароль"); return; }
            byte[] random = new byte[32]; new SecureRandom().nextBytes(random); String token = HexFormat.of().formatHex(random);
            tokens.put(token, user);
            String uuid = UUID.nameUUIDFromBytes(("Friends:" + user).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
            reply(x, Map.of("token", token, "uuid", uuid, "name", user));
        } else if (path.equals("/api/packs")) {
            if (signedIn(x)) reply(x, packs().stream().map(p -> Map.of("id", p.get("id"), "name", p.get("name"), "version", p.get("version"))).toList());
        } else if (path.startsWith("/api/packs/")) {
            if (!signedIn(x)) return;
            Map<String, Object> pack = packs().stream().filter(p -> p.get("id").equals(path.substring(11))).findFirst().map(LinkedHashMap::new).orElse(null);
            if (pack == null) { error(x, 404, "Сборка не найдена"); return; }
            pack.put("files", ((List<?>) pack.get("files")).stream().map(f -> describe(base, "packs/" + pack.get("id") + "/" + f, Map.of("path", f))).toList());
            pack.put("versionInfo", versionInfo(base));
            reply(x, pack);
        } else if (path.startsWith("/assets/")) send(x, 200, "application/json", assetIndex());
        else if (path.equals("/download/launcher-release.json")) {
            Map<String, Object> platforms = new LinkedHashMap<>();
            for (String[] p : new String[][]{{"windows", "FriendsLauncher.msi"}, {"macos-arm64", "Friends-launcher-macos-arm64.tar.gz"}})
                platforms.put(p[0], describe(base, "download/" + p[1], Map.of("path", "/download/" + p[1])));
            reply(x, Map.of("version", release, "platforms", platforms));
        } else if (path.startsWith("/download/")) send(x, 200, "application/octet-stream", bytes(file(path.substring(1))));
        else if (path.startsWith("/files/")) send(x, 200, "application/octet-stream", bytes(file(path.substring(7))));
        else if (path.equals("/account")) send(x, 200, "text/html; charset=utf-8", Files.readAllBytes(data.resolve("account.html")));
        else error(x, 404, "Не найдено: " + path);
    }

    boolean signedIn(HttpExchange x) throws IOException {
        String header = String.valueOf(x.getRequestHeaders().getFirst("Authorization"));
        if (header.startsWith("Bearer ") && tokens.containsKey(header.substring(7))) return true;
        error(x, 401, "Войди в аккаунт заново");
        return false;
    }

    @SuppressWarnings("unchecked")
    List<Map<String, Object>> packs() throws IOException { return (List<Map<String, Object>>) FriendsLauncher.Json.parse(Files.readString(data.resolve("packs.json"))); }

    // The version file of both packs: libraries, client jar and asset index described from the files served now.
    @SuppressWarnings("unchecked")
    Map<String, Object> versionInfo(String base) throws Exception {
        Map<String, Object> version = (Map<String, Object>) FriendsLauncher.Json.parse(Files.readString(data.resolve("version.json")));
        for (Object item : (List<?>) version.get("libraries")) {
            Map<String, Object> library = (Map<String, Object>) item; String[] n = String.valueOf(library.get("name")).split(":");
            String path = n[0].replace('.', '/') + "/" + n[1] + "/" + n[2] + "/" + n[1] + "-" + n[2] + (n.length > 3 ? "-" + n[3] : "") + ".jar";
            library.put("downloads", Map.of("artifact", describe(base, "libraries/" + path, Map.of("path", path))));
        }
        version.put("downloads", Map.of("client", describe(base, "client/FriendsAdventure.jar", Map.of())));
        byte[] index = assetIndex();
        version.put("assetIndex", Map.of("id", version.get("assets"), "url", base + "/assets/" + version.get("assets") + ".json", "sha1", hex("SHA-1", index), "size", (long) index.length));
        return version;
    }

    // The asset index names each file under assets/ with its SHA-1; the objects themselves come from Mojang's host.
    byte[] assetIndex() throws Exception {
        Map<String, Object> objects = new LinkedHashMap<>(); Path root = data.resolve("assets");
        try (Stream<Path> files = Files.walk(root)) {
            for (Path p : files.filter(Files::isRegularFile).sorted().toList()) { byte[] body = Files.readAllBytes(p); objects.put(root.relativize(p).toString().replace('\\', '/'), Map.of("hash", hex("SHA-1", body), "size", (long) body.length)); }
        }
        return json(Map.of("objects", objects)).getBytes(StandardCharsets.UTF_8);
    }

    Properties properties(String name) throws IOException {
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(data.resolve(name))) { p.load(in); }
        return p;
    }

    // A served file, under the files folder only.
    Path file(String relative) throws IOException {
        Path root = data.resolve("files"), file = root.resolve(relative).normalize();
        if (!file.startsWith(root) || !Files.exists(file)) throw new IOException("Нет файла " + relative);
        return file;
    }

    // url, sha1, sha256 and size of a file under files/, computed from what would be served now.
    Map<String, Object> describe(String base, String relative, Map<String, Object> extra) {
        try {
            byte[] body = bytes(file(relative)); Map<String, Object> out = new LinkedHashMap<>(extra);
            out.put("url", base + "/files/" + relative); out.put("sha1", hex("SHA-1", body)); out.put("sha256", hex("SHA-256", body)); out.put("size", (long) body.length);
            return out;
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String hex(String algorithm, byte[] body) throws Exception { return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(body)); }

    // A folder is served as an archive of its files (a .tar.gz by that name, else a zip), with fixed times so its hash holds.
    static byte[] bytes(Path file) throws IOException {
        if (!Files.isDirectory(file)) return Files.readAllBytes(file);
        if (file.getFileName().toString().endsWith(".tar.gz")) return tarGz(file);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out); Stream<Path> files = Files.walk(file)) {
            for (Path p : files.filter(Files::isRegularFile).sorted().toList()) {
                ZipEntry entry = new ZipEntry(file.relativize(p).toString().replace('\\', '/')); entry.setTime(1_767_225_600_000L);
                zip.putNextEntry(entry); zip.write(Files.readAllBytes(p)); zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    // ustar entries (512-byte header, body padded to 512) for each file, executable, then two empty blocks.
    static byte[] tarGz(Path folder) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out); Stream<Path> files = Files.walk(folder)) {
            for (Path p : files.filter(Files::isRegularFile).sorted().toList()) {
                byte[] body = Files.readAllBytes(p), header = new byte[512];
                String[][] fields = {{"0", folder.relativize(p).toString().replace('\\', '/')}, {"100", "0000755"}, {"108", "0000000"}, {"116", "0000000"},
                        {"124", String.format("%011o", body.length)}, {"136", "15100000000"}, {"156", "0"}, {"257", "ustar"}, {"263", "00"}};
                for (String[] f : fields) { byte[] b = f[1].getBytes(StandardCharsets.UTF_8); System.arraycopy(b, 0, header, Integer.parseInt(f[0]), b.length); }
                Arrays.fill(header, 148, 156, (byte) ' '); int sum = 0; for (byte b : header) sum += b & 0xff;
                byte[] check = String.format("%06o\0 ", sum).getBytes(StandardCharsets.US_ASCII); System.arraycopy(check, 0, header, 148, 8);
                gzip.write(header); gzip.write(body); gzip.write(new byte[(512 - body.length % 512) % 512]);
            }
            gzip.write(new byte[1024]);
        }
        return out.toByteArray();
    }

    static String json(Object value) { return FriendsLauncher.Json.write(value); }
    static void reply(HttpExchange x, Object value) throws IOException { send(x, 200, "application/json", json(value)); }
    static void error(HttpExchange x, int status, String text) throws IOException { send(x, status, "application/json", json(Map.of("error", text))); }
    static void send(HttpExchange x, int status, String type, String body) throws IOException { send(x, status, type, body.getBytes(StandardCharsets.UTF_8)); }

    static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) x.getResponseBody().write(body);
    }
}
