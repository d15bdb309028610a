/*
 * Checks a release manifest on the launcher's service, downloads the platform installer with size
 * and SHA-256 checks, and hands installation to a detached script that runs after this JVM exits.
 * Callers go check, then download with the returned Release, then apply with the downloaded path;
 * check returns null when no newer version is published. gameRunning lets a caller see beforehand
 * whether another process's command line mentions the profiles directory.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;

final class LauncherUpdater {
    static final String VERSION = "0.8.6";
    record Release(String version, URI url, String sha256, long size, String filename) {}
    static boolean newer(String target, String current) {
        // Only the target is validated; current must already have three numeric parts. Example:
        // 0.9.0 against 0.8.6 compares 0 with 0, then 9 with 8, giving true; equal versions give
        // false.
        if (!target.matches("\\d+\\.\\d+\\.\\d+")) throw new IllegalArgumentException("Некорректная версия лаунчера");
        String[] a = target.split("\\."), b = current.split("\\.");
        for (int i = 0; i < 3; i++) { int c = Integer.compare(Integer.parseInt(a[i]), Integer.parseInt(b[i])); if (c != 0) return c > 0; }
        return false;
    }
    static Release check(HttpClient http, URI api, boolean windows) throws Exception {
        HttpResponse<String> response = http.send(HttpRequest.newBuilder(api.resolve("/download/launcher-release.json")).timeout(Duration.ofSeconds(30)).GET().build(), HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) throw new IOException("Не удалось проверить обновление: HTTP " + response.statusCode());
        Map<?,?> json = MinecraftGame.map(FriendsLauncher.Json.parse(response.body()));
        String version = MinecraftGame.str(json.get("version"));
        if (!newer(version, VERSION)) return null;
        // Windows callers read the windows entry; every other caller reads the macos-arm64 entry.
        Map<?,?> platform = MinecraftGame.map(MinecraftGame.map(json.get("platforms")).get(windows ? "windows" : "macos-arm64"));
        // The path must equal the fixed installer path, so only that path is ever resolved against
        // the api address.
        String name = MinecraftGame.str(platform.get("path")); if (!name.equals("/download/" + (windows ? "FriendsLauncher.msi" : "Friends-launcher-macos-arm64.tar.gz"))) throw new IOException("Неожиданный адрес установщика");
        String hash = MinecraftGame.str(platform.get("sha256")); long size = ((Number)platform.get("size")).longValue();
        // The hash must be 64 lowercase hex characters and the size from 1 to 200,000,000 bytes.
        if (!hash.matches("[a-f0-9]{64}") || size < 1 || size > 200_000_000L) throw new IOException("Некорректные данные установщика");
        return new Release(version, api.resolve(name), hash, size, windows ? "FriendsLauncher.msi" : "Friends-launcher-macos-arm64.tar.gz");
    }
    static Path download(HttpClient http, Release release, Path dataDir, LaunchProgress progress) throws Exception {
        // Each version downloads into its own directory, writing to a .part file until
        // verification passes.
        Path directory = dataDir.resolve("updates").resolve(release.version()); Files.createDirectories(directory); Path output = directory.resolve(release.filename()), temp = directory.resolve(release.filename() + ".part");
        // Total 0 puts progress in byte mode, so transfer supplies done and total from the running
        // byte count.
        progress.begin("Скачивание лаунчера " + release.version(), 0);
        try {
            HttpResponse<InputStream> response = http.send(HttpRequest.newBuilder(release.url()).timeout(Duration.ofMinutes(5)).GET().build(), HttpResponse.BodyHandlers.ofInputStream());
            try (InputStream input = response.body()) {
                if (response.statusCode() != 200) throw new IOException("Ошибка скачивания: HTTP " + response.statusCode());
                // The running total is checked before each write, so a body longer than announced
                // stops as soon as it passes the size.
                try (OutputStream out = Files.newOutputStream(temp)) { byte[] buffer = new byte[65536]; long total = 0; int n; while ((n = input.read(buffer)) != -1) { total += n; if (total > release.size()) throw new IOException("Размер установщика не совпал"); out.write(buffer, 0, n); progress.transfer(release.filename(), n, total, release.size()); } }
            }
            // Shorter bodies are caught here; only a file whose size and hash both match is moved
            // to its final name.
            if (Files.size(temp) != release.size() || !FriendsLauncher.hash(temp).equals(release.sha256())) throw new IOException("Проверка установщика не пройдена. Установка отменена.");
            Files.move(temp, output, StandardCopyOption.REPLACE_EXISTING); return output;
        } finally { Files.deleteIfExists(temp); }
    }
    static boolean gameRunning(Path dataDir) {
        String profiles = dataDir.resolve("profiles").toAbsolutePath().toString().toLowerCase(Locale.ROOT);
        // Matches a case-insensitive substring of the profiles path in another process's command
        // line; a process whose command line is unavailable reads as empty and never matches.
        return ProcessHandle.allProcesses().anyMatch(p -> p.pid() != ProcessHandle.current().pid() && p.info().commandLine().orElse("").toLowerCase(Locale.ROOT).contains(profiles));
    }
    static String psQuote(String value) { return "'" + value.replace("'", "''") + "'"; }
    /**
     * psQuote doubles single quotes for a PowerShell literal; shellQuote closes the quote, adds a
     * double-quoted quote and reopens, so it's becomes 'it'"'"'s'.
     */
    static String shellQuote(String value) { return "'" + value.replace("'", "'\"'\"'") + "'"; }
    // Starts a detached script that waits for this process to exit, then installs the update.
    static void apply(Path installer, Path dataDir, boolean windows) throws Exception {
        long pid = ProcessHandle.current().pid(); Path updateDir = installer.getParent(); String script;
        if (windows) {
            // Without jpackage.app-path there is no executable to restart after installing, so
            // automatic installation is refused.
            String appPath = System.getProperty("jpackage.app-path", ""); if (appPath.isBlank()) throw new IOException("Автоустановка доступна в установленном приложении. Запусти FriendsLauncher.exe.");
            // The script waits for this pid, runs msiexec silently with a verbose log beside the
            // installer, accepts exit 0 or 3010 (success with restart required), then starts the
            // app again.
            script = "$ErrorActionPreference='Stop'\nWait-Process -Id " + pid + " -ErrorAction SilentlyContinue\n$p=Start-Process msiexec.exe -ArgumentList @('/i', ('\"'+" + psQuote(installer.toString()) + "+'\"'),'/qn','/norestart','/L*v',('\"'+" + psQuote(updateDir.resolve("install.log").toString()) + "+'\"')) -Wait -PassThru\nif($p.ExitCode -ne 0 -and $p.ExitCode -ne 3010){throw ('MSI exit '+$p.ExitCode)}\nStart-Process -FilePath " + psQuote(appPath) + "\n";
            // -EncodedCommand takes Base64 of UTF-16LE text, which avoids quoting the multi-line
            // script on the command line.
            String encoded = Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_16LE));
            new ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive", "-WindowStyle", "Hidden", "-EncodedCommand", encoded).redirectErrorStream(true).redirectOutput(updateDir.resolve("updater.log").toFile()).start();
        } else {
            // kill -0 polls for this pid every second; set -eu stops at the first failing step,
            // such as a bad archive, before the bundled Install.command runs.
            script = "#!/bin/sh\nset -eu\nwhile kill -0 " + pid + " 2>/dev/null; do sleep 1; done\ncd " + shellQuote(updateDir.toString()) + "\nmkdir -p unpacked\n/usr/bin/tar -xzf " + shellQuote(installer.toString()) + " -C unpacked\n/bin/bash 'unpacked/Friends launcher macOS/Install.command'\n";
            // The child's combined output goes to updater.log in the update directory, and nothing
            // here waits for it to finish.
            Path shell = updateDir.resolve("update.sh"); Files.writeString(shell, script); new ProcessBuilder("/bin/sh", shell.toString()).redirectErrorStream(true).redirectOutput(updateDir.resolve("updater.log").toFile()).start();
        }
    }
}
