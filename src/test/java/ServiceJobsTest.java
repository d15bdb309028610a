import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Path;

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
}
