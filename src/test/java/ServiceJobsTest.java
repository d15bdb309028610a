/*
 * Runs the launcher's network jobs (sign-in, pack list, pack file check, account page,
 * self-update) against a real FriendsService on a loopback port, serving data from stubs/service.
 * One service instance is built lazily by address() and shared by every test in the class. Each
 * test still gets its own temporary home through LauncherJobsTest.start and fills in the address,
 * nick and password fields. The jobs are then called directly on the test thread. Alex/emerald7
 * and Steve/diamond42 are expected to sign in, while Steve with emerald7 must be refused.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs that talk to the service, through FriendsLauncher against the stand-in started in this JVM. */
class ServiceJobsTest {
    /**
     * Static so the server starts once per JVM, and it is not stopped here. Its release field is
     * shared by all tests, so a test that changes it must restore it.
     */
    static FriendsService service;
    @TempDir Path home;

    /**
     * synchronized keeps two callers from building the server twice. Port 0 lets the system pick a
     * free port, which is read back after start.
     */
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
        // The pack id is saved before sign-in so the test can show that loading the list reselects
        // Fear Nightfall instead of leaving the first entry chosen.
        launcher.settings.saveSelectedPack("fear-nightfall");
        launcher.signIn();
        assertEquals("Alex", launcher.player);
        // The uuid must be 32 lowercase hex digits with no dashes.
        assertTrue(launcher.uuid.matches("[0-9a-f]{32}"));
        assertEquals(2, launcher.available.size());
        assertEquals("Fear Nightfall", launcher.packs.getSelectedItem());
        // Choosing index 0 must save selectedPack=friends-adventure, along with the username and
        // the server address used for sign-in.
        launcher.packs.setSelectedIndex(0);
        LauncherJobsTest.settle(launcher);
        assertEquals("friends-adventure", LauncherJobsTest.saved(home).getProperty("selectedPack"));
        assertEquals("Alex", LauncherJobsTest.saved(home).getProperty("username"));
        assertEquals(address(), LauncherJobsTest.saved(home).getProperty("server"));
        // The test also requires the log line saying password saving is supported in Windows.
        assertTrue(launcher.log.getText().contains("Сохранение пароля поддерживается в Windows"), launcher.log.getText());
    }

    @Test
    void wrongPasswordShowsServiceError() throws Exception {
        FriendsLauncher launcher = launcher("Steve", "emerald7");
        // The service's error text must reach the exception message unchanged. No token may be
        // kept and the pack list must stay empty.
        assertEquals("Неверный ник или пароль", assertThrows(IOException.class, launcher::signIn).getMessage());
        assertNull(launcher.token);
        assertTrue(launcher.available.isEmpty());
    }

    @Test
    void emptyFieldSendsNothing() throws Exception {
        FriendsLauncher launcher = launcher("", "diamond42");
        // The address points at port 1, so the expected message can only come from refusing the
        // empty nick before any request is sent.
        launcher.address.setText("http://127.0.0.1:1");
        assertEquals("Введи ник и пароль", assertThrows(IOException.class, launcher::signIn).getMessage());
    }

    @Test
    void accountPageNeedsABrowser() throws Exception {
        FriendsLauncher launcher = launcher("Steve", "diamond42");
        // Opening the account page must fail in this environment, and the message must contain the
        // full /account address.
        assertTrue(assertThrows(IOException.class, launcher::openAccount).getMessage().contains(address() + "/account"));
    }

    @Test
    void checkFetchesKeepsMatchingAndReplacesChanged() throws Exception {
        FriendsLauncher launcher = launcher("Steve", "diamond42");
        launcher.settings.saveSelectedPack("friends-adventure");
        // play before sign-in must be refused with the sign-in message.
        assertEquals("Сначала войди в аккаунт", assertThrows(IOException.class, launcher::play).getMessage());
        launcher.signIn();
        Path folder = launcher.selectedPackFolder(), config = folder.resolve("config/friends-core.toml"), mod = folder.resolve("mods/friends-core.jar");
        // A world save that is not in the pack's file list must survive both checks untouched.
        Files.createDirectories(folder.resolve("saves/world"));
        Files.writeString(folder.resolve("saves/world/level.dat"), "my world");
        launcher.checkPack();
        assertEquals(Files.readString(Path.of("stubs/service/files/packs/friends-adventure/config/friends-core.toml")), Files.readString(config));
        assertTrue(Files.exists(folder.resolve("defaultconfigs/friends-rules.toml")));
        // Backdating the jar to 1,000,000 ms lets the second check prove the unchanged jar was
        // left alone. The hand-edited config must still be replaced.
        FileTime kept = FileTime.fromMillis(1_000_000);
        Files.setLastModifiedTime(mod, kept);
        Files.writeString(config, "changed by hand");
        launcher.checkPack();
        assertEquals(kept, Files.getLastModifiedTime(mod));
        assertNotEquals("changed by hand", Files.readString(config));
        assertEquals("my world", Files.readString(folder.resolve("saves/world/level.dat")));
        // While busy is set, another check must be refused.
        launcher.busy.set(true);
        assertThrows(IOException.class, launcher::checkPack);
    }

    @Test
    void checkRefusesPathLeavingFolder() throws Exception {
        FriendsLauncher launcher = launcher("Steve", "diamond42");
        Path folder = home.resolve("profiles/friends-adventure");
        String served = "packs/friends-adventure/config/friends-core.toml";
        // The url and sha256 point at a real served file, so the ../ path is the only thing wrong
        // with this entry. The test also checks nothing was written at profiles/escape.txt.
        Map<String, Object> file = Map.of("path", "../escape.txt", "url", address() + "/files/" + served, "sha256", FriendsLauncher.hash(Path.of("stubs/service/files/" + served)), "size", 100L);
        assertThrows(IOException.class, () -> launcher.checkFiles(Map.of("name", "x", "files", List.of(file)), folder));
        assertFalse(Files.exists(home.resolve("profiles/escape.txt")));
    }

    @Test
    void launcherUpdateFindsVerifiesAndRefuses() throws Exception {
        FriendsLauncher launcher = launcher("Steve", "diamond42");
        // By default the service announces LauncherUpdater.VERSION, so the log must report that
        // version 0.8.6 is already current.
        launcher.updateLauncher();
        LauncherJobsTest.settle(launcher);
        assertTrue(launcher.log.getText().contains("Установлена актуальная версия лаунчера 0.8.6"), launcher.log.getText());
        // Announcing 0.9.0 makes check return it, and the downloaded file's hash must equal the
        // announced sha256. With the third argument true, check picks the FriendsLauncher.msi
        // entry. The finally block puts the announced version back for other tests.
        service.release = "0.9.0";
        try {
            LauncherUpdater.Release release = LauncherUpdater.check(launcher.http, URI.create(address()), false);
            assertEquals("0.9.0", release.version());
            assertEquals(release.sha256(), FriendsLauncher.hash(LauncherUpdater.download(launcher.http, release, home, launcher.tracker)));
            assertEquals("FriendsLauncher.msi", LauncherUpdater.check(launcher.http, URI.create(address()), true).filename());
            // Same url and size but a hash of 64 zeros, so download must throw and leave nothing
            // under updates/0.9.1.
            LauncherUpdater.Release forged = new LauncherUpdater.Release("0.9.1", release.url(), "0".repeat(64), release.size(), release.filename());
            assertThrows(IOException.class, () -> LauncherUpdater.download(launcher.http, forged, home, launcher.tracker));
            assertFalse(Files.exists(home.resolve("updates/0.9.1/" + release.filename())));
        } finally { service.release = LauncherUpdater.VERSION; }
    }

    @Test
    void launcherVersionsCompareByNumber() {
        // Versions compare part by part as numbers: 10 is greater than 9, so 0.10.0 is newer
        // though it sorts lower as text. Equal or older gives false, and a two-part version is
        // rejected.
        assertTrue(LauncherUpdater.newer("0.10.0", "0.9.9"));
        assertFalse(LauncherUpdater.newer("0.8.6", "0.8.6"));
        assertFalse(LauncherUpdater.newer("0.8.5", "0.8.6"));
        assertThrows(IllegalArgumentException.class, () -> LauncherUpdater.newer("0.9", "0.8.6"));
    }
}
