/*
 * Persists launcher settings in a properties file under the data directory and stores the
 * remembered password outside plain text: on macOS in the Keychain, elsewhere encrypted with
 * Windows DPAPI through a PowerShell child and kept as Base64. Saved passwords are keyed by the
 * server and username pair, so saveBasic drops them when that pair changes or remember is turned
 * off. Each save rewrites the whole file through a temporary sibling and a move, and load must run
 * before get sees stored values.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

public final class LauncherSettings {
    final Path file; final Properties values = new Properties();
    public LauncherSettings(Path dataDir) { file = dataDir.resolve("launcher-settings.properties"); }
    public synchronized void load() throws IOException {
        if (!Files.exists(file)) return;
        // Files over 64 KiB are refused before parsing.
        if (Files.size(file) > 64 * 1024) throw new IOException("Файл настроек слишком большой");
        try (InputStream in = Files.newInputStream(file)) { values.load(in); }
    }
    public synchronized void migrateServiceAddress() throws Exception {
        // Runs only when the stored server, ignoring trailing slashes, equals the old service
        // address; the first run keeps a one-time backup of the original file.
        if (!get("server", "").replaceAll("/+$", "").equals("https://old-service.example")) return;
        Path backup = file.resolveSibling("launcher-settings.before-new-service.properties");
        if (Files.exists(file) && !Files.exists(backup)) Files.copy(file, backup);
        // The password is read before saveBasic because changing the server clears the stored
        // credential; a failed read counts as no password, and the array is zeroed afterwards.
        char[] password; try { password = password(); } catch (Exception ignored) { password = new char[0]; }
        try { saveBasic("https://new-service.example", get("username", ""), memory(), Boolean.parseBoolean(get("remember", "true"))); if (password.length > 0) savePassword(password); } finally { Arrays.fill(password, '\0'); }
    }
    public synchronized String get(String key, String fallback) { return values.getProperty(key, fallback); }
    /**
     * Values are clamped to 3..16, so 24 becomes 16; an unparsable value falls back to 4 on macOS
     * and 6 elsewhere.
     */
    public synchronized int memory() { try { return Math.max(3, Math.min(16, Integer.parseInt(get("memory", LauncherPlatform.CURRENT.mac() ? "4" : "6")))); } catch (Exception e) { return LauncherPlatform.CURRENT.mac() ? 4 : 6; } }
    public synchronized char[] password() throws Exception {
        // The Keychain account and the DPAPI context both use server, newline, username, matching
        // what savePassword wrote.
        if (LauncherPlatform.CURRENT.mac()) return get("password.keychain", "").equals("true") ? MacKeychain.load(get("server", "") + "\n" + get("username", "")) : new char[0];
        String encrypted = get("password.dpapi", "");
        return encrypted.isEmpty() ? new char[0] : new String(crypt(false, encrypted.getBytes(StandardCharsets.US_ASCII), get("server", "") + "\n" + get("username", "")), StandardCharsets.UTF_8).toCharArray();
    }
    public synchronized void saveBasic(String server, String user, int memory, boolean remember) throws IOException {
        // Turning remember off counts as an account change, so it also deletes any saved password.
        boolean accountChanged = !server.equals(get("server", "")) || !user.equals(get("username", "")) || !remember;
        if (accountChanged) {
            // Deletion runs before server and username are overwritten, because the Keychain entry
            // is addressed by the old pair.
            if (LauncherPlatform.CURRENT.mac() && get("password.keychain", "").equals("true")) MacKeychain.delete(get("server", "") + "\n" + get("username", ""));
            values.remove("password.dpapi"); values.remove("password.keychain");
        }
        values.setProperty("server", server); values.setProperty("username", user); values.setProperty("memory", String.valueOf(memory)); values.setProperty("remember", String.valueOf(remember)); write();
    }
    public synchronized void saveSelectedPack(String pack) throws IOException { values.setProperty("selectedPack", pack); write(); }
    public synchronized void savePassword(char[] password) throws Exception {
        // Here the Keychain holds the secret and the properties file records only a flag.
        if (LauncherPlatform.CURRENT.mac()) { MacKeychain.store(get("server", "") + "\n" + get("username", ""), password); values.setProperty("password.keychain", "true"); write(); return; }
        byte[] bytes = new String(password).getBytes(StandardCharsets.UTF_8);
        try {
            byte[] protectedBytes = crypt(true, bytes, get("server", "") + "\n" + get("username", ""));
            values.setProperty("password.dpapi", new String(protectedBytes, StandardCharsets.US_ASCII)); write();
        } finally { Arrays.fill(bytes, (byte) 0); }
    }
    void write() throws IOException {
        // Writing a .new sibling and moving it over the file leaves the previous file whole if
        // writing fails; where atomic moves are unsupported a plain replacing move is used.
        Files.createDirectories(file.getParent()); Path temp = file.resolveSibling(file.getFileName() + ".new");
        try (OutputStream out = Files.newOutputStream(temp)) { values.store(out, "Friends launcher settings; password protected by OS credential store"); }
        try { Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); }
        catch (AtomicMoveNotSupportedException ignored) { Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING); }
    }
    // Protects or unprotects data with Windows DPAPI through PowerShell; data and entropy are passed via stdin as Base64.
    static byte[] crypt(boolean protect, byte[] input, String context) throws Exception {
        if (!System.getProperty("os.name").startsWith("Windows")) throw new IOException("Сохранение пароля поддерживается в Windows");
        // The script reads stdin, splits it on line feed, decodes the data from the first part and
        // the entropy from the second, and prints the Base64 result; with ErrorActionPreference
        // Stop any failure ends in a non-zero exit.
        String command = "$ErrorActionPreference='Stop';Add-Type -AssemblyName System.Security;$p=[Console]::In.ReadToEnd().Split([char]10);$b=[Convert]::FromBase64String($p[0]);$e=[Convert]::FromBase64String($p[1]);$r=[Security.Cryptography.ProtectedData]::" + (protect ? "Protect" : "Unprotect") + "($b,$e,[Security.Cryptography.DataProtectionScope]::CurrentUser);[Console]::Out.Write([Convert]::ToBase64String($r))";
        Path powershell = Path.of(System.getenv("SystemRoot"), "System32/WindowsPowerShell/v1.0/powershell.exe");
        Process process = new ProcessBuilder(powershell.toString(), "-NoProfile", "-NonInteractive", "-WindowStyle", "Hidden", "-Command", command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // When unprotecting, input is the stored Base64 text, so it is decoded first; either way
        // the payload is re-encoded for stdin.
        byte[] value = protect ? input : Base64.getDecoder().decode(input);
        // Entropy is a fixed prefix plus the server/username context, so a blob only unprotects
        // for the same pair under the same Windows user.
        try (OutputStream stream = process.getOutputStream()) { stream.write((Base64.getEncoder().encodeToString(value) + "\n" + Base64.getEncoder().encodeToString(("FriendsLauncher/v1/" + context).getBytes(StandardCharsets.UTF_8))).getBytes(StandardCharsets.US_ASCII)); }
        // A PowerShell that does not finish within 15 seconds is killed and reported as an error.
        if (!process.waitFor(15, TimeUnit.SECONDS)) { process.destroyForcibly(); throw new IOException("Windows не ответила при сохранении пароля"); }
        byte[] output = process.getInputStream().readAllBytes();
        if (process.exitValue() != 0) throw new IOException("Не удалось открыть сохранённый пароль Windows. Введи его заново.");
        return protect ? output : Base64.getDecoder().decode(output);
    }
}
