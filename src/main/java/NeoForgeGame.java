/*
 * Prepares and starts the NeoForge 1.21.1 "Friends Adventure" client. `java21` finds a Java 21
 * runtime or downloads, unpacks, moves into place and re-verifies one. `installNeo` then runs the
 * NeoForge installer once into the game-neoforge-1.21.1 folder, using the vanilla files fetched
 * from the public version manifest. `launchAdventure` ties these together: it fetches libraries,
 * natives, the merged client jar, assets and the authlib-injector agent, and seeds options.txt and
 * servers.dat in the pack folder. It then fills placeholder values and starts the game with output
 * sent to a log. Progress and log callbacks from the base class report each stage.
 */
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Stream;

final class NeoForgeGame extends MinecraftGame {
    /**
     * Expected SHA-256 of the NeoForge 21.1.264 installer jar, passed to download together with
     * the "SHA-256" algorithm name.
     */
    static final String INSTALLER_SHA = "d7c035dd5436a7c524dfbad6df191b0ef34179fd3edfee9dc99262af3b80239b";
    NeoForgeGame(Path home, Consumer<String> log, LaunchProgress progress) { super(home, log, progress); }

    /**
     * Runs `java -version` with stderr merged into stdout, because the version banner is printed
     * there. A binary that hangs for 15 s counts as not Java 21.
     */
    static boolean is21(Path java) throws Exception {
        Process p = new ProcessBuilder(java.toString(), "-version").redirectErrorStream(true).start();
        if (!p.waitFor(15, TimeUnit.SECONDS)) { p.destroyForcibly(); return false; }
        String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // (?s) lets `.` cross the banner's line breaks. After "21" the next character must be '.',
        // '"' or '+'. So `version "21.0.4"` and `version "21"` match, while `"17.0.2"` or `"210"`
        // do not.
        return p.exitValue() == 0 && text.matches("(?s).*version \"21(?:[.\"+]).*");
    }

    Path java21() throws Exception {
        LauncherPlatform platform = LauncherPlatform.CURRENT;
        // Candidates in order are the JVM running the launcher, then a runtime installed earlier
        // in either the plain or the macOS bundle layout. A download happens only when none of
        // them passes is21.
        for (Path candidate : List.of(
                Path.of(System.getProperty("java.home"), "bin", platform.javaBinary()),
                home.resolve("runtime/java21/bin/" + platform.javaBinary()),
                home.resolve("runtime/java21/Contents/Home/bin/" + platform.javaBinary())))
            if (Files.isRegularFile(candidate) && is21(candidate)) return candidate;
        if (!platform.windows() && !platform.mac()) throw new IOException("Сборка поддерживает Windows и macOS");
        String os = platform.mac() ? "mac" : "windows";
        // Any architecture other than arm64 is requested as x64.
        String arch = platform.arch.equals("arm64") ? "aarch64" : "x64";
        progress.begin("Загрузка Java 21", 0);
        List<?> releases = list(json("https://api.adoptium.net/v3/assets/latest/21/hotspot?architecture="
                + arch + "&image_type=jre&os=" + os + "&vendor=eclipse"));
        if (releases.isEmpty()) throw new IOException("Не найдена Java 21 для этого компьютера");
        // Uses the first release returned and takes its download link and checksum from
        // binary.package.
        Map<?, ?> pack = map(map(map(releases.get(0)).get("binary")).get("package"));
        Path archive = home.resolve("cache/java21-" + os + "-" + arch + (platform.mac() ? ".tar.gz" : ".zip"));
        download(str(pack.get("link")), archive, str(pack.get("checksum")), "SHA-256", 250_000_000L);
        // A fresh staging folder per attempt keeps runtime/java21 untouched until a valid root has
        // been found inside the archive.
        Path temp = home.resolve("runtime/java21-stage-" + UUID.randomUUID());
        Files.createDirectories(temp);
        if (platform.mac()) {
            Process p = new ProcessBuilder("/usr/bin/tar", "-xzf", archive.toString(), "-C", temp.toString())
                    .redirectErrorStream(true).redirectOutput(temp.resolve("extract.log").toFile()).start();
            // A tar still running after two minutes is stopped, so it writes no more into temp.
            if (!p.waitFor(120, TimeUnit.SECONDS)) p.destroyForcibly().waitFor();
            // The waitFor after destroyForcibly ensures exitValue is available; a tar that was
            // killed therefore fails here with the unpack error.
            if (p.exitValue() != 0)
                throw new IOException("Не удалось распаковать Java 21");
        } else extract(archive, temp, 600_000_000L, false);
        Path root;
        try (Stream<Path> children = Files.list(temp)) {
            // Accepts the first child folder that holds a java binary in either layout, since the
            // runtime lies inside a top-level folder rather than directly in temp.
            root = children.filter(p -> Files.exists(p.resolve("bin/" + platform.javaBinary()))
                    || Files.exists(p.resolve("Contents/Home/bin/" + platform.javaBinary()))).findFirst()
                    .orElseThrow(() -> new IOException("Неверный архив Java 21"));
        }
        Path target = home.resolve("runtime/java21");
        // Reaching this point means the installed copy failed the checks at the top, so the method
        // stops instead of overwriting that folder.
        if (Files.exists(target)) throw new IOException(
                "Папка Java 21 уже существует, но проверка не пройдена: " + target);
        if (platform.windows()) {
            Files.createDirectory(target);
            try (Stream<Path> files = Files.walk(root)) {
                // Files.walk lists each directory before its contents, so every parent folder
                // exists before a file is copied into it.
                for (Path source : files.toList()) {
                    Path destination = target.resolve(root.relativize(source));
                    if (Files.isDirectory(source)) Files.createDirectories(destination);
                    else Files.copy(source, destination, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        } else Files.move(root, target);
        // Outside Windows only macOS gets here, so the bundle layout path is used; the result is
        // checked again before being returned.
        Path java = target.resolve(platform.mac() ? "Contents/Home/bin/java" : "bin/java.exe");
        if (!is21(java)) throw new IOException("Проверка Java 21 не пройдена");
        return java;
    }

    /**
     * The NeoForge client jar doubles as the success marker: when it exists, installation is
     * skipped entirely, and its absence after the installer runs is treated as failure.
     */
    void installNeo(Path installerHome, Path java, Map<String, Object> profile) throws Exception {
        Path client = installerHome.resolve("libraries/net/neoforged/neoforge/21.1.264/neoforge-21.1.264-client.jar");
        if (Files.isRegularFile(client)) return;
        progress.begin("Подготовка Minecraft 1.21.1", 0);
        Files.createDirectories(installerHome);
        Files.writeString(installerHome.resolve("launcher_profiles.json"), "{\"profiles\":{}}");
        Map<?, ?> manifest = map(json("https://piston-meta.mojang.com/mc/game/version_manifest_v2.json"));
        String vanillaUrl = "", vanillaSha = "";
        // Scans every manifest entry and keeps the URL and SHA-1 of the one whose id is 1.21.1;
        // both stay empty when none matches.
        for (Object item : list(manifest.get("versions"))) if (str(map(item).get("id")).equals("1.21.1")) {
            vanillaUrl = str(map(item).get("url")); vanillaSha = str(map(item).get("sha1"));
        }
        if (vanillaUrl.isEmpty()) throw new IOException("Minecraft 1.21.1 не найдена");
        Map<?, ?> vanilla = map(json(vanillaUrl));
        Path vanillaDir = installerHome.resolve("versions/1.21.1");
        Files.createDirectories(vanillaDir);
        // The version JSON already read at 163 is also saved to disk, checked against the
        // manifest's SHA-1, together with the client jar it names.
        download(vanillaUrl, vanillaDir.resolve("1.21.1.json"), vanillaSha, "SHA-1", 5_000_000L);
        Map<?, ?> vanillaClient = map(map(vanilla.get("downloads")).get("client"));
        download(str(vanillaClient.get("url")), vanillaDir.resolve("1.21.1.jar"), str(vanillaClient.get("sha1")), "SHA-1", 100_000_000L);
        Path installer = home.resolve("cache/neoforge-21.1.264-installer.jar");
        download("https://maven.neoforged.net/releases/net/neoforged/neoforge/21.1.264/neoforge-21.1.264-installer.jar",
                installer, INSTALLER_SHA, "SHA-256", 15_000_000L);
        progress.begin("Установка NeoForge 21.1.264", 0);
        Path installLog = installerHome.resolve("neoforge-install.log");
        Process p = new ProcessBuilder(java.toString(), "-jar", installer.toString(), "--installClient",
                installerHome.toString()).redirectErrorStream(true).redirectOutput(installLog.toFile()).start();
        // nanoTime is used for elapsed time because it is monotonic and unaffected by clock
        // changes.
        long begin = System.nanoTime(); long lastLog = 0L;
        // Report progress whenever the installer log grows; give up after 15 minutes.
        while (!p.waitFor(1, TimeUnit.SECONDS)) {
            long size = Files.exists(installLog) ? Files.size(installLog) : 0L;
            // The message is refreshed only when the log size changes. A log that grows at 40 s
            // shows "… — 40 с", and that text stays until the log grows again.
            if (size != lastLog) {
                lastLog = size;
                progress.detail("NeoForge обрабатывает библиотеки и применяет исправления — "
                        + TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - begin) + " с");
            }
            if (System.nanoTime() - begin > TimeUnit.MINUTES.toNanos(15)) {
                p.destroyForcibly(); throw new IOException("Установка NeoForge превысила 15 минут; журнал: " + installLog);
            }
        }
        if (p.exitValue() != 0 || !Files.exists(client))
            throw new IOException("Не удалось установить NeoForge; журнал: " + installLog);
    }

    /**
     * Launch order: validate the pinned versions and memory, ensure Java and NeoForge, resolve
     * libraries and natives into a classpath, add the merged client, assets and agent, seed pack
     * files, then build and start the command. The Process is returned without waiting.
     */
    @SuppressWarnings("unchecked")
    Process launchAdventure(Map<String, Object> profile, Path gameDirectory, String launcherUrl, String login,
                            String uuid, String token, int memoryGb) throws Exception {
        if (!"1.21.1".equals(str(profile.get("minecraft"))) || !"21.1.264".equals(str(profile.get("neoforge"))))
            throw new IOException("Неизвестная версия приключенческой сборки");
        // The memory value becomes -Xmx at 262, so 6 gives -Xmx6G next to the fixed -Xms1G.
        if (memoryGb < 3 || memoryGb > 16) throw new IOException("Память: от 3 до 16 ГБ");
        Map<?, ?> neo = map(profile.get("versionInfo"));
        if (neo == null) throw new IOException("Отсутствуют метаданные запуска");
        Path java = java21();
        Path profileHome = home.resolve("game-neoforge-1.21.1");
        // Installation always targets game-neoforge-1.21.1, while gameDirectory, the pack folder,
        // is only where the game runs.
        installNeo(profileHome, java, (Map<String, Object>) neo);
        Path libraries = profileHome.resolve("libraries");
        // A new natives folder per launch keeps extracted native files from different launches
        // apart.
        Path natives = home.resolve("natives/" + UUID.randomUUID());
        Files.createDirectories(natives);
        List<String> classpath = new ArrayList<>();
        progress.begin("Библиотеки Minecraft и NeoForge", list(neo.get("libraries")).size());
        int libraryNumber = 0;
        for (Object o : list(neo.get("libraries"))) {
            // The step counter advances before any filtering, so skipped libraries still count
            // toward the total passed to begin.
            Map<?, ?> library = map(o); progress.step(++libraryNumber, "Библиотека " + libraryNumber + ": "
                    + str(library.get("name")));
            if (!LauncherPlatform.CURRENT.library(library)) continue;
            Map<?, ?> downloads = map(library.get("downloads")); if (downloads == null) continue;
            Map<?, ?> artifact = map(downloads.get("artifact"));
            if (artifact != null) {
                Path jar = artifact(libraries, library, artifact, null, true); classpath.add(jar.toString());
                // Library names containing ":natives-" are both put on the classpath and unpacked
                // into the natives folder.
                if (str(library.get("name")).contains(":natives-")) extract(jar, natives, 100_000_000L, true);
            }
            Map<?, ?> nativeClassifiers = map(library.get("natives"));
            if (nativeClassifiers != null && nativeClassifiers.containsKey(LauncherPlatform.CURRENT.os)) {
                // The ${arch} placeholder is replaced with 64, so a classifier such as
                // natives-windows-${arch} becomes natives-windows-64.
                String key = str(nativeClassifiers.get(LauncherPlatform.CURRENT.os)).replace("${arch}", "64");
                Map<?, ?> nativeArtifact = map(map(downloads.get("classifiers")).get(key));
                extract(artifact(libraries, library, nativeArtifact, key, true), natives, 100_000_000L, true);
            }
        }
        Map<?, ?> clientInfo = map(map(neo.get("downloads")).get("client"));
        Path mergedClient = profileHome.resolve("versions/FriendsAdventure/FriendsAdventure.jar");
        download(str(clientInfo.get("url")), mergedClient, str(clientInfo.get("sha1")), "SHA-1", 100_000_000L);
        classpath.add(mergedClient.toString());
        Path assets = assets(LauncherPlatform.CURRENT.legacy(profileHome), profileHome, neo);
        Path authlib = home.resolve("cache/authlib-injector-1.2.8.jar");
        download("https://github.com/yushijinhun/authlib-injector/releases/download/v1.2.8/authlib-injector-1.2.8.jar",
                authlib, "9c7f4343e6c82034958ffb48c14a2cb0c85928be7283103ce17da00c6d5a7b10", "SHA-256", 5_000_000L);
        // options.txt is written only when missing, preferring the pack's configureddefaults copy,
        // so a player's own settings are never replaced.
        if (!Files.exists(gameDirectory.resolve("options.txt"))) {
            Path defaults = gameDirectory.resolve("configureddefaults/options.txt");
            Files.writeString(gameDirectory.resolve("options.txt"), Files.exists(defaults) ? Files.readString(defaults) :
                    "lang:ru_ru\nrenderDistance:8\nsimulationDistance:6\nonboardAccessibility:false\nskipMultiplayerWarning:true\n");
        }
        if (!Files.exists(gameDirectory.resolve("servers.dat"))) {
            String address = str(profile.get("serverAddress"));
            // Only letters, digits, '.', ':' and '-' are allowed, 1 to 255 characters, which rules
            // out spaces and control characters in the stored address.
            if (!address.matches("[A-Za-z0-9.:-]{1,255}")) throw new IOException("Неверный адрес сервера");
            // Uncompressed NBT: root compound with a "servers" list holding one server entry.
            try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(gameDirectory.resolve("servers.dat")))) {
                // writeUTF writes a 2-byte length and modified UTF-8, the NBT string encoding. The
                // tags are 10 for the unnamed root compound and 9 for the list "servers", whose
                // elements are compounds (10) with a count of 1.
                out.writeByte(10); out.writeUTF(""); out.writeByte(9); out.writeUTF("servers");
                out.writeByte(10); out.writeInt(1); out.writeByte(8); out.writeUTF("name"); out.writeUTF("Friends Adventure");
                // Two string tags (8), name and ip, end the entry, followed by one end tag (0)
                // closing the entry compound and one closing the root.
                out.writeByte(8); out.writeUTF("ip"); out.writeUTF(address); out.writeByte(0); out.writeByte(0);
            }
        }
        // These values are handed to arguments() along with the jvm and game argument lists from
        // versionInfo. The auth entries carry the login, uuid and token given by the caller.
        Map<String, String> variables = new HashMap<>();
        variables.put("natives_directory", natives.toString()); variables.put("launcher_name", "Friends launcher");
        variables.put("launcher_version", "0.5.0"); variables.put("classpath", String.join(File.pathSeparator, classpath));
        variables.put("library_directory", libraries.toString()); variables.put("classpath_separator", File.pathSeparator);
        variables.put("version_name", "FriendsAdventure"); variables.put("auth_player_name", login);
        variables.put("auth_uuid", uuid); variables.put("auth_access_token", token); variables.put("game_directory", gameDirectory.toString());
        variables.put("assets_root", assets.toString()); variables.put("assets_index_name", str(neo.get("assets")));
        variables.put("clientid", ""); variables.put("auth_xuid", ""); variables.put("user_type", "legacy");
        variables.put("version_type", "release"); variables.put("resolution_width", "1100"); variables.put("resolution_height", "720");
        Map<?, ?> arguments = map(neo.get("arguments"));
        // JVM options, including the authlib-injector agent pointed at launcherUrl +
        // "/yggdrasil/", must come before the main class. Everything after mainClass is passed to
        // the game.
        List<String> command = new ArrayList<>(List.of(java.toString(), "-Xms1G", "-Xmx" + memoryGb + "G",
                "-Dfile.encoding=UTF-8", "-Dauthlibinjector.noLogFile", "-javaagent:" + authlib + "=" + launcherUrl + "/yggdrasil/"));
        command.addAll(arguments(arguments.get("jvm"), variables));
        command.add(str(neo.get("mainClass"))); command.addAll(arguments(arguments.get("game"), variables));
        progress.begin("Запуск Friends Adventure", 0);
        Path launchLog = gameDirectory.resolve("friends-launch.log");
        log.accept("Запускаю приключенческую сборку. Журнал: " + launchLog);
        // The game runs with the pack folder as working directory, and its stdout and stderr both
        // go to friends-launch.log.
        return new ProcessBuilder(command).directory(gameDirectory.toFile()).redirectErrorStream(true)
                .redirectOutput(launchLog.toFile()).start();
    }
}
