/*
 * Drives FriendsLauncher without a window (constructed with false) against a fresh temporary home.
 * The tests check how its settings file is loaded, migrated and rewritten, how the address field
 * is validated, how the pack-folder action reports back, and how progress events reach the status
 * widgets. Saves and log lines arrive asynchronously, so any test that reads them first calls
 * settle, which waits for the settings worker and then the Swing event thread. The last test uses
 * LauncherSettings directly to check when a stored password entry is cleared.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The window's jobs through FriendsLauncher without a window: start, settings, memory, pack folder, progress. */
class LauncherJobsTest {
    /**
     * JUnit gives each test its own empty directory, so settings files never carry over from one
     * test to the next.
     */
    @TempDir Path home;

    /**
     * The home directory reaches the launcher only through the JVM-wide friends.home property, so
     * it must be set before the constructor runs.
     */
    static FriendsLauncher start(Path home) {
        System.setProperty("friends.home", home.toString());
        return new FriendsLauncher(false);
    }

    // Waits for the settings worker and the event thread, where saves and log lines land.
    static void settle(FriendsLauncher launcher) throws Exception {
        // The empty task is queued behind earlier work on the settings worker, and get() waits for
        // it to run. invokeAndWait then lets anything that work posted to the event thread run
        // too.
        launcher.settingsWorker.submit(() -> {}).get();
        SwingUtilities.invokeAndWait(() -> {});
    }

    /**
     * Reads the file back from disk, so assertions see what was actually written rather than the
     * launcher's in-memory values.
     */
    static Properties saved(Path home) throws IOException {
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(home.resolve("launcher-settings.properties"))) { p.load(in); }
        return p;
    }

    @Test
    void startFillsFieldsAndMigratesOldAddress() throws Exception {
        // Starts from a file holding the old service address plus other values. The other values
        // must load unchanged, while the address must move to the new service both in the field
        // and on disk, with a before-new-service copy kept beside it.
        Files.writeString(home.resolve("launcher-settings.properties"), "server=https://old-service.example/\nusername=Steve\nmemory=9\nremember=false\n");
        FriendsLauncher launcher = start(home);
        assertEquals("https://new-service.example", launcher.address.getText());
        assertEquals("Steve", launcher.name.getText());
        assertEquals(9, launcher.memory.getValue());
        assertFalse(launcher.remember.isSelected());
        assertTrue(Files.exists(home.resolve("launcher-settings.before-new-service.properties")));
        assertEquals("https://new-service.example", saved(home).getProperty("server"));
    }

    @Test
    void settingsRefuseBadAddressAndSaveGoodOne() throws Exception {
        FriendsLauncher launcher = start(home);
        assertEquals("https://new-service.example", launcher.address.getText());
        // Each input must be refused with IOException: empty, a non-http scheme, no host, and no
        // scheme. The third argument names the failing input in the assertion message.
        for (String bad : List.of("", "ftp://files.example", "http://", "service.example")) {
            launcher.address.setText(bad);
            assertThrows(IOException.class, launcher::validateAddress, bad);
        }
        launcher.address.setText("http://127.0.0.1:8080/");
        launcher.validateAddress();
        launcher.savePreferences(false);
        settle(launcher);
        assertEquals("http://127.0.0.1:8080", saved(home).getProperty("server"));
    }

    @Test
    void memorySpinnerSavesItself() throws Exception {
        FriendsLauncher launcher = start(home);
        // There is no explicit save call, so this only passes if changing the spinner value alone
        // writes memory=11.
        launcher.memory.setValue(11);
        settle(launcher);
        assertEquals("11", saved(home).getProperty("memory"));
    }

    @Test
    void openPackFolderCreatesItOrSaysWhyNot() throws Exception {
        FriendsLauncher launcher = start(home);
        // The first call, made with nothing selected, must only log a request to pick a pack.
        // Adding a pack at index 0 maps it to id friends-adventure, so the second call creates
        // profiles/friends-adventure. The log must then also report that folders cannot be opened
        // here.
        launcher.openSelectedPackFolder().get();
        launcher.available = List.of(Map.of("id", "friends-adventure"));
        launcher.packs.addItem("Adventure");
        launcher.openSelectedPackFolder().get();
        settle(launcher);
        assertTrue(Files.isDirectory(home.resolve("profiles/friends-adventure")));
        String log = launcher.log.getText();
        assertTrue(log.contains("Сначала выбери сборку"), log);
        assertTrue(log.contains("не умеет открывать папки"), log);
    }

    @Test
    void progressEventsReachStatusCard() throws Exception {
        FriendsLauncher launcher = start(home);
        // begin sets a total of 4 and step moves to 2, so the bar reads 500, which is half of a
        // 0–1000 scale. The tick must not move it further. The detail text from step replaces the
        // one from detail, and the metrics text ends with the seconds unit.
        launcher.tracker.begin("Проверка", 4);
        launcher.tracker.detail("mods/a.jar");
        launcher.tracker.step(2, "mods/b.jar");
        launcher.tracker.tick();
        settle(launcher);
        assertEquals("Проверка", launcher.stage.getText());
        assertEquals("mods/b.jar", launcher.detail.getText());
        assertEquals(500, launcher.progress.getValue());
        assertTrue(launcher.metrics.getText().endsWith(" с"));
    }

    @Test
    void basicSaveDropsStoredPasswordOnAnotherAccountOrRememberOff() throws Exception {
        // With no settings file, the password comes back as an empty array. A second save with the
        // same server, name and remember=true keeps password.dpapi. Each case in the loop re-seeds
        // the stored value first: a new name, then a new server, then remember off. Each must
        // clear it on its own.
        LauncherSettings settings = new LauncherSettings(home);
        assertEquals(0, settings.password().length);
        settings.saveBasic("http://a.example", "Steve", 6, true);
        settings.values.setProperty("password.dpapi", "stored");
        settings.saveBasic("http://a.example", "Steve", 8, true);
        assertEquals("stored", settings.get("password.dpapi", ""));
        String[][] changes = {{"http://a.example", "Alex", "true"}, {"http://b.example", "Alex", "true"}, {"http://b.example", "Alex", "false"}};
        for (String[] change : changes) {
            settings.values.setProperty("password.dpapi", "stored");
            settings.saveBasic(change[0], change[1], 8, Boolean.parseBoolean(change[2]));
            assertEquals("", settings.get("password.dpapi", ""), String.join(" ", change));
        }
    }
}
