import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules Play rests on in MinecraftGame and NeoForgeGame that run without the outside hosts. */
class GameRulesTest {
    @TempDir Path home;

    MinecraftGame game() { return new MinecraftGame(home, s -> {}, new LaunchProgress(e -> {})); }

    static Path zip(Path file, String... entries) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
            for (String name : entries) { zip.putNextEntry(new ZipEntry(name)); zip.write(name.getBytes()); zip.closeEntry(); }
        }
        return file;
    }

    @Test
    void argumentsFillVariablesAndFollowRules() {
        String here = LauncherPlatform.CURRENT.os;
        List<?> list = List.of("--gameDir", "${game_directory}", "${missing}",
                Map.of("rules", List.of(Map.of("action", "allow", "os", Map.of("name", here))), "value", List.of("-Dos=${os}", "-X")),
                Map.of("rules", List.of(Map.of("action", "allow", "os", Map.of("name", "other-os"))), "value", "-Never"),
                Map.of("rules", List.of(Map.of("action", "allow", "features", Map.of("is_demo_user", true))), "value", "--demo"));
        assertEquals(List.of("--gameDir", "/games/a$b", "${missing}", "-Dos=" + here, "-X"),
                MinecraftGame.arguments(list, Map.of("game_directory", "/games/a$b", "os", here)));
    }

    @Test
    void nativesAreChosenPerPlatformAndUnpackedFlat() throws Exception {
        LauncherPlatform armMac = new LauncherPlatform("Mac OS X", "aarch64", "14.1"), linux = new LauncherPlatform("Linux", "amd64", "6.1");
        assertTrue(armMac.library(Map.of("name", "org.lwjgl:lwjgl:3.3.3:natives-macos-arm64")));
        assertFalse(armMac.library(Map.of("name", "org.lwjgl:lwjgl:3.3.3:natives-macos")));
        assertTrue(linux.library(Map.of("name", "org.lwjgl:lwjgl:3.3.3:natives-linux")));
        assertFalse(linux.library(Map.of("name", "org.lwjgl:lwjgl:3.3.3:natives-linux-arm64")));
        String lib = "lib." + (LauncherPlatform.CURRENT.windows() ? "dll" : LauncherPlatform.CURRENT.mac() ? "dylib" : "so");
        Path jar = zip(home.resolve("natives.jar"), "linux/x64/org/" + lib, "linux/x64/org/" + lib + ".sha1", "META-INF/MANIFEST.MF");
        Path natives = home.resolve("natives");
        game().extract(jar, natives, 1000, true);
        try (var files = Files.list(natives)) { assertEquals(List.of(natives.resolve(lib)), files.toList()); }
        game().extract(jar, home.resolve("tree"), 1000, false);
        assertTrue(Files.exists(home.resolve("tree/META-INF/MANIFEST.MF")));
        assertThrows(IOException.class, () -> game().extract(jar, home.resolve("small"), 20, false));
        Path evil = zip(home.resolve("evil.zip"), "../evil.txt");
        assertThrows(IOException.class, () -> game().extract(evil, home.resolve("x"), 1000, false));
        assertFalse(Files.exists(home.resolve("evil.txt")));
    }

    @Test
    void downloadKeepsMatchingFileAndRefusesWrongHashOrSize() throws Exception {
        String url = ServiceJobsTest.address() + "/files/packs/friends-adventure/config/friends-core.toml";
        Path source = Path.of("stubs/service/files/packs/friends-adventure/config/friends-core.toml"), target = home.resolve("a/friends-core.toml");
        String sha1 = FriendsLauncher.hash(source, "SHA-1");
        assertThrows(IOException.class, () -> game().download(url, target, "0".repeat(40), "SHA-1", 1000));
        assertThrows(IOException.class, () -> game().download(url, target, sha1, "SHA-1", 10));
        assertFalse(Files.exists(target));
        assertFalse(Files.exists(home.resolve("a/friends-core.toml.part")));
        game().download(url, target, sha1, "SHA-1", 1000);
        assertEquals(Files.readString(source), Files.readString(target));
        game().download("http://127.0.0.1:1/unreachable", target, sha1, "SHA-1", 1000);
    }

    @Test
    void artifactPathsFollowMavenLayoutOrGivenPath() throws Exception {
        Path libraries = home.resolve("libraries");
        Map<String, Object> library = Map.of("name", "org.lwjgl:lwjgl:3.3.3:natives-linux");
        assertEquals(libraries.resolve("org/lwjgl/lwjgl/3.3.3/lwjgl-3.3.3-natives-linux.jar"), game().artifact(libraries, library, Map.of(), null, false));
        assertEquals(libraries.resolve("org/lwjgl/lwjgl/3.3.3/lwjgl-3.3.3-natives-windows.jar"), game().artifact(libraries, library, Map.of(), "natives-windows", false));
        assertEquals(libraries.resolve("given/x.jar"), game().artifact(libraries, library, Map.of("path", "given/x.jar"), null, false));
        assertThrows(IOException.class, () -> game().artifact(libraries, library, Map.of("path", "../x.jar"), null, false));
    }

    @Test
    void launchRefusesOtherVersionsAndMemory() {
        NeoForgeGame game = new NeoForgeGame(home, s -> {}, new LaunchProgress(e -> {}));
        Map<String, Object> pack = Map.of("minecraft", "1.21.1", "neoforge", "21.1.264");
        assertEquals("Неизвестная версия приключенческой сборки", assertThrows(IOException.class,
                () -> game.launchAdventure(Map.of("minecraft", "1.20.1", "neoforge", "21.1.264"), home, "http://x", "a", "b", "c", 6)).getMessage());
        assertEquals("Память: от 3 до 16 ГБ", assertThrows(IOException.class, () -> game.launchAdventure(pack, home, "http://x", "a", "b", "c", 17)).getMessage());
        assertEquals("Отсутствуют метаданные запуска", assertThrows(IOException.class, () -> game.launchAdventure(pack, home, "http://x", "a", "b", "c", 6)).getMessage());
    }

    @Test
    void assetsAreCopiedFromLegacyFolderWhenTheyMatch() throws Exception {
        String address = ServiceJobsTest.address();
        Path legacy = home.resolve("legacy"), root = Path.of("stubs/service/assets");
        List<String> hashes = new ArrayList<>();
        for (String name : List.of("minecraft/lang/ru_ru.json", "minecraft/sounds.json")) {
            String sha1 = FriendsLauncher.hash(root.resolve(name), "SHA-1"); hashes.add(sha1);
            Path copy = legacy.resolve("assets/objects/" + sha1.substring(0, 2) + "/" + sha1);
            Files.createDirectories(copy.getParent()); Files.copy(root.resolve(name), copy);
        }
        byte[] index = ServiceJobsTest.service.assetIndex();
        Map<String, Object> version = Map.of("assetIndex", Map.of("id", "17", "url", address + "/assets/17.json", "sha1", FriendsService.hex("SHA-1", index)));
        Path assets = game().assets(legacy, home.resolve("game"), version);
        assertTrue(Files.exists(assets.resolve("indexes/17.json")));
        for (String sha1 : hashes) assertTrue(Files.exists(assets.resolve("objects/" + sha1.substring(0, 2) + "/" + sha1)));
    }
}
