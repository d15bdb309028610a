import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs that talk to the service, through FriendsLauncher against the stand-in started in this JVM. */
class ServiceJobsTest {
    static FriendsService service;
    @TempDir Path home;

    static synchronized String address() throws IOException {
        if (service == null) { service = new FriendsService(0, Path.of("stubs/service")); service.server.start(); }
        return "http://127.0.0.1:" + service.server.getAddress().getPort();
    }

    FriendsLauncher launcher(String nick, String password) throws Exception {
        FriendsLauncher launcher = LauncherJobsTest.start(home);
        launcher.address.setText(address()); launcher.name.setText(nick); launcher.password.setText(password);
        return launcher;
    }

    @Test
    void signInLoadsPacksAndRestoresChoice() throws Exception {
        FriendsLauncher launcher = launcher("Alex", "emerald7");
        launcher.settings.saveSelectedPack("fear-nightfall");
        launcher.signIn();
        assertEquals("Alex", launcher.player);
        assertTrue(launcher.uuid.matches("[0-9a-f]{32}"));
        assertEquals(2, launcher.available.size());
        assertEquals("Fear Nightfall", launcher.packs.getSelectedItem());
        launcher.packs.setSelectedIndex(0);
        LauncherJobsTest.settle(launcher);
        assertEquals("friends-adventure", LauncherJobsTest.saved(home).getProperty("selectedPack"));
        assertEquals("Alex", LauncherJobsTest.saved(home).getProperty("username"));
        assertEquals(address(), LauncherJobsTest.saved(home).getProperty("server"));
    }

    @Test
    void wrongPasswordShowsServiceError() throws Exception {
        FriendsLauncher launcher = launcher("Steve", "emerald7");
        assertEquals("Неверный ник или пароль", assertThrows(IOException.class, launcher::signIn).getMessage());
        assertNull(launcher.token);
        assertTrue(launcher.available.isEmpty());
    }

    @Test
    void emptyFieldSendsNothing() throws Exception {
        FriendsLauncher launcher = launcher("", "diamond42");
        launcher.address.setText("http://127.0.0.1:1");
        assertEquals("Введи ник и пароль", assertThrows(IOException.class, launcher::signIn).getMessage());
    }

    @Test
    void accountPageNeedsABrowser() throws Exception {
        FriendsLauncher launcher = launcher("Steve", "diamond42");
        assertTrue(assertThrows(IOException.class, launcher::openAccount).getMessage().contains(address() + "/account"));
    }

    @Test
    void checkFetchesKeepsMatchingAndReplacesChanged() throws Exception {
        FriendsLauncher launcher = launcher("Steve", "diamond42");
        launcher.settings.saveSelectedPack("friends-adventure");
        assertEquals("Сначала войди в аккаунт", assertThrows(IOException.class, launcher::play).getMessage());
        launcher.signIn();
        Path folder = launcher.selectedPackFolder(), config = folder.resolve("config/friends-core.toml"), mod = folder.resolve("mods/friends-core.jar");
        Files.createDirectories(folder.resolve("saves/world"));
        Files.writeString(folder.resolve("saves/world/level.dat"), "my world");
        launcher.checkPack();
        assertEquals(Files.readString(Path.of("stubs/service/files/packs/friends-adventure/config/friends-core.toml")), Files.readString(config));
        assertTrue(Files.exists(folder.resolve("defaultconfigs/friends-rules.toml")));
        FileTime kept = FileTime.fromMillis(1_000_000);
        Files.setLastModifiedTime(mod, kept);
        Files.writeString(config, "changed by hand");
        launcher.checkPack();
        assertEquals(kept, Files.getLastModifiedTime(mod));
        assertNotEquals("changed by hand", Files.readString(config));
        assertEquals("my world", Files.readString(folder.resolve("saves/world/level.dat")));
        launcher.busy.set(true);
        assertThrows(IOException.class, launcher::checkPack);
    }

    @Test
    void checkRefusesPathLeavingFolder() throws Exception {
        FriendsLauncher launcher = launcher("Steve", "diamond42");
        Path folder = home.resolve("profiles/friends-adventure");
        String served = "packs/friends-adventure/config/friends-core.toml";
        Map<String, Object> file = Map.of("path", "../escape.txt", "url", address() + "/files/" + served, "sha256", FriendsLauncher.hash(Path.of("stubs/service/files/" + served)), "size", 100L);
        assertThrows(IOException.class, () -> launcher.checkFiles(Map.of("name", "x", "files", List.of(file)), folder));
        assertFalse(Files.exists(home.resolve("profiles/escape.txt")));
    }
}
